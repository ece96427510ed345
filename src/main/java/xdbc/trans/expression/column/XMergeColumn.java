/*
 * Column for a merge step; stores only the data source type.
 */
package xdbc.trans.expression.column;

public class XMergeColumn extends XColumn{

	String datasourceType = null;
	
	public XMergeColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}
}

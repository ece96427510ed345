/*
 * Column for an ungroup step; stores only the data source type.
 */
package xdbc.trans.expression.column;

public class XUngroupColumn extends XColumn{

	String datasourceType = null;
	
	public XUngroupColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}
}

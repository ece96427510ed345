/*
 * Column for a group step; stores only the data source type.
 */
package xdbc.trans.expression.column;

public class XGroupColumn extends XColumn {
	
	String datasourceType = null;
	
	public XGroupColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}

}

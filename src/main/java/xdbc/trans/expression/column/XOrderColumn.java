/*
 * Column for an order step, holding the data source type and sort direction; the one-argument
 * constructor keeps ascending.
 */
package xdbc.trans.expression.column;

public class XOrderColumn extends XColumn{

	String datasourceType = null;
	public boolean isAscending = true;//升序
	
	public XOrderColumn(String datasourceType, boolean isAscending) {
		this.datasourceType = datasourceType;
		this.isAscending = isAscending;
	}
	
	public XOrderColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}

}

/*
 * Column for a filter step; stores only the data source type.
 */
package xdbc.trans.expression.column;

public class XFilterColumn extends XColumn {

	String datasourceType = null;
	public XFilterColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}

}

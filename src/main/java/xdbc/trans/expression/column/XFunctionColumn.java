/*
 * Column that keeps the datasource type string passed to its constructor, readable through
 * getDatasourceType.
 */
package xdbc.trans.expression.column;

public class XFunctionColumn extends XColumn {

	String datasourceType = null;
	public XFunctionColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}

	public String getDatasourceType() {
		return datasourceType;
	}

}

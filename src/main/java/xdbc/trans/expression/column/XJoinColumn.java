/*
 * Column that stores a datasource type string and has no getter for it.
 */
package xdbc.trans.expression.column;

public class XJoinColumn extends XColumn {

	String datasourceType = null;
	public XJoinColumn(String datasourceType) {
		this.datasourceType = datasourceType;
	}

}

package xdbc.trans.expression;

import java.util.ArrayList;

import xdbc.trans.expression.column.XDatasourceColumn;

/**
 * Constant input: one value, held as a single column whose path is "".
 */
public class XConstantExpression extends XDatasourceExpression {
	String value = null;

	public XConstantExpression(String value) {
		this.value = value;
		this.fields = new ArrayList<XDatasourceColumn>();
		// The one column has path "", so the constant value is the column itself.
		this.fields.add(new XDatasourceColumn(true, "", "", null, true));
	}

	public String getValue() {
		return value;
	}
}

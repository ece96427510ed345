/*
 * One condition string of a given kind (the constants below) plus its owning XExpression, with a
 * parser for each kind. Join conditions have node names replaced by an XQuery value, position
 * filters become an integer range, condition filters are returned as they are, and function
 * expressions are rewritten with full XQuery paths.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import xdbc.trans.expression.column.XDatasourceColumn;

/**
 * 包含Join,Filter,OrdinalFilter,Expression
 */
public class XConditionExpression {

	static final public int JOIN = 1;
	static final public int JOIN_NESTED = 2;
	static final public int CONDITIONFILTER = 3;
	static final public int ORDINALFILTER = 4;
	static final public int EXPRESSION = 5;

	protected XExpression parent;
	protected int type = -1;
	protected String value;

	public XConditionExpression(String value, int type, Map map) {
		// Each "[?key]" becomes the map value for that key; values are cast to CharSequence.
		if (value.contains("[?")) { // 对值中带有占位符的进行替换
			Iterator it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				value = value.replace("[?" + key + "]", (CharSequence) map
						.get(key));
			}
		}
		this.value = value;
		this.type = type;
	}

	public XConditionExpression(String value, int type) {
		this.value = value;
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public XExpression getParent() {
		return parent;
	}

	public void setParent(XExpression parent) {
		this.parent = parent;
	}

	public String toString() {
		return "{XConditionExpression:" + value + ", @" + Integer.toHexString(this.hashCode()) + "}";
	}

	/**
	 * Replaces nodename with xqValue where it follows a space, '>', '<', '=' or '(' and sits
	 * outside double quotes, and either is followed by '.' or ends with '.'. At position 0 it is
	 * replaced unconditionally. E.g. "a.id = b.id" with nodename "b" and xqValue "$x" becomes
	 * "a.id = $x.id".
	 */
	public String parseJoinCondition(String condition, String nodename,
			String xqValue) {
		int pos = -1;
		int quotation_count = 0;
		while (true) {
			pos = condition.indexOf(nodename, pos + 1);
			if (pos != -1) {
				if (pos != 0
						&& (condition.substring(pos - 1, pos).equals(" ")
								|| condition.substring(pos - 1, pos).equals(">")
								|| condition.substring(pos - 1, pos).equals("<")
								|| condition.substring(pos - 1, pos).equals("=") || condition
								.substring(pos - 1, pos).equals("("))) {
					// 对引号有效性进行判断,计算到eq子句的引号值
					quotation_count = 0;
					int quotation_pos = -1;
					while ((quotation_pos = condition.indexOf('"',
							quotation_pos + 1)) != -1) {
						// An even count of quotes before the match means it lies outside a quoted
						// literal.
						if (quotation_pos <= pos) {
							quotation_count++;
						} else {
							break;
						}
					}
					if (quotation_count % 2 == 0) {// 为有效的路径值，替换
						if ((pos + nodename.length() < condition.length() && condition.charAt(pos + nodename.length()) == '.')||nodename.endsWith("."))
							condition = condition.substring(0, pos)
									+ xqValue
									+ condition.substring(pos + nodename.length());
					}
				} else if (pos == 0) {
					condition = xqValue + condition.substring(pos + nodename.length());
				}
			}else {
				break;
			}
		}
		return condition;
	}

	/**
	 * "1 to 5" gives {1, 5}; the bounds must be integers.
	 */
	public int[] parsePositionFilter() {
		String[] parts = value.split("to");
		String p1 = parts[0].trim();
		String p2 = parts[1].trim();
		int min = Integer.parseInt(p1);
		int max = Integer.parseInt(p2);
		return new int[] { min, max };
	}

	public String parseConditionFilter() {
		return value;
	}

	public String parseFunc_Expression(XDatasourceExpression fromDS,
			XDatasourceColumn contextColumn, String xqueryVal) throws Exception {
		String xquery = "";
		value = value.trim();
		ArrayList<XDatasourceColumn> fields = fromDS.fields;
		ArrayList<String> nodes = new ArrayList<String>();
		for (XDatasourceColumn field : fields) {
			nodes.add(field.getName());
		}
		String unbracketed = value.replace("(", " ");
		unbracketed = unbracketed.replace(")", " ");
		String[] part = unbracketed.split(" ");
		String relativePaths = part[1];
		String[] relativePathes = relativePaths.split(",");
		String path = "";
		for (int i = 0; i < relativePathes.length; i++) {
			String relativePath = relativePathes[i];
			// Arguments that are not field names are copied through unchanged.
			if (nodes.contains(relativePath)) { // 为数据源中的字段

				path = contextColumn.getPath() + "/" + relativePath; // 拼接字段的完整路径
				XDatasourceColumn column = fromDS.getColumnByPath(path);
				if (column == null)
					throw new Exception(
							"There is an error in exp.condition[" + parent
									+ "]");
				if (!column.isNode()) {
					// A non-node column is an attribute, so the last step becomes @name.
					if (relativePath.indexOf('/') == -1) {
						relativePath = "@" + relativePath;
					} else {
						relativePath = relativePath.substring(0,
								relativePath.lastIndexOf('/') + 1);
						relativePath = relativePath + "@" + column.getName();
					}
				}
				if (i == 0)
					xquery = xqueryVal + "/" + relativePath;
				else
					xquery = xquery + "," + xqueryVal + "/" + relativePath;
			} else {
				if (i == 0)
					xquery = xquery + relativePath;
				else
					xquery = xquery + "," + relativePath;
			}
		}
		xquery = part[0] + "(" + xquery + ")";
		return xquery;
	}
}

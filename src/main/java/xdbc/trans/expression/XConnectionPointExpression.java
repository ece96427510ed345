package xdbc.trans.expression;

import xdbc.trans.expression.column.XColumn;

/**
 * Link from a column of one expression to a column of another; the ids are kept until from, to and
 * their columns are resolved.
 */
public class XConnectionPointExpression {
	XExpression from;
	XColumn fromColumn;
	XExpression to;
	XColumn toColumn;
	int exprId = -1;
	int type = -1;
	public int fromId = -1;
	public int fromsourceId = -1;
	public int toId = -1;
	public int tosourceId = -1;

	public XConnectionPointExpression(int exprId, int fromId, int fromsourceId,
			int toId, int tosourceId) {
		this.exprId = exprId;
		this.fromId = fromId;
		this.fromsourceId = fromsourceId;
		this.toId = toId;
		this.tosourceId = tosourceId;
	}

	/**
	 * @return the from
	 */
	public XExpression getFrom() {
		return from;
	}

	/**
	 * @param from
	 *            the from to set
	 */
	public void setFrom(XExpression from) {
		this.from = from;
	}

	/**
	 * @return the to
	 */
	public XExpression getTo() {
		return to;
	}

	/**
	 * @param to
	 *            the to to set
	 */
	public void setTo(XExpression to) {
		this.to = to;
	}

	/**
	 * @return the fromColumn
	 */
	public XColumn getFromColumn() {
		return fromColumn;
	}

	/**
	 * @param fromColumn
	 *            the fromColumn to set
	 */
	public void setFromColumn(XColumn fromColumn) {
		this.fromColumn = fromColumn;
	}

	/**
	 * @return the toColumn
	 */
	public XColumn getToColumn() {
		return toColumn;
	}

	/**
	 * @param toColumn
	 *            the toColumn to set
	 */
	public void setToColumn(XColumn toColumn) {
		this.toColumn = toColumn;
	}

}

/*
 * Holds just a protected order string, with no methods.
 */
package xdbc.trans.expression;

public class XConnectionPointOrderExpression {
	protected String order;
}

/*
 * Expression node that pairs a function column with a condition and wires itself to the nodes its
 * outgoing connections lead to.
 */
package xdbc.trans.expression;

import xdbc.trans.expression.column.XFunctionColumn;

public class XFunc_Expression extends XExpression{
	XFunctionColumn node;
	XConditionExpression condition;
	
	public XFunctionColumn getNode() {
		return node;
	}

	public void setNode(XFunctionColumn node) {
		this.node = node;
	}

	public void setCondition(XConditionExpression condition) {
		this.condition = condition;
	}
	
	@Override
	public void setNextExpression() {
		// Adds this to each target's prev and each target to next, skipping entries already
		// present, so calling it twice is harmless.
		for(int i = 0; i < outs.size(); i ++){
			XConnectionPointExpression outPoint = outs.get(i);
			XExpression operation = outPoint.getTo();
			if(!operation.prev.contains(this)){
				operation.prev.add(this);
			}
			if(!next.contains(operation)){
				next.add(operation);
			}
		}
	}
	
}

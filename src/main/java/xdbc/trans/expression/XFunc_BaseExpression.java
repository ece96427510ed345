/*
 * Graph node holding a function column and its own connection-point context, read and written
 * through the overridden accessors.
 */
package xdbc.trans.expression;

import xdbc.trans.expression.column.XFunctionColumn;

public class XFunc_BaseExpression extends XExpression {
	
	XConnectionPointExpression context;
	XFunctionColumn node;

	public XFunctionColumn getNode() {
		return node;
	}

	public void setNode(XFunctionColumn node) {
		this.node = node;
	}

	@Override
	public XConnectionPointExpression getContext() {
		return context;
	}

	@Override
	public void setContext(XConnectionPointExpression context) {
		this.context = context;
	} 
	
	@Override
	public void setNextExpression() {
		// Links each outgoing target both ways, this into its prev and it into next; the contains
		// checks prevent duplicates, so repeated calls add nothing.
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

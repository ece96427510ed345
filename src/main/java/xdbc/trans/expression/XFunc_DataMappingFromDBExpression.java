/*
 * Expression node for a mapping that draws data from a database, holding a function column, its
 * own context field behind the overridden accessors, and source and target field columns set
 * separately.
 */
package xdbc.trans.expression;

import xdbc.trans.expression.column.XFunctionColumn;

public class XFunc_DataMappingFromDBExpression extends XExpression{
	XConnectionPointExpression context;
	XFunctionColumn node;
	
	XFunctionColumn sourceField; //indicate Source's where field
	XFunctionColumn targetField; //indicate target
	
	public XFunc_DataMappingFromDBExpression(){
		super();
	}
	
	@Override
	public XConnectionPointExpression getContext() {
		return context;
	}
	@Override
	public void setContext(XConnectionPointExpression context) {
		
		this.context = context;
	}
	public XFunctionColumn getNode() {
		return node;
	}
	public void setNode(XFunctionColumn node) {
		this.node = node;
	}
	
	public XFunctionColumn getSourceField() {
		return sourceField;
	}

	public void setSourceField(XFunctionColumn sourceField) {
		this.sourceField = sourceField;
	}

	public XFunctionColumn getTargetField() {
		return targetField;
	}

	public void setTargetField(XFunctionColumn targetField) {
		this.targetField = targetField;
	}
	
	@Override
	public void setNextExpression() {
		// Each connection in outs is followed to its target, which gets this added to its prev
		// while the target is added to next; because of the contains checks, a target reached
		// through several connections is recorded only once.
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

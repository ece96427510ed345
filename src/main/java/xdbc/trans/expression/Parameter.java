/*
 * A name/value pair whose package-private fields are set only by the constructor.
 */
package xdbc.trans.expression;

class Parameter {
	String paramName;//参数名称
	String paramValue;
	public Parameter(String paramName,String paramValue){
		this.paramName = paramName;
		this.paramValue = paramValue;
	}
}

/*
 * Holds the settings of one jar function call as plain strings: jar path, class, method, context,
 * input and output node, function type, component id, input and output ids, and return and input
 * types. It has no behaviour of its own. Each getter returns its field and each setter replaces
 * it, with no checks or conversion.
 */
package xdbc.trans.documentmodel;

public class JarFunctionInfo
{
	/**
	 * Every field starts as the empty string rather than null, so a getter called before its
	 * setter returns "" and can be concatenated or compared at once; a setter given null does
	 * store null.
	 */
	private String jarOutputId="";
	private String jarPathStr="";
	private String classNameStr="";
	private String methodStr="";
	private String contextStr="";
	private String inputNodeStr="";
	private String outputNodeStr="";
	private String functionTypeStr="";
	private String jarComponentId="";
	private String returnType="";
	private String inputType="";
	private String jarInputId="";

	/**
	 * The accessors are final, so a subclass cannot change what they read or write.
	 */
	public final String getJarInputId() {
		return jarInputId;
	}
	public final void setJarInputId(String jarInputId) {
		this.jarInputId = jarInputId;
	}
	public final String getInputType() {
		return inputType;
	}
	public final void setInputType(String inputType) {
		this.inputType = inputType;
	}
	public final String getReturnType() {
		return returnType;
	}
	public final void setReturnType(String returnType) {
		this.returnType = returnType;
	}
	public final String getJarOutputId()
	{
		return jarOutputId;
	}
	public final void setJarOutputId(String jarOutputId)
	{
		this.jarOutputId=jarOutputId;
	}
	public final String getJarPathStr()
	{
		return jarPathStr;
	}
	public final void setJarPathStr(String jarPathStr)
	{
		this.jarPathStr = jarPathStr;
	}
	public final String getClassNameStr()
	{
		return classNameStr;
	}
	public final void setClassNameStr(String classNameStr)
	{
		this.classNameStr = classNameStr;
	}
	public final String getMethodStr()
	{
		return methodStr;
	}
	public final void setMethodStr(String methodStr)
	{
		this.methodStr = methodStr;
	}
	public final String getContextStr()
	{
		return contextStr;
	}
	public final void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	public final String getInputNodeStr()
	{
		return inputNodeStr;
	}
	public final void setInputNodeStr(String inputNodeStr)
	{
		this.inputNodeStr = inputNodeStr;
	}
	public final String getOutputNodeStr()
	{
		return outputNodeStr;
	}
	public final void setOutputNodeStr(String outputNodeStr)
	{
		this.outputNodeStr = outputNodeStr;
	}
	public final String getFunctionTypeStr()
	{
		return functionTypeStr;
	}
	public final void setFunctionTypeStr(String functionTypeStr)
	{
		this.functionTypeStr = functionTypeStr;
	}
	public final String getJarComponentId()
	{
		return jarComponentId;
	}
	public final void setJarComponentId(String jarComponentId)
	{
		this.jarComponentId = jarComponentId;
	}
}

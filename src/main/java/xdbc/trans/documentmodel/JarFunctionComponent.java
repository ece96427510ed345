/*
 * Builds the query text that calls an external jar method on values taken from one or more inputs.
 * The frontend supplies comma-separated input nodes, input ids and input types. doOperation splits
 * them, binds each input node to a variable through map, and writes a let clause that wraps the
 * method call in a root element. generateFLOWR only returns the stored flowr, so doOperation must
 * run first.
 */
package xdbc.trans.documentmodel;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom.Document;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.utils.XMLException;

public class JarFunctionComponent extends OperationComponent {
	//保存输入节点与变量名的映射，得到flowr语句时使用
	private HashMap map = new HashMap();
    
	private HashMap idMap = new HashMap();
	//保存前台提交的信息
    private ArrayList parameterList = new ArrayList();
    //运算组建的运算类型
    private String type;
    //输入表id号
    private String inputId;
    //输出表id号
    private String outputId;
 
    
    //保存jar的上下文
    private String uuid;
    private String jarName;
    //保存类名
    private String className;
    //保存方法名
    private String method; 
    //保存处理的上下文（只能是一个相应节点的父结点）
    private String context;
    //保存jar的引用路径
    private ArrayList jarPath;
    //保存处理节点数据集合
    private String inputNode; 
    //保存前台传入的字段映射信息
    private String paramJson;
    //保存jar包的返回类型
    private String returnType;
    
    public final String getReturnType()
	{
		return returnType;
	}
	public final void setReturnType(String returnType)
	{
		this.returnType = returnType;
	}
	public final String getParamJson()
	{
    	return paramJson;
    }
    public final void setParamJson(String paramJson)
    {
    	this.paramJson = paramJson;
    }
	public final String getInputNode()
    {
    	return inputNode;
    }
    public final void setInputNode(String inputNode)
    {
    	this.inputNode = inputNode;
    }
    public final ArrayList getJarPath()
    {
    	return jarPath;
    }
    public final void setJarPath(ArrayList jarPath)
    {
    	this.jarPath = jarPath;
    }
   
    public final HashMap getMap()
    {
    	return map;
    }
    public final void setMap(HashMap map)
    {
    	this.map = map;
    }
    public final ArrayList getParameterList()
    {
    	return parameterList;
    }
    public final void setParameterList(ArrayList parameterList)
    {
    	this.parameterList = parameterList;
    }
    public final String isType()
    {
    	return type;
    }
    public final void setType(String type)
    {
    	this.type = type;
    }
    public final String getInputId()
    {
    	return inputId;
    }
    public final void setInputId(String inputId)
    {
    	this.inputId = inputId;
    }
    public final String getOutputId()
    {
    	return outputId;
    }
    public final void setOutputId(String outputId)
    {
    	this.outputId = outputId;
    }
    public final String getUuid()
    {
    	return uuid;
    }
    public final void setUuid(String uuid)
    {
    	this.uuid = uuid;
    }
    public final String getJarName()
    {
    	return jarName;
    }
    public final void setJarName(String jarName)
    {
    	this.jarName = jarName;
    }
    public final String getClassName()
    {
    	return className;
    }
    public final void setClassName(String className)
    {
    	this.className = className;
    }
    public final String getMethod()
    {
    	return method;
    }
    public final void setMethod(String method)
    {
    	this.method = method;
    }
    public final String getContext()
    {
    	return context;
    }
    public final void setContext(String context)
    {
    	this.context = context;
    	// The context node is bound to $varc in the same map that holds the input variables.
    	map.put(context, "$varc");
    }
    
    //将所有的输入节点绑定到变量上去
    public final HashMap bindAllVar(String allInputNode)
    {
    	// The separator is space-comma-space. map is not cleared, so keys from earlier calls
    	// remain, and a node listed twice maps to the variable of its last position; e.g. "a/x ,
    	// b/y" binds a/x to $var0 and b/y to $var1.
    	String[] p = allInputNode.split(" , ");
    	for(int i=0;i<p.length;i++){
    		map.put(p[i],"$var"+i);
    	}
    	
    	return map;
    }
    //将字符串按" , "进行拆解
    public final ArrayList<String> getallInputNodes(String allInputNode)
    {
    	ArrayList<String> allInputNodes = new ArrayList<String>();
    	String[] p = allInputNode.split(" , ");
    	for(int i=0;i<p.length;i++){
    		allInputNodes.add(p[i]); 
    	}
    	return allInputNodes;
    }
    //将字符串按,进行拆解
    public final ArrayList<String> getallInputIds(String allInputId)
    {
    	ArrayList<String> allInputIds = new ArrayList<String>();
    	// Splits on a plain comma with no spaces; String.split drops trailing empty entries, so
    	// "1,2," yields two ids.
    	String[] p = allInputId.split(",");
    	for(int i=0;i<p.length;i++){
    		allInputIds.add(p[i]); 
    	}
    	return allInputIds;
    }
    //将字符串按,进行拆解
    public final ArrayList<String> getallInputTypes(String allInputType)
    {
    	ArrayList<String> allInputTypes = new ArrayList<String>();
    	String[] p = allInputType.split(",");
    	for(int i=0;i<p.length;i++){
    		allInputTypes.add(p[i]); 
    	}
    	return allInputTypes;
    }
    public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}
    //执行计算的过程
    public final boolean doOperation() throws XMLException
    {
    	String clauses = "";
    	String returnStr = "";
    	// Only a "Document" return type produces a query; any other return type sets flowr to a
    	// single space.
    	if(returnType.equals("Document")){
    		StringBuffer sb = new StringBuffer(" let $temp_");
        	sb.append(outputId + ":=");
        	//获取真正的方法名
        	String qualifiedMethod = method.substring(0,method.indexOf("("));
        	String methodName = qualifiedMethod.substring(qualifiedMethod.lastIndexOf(".")+1);
        	//得到命名空间
        	String namespace = ExternalFunctionDeclare.getNameSpace(className);
        	

        	
        	//更据,分出有多个输入，然后进行FLOWR输出
        	bindAllVar(inputNode);
        	ArrayList<String> inputNodes = getallInputNodes(inputNode);
    		ArrayList<String> inputIds = getallInputIds(inputId);
    		ArrayList<String> inputTypes = getallInputTypes(type);
        	// Ids and types are matched to nodes by position, so both lists need at least as many
        	// entries as there are nodes. A const input is bound whole with let and passed as it
        	// is. Any other input is iterated with for over the path after its first "/" (the
        	// whole node if it has none) and passed as text().
        	for(int i=0;i<inputNodes.size();i++){
        		if(inputTypes.get(i).equals("const")){
        			clauses = clauses + " let "+map.get(inputNodes.get(i))+" := $temp_"+inputIds.get(i);
        			returnStr = returnStr + ","+map.get(inputNodes.get(i));
        		}else{
        			clauses = clauses +" for "+map.get(inputNodes.get(i))+" in $temp_"+inputIds.get(i)+"/"+inputNodes.get(i).substring(inputNodes.get(i).indexOf("/")+1);
        			returnStr = returnStr + ","+map.get(inputNodes.get(i))+"/text()";
        		}
        		
            }
        	//去掉返回字符串的,
        	returnStr =returnStr.substring(1);
            // Example: nodes "t1/row/a , t2/v", ids "1,2", types "xml,const" and outputId "9" give
            // let $temp_9:=<root>{ for $var0 in $temp_1/row/a let $var1 := $temp_2 return
            // ns:m($var0/text(),$var1)}</root>, with ns taken from the class name and m the
            // method.
            sb.append("<root>{"+clauses+" return ");
            sb.append(namespace+":"+methodName+"("+returnStr+")}</root>");

        	setFlowr(sb.toString());
    	}else{
    		setFlowr(" ");
    	}
       
    	return false;
    }
    

    
    public final String document2String(Document doc)
	{
		// Serialises the JDOM document with raw formatting, so no indentation is added. If output
		// fails, the stack trace is printed and whatever was written so far is returned.
		XMLOutputter outputter=new XMLOutputter(Format.getRawFormat());
		  
		StringWriter out=new StringWriter();

		try
		{
			outputter.output(doc,out);  
		}catch(IOException e)
		{
			e.printStackTrace();
		}
		  
		return out.toString();

	}
 
    private String findPriorPath(String[] spath, int pos){
    	// Joins the first pos segments with "/" and drops the leading slash; e.g. {"a","b","c"}
    	// with pos 2 gives "a/b", and pos 0 gives "a".
    	String sPriorPath = "";
    	for(int i = 0; i<pos; i++){
    		sPriorPath += "/" + spath[i];
    	}
    	if(pos == 0){
    		sPriorPath = "/"+ spath[0];
    	}

    	return sPriorPath.substring(1);    		
    }
}

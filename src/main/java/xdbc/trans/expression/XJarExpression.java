/*
 * Builds an XQuery fragment that calls an external jar-backed function and binds what it returns
 * to a fresh variable kept in resultVal. getXQueryStatement chooses one of three shapes: a call
 * with no arguments, a JSON or single-parameter call, or a two-argument call. When a connection
 * context is set, the arguments are taken node by node from the upstream input datasource, either
 * a database collection or a VFS file document, instead of from literal values. setNextExpression
 * wires this node to the targets of its outgoing connections, and getResultDS returns the first of
 * them.
 */
package xdbc.trans.expression;

import com.actionsoft.cc.Connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.vfs.FileObject;
import org.dom4j.Element;

import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XFunctionColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XJarExpression extends XExpression {

	/**
	 * Each XJarExpression keeps its own class, method, parameter list and JSON, so several jar
	 * functions in one flow do not overwrite one another.
	 */
	String className;
	String methodName;
	String paramJson;
	String jarName;
	List<Element> params;
	String uuid;
	
	/**
	 * Connection whose source expression supplies the input data; null means the arguments are
	 * literal values or the JSON variable.
	 */
	XConnectionPointExpression context;
	
	@Override
	public XConnectionPointExpression getContext() {
		return context;
	}
	@Override
	public void setContext(XConnectionPointExpression context) {
		this.context = context;
	}

	ArrayList<XFunctionColumn> parameters = null;
	
	public ArrayList<XFunctionColumn> getParameters() {
		return parameters;
	}
	public void setParameters(ArrayList<XFunctionColumn> parameters) {
		this.parameters = parameters;
	}
	public String getClassName() {
		return className;
	}
	public void setClassName(String className) {
		this.className = className;
	}
	public String getMethodName() {
		return methodName;
	}
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}
	public String getParamJson() {
		return paramJson;
	}
	public void setParamJson(String paramJson) {
		this.paramJson = paramJson;
	}
	public String getJarName() {
		return jarName;
	}
	public void setJarName(String jarName) {
		this.jarName = jarName;
	}
	
	public List<Element> getParams() {
		return params;
	}
	public void setParams(List<Element> params) {
		this.params = params;
	}
	
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	@Override
	public String getXQueryStatement() throws Exception
	{
		resultVal = XQueryVariableManager.createVal();
		String className = getClassName();
		String method = getMethodName();
		// methodName must contain "(", otherwise substring(0, -1) throws; e.g.
		// "pkg.Util.upper(String)" is cut to "pkg.Util.upper" and then to "upper".
		String methodName = method.substring(0, method.indexOf("("));
		methodName = methodName.substring(methodName.lastIndexOf(".")+1);
		List<Element> paramsEle = getParams();
		// Namespace prefix placed before every generated call, so it must match the prefix
		// declared for the same class name.
		String namespace = ExternalFunctionDeclare.getNameSpace(className);
		String xquery = "";
		// 多个参数时，若有参数值以"{"开头则按json参数处理
		boolean hasJsonValue = false;
		// The scan only runs with two or more parameters, because a single parameter always takes
		// the JSON branch anyway.
		if (paramsEle.size() > 1){
			for (Iterator iterator = paramsEle.iterator(); iterator.hasNext();) {
				Element ele = (Element) iterator.next();
				String temp = ele.attributeValue("value");
				if (temp.startsWith("{")){
					hasJsonValue = true;
					break;
				}
			}
		}
		if (paramsEle.size() == 0){
			xquery += " let " + resultVal + ":=" + namespace + ":" + methodName + "()";
		}else if ( hasJsonValue  || paramsEle.size() == 1){
			// Unescapes the stored JSON: XML "&quot;" becomes a double quote, then escaped quotes
			// become single quotes so the text can sit inside an XQuery double-quoted literal.
			String json = paramJson.replace("&quot;", "\"");
			json = json.replace("\\\"", "\'");
			//获取json变量
			json = "\"" + json.substring(json.lastIndexOf("::")+2, json.length()-2) + "\"";
			String paramJsonVal = XQueryVariableManager.createVal();
			xquery += " let " + paramJsonVal + " := " + json ;
			// With a context, the function is applied to each node matched in the upstream input
			// instead of to the JSON literal.
			if(context != null){
				XDatasourceColumn fromColumn = (XDatasourceColumn)context.getFromColumn();
				XExpression exp = context.getFrom();
				// Only datasource expressions can feed this function; any other upstream kind
				// aborts generation.
				if ((exp instanceof XDatasourceExpression) == false)
					throw new Exception("the source of filter[" + this + "] is error.");
				
					XDatasourceExpression input = (XDatasourceExpression) exp;
					String tempxquery = "";
					if(input instanceof XInputDatasourceExpression){
					XInputDatasourceExpression DS = (XInputDatasourceExpression)input;
					if (DS.isDatabase() == true){
						// A database input is wrapped in an element named after its catalog, so
						// parameter paths resolve beneath one root; the collection URI is
						// "name:table".
						tempxquery = "<" + DS.getCatalog() + ">{" + "collection(\"" + DS.getName() + ":" + DS.getTable() + "\")}" + "</" + DS.getCatalog() + ">";
					}else{
						// A file input is resolved through the VFS binding keyed by the datasource
						// uuid, and its document URL is that folder's path plus the file path.
						Connector.VFS vfs = Connector.VFS.binding(DS.getUuid());
						FileObject fo = vfs.getFileObject();
						String urlStr = fo.getURL().getPath();
						
						tempxquery = "doc(\"" + urlStr + "/" + DS.getFilepath() +"\")";
					}
					
					String dataVal = XQueryVariableManager.createVal();
					xquery += " let "+dataVal+" := " + tempxquery;
					// resultVal starts empty and each parameter appends its JarRoot to it, so with
					// several parameters the results of all of them are kept.
					xquery += " let "+resultVal+":=()";
					for (Element ele : params) {
						String tempVal = XQueryVariableManager.createVal();
						String paramValue = ele.attributeValue("value");
						if(DS.isDatabase()){
							// For database sources the first path step is dropped because dataVal
							// already is the catalog element, e.g. "db1/ROW/NAME" becomes
							// "ROW/NAME".
							paramValue = paramValue.substring(paramValue.indexOf("/")+1);
						}
						xquery += " let "+resultVal+":=("+resultVal+", <JarRoot>{ for "+tempVal+" in "+ dataVal +"/"+ paramValue;
						xquery += " let $var_jar:=" + namespace+":"+ methodName+ "(" + tempVal + "/text()) return $var_jar}</JarRoot>)";
					}
					// Returns here with the per-parameter JarRoot sequence; the non-context branch
					// below binds resultVal differently.
					return xquery;
				}
			}else{
				// Without a context, the JSON literal variable is passed as the only argument.
				xquery += " let " + resultVal + ":=" + namespace + ":" + methodName + "(" + paramJsonVal + ")";
			}
		}else{
			// This branch is reached with two or more parameters and reads index 0 and 1; extras
			// are ignored.
			if(context != null){
				XDatasourceColumn fromColumn = (XDatasourceColumn)context.getFromColumn();
				XExpression exp = context.getFrom();
				if ((exp instanceof XDatasourceExpression) == false)
					throw new Exception("the source of filter[" + this + "] is error.");
				
					XDatasourceExpression input = (XDatasourceExpression) exp;
					String tempxquery = "";
					if(input instanceof XInputDatasourceExpression){
					XInputDatasourceExpression DS = (XInputDatasourceExpression)input;
					if (DS.isDatabase() == true){
						tempxquery = "<" + DS.getCatalog() + ">{" + "collection(\"" + DS.getName() + ":" + DS.getTable() + "\")}" + "</" + DS.getCatalog() + ">";
					}else{
						Connector.VFS vfs = Connector.VFS.binding(DS.getUuid());
						FileObject fo = vfs.getFileObject();
						String urlStr = fo.getURL().getPath();
						
						tempxquery = "doc(\"" + urlStr + "/" + DS.getFilepath() +"\")";
					}
					
					String dataVal = XQueryVariableManager.createVal();
					xquery += " let "+dataVal+" := " + tempxquery;
					String tempVal1 = XQueryVariableManager.createVal();
					String paramValue1 =params.get(0).attributeValue("value");
					if(DS.isDatabase()){
						paramValue1 = paramValue1.substring(paramValue1.indexOf("/")+1);
					}
					// The two nested for clauses form a cross product: with 3 nodes on the first
					// path and 4 on the second, the function is called 12 times.
					xquery += " let "+resultVal+":="+"for "+tempVal1+" in "+ dataVal +"/"+ paramValue1;
					String tempVal2 = XQueryVariableManager.createVal();
					String paramValue2 =params.get(1).attributeValue("value");
					if(DS.isDatabase()){
						paramValue2 = paramValue2.substring(paramValue2.indexOf("/")+1);
					}
					xquery += " for "+tempVal2+" in "+ dataVal +"/"+ paramValue2;
					xquery += " let $var_jar:=" + namespace+":"+ methodName+ "(" + tempVal1 + "/text(),"
					+ tempVal2 +"/text()) return $var_jar";
				}
			}else{
				String paramValue1 =params.get(0).attributeValue("value");
				String paramValue2 =params.get(1).attributeValue("value");
				// Literal values are wrapped in double quotes as XQuery string literals, with no
				// escaping.
				xquery += " let " + resultVal + ":=" + namespace + ":" + methodName + "(\""+ paramValue1 +"\",\""+ paramValue2 + "\")";
			}
		}
		
		return xquery;
	}
	
	/**
	 * 与其它函数一样，下一个操作是输出连接到的Mapping操作
	 */
	@Override
	public void setNextExpression() {
		// Adds the back-link into prev and the forward link into next, checking for duplicates so
		// that repeated calls leave one entry each.
		for(int i = 0; i < outs.size(); i ++){
			XExpression operation = outs.get(i).getTo();
			if(!operation.prev.contains(this)){
				operation.prev.add(this);
			}
			if(!next.contains(operation)){
				next.add(operation);
			}
		}
	}
	
	@Override
	public XExpression getResultDS()
	{
		// Only the first outgoing connection counts, so outs must not be empty.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	
	
}

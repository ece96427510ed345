/*
 * Holds the expressions of one flow, with its information and variables, and turns the flow into
 * XQuery text. parseToXQuery takes each non-datasource expression with no successors as an end
 * point and rebuilds that expression's query from cleared result variables. It then prepends only
 * the declarations the query text uses: helper functions, namespaces when a mapping exists, the
 * Lookup and SISE bridges, and jar-backed classes. The result maps each end expression to its
 * query, which ends by returning its result variable. getExportExpression and getCSVExpression
 * find the output and CSV input steps in the same list.
 */
package xdbc.trans;

import com.actionsoft.cc.Connector;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.vfs.FileObject;

import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.expression.XCSVInputExpression;
import xdbc.trans.expression.XExpression;
import xdbc.trans.expression.XJarExpression;
import xdbc.trans.expression.XMappingExpression;
import xdbc.trans.utils.XMLUtils;

public class XBusFlowExpression {
	
	private ArrayList<XExpression> xexpr;
	private XBusFlowInfomation info;
	private Map<String , String> variables;
	
	/**
	 * The list is stored as passed. Because it is not copied, parseToXQuery's reset of result
	 * variables acts on the caller's expression objects.
	 */
	public XBusFlowExpression(ArrayList<XExpression> exprs , XBusFlowInfomation info, Map<String, String> variables){
		
		this.xexpr = exprs;
		this.info = info;
		this.variables = variables;
	}
	
	/**
	 * Returns the first export expression in list order, or null when the flow has none.
	 */
	public XExpression getExportExpression(){
		for (int i=0;i<xexpr.size();i++){
			XExpression temp = xexpr.get(i);
			int exprType = temp.getExprType();
			// export expressions are of type 12 or 13
			if(exprType == XExpression.EXPR_EXPORT_RDB ||
					exprType == XExpression.EXPR_EXPORT_CSV){
				return temp;
			}
		}
		return null;
	}
	
	/**
	 * Builds a new list on each call; the list is empty when the flow has no CSV input.
	 */
	public ArrayList<XCSVInputExpression> getCSVExpression(){
		ArrayList<XCSVInputExpression> csvExpressions = new ArrayList<XCSVInputExpression>();
		for (int i=0;i<xexpr.size();i++){
			XExpression temp = xexpr.get(i);
			if(temp instanceof XCSVInputExpression){
				csvExpressions.add((XCSVInputExpression)temp);
			}
		}
		return csvExpressions;
	}
	
	public HashMap<XExpression,String> parseToXQuery() throws Exception{
		HashMap<XExpression,String> xquery_map = new HashMap<XExpression,String>();
		ArrayList<XExpression> finishExps = new ArrayList<XExpression>();
		XExpression mappingExpression = null;
		for (int i=0;i<xexpr.size();i++){
			XExpression temp = xexpr.get(i);
			if (temp.getExprType() == XExpression.EXPR_DATASOURCE){
				continue;
			}
			// An empty successor list marks the end of a branch, and each end gets its own query,
			// so a flow that splits into two outputs yields two map entries.
			if (temp.getNext().size() == 0){
				finishExps.add(temp);
			}
			// When there are several mapping expressions the last one is kept; only whether one
			// exists is used below.
			if (temp instanceof XMappingExpression){
				mappingExpression = temp;
			}
		}
		
		for( int i=0;i< finishExps.size();i++ ) {
			XExpression expression = finishExps.get(i);
			// Result variables left set by an earlier build would make this query refer to them
			// without their statements, so they are cleared first.
			for (int j=0;j<xexpr.size();j++)
				xexpr.get(j).setResultVal(null);
			String xquery = expression.getXQueryStatement();
			
			// A helper is added when its name occurs in the query but its full text does not,
			// which avoids duplicates. Each helper is placed in front, so the last one matched
			// ends up first.
			for( String fun : XqueryFunction.readXqueryFunction() ){
				String functionName = XqueryFunction.getMatchedString(XqueryFunction.regex, fun);
				if( xquery.contains(functionName) && !xquery.contains(fun)){
					xquery = fun + ";" +xquery;
				}
			}
			
			// Namespaces are prepended after the function declarations, so they end up ahead of
			// them in the final text.
			if (mappingExpression != null){
				List<String> namespaceList = XMLUtils.getNamespaceList();
				for( String namespace : namespaceList){
					String namespaceDeclare = "declare namespace "+namespace+";";
					if( !xquery.contains(namespaceDeclare)){
						xquery = namespaceDeclare + xquery;
					}
				}
			}
			
			// The prefix check is a plain substring test on the whole query text.
			if( xquery.contains("Lookup:") ){
				String lookupDeclare = "declare namespace Lookup = \"java:xdbc.trans.documentmodel.function.Lookup\";";
				if( !xquery.contains(lookupDeclare)){
					xquery = lookupDeclare + xquery;
				}
			}
			
			if( xquery.contains("SISE:")){
				String lookupDeclare = "declare namespace SISE = \"java:xdbc.trans.documentmodel.xmloperation.WSCall\";";
				if( !xquery.contains(lookupDeclare)){
					xquery = lookupDeclare + xquery;
				}
			}
			
			// Each jar function of the flow declares its own class and puts its own jar on the class path.
			for (XExpression jarExp : xexpr) {
				if (!(jarExp instanceof XJarExpression))
					continue;
				XJarExpression jar = (XJarExpression) jarExp;
				String className = jar.getClassName();
				String jarNamespace = ExternalFunctionDeclare.getNameSpace(className);
				// A jar is used only when its class maps to a namespace that appears in the query.
				// Each match wraps the current context class loader in a new one that adds this
				// jar, so several matching jars stack loaders one on another.
				if (jarNamespace != null && xquery.contains(jarNamespace)) {
					String uuid = jar.getUuid();
					Connector.VFS vfs = Connector.VFS.binding(uuid);
					FileObject fo = vfs.getFileObject();
					// 把绑定目录下的jar加入上下文类加载器，查询中的java:函数由它找到类
					URL jarUrl = fo.resolveFile(jar.getJarName()).getURL();
					Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[]{jarUrl}, Thread.currentThread().getContextClassLoader()));
					String jarDeclare = "declare namespace " +jarNamespace + " = \"java:"+className+"\";";
					if (!xquery.contains(jarDeclare)) {
						xquery = jarDeclare + xquery;
					}
				}
			}
			
			// The return names the result variable that getXQueryStatement left on this end
			// expression after the reset above.
			xquery += " return "+expression.getResultVal();
			
			// The keys are the expression objects themselves, giving one query per end expression.
			xquery_map.put(expression, xquery);
		}
		return xquery_map;
	}

	public ArrayList<XExpression> getXexpr() {
		return xexpr;
	}

	public XBusFlowInfomation getInfo() {
		return info;
	}

	public Map<String, String> getVariables() {
		return variables;
	}
	
	
	
	/**
	 * Reads a sample flow file from a relative path, joining its lines without line breaks, then
	 * parses it and prints the query map. A read error is printed, and parsing still runs on
	 * whatever text was read.
	 */
	public static void main(String[] args){
		StringBuffer sb = new StringBuffer();
		try {
			File file = new File("files/exportDB.xmt");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			XBusFlowParser p = new XBusFlowParser(sb.toString(),new XBusFlowConfiguration());
			XBusFlowExpression flow = p.makeXBusQueryExpression();
			
			System.out.println(flow.parseToXQuery());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

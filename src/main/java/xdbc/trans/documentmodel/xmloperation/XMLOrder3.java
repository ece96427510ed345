/*
 * Builds the text of an XQuery "let" expression that re-nests an input document, so that each
 * level of the deepest order-by path is walked by its own for loop with its own order by clause.
 * generateFLOWR prefixes the order terms with context and picks the deepest parent path among
 * them. It then gives every prefix of that path a variable in the shared map and lays the nested
 * loops out as a JDOM element tree whose text holds the XQuery fragments. document2String
 * serializes the tree, and string replacement restores prefixed names and xmlns declarations.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import xdbc.trans.utils.XMLUtils;

public class XMLOrder3 {
	private XQDataSource dataSource = null;
	private XQConnection connection = null;
	private XQPreparedExpression xqExpression = null;

	private XQResultSequence xqSequence = null;
	/**
	 * Maps each prefix of the deepest order path to a loop variable, e.g. "r" to "$var_0" and
	 * "r/a" to "$var_1"; generateFLOWR fills it before any lookup, and it stays on the instance
	 * between calls.
	 */
	private HashMap map = new HashMap();

	/**
	 *
	 * 根据排序字段生成嵌套的FLWOR语句，路径的每一层对应一个for循环，并在对应层加上order by条件
	 */
	public final String generateFLOWR(String filePath,String context, String orderBy, String outputId,String mappingNodes,ArrayList inputDataType,boolean hasJarfuntion){
		// Columns output at the deepest level are "*" when mappingNodes is empty, otherwise the
		// last step of each listed path; the leading "*," is cut off afterwards, so "x/a,b" yields
		// "a,b".
		String mappingStr = "*";
		if (!mappingNodes.equals("")){

			String[] mappingArray = mappingNodes.split(",");

			for (int i = 0; i < mappingArray.length; i ++) {
				String nowStr = mappingArray[i];

				if (nowStr.contains("/")) {
					nowStr = nowStr.substring(nowStr.lastIndexOf("/") + 1);
				}
				mappingStr = mappingStr + "," + nowStr;
			}
			mappingStr = mappingStr.substring(2);
		}

		StringBuffer flowr = new StringBuffer("let $temp_" + outputId + ":=(");
		String[] orderSplit = orderBy.split(",");
		String condition = "";
		String nodeInfo = "";
		String maxNode = "";
        List<Namespace> additionalNamespace = XMLMapping3.getNsString();
		int maxDepth = 0;
		int count = 0;
		// When types are given, inputDataType is read by order-term index, so it needs at least
		// one entry per comma-separated term; numeric and date-like types are compared through
		// number(), the rest as plain paths.
		if (inputDataType.size()!=0) {
			for (int i = 0; i < orderSplit.length; i++) {
				String dataType = (String) inputDataType.get(i);
				String changeFunction = "";
				if (dataType.equalsIgnoreCase("integer") || dataType.equalsIgnoreCase("int") ||
						dataType.equalsIgnoreCase("smallint") || dataType.equalsIgnoreCase("decimal") ||  dataType.equalsIgnoreCase("long") ||
						dataType.equalsIgnoreCase("short") || dataType.equalsIgnoreCase("tinyint") || dataType.equalsIgnoreCase("mediumint") ||
						dataType.equalsIgnoreCase("bigint") || dataType.equalsIgnoreCase("float") || dataType.equalsIgnoreCase("double") ||
						dataType.equalsIgnoreCase("numeric")|| dataType.equalsIgnoreCase("date")|| dataType.equalsIgnoreCase("time")||
						dataType.equalsIgnoreCase("year") || dataType.equalsIgnoreCase("timestamp") || dataType.equalsIgnoreCase("datetime") ||
						dataType.equalsIgnoreCase("real") || dataType.equalsIgnoreCase("smalldatetime") || dataType.equalsIgnoreCase("smallint") ||
						dataType.equalsIgnoreCase("smallmoney")) {
					changeFunction = "number";
				}
				if (!changeFunction.equals("")) {

					// nodeInfo is the parent of the order field under context: "p/price" with
					// context "r" gives "r/p", and a bare "price" gives "r".
					int end = orderSplit[i].lastIndexOf("/");
					if (orderSplit[i].lastIndexOf("/") < 0) {
						nodeInfo = context;
					} else {
						nodeInfo = context + "/" + orderSplit[i].substring(0, end);
					}
					orderSplit[i] = context + "/" + orderSplit[i];
					// The number( call is closed right after this term's path, before its direction,
					// e.g. "price descending" becomes "number(ctx/price) descending".
					condition = condition + "," + changeFunction + "(" + (orderSplit[i] + " ").replaceFirst(" ", ") ");
					String[] steps = nodeInfo.split("/");

					// The strict comparison keeps the first of several equally deep parents as
					// maxNode.
					if (steps.length > maxDepth) {
						maxNode = nodeInfo;
						maxDepth = steps.length;
					}
				}
				else {

					int end = orderSplit[i].lastIndexOf("/");
					if (orderSplit[i].lastIndexOf("/") < 0) {
						nodeInfo = context;
					} else {
						nodeInfo = context + "/" + orderSplit[i].substring(0, end);
					}
					orderSplit[i] = context + "/" + orderSplit[i];
					condition = condition + "," + orderSplit[i];
					String[] steps = nodeInfo.split("/");
					if (steps.length > maxDepth) {
						maxNode = nodeInfo;
						maxDepth = steps.length;
					}
				}
			}
		} else {
			// Same path handling as above, but without any number() conversion.
			for (int i = 0; i < orderSplit.length; i ++) {
					int end = orderSplit[i].lastIndexOf("/");
					if (orderSplit[i].lastIndexOf("/") < 0){
						nodeInfo = context;
					}
					else{
						nodeInfo = context + "/" + orderSplit[i].substring(0,end);
					}
					orderSplit[i] = context +"/"+ orderSplit[i];
					condition = condition + "," +orderSplit[i];
					String[] steps = nodeInfo.split("/");
					if (steps.length > maxDepth){
						maxNode = nodeInfo;
						maxDepth = steps.length;
					}
			}
		}

		// Drops the comma that was added before the first term.
		condition = condition.substring(1, condition.length());
		String outNode = maxNode;
		String[] spilNodes = maxNode.split("/");
		String prefixPath = "";
		// Numbers each prefix of maxNode by its depth, so the loop at depth n binds $var_n.
		for (int n = 0; n < spilNodes.length; n ++) {
			prefixPath = prefixPath + spilNodes[n] + "/";
			String path = prefixPath.substring(0, prefixPath.length() - 1);
			map.put(path, "$var_" + n);
		}

		String rootLocalName = "";
		String nodeOutString = "";
		String prefix = "";
		// The root element is named after the first step of maxNode, with any prefix split off
		// because new Element(name) does not accept a colon; the prefixed name is put back in the
		// serialized text.
		if (outNode.indexOf("/") < 0) {
			nodeOutString = outNode;
			if (outNode.contains(":")) {
				rootLocalName = outNode.substring(outNode.indexOf(":") + 1);
				prefix = outNode.substring(0, outNode.indexOf(":"));
			}else {
				rootLocalName = nodeOutString;
			}
		}else {
			nodeOutString = outNode.substring(0, outNode.indexOf("/"));
			if (nodeOutString.contains(":")) {
				prefix = nodeOutString.substring(0, nodeOutString.indexOf(":"));
				rootLocalName = nodeOutString.substring(nodeOutString.indexOf(":") + 1);
			}else {
				rootLocalName = nodeOutString;
			}
		}

		Element root = new Element(rootLocalName);
		if (!prefix.equals("")) {
			String uri = "";
			for (Namespace ns: additionalNamespace) {
				if (ns.getPrefix().equals(prefix)) {
					uri = ns.getURI();
					break;
				}
			}
			// The namespace is kept as an attribute named xmlns-prefix, since JDOM rejects
			// attribute names with a colon; it becomes a real declaration when "xmlns-" is
			// rewritten after serialization. A prefix not found in the list gets an empty URI.
			root.setAttribute("xmlns-" + prefix, uri);
		}
		Element newRoot = root;
		Document doc = new Document(root);
		String[] nodeArrays = maxNode.split("/");


		// The outer loop binds $var_0 to the root-named child of the input when hasJarfuntion is
		// set, otherwise to the input item itself. It also binds $var_0_attr to that item's
		// attributes.
		if (hasJarfuntion){
			flowr.append("for " + map.get(nodeOutString) + " in $temp_" + filePath+ "/" + nodeOutString + " "
					+ "let " + map.get(nodeOutString) + "_attr :=" + map.get(nodeOutString) + "/@* " + "return ");
		} else {
			flowr.append("for " + map.get(nodeOutString) + " in $temp_" + filePath+ "/."  + " "
					+ "let " + map.get(nodeOutString) + "_attr :=" + map.get(nodeOutString) + "/@* " + "return ");
		}

		// Each deeper step i adds four things to the current element: the parent's attributes, the
		// parent's other children, and an enclosed for loop over step i whose body is the new
		// element. The new element then becomes the current one.
		for (int i = 1; i < nodeArrays.length; i++) {
			String nodeString = nodeArrays[i];
			if (nodeArrays[i].contains(":")) {
				prefix = nodeString.substring(0, nodeString.indexOf(":"));
				nodeString = nodeString.substring(nodeString.indexOf(":") + 1);
			}
			if (!prefix.equals("")) {
				String uri = "";
				for (Namespace ns: additionalNamespace) {
					if (ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				root.setAttribute("xmlns-" + prefix, uri);
			}
			Element currentElement = new Element(nodeString);
			// For maxNode "r/a/b" and i=1, currentAttribute is "{$var_0_attr}" and currentValue is
			// "{$var_0/(* except a)}".
			String currentAttribute = "{" + map.get(findPriorPath(nodeArrays,i)) + "_attr" + "}";
			String currentValue = "{" + map.get(findPriorPath(nodeArrays,i)) + "/(" + "* except " + nodeArrays[i] +  ")" + "}";
			// Order terms exactly one step below "r/a" become this loop's order by clause, and
			// flowrStr swaps their path prefix for $var_1, e.g. "r/a/price" becomes
			// "$var_1/price".
			String currentCon = getCondition(findPriorPath(nodeArrays,i+1),condition);

			prefix = "";
			// Prefixed tokens found in the order terms also get a namespace attribute on the root.
			String[] cons = condition.split("[/,(]");

			for (String prefixString: cons) {

				if (prefixString.contains(":")) {
					prefix = prefixString.substring(0, prefixString.indexOf(":")).trim();
				}
				if (!prefix.equals("")) {
					String uri = "";
					for (Namespace ns: additionalNamespace) {
						if (ns.getPrefix().equals(prefix)) {
							uri = ns.getURI();
							break;
						}
					}
					root.setAttribute("xmlns-" + prefix, uri);
				}
			}
			String flowrStr = "{for " + map.get(findPriorPath(nodeArrays,i+1)) + " in " + map.get(findPriorPath(nodeArrays,i)) + "/" + nodeArrays[i] +
					" let " + map.get(findPriorPath(nodeArrays,i+1)) + "_attr := " +  map.get(findPriorPath(nodeArrays,i+1)) + "/@*" + (currentCon.replace(findPriorPath(nodeArrays,i+1),(String) map.get(findPriorPath(nodeArrays,i+1)))) + " return ";
			newRoot.addContent(currentAttribute);
			newRoot.addContent(currentValue);
			newRoot.addContent(flowrStr);
			newRoot.addContent(currentElement);
			newRoot.addContent("}");
			newRoot = currentElement;
		}
		// The deepest element receives its own attributes and the mapped columns, e.g.
		// "{$var_2/(a,b)}".
		String lastAttr =  "{" + map.get(maxNode) + "_attr" + "}";
		String lastValue = "{" + map.get(maxNode) + "/(" + mappingStr +  ")" + "}";
		newRoot.addContent(lastAttr);
		newRoot.addContent(lastValue);

		//把生成的元素树转成字符串，并还原带前缀的元素名
		String s = document2String(doc);
		// Restores the prefixed root name in the start and end tags.
		if (outNode.contains(":") || nodeOutString.contains(":")) {
			s = s.replace("<" + root.getName() + " ", "<" + nodeOutString + " ");
			s = s.replace("</" + root.getName() + ">", "</" + nodeOutString + ">");
		}

		for (int i = 1; i < nodeArrays.length; i ++) {

			String now = nodeArrays[i];
			// Child element names are read from XMLUtils after getAllChildren(root) runs on this
			// tree; only prefixed steps have their local-name tags replaced by the prefixed name.
			XMLUtils.getAllChildren(root);
			List<String> childrenString = XMLUtils.getChildrenList();
			if (now.contains(":")) {
				for (String elename: childrenString) {
					if (now.endsWith(":" + elename)) {
						s = s.replace("<" + elename + ">", "<" + now + ">");
						s = s.replace("</" + elename + ">", "</" + now + ">");
					}
				}
			}
		}
		// Cuts everything up to the first ">", which removes the XML declaration the outputter
		// writes before the root.
		s = s.substring(s.indexOf(">") + 1);
		s = s.replace("xmlns-", "xmlns:");
		flowr.append(s);

		flowr.append(")");

		return flowr.toString();
	}
	/**
	 *
	 * 用str分割node，取前i+1段并用/重新拼接
	 */
	public final String selectNode(String node,String str,int i){
		// str is a regular expression passed to split, and there must be at least i+1 parts; e.g.
		// "a.b.c" with "\\." and i=1 gives "a/b".
		String[] nodeArray = node.split(str);
		String s_new = "";
		for (int n = 0; n < i+1; n ++) {
			s_new = s_new + nodeArray[n] + "/";
		}
		return s_new.substring(0,s_new.length() -1);
	}

	/**
	 *
	 * 返回str中node首次出现位置之前的内容再加上node
	 */
	public final String selectNode(String node,String str){
		// Returns str up to and including the first occurrence of node, e.g. node "b" in "a/b/c"
		// gives "a/b"; if node is absent, substring throws.
		String str1 = str.substring(0,str.indexOf(node));
		str1 = str1 + node;
		return str1;
	}
	/**
	 *
	 * 返回str中node之前的部分，并去掉末尾一个字符
	 */
	private String findPriorPath(String node,String str){
		// Also drops the separator before node: node "c" in "a/b/c" gives "a/b".
		String str1 = str.substring(0,str.indexOf(node));
		return str1.substring(0,str1.length()-1);
	}
	/**
	 *
	 * 用/拼接数组str的前i个元素
	 */
	private String findPriorPath(String[] str,int i){
		// Joins the first i steps, e.g. ["r","a","b"] with i=2 gives "r/a"; i must be at least 1,
		// since substring(1) on an empty result throws.
		String str1 = "";
		for (int j = 0; j<i; j++){
			str1 = str1 + "/" + str[j];
		}
		return str1.substring(1);
	}
	/**
	 *
	 * 从condition中选出比node深一层的条件，拼成order by子句；没有合适的条件时返回空串
	 */

	public final String getCondition(String node,String condition){
		String str = "";
		String[] nodeArray = node.split("/");
		String[] conArray = condition.split(",");
		// Returns nothing unless the shallowest order term is at most one step deeper than node.
		// Otherwise it keeps only terms exactly one step deeper, so node "r/a" with
		// "r/a/x,r/a/b/y" gives " order by r/a/x".
		int minLength = 100;
		for (int i = 0; i < conArray.length; i ++){

			String[] conSplit = conArray[i].split("/");
			if (conSplit.length < minLength) {
				minLength = conSplit.length;
			}
		}
		if (minLength <= nodeArray.length+1){
			boolean matched = false;
			for (int i = 0; i < conArray.length; i ++){
				String[] conSplit = conArray[i].split("/");
				if (conSplit.length == nodeArray.length+1){
					str = str + "," + conArray[i];
					matched = true;
				}
			}
			if (!matched){
				return "";
			}
			str = " order by " + str.substring(1);
			return str;
		}
		return "";

	}
	public final String document2String(Document doc) {
		StringWriter out = new StringWriter();
		// Raw format adds no indentation, so the appended XQuery text is written as it was built.
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			// On an IOException the stack trace is printed and whatever was written so far is
			// returned.
			e.printStackTrace();

		}
		return out.toString();
	}
}

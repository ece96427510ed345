/*
 * Turns join parameters into the text of one XQuery FLWOR expression that binds `$temp_<outputId>`
 * to joined XML. The condition is split into pairs of paths under the two context nodes. The
 * deepest path on each side gets a `$var`/`$var2_` variable per step, held in the two maps. A JDOM
 * tree mirroring the first side's deepest path is built with FLWOR fragments as text content. It
 * is serialized, and the text is patched back into namespace-aware XQuery. Type "320" puts the
 * second side's renamed values in the same element as the first side's values, while type "321"
 * nests a second-side for clause inside that element.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

import xdbc.trans.utils.XMLUtils;

/*
 * XMLJoin2 takes the join parameters and generates the FLOWR expression for the join.
 */
public class XMLJoin2 {
	private XQDataSource dataSource = null;
	private XQConnection connection = null;
	private XQPreparedExpression xqExpression = null;
	private XQResultSequence xqSequence = null;
	/**
	 * Maps each prefix of the first side's deepest join path to a variable named `$var` plus its
	 * depth. It is an instance field, so entries from earlier calls on the same object stay until
	 * the same key is written again.
	 */
	private HashMap map = new HashMap();
	/**
	 * Same as `map` for the second side's deepest path, with names `$var2_0`, `$var2_1`, and so
	 * on.
	 */
	private HashMap map2 = new HashMap();
	
	/*
	 * Generate the FLOWR expression. Parameters are: join type, input paths and context nodes of both sides,
	 * mapped nodes of both sides, join condition, output id, key-value lists (rename in view),
	 * and whether the root node name is appended to each input path
	 */
	public final String generateFLOWR(String type,String path1,String context1,String mappingNode1,String path2,String context2,
			String mappingNode2,String condition,String outputId,ArrayList inputNameList,ArrayList outputNameList,boolean has1,boolean has2)
	{	
		// These stay "*" (all children) when the matching mapping list is empty; otherwise they
		// become a comma list of selected child names.
		String conAdd = "*";
		String conAdd2 = "*";
		//Put the mapping built in the form of key value pairs
		HashMap nameMap = new HashMap();
		// The two lists are read in parallel, so `outputNameList` must be at least as long as
		// `inputNameList`; a repeated input name keeps its last output name.
		for(int i = 0; i < inputNameList.size(); i++)
		{
			String inputName = (String) inputNameList.get(i);
			String outputName = (String) outputNameList.get(i);
			nameMap.put(inputName, outputName);
		}
		
		//Build FLOWR
		StringBuffer flowr = new StringBuffer("let $temp_" + outputId + ":=(");
		//Value of each two condition
		String[] nodeSplit = condition.split(" && ");	
		//Filtered condition values
		ArrayList xpaths = new ArrayList();
		// Last step of the second context. For example, "s/b" gives "b", and a path with no "/" is
		// used whole.
		String nestNode = "";
		if(context2.lastIndexOf("/")==-1){
			nestNode = context2;
		}else{
			nestNode = context2.substring(context2.lastIndexOf("/")+1);
		}
			
		//Process the condition values
		//Node names that define mappings involve joins and nesting
		for (int i = 0; i < nodeSplit.length; i++) {
			// Each part looks like "qual.col=qual.col". The side whose qualifier (the text before
			// the last ".") occurs in `context1` is treated as the first side, so the two operands
			// may come in either order.
			String currentCon = nodeSplit[i];
			String[] nodeArrays = currentCon.split("=");
			String node1 = "";
			String node2 = "";
			String qualifier = nodeArrays[0].substring(0, nodeArrays[0].lastIndexOf("."));
			if (context1.contains(qualifier) == true) {
				node1 = nodeArrays[0].substring(nodeArrays[0].lastIndexOf(".") + 1);
				node2 = nodeArrays[1].substring(nodeArrays[1].lastIndexOf(".") + 1);
			} else {
				node2 = nodeArrays[0].substring(nodeArrays[0].lastIndexOf(".") + 1);
				node1 = nodeArrays[1].substring(nodeArrays[1].lastIndexOf(".") + 1);
			}
			// `xpaths` alternates first-side and second-side paths. For example, "a.id=b.aid" with
			// contexts "r/a" and "s/b" adds "r/a/id" and then "s/b/aid".
			String xpath1 = context1+"/" + node1;
			String xpath2 = context2 + "/" + node2;
			xpaths.add(xpath1);
			xpaths.add(xpath2);
		}
		
		//xpaths variable for the join condition:xpaths1=xpaths2
		//Find the longest length of xpath1 and the longest length of xpath2
		int maxDepth = 0;
		int maxDepth2 = 0;
		String maxNode = "";
		String maxNode2 = "";
		//Last step names of the second xpaths
		String exceptNodes = "";
		// Odd indexes are second-side paths. The strict ">" keeps the first of several equally
		// deep paths.
		for (int i = 1; i < xpaths.size(); i += 2) {
			String[] sNodes = ((String)xpaths.get(i)).split("/");
			exceptNodes = exceptNodes + "," + sNodes[sNodes.length - 1];
			if (sNodes.length > maxDepth2) {
				maxNode2 = (String)xpaths.get(i);
				maxDepth2 = sNodes.length;
			}
		}
		exceptNodes = "(" + exceptNodes.substring(1) + ")";
		// Even indexes are first-side paths, chosen the same way as on the second side.
		for (int i = 0; i < xpaths.size(); i += 2) {
			String[] sNodes = ((String)xpaths.get(i)).split("/");
			if (sNodes.length > maxDepth) {
				maxNode = (String)xpaths.get(i);
				maxDepth = sNodes.length;
			}
		}
		
		// For "s/b/aid", the steps build the keys "s", "s/b" and "s/b/aid", bound to `$var2_0`,
		// `$var2_1` and `$var2_2`.
		String[] nodesArray2 = maxNode2.split("/");
		String nNode2 = "";
		for (int i=0;i<nodesArray2.length;i++) {
			nNode2 = nNode2 + "/" + nodesArray2[i];
			map2.put(nNode2.substring(1),"$var2_" + i);
		}
		
		String[] nodesArray = maxNode.split("/");
		String nNode = "";
		for (int i=0;i<nodesArray.length;i++) {
			nNode = nNode + "/" + nodesArray[i];
			map.put(nNode.substring(1),"$var"+i);
		}

		//Get the remaining path (except for the path before the internal node and the internal node itself)
		String otherNodes = maxNode2.substring(maxNode2.indexOf(context2)+context2.length()+1);

		// Steps of the deepest second-side path below `context2`. For "s/b/aid" under "s/b" this
		// is just ["aid"].
		String[] nestNodesStrings = otherNodes.split("/");
		List<Namespace> additionalNamespace = OperationNamespacePrefix.getNamespace();
		HashSet<Attribute> set = new HashSet<Attribute>();
		// The renamed name of the second context becomes the wrapper element for nested
		// second-side values.
		String elementNode = (String)nameMap.get(context2);
		String prefix="";
		if (elementNode.contains(":")) {
			prefix = elementNode.substring(0, elementNode.indexOf(":"));
		}
		// JDOM elements get only the local part (with no ":", indexOf gives -1, so the whole name
		// is kept). Prefixed names are handed to `XMLUtils.restorePrefixedName` after
		// serialization.
		Element nestRootElement = new Element(elementNode.substring(elementNode.indexOf(":")+1));
		if (!prefix.equals("")) {
			String uri = "";
			for (Namespace ns : additionalNamespace) {
				if (ns.getPrefix().equals(prefix)) {
					uri = ns.getURI();
					break;
				}
			}
			if (!uri.equals("")) {
				// A hyphen stands in for the colon so JDOM accepts this as a plain attribute. It
				// becomes a real "xmlns:" declaration by text replacement after the tree is
				// written out.
				Attribute att = new Attribute("xmlns-" + prefix, uri);
				set.add(att);
			}
		}
		// The last two steps are left out of this loop. The second-to-last step is built just
		// below, and the last step is the joined leaf value. Each step nests in the one before.
		Element nestElement = nestRootElement;
		for (int i = 0; i < nestNodesStrings.length-2; i++) {
			String currentNestNode = nestNodesStrings[i];
			prefix="";
			if (currentNestNode.contains(":")) {
				prefix = currentNestNode.substring(0, currentNestNode.indexOf(":"));
			}
			Element currentNestElement = new Element(currentNestNode.substring(currentNestNode.indexOf(":")+1));
			if (!prefix.equals("")) {
				String uri = "";
				for (Namespace ns : additionalNamespace) {
					if (ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				if (!uri.equals("")) {
					Attribute att = new Attribute("xmlns-" + prefix, uri);
					set.add(att);
				}
			}
			nestElement.addContent(currentNestElement);
			nestElement = currentNestElement;
		}
		
		String nestNodeString = "";
		Element lastNestElement;
		// With a single step below the context, as in the "aid" example, no inner element is made
		// and values go straight into the wrapper.
		if (nestNodesStrings.length>=2) {
			nestNodeString = nestNodesStrings[nestNodesStrings.length-2];
			prefix = "";
			if (nestNodeString.contains(":")) {
				prefix = nestNodeString.substring(0,nestNodeString.indexOf(":"));
			}
			lastNestElement = new Element(nestNodeString.substring(nestNodeString.indexOf(":")+1));
			if (!prefix.equals("")) {
				String uri = "";
				for (Namespace ns : additionalNamespace) {
					if (ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				if (!uri.equals("")) {
					Attribute att = new Attribute("xmlns-" + prefix, uri);
					set.add(att);
				}
			}
			nestElement.addContent(lastNestElement);
		}else{
			lastNestElement = nestRootElement;
		}
		
		// The first step of the first side's deepest path is the output root. Namespace attributes
		// collected for the nested elements are all placed on it.
		String root = nodesArray[0];
		prefix = "";
		if (root.contains(":")) {
			prefix = root.substring(0, root.indexOf(":"));
		}
		Element rootElement = new Element(root.substring(root.indexOf(":")+1));
		if (!prefix.equals("")) {
			String uri = "";
			for (Namespace ns : additionalNamespace) {
				if (ns.getPrefix().equals(prefix)) {
					uri = ns.getURI();
					break;
				}
			}
			if (!uri.equals("")) {
				rootElement.setAttribute("xmlns-" + prefix, uri);
			}
		}
		Iterator<Attribute> it = set.iterator();
		while (it.hasNext()) {
			rootElement.setAttribute(it.next());
		}
		Document doc = new Document(rootElement);
		
		Element newElement = rootElement;
		// With `has1` the input is stepped into its root element by name; otherwise the context
		// item `/.` itself is bound to the root variable. Either way the root's attributes are
		// bound to `<var>_attr`.
		if (has1) {
			flowr.append("for ").append(map.get(root)).append(" in ").append("$temp_").append(path1)
				.append("/").append(root).append(" let ").append(map.get(root)).append("_attr :=").append(map.get(root)).append("/@*").append(" return ");
		} else {
			flowr.append("for ").append(map.get(root)).append(" in ").append("$temp_").append(path1).append("/.")
				.append(" let ").append(map.get(root)).append("_attr :=").append(map.get(root)).append("/@*").append(" return ");
		}
		
		//The value of the join condition, i.e. where clause in flowr. Nodes have been mapped
		String varCon = "";
		String[] mappingArray=mappingNode2.split(",");
		for (int i = 0; i < xpaths.size(); i += 2) {
			//First xpath
			String cond1 = (String)xpaths.get(i);
			//Second xpath
			String cond2 = (String)xpaths.get(i + 1);
			
			// For "320", second-side join columns are removed from the output list, because their
			// values are already matched to the first side's.
			if(type.equals("320")){
				for(int index = 0;index < mappingArray.length; index++){
					if(mappingArray[index].equals(cond2)){
						mappingArray[index] = "";
					}
				}
			}
			
			// The parent path of each condition is swapped for its loop variable. "r/a/id" becomes
			// "$var1/id" and "s/b/aid" becomes "$var2_1/aid", so each parent must be a key in
			// `map` or `map2`.
			String relcon1 = cond1.substring(0, cond1.lastIndexOf("/"));
			String relcon2 = cond2.substring(0, cond2.lastIndexOf("/"));
			String con11 = cond1.replace(relcon1, (CharSequence) map.get(relcon1));
			String con21 = cond2.replace(relcon2, (CharSequence) map2.get(relcon2));

			// Conditions are joined with " and ". The leading " and " (five characters) is cut off
			// below.
			varCon = varCon + " and " + con11 + "=" + con21;
		}
		
		String con4AddNew="";
		for(int index2=0;index2<mappingArray.length;index2++){
			if(mappingArray[index2].equals("")){
				continue;
			}else{
				con4AddNew = con4AddNew +","+ mappingArray[index2];
			}
		}
		if(type.equals("320")){
			mappingNode2 = con4AddNew.substring(1);
		}
		
		varCon = varCon.substring(5);
		// Only the last step of each mapped path is kept. "r/a/id,r/a/x" gives "*,id,x", and
		// `substring(2)` leaves "id,x".
		if(!mappingNode1.equals("")){
			String[] mappingArray1 = mappingNode1.split(",");
			for(int i_mappingArray1=0;i_mappingArray1<mappingArray1.length;i_mappingArray1++){
				String nowStr = mappingArray1[i_mappingArray1];
				if(nowStr.contains("/")){
					nowStr = nowStr.substring(nowStr.lastIndexOf("/")+1);
				}
				conAdd = conAdd +","+nowStr;
				if (nowStr.contains(":")) {
					prefix = nowStr.substring(0, nowStr.indexOf(":"));
				}
				if (!prefix.equals("")) {
					String uri = "";
					for (Namespace ns : additionalNamespace) {
						if (ns.getPrefix().equals(prefix)) {
							uri = ns.getURI();
							break;
						}
					}
					if (!uri.equals("")) {
						rootElement.setAttribute("xmlns-" + prefix, uri);
					}
				}
			}
			conAdd = conAdd.substring(2);
		}
		if(!mappingNode2.equals("")){
			String[] mappingArray2 = mappingNode2.split(",");
			for(int i_mappingArray2=0;i_mappingArray2<mappingArray2.length;i_mappingArray2++){
				String nowStr = mappingArray2[i_mappingArray2];
				if(nowStr.contains("/")){
					nowStr = nowStr.substring(nowStr.lastIndexOf("/")+1);
				}
				conAdd2 = conAdd2 +","+nowStr;
				if (nowStr.contains(":")) {
					prefix = nowStr.substring(0, nowStr.indexOf(":"));
				}
				if (!prefix.equals("")) {
					String uri = "";
					for (Namespace ns : additionalNamespace) {
						if (ns.getPrefix().equals(prefix)) {
							uri = ns.getURI();
							break;
						}
					}
					if (!uri.equals("")) {
						rootElement.setAttribute("xmlns-" + prefix, uri);
					}
				}
			}
			conAdd2 = conAdd2.substring(2);
		}

		// The root copies its attributes and every child except the next step on the path, which
		// is rebuilt below. Text content is escaped by JDOM, which is why "&lt;" and "&gt;" are
		// undone at the end.
		String secondNodeStr = nodesArray[1];
		/* 输出整个结果树*/
		String firstAttr = "{"+map.get(root)+"_attr}{"+map.get(root)+"/("+"* except "+secondNodeStr+")}";
		newElement.addContent(firstAttr);
		// Rebuilds each step between the root and the parent of the leaf. For ["r","a","b","id"],
		// step "a" emits "{ for $var1 in $var0/a let $var1_attr:=$var1/@* return " with an `<a>`
		// element, and the loop then descends into `<a>`.
		for (int i = 1; i < nodesArray.length - 2; i ++) {
			String currentNodeStr = nodesArray[i];
			prefix="";
			if (currentNodeStr.contains(":")) {
				prefix = currentNodeStr.substring(0, currentNodeStr.indexOf(":"));
			}
			Element currentNode = new Element(currentNodeStr.substring(currentNodeStr.indexOf(":")+1));
			if (!prefix.equals("")) {
				String uri = "";
				for (Namespace ns : additionalNamespace) {
					if (ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				if (!uri.equals("")) {
					rootElement.setAttribute("xmlns-" + prefix, uri);
				}
			}
			
			String flowrStr = "{ " + "for " + map.get(findPriorPath(nodesArray,i)+"/"+currentNodeStr)+ " in " + map.get(findPriorPath(nodesArray,i)) + "/" + currentNodeStr
					+" let "+map.get(findPriorPath(nodesArray,i)+"/"+currentNodeStr) + "_attr:=" + map.get(findPriorPath(nodesArray,i)+"/"+currentNodeStr)
					+"/@*"+ " return " ;
			newElement.addContent(flowrStr);
			
			String attrString = "{"+map.get(findPriorPath(nodesArray,i+1))+"_attr}";
			String value = "{"+map.get(findPriorPath(nodesArray,i)+"/"+currentNodeStr) +"/" +"( * except "+nodesArray[i+1]+")}";
			newElement.addContent(currentNode);
			currentNode.addContent(attrString);
			currentNode.addContent(value);
			newElement.addContent("}");
			newElement = currentNode;

		}
		
		// Parent of the joined leaf, such as "a" in "r/a/id". Its loop is "{ for $var1 in
		// $var0/a".
		String lastNode = nodesArray[nodesArray.length - 2];
		prefix ="";
		if (lastNode.contains(":")) {
			prefix = lastNode.substring(0, lastNode.indexOf(":"));
		}
		Element lastElement = new Element(lastNode.substring(lastNode.indexOf(":")+1));
		if (!prefix.equals("")) {
			String uri = "";
			for (Namespace ns : additionalNamespace) {
				if (ns.getPrefix().equals(prefix)) {
					uri = ns.getURI();
					break;
				}
			}
			if (!uri.equals("")) {
				rootElement.setAttribute("xmlns-" + prefix, uri);
			}
		}
		String lastFlowr ="{ "+"for "+map.get(findPriorPath(nodesArray,nodesArray.length - 1))
				+" in " + map.get(findPriorPath(nodesArray,nodesArray.length - 2)) + "/"  +lastNode;
		// Declares one variable per deeper step of the second side. For "s/b/aid" this gives
		// ",$var2_1 in $var2_0/b,$var2_2 in $var2_1/aid".
		String[] node2Split = maxNode2.split("/");
		String otherDeclare = "";
		for(int i = 1; i<node2Split.length; i++){
			String nowNode = node2Split[i];
			otherDeclare = otherDeclare + ","+map2.get(findPriorPath(node2Split,i+1))+" in " +map2.get(findPriorPath(node2Split,i))+"/"+nowNode;
		}
		if(type.equals("321")){
			lastFlowr = lastFlowr+" return ";
		}else if(type.equals("320")){
			// "320" appends the second-side for clause and where clause directly to the same
			// FLWOR, so each matching pair yields one element. This branch always reads the second
			// input as `/.`, whatever `has2` is.
			lastFlowr = lastFlowr+" for "+ map2.get(node2Split[0])+ " in "+"$temp_"+path2 +"/."+otherDeclare+" where "+ varCon+" return ";
		}

		StringBuffer mapping2Buff = new StringBuffer("");
		if(conAdd2.contains(",")){
			String[] mappingStr2Array = conAdd2.split(",");
			for(int i_mappingStr=0;i_mappingStr<mappingStr2Array.length;i_mappingStr++){
				// Each selected second-side column becomes an element named by `nameMap`. For
				// example, "title" under "s/b" renamed to "t" gives
				// "<t>{$var2_1/title/text()}</t>".
				mapping2Buff.append(",<"+nameMap.get(maxNode2.substring(0, maxNode2.lastIndexOf("/"))+"/"+mappingStr2Array[i_mappingStr])+">"+"{"+
						map2.get(maxNode2.substring(0,maxNode2.lastIndexOf("/")))+"/"+mappingStr2Array[i_mappingStr] +"/text()}"+
						"</"+nameMap.get(maxNode2.substring(0, maxNode2.lastIndexOf("/"))+"/"+mappingStr2Array[i_mappingStr])+">");
			}
		}else{
			mapping2Buff.append(",<"+nameMap.get(maxNode2.substring(0, maxNode2.lastIndexOf("/"))+"/"+conAdd2)+">"+"{"+
					map2.get(maxNode2.substring(0,maxNode2.lastIndexOf("/")))+"/"+conAdd2 +"/text()}"+
					"</"+nameMap.get(maxNode2.substring(0, maxNode2.lastIndexOf("/"))+"/"+conAdd2)+">");
		}
			
		// For "320", the first side's selected children and the renamed second-side elements form
		// one sequence inside the leaf's parent.
		String lastValue = "{"+map.get(findPriorPath(nodesArray,nodesArray.length - 1))+"/("+conAdd + "),"+mapping2Buff.substring(1) +"}";

		// For "321", the second-side elements go inside the nested wrapper, and the leaf's parent
		// keeps only the first side's children.
		if(type.equals("321")){
			lastValue = "{"+map.get(findPriorPath(nodesArray,nodesArray.length - 1))+"/("+conAdd+")}";
			String lastNestValue = "{"+ mapping2Buff.substring(1)+"}";
			lastNestElement.addContent(lastNestValue);
		}
		newElement.addContent(lastFlowr);
		lastElement.addContent(lastValue);
		if (type.equals("321")) {
			// `has2` picks whether the second input is stepped into by its root name or used as
			// `/.`. This clause is closed by the "}" added after the wrapper.
			if (has2) {
				lastElement.addContent("{ " + "for " + map2.get(node2Split[0]) + " in " + "$temp_" + path2 + "/" + node2Split[0]
					+ otherDeclare + " where " + varCon + " return ");
			} else {
				lastElement.addContent("{ " + "for " + map2.get(node2Split[0]) + " in " + "$temp_" + path2 + "/." + otherDeclare
				+ " where " + varCon + " return ");
			}
		}
		newElement.addContent(lastElement);
		if(type.equals("321")){
			lastElement.addContent(nestRootElement);
			lastElement.addContent("}");
		}
		newElement.addContent("}");
		
		// The serialized document starts with an XML declaration, which is cut off below by taking
		// the text after its first ">".
		String xmlString = document2String(doc);

		// Turns the hyphen placeholders back into real namespace declarations and `schemaLocation`
		// attribute names.
		xmlString = xmlString.replace("xmlns-", "xmlns:");
		xmlString = xmlString.replace("-schemaLocation", ":schemaLocation");
		if (root.contains(":")) {
			xmlString = XMLUtils.restorePrefixedName(xmlString, rootElement.getName(), root);
		}
		if (lastNode.contains(":")) {
			xmlString = XMLUtils.restorePrefixedName(xmlString, lastElement.getName(), lastNode);
		}
		if (elementNode.contains(":")) {
			xmlString = XMLUtils.restorePrefixedName(xmlString, nestRootElement.getName(), elementNode);
		}
		if (nestNodeString.contains(":")) {
			xmlString = XMLUtils.restorePrefixedName(xmlString, lastNestElement.getName(), nestNodeString);
		}
		for (int i = 1; i < nodesArray.length - 2; i++) {
			if (nodesArray[i].contains(":")) {
				xmlString = XMLUtils.restorePrefixedName(xmlString, nodesArray[i].substring(nodesArray[i].indexOf(":")+1), nodesArray[i]);
			}
		}
		for (int i = 0; i < nestNodesStrings.length-2; i++) {
			if (nestNodesStrings[i].contains(":")) {
				xmlString = XMLUtils.restorePrefixedName(xmlString, nestNodesStrings[i].substring(nestNodesStrings[i].indexOf(":")+1), nestNodesStrings[i]);
			}
		}
		xmlString = xmlString.substring(xmlString.indexOf(">")+1);
		flowr.append(xmlString);
		flowr.append(")");
		String flowrStr = flowr.toString();
		// Brings back the angle brackets that JDOM escaped in text content, so the embedded
		// constructors read as XQuery.
		flowrStr = flowrStr.replace("&lt;", "<");
		flowrStr = flowrStr.replace("&gt;", ">");
		return flowrStr;
	}
	
	/**
	 * Joins the first `depth` steps with "/". For ["r","a","id"], depth 2 gives "r/a", and depth 0
	 * is treated like depth 1.
	 */
	private String findPriorPath(String[] nodes, int depth) {
		String path = "";
		for (int i = 0; i < depth; i ++) {
			path = path + "/" + nodes[i];
		}
		if (depth == 0) {
			path = "/" + nodes[0];
		}
		return path.substring(1);
	}
	
	/*
	 * 选择指定节点
	 */
	public final String selectNode(String node, String fullPath)
	{
		// Returns the path up to and including the first occurrence of `node`. For "r/a/b" and "a"
		// the result is "r/a".
		return fullPath.substring(0,fullPath.indexOf(node)) + node;
	}
	
	/*
	 * Transform JDOM object to String object 
	 */
	public final String document2String(Document doc)
	{
		StringWriter out = new StringWriter();

		// Raw format writes no indentation or added whitespace, so the text fragments stay exactly
		// as built.
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());

		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return out.toString();
	}
}

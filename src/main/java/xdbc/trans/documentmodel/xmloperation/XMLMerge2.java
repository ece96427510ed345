/*
 * Builds the text of an XQuery FLWOR expression that merges two bound inputs, $temp_<path1> and
 * $temp_<path2>, and wraps it as "let $temp_<outputId>:=(...)". generateFLOWR splits a slash path
 * into segments and maps each cumulative path to a variable $var0, $var1, ... in the map field. It
 * then builds a JDOM element tree for that path whose text children are XQuery enclosed
 * expressions, serializes it with document2String, and patches the string before appending it.
 * Type "312" returns node1 together with node2's nodes not equal to it; type "311" puts the union
 * of both inputs inside a schema skeleton, or inside MergeResult when no schema file is given.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class XMLMerge2 {
	
	private XQDataSource dataSource = null;
	private XQConnection connection = null;
	private XQPreparedExpression xqExpression = null;
	private XQResultSequence xqSequence = null;
	/**
	 * Cumulative path of the current input (e.g. "a/b") to its variable name; entries are never
	 * cleared, so they outlive one call and are overwritten when a later call maps the same path.
	 */
	private HashMap map = new HashMap();
	/**
	 * Second input's path to its variable name, kept apart from map.
	 */
	private HashMap map2 = new HashMap();
	
	/**
	 * Any type other than "311" or "312" yields "let $temp_<outputId>:=()". node1 and node2 are
	 * read only for "312"; schemaNode and schemaFile only for "311".
	 */
	public final String generateFLOWR(String type, String path1, String node1, String path2, String node2,
									 String outputId, String schemaNode, String schemaFile) {
		
		List<Attribute> schemaLocationAtt = OperationNamespacePrefix.getSchemaLocationList();
		
		List<Namespace> additionalNamespace = OperationNamespacePrefix.getNamespace();
		
		StringBuffer flowr = new StringBuffer("let $temp_" + outputId + ":=(");
		if(type.equals("312")) {
			// node1 = a/b -> map<a,$var0>, map<a/b,$var1>
			// node2 -> map2<node2,$var(n+1)>
			String nNode = "";
			String[] nodeSplit = node1.split("/");
			// Example: node1 "a/b/c" gives a->$var0, a/b->$var1, a/b/c->$var2, so $varN is the
			// element at depth N.
			for(int i = 0; i < nodeSplit.length; i++) {
				nNode += "/" + nodeSplit[i];
				map.put(nNode.substring(1), "$var" + i);
			}
			// With three segments node2 gets $var4, a number no segment of node1 uses.
			map2.put(node2, "$var" + (nodeSplit.length+1));
			String root = nodeSplit[0];
			String regex = "([^/]+)";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(node2);
			// Swaps the first segment of node2 for ".", e.g. "x/y" becomes "./y", so node2 is read
			// relative to $temp_<path2>.
			String node2Str = matcher.replaceFirst(".");
			// Example with path1 "p1", path2 "p2": let $var0:=$temp_p1/.,$var0_attr
			// :=$var0/@*,$var4:=$temp_p2/./y return
			flowr.append("let ").append(map.get(root)).append(":=$temp_").append(path1).append("/.").append(",")
				.append(map.get(root)).append("_attr :=").append(map.get(root)).append("/@*,")
				.append(map2.get(node2)).append(":=$temp_").append(path2).append("/" + node2Str)
				.append(" return");
			// Element names are built without the prefix (an indexOf of -1 keeps the whole name);
			// prefixes are restored after serialization.
			Element rootElement = new Element(root.substring(root.indexOf(":")+1));
			Element nowElement = rootElement;
			// 設定xmlns，如果節點有namespace
			String prefix = "";
			if(root.contains(":"))
				prefix = root.substring(0, root.indexOf(":"));	// x或a
			// The declaration is set as "xmlns-<prefix>" to keep a colon out of the attribute name
			// handed to JDOM, and becomes xmlns: in the string below; a prefix with no match in
			// additionalNamespace gets no declaration.
			if(!prefix.equals("")) {
				String uri = "";
				for(Namespace ns : additionalNamespace) {
					if(ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				if(!uri.equals("")) {
					rootElement.setAttribute("xmlns-" + prefix, uri);
				}
			}
			Document doc = new Document(rootElement);
			// Only middle segments become elements: segment 0 is the root and the last segment
			// comes from lastLet. For "a/b/c" and i=1 the root gets {$var0_attr}, {$var0/(* except
			// b)}, {let $var1:=$var0/b,$var1_attr := $var1/@* return, then <b> and a closing }.
			for(int i = 1; i < nodeSplit.length-1; i++) {
				// 設定xmlns，如果節點有namespace
				prefix = "";
				if(nodeSplit[i].contains(":"))
					prefix = nodeSplit[i].substring(0, nodeSplit[i].indexOf(":"));	// x或a
				if(!prefix.equals("")) {
					String uri = "";
					for(Namespace ns : additionalNamespace) {
						if(ns.getPrefix().equals(prefix)) {
							uri = ns.getURI();
							break;
						}
					}
					if(!uri.equals("")) {
						// Declarations for every segment are gathered on the root; the same prefix
						// again overwrites the one attribute.
						rootElement.setAttribute("xmlns-" + prefix, uri);
					}
				}
				
				Element currentElement = new Element(nodeSplit[i].substring(nodeSplit[i].indexOf(":")+1));
				// {$varN_attr}，拿前一層的$varN_attr
				String atrribute = "{" + map.get(findPriorPath(nodeSplit, i)) + "_attr}";
				// {$varN/(* except 節點)}，拿前一層的$varN
				String value = "{" + map.get(findPriorPath(nodeSplit, i)) + "/(* except " +
					nodeSplit[i] + ")}";
				// let現在的$varN，現在的$varN_attr，拿前一層的$varN
				String letString = "{let " + map.get(findPriorPath(nodeSplit, i+1)) + ":=" + map.get(findPriorPath(nodeSplit, i)) + "/" +
									nodeSplit[i] + "," + map.get(findPriorPath(nodeSplit, i+1)) + "_attr := " +
									map.get(findPriorPath(nodeSplit, i+1)) + "/@* return" ;
				
				// Attributes go first because XQuery element content needs attribute nodes ahead
				// of child nodes; the text and child element together form one braced let around
				// the child.
				nowElement.addContent(atrribute);
				nowElement.addContent(value);
				nowElement.addContent(letString);
				nowElement.addContent(currentElement);
				nowElement.addContent("}");
				nowElement = currentElement;
			}
			
			// 補$varN_attr和$varN/(* except 節點)到目前element
			String lastAttr = "{" + map.get(findPriorPath(nodeSplit, nodeSplit.length-1)) + "_attr}"; 
			String lastValue = "{" + map.get(findPriorPath(nodeSplit, nodeSplit.length-1)) + "/(* except " +
				nodeSplit[nodeSplit.length-1] + ")}";
			prefix = "";
			if(nodeSplit[nodeSplit.length-1].contains(":"))
				prefix = nodeSplit[nodeSplit.length-1].substring(0, nodeSplit[nodeSplit.length-1].indexOf(":"));	// x或a
			if(!prefix.equals("")) {
				String uri = "";
				for(Namespace ns : additionalNamespace) {
					if(ns.getPrefix().equals(prefix)) {
						uri = ns.getURI();
						break;
					}
				}
				if(!uri.equals("")) {
					rootElement.setAttribute("xmlns-" + prefix, uri);
				}
			}
			// For "a/b/c" and node2 at $var4: {let $var2:=$var1/c return (let $i:=$var4[.=$var2]
			// return($var2,$var4 except $i))}, keeping the c nodes plus the node2 nodes whose
			// value equals none of them.
			String lastLet = "{let " + map.get(node1) + ":=" + map.get(findPriorPath(nodeSplit, nodeSplit.length-1)) + "/" + nodeSplit[nodeSplit.length-1] +
				" return (let $i:=" + map2.get(node2) + "[.=" + map.get(node1) + "] return(" + map.get(node1) +
				"," + map2.get(node2) + " except $i))}";
			nowElement.addContent(lastAttr);
			nowElement.addContent(lastValue);
			nowElement.addContent(lastLet);
			
			String s = document2String(doc);
			// 屬性名先用xmlns-，輸出後再換回xmlns:
			s = s.replace("xmlns-", "xmlns:");
			if(root.contains(":")) {
				s = XMLUtils.restorePrefixedName(s, rootElement.getName(), root);
			}
			// 中間節點也補回前綴
			for(int i = 1; i < nodeSplit.length-1; i++) {
				if(nodeSplit[i].contains(":"))
					s = XMLUtils.restorePrefixedName(s, nodeSplit[i].substring(nodeSplit[i].indexOf(":")+1), nodeSplit[i]);
			}
			// 去掉XML宣告
			s = s.substring(s.indexOf(">") + 1);
			flowr.append(s);
		}
		else if(type.equals("311")){
			String[] nodeSplit = schemaNode.split("/");
			String root = nodeSplit[0];
			String nNode = "";
			for(int i = 0; i < nodeSplit.length; i++) {
				nNode += "/" + nodeSplit[i];
				map.put(nNode.substring(1), "$var" + i);
			}
			Element rootElement = new Element(root.substring(root.indexOf(":")+1));
			Document doc = new Document(rootElement);
			Element nowElement = rootElement;
			// With a schema file, the skeleton along schemaNode is read with doc() and both inputs
			// end up inside its deepest element.
			if(!"".equals(schemaFile)) {
				schemaFile = schemaFile.replace("\\", "/");
				schemaFile = "file:///" + schemaFile;
				flowr.append("let $a :=$temp_").append(path1).append("/.").append(",$b :=$temp_").append(path2).append("/.").append(",")
				.append(map.get(root)).append(":= doc(\"").append(schemaFile).append("\")/").append(root).append(",").append(map.get(root))
				.append("_attr :=").append(map.get(root)).append("/@* return");
				for(int i = 1; i < nodeSplit.length; i++) {
					Element currentElement = new Element(nodeSplit[i].substring(nodeSplit[i].indexOf(":")+1));
					// {$varN_attr}，拿前一層的$varN_attr
					String attribute = "{" + map.get(findPriorPath(nodeSplit, i)) + "_attr}";
					// {$varN/(* except 節點)}，拿前一層的$varN
					String value = "{" + map.get(findPriorPath(nodeSplit, i)) + "/(* except " +
					nodeSplit[i] + ")}";
					// The parent path plus this segment maps to $var i; a for rather than a let
					// repeats the child element once per matching node in the schema document.
					String forString = "{for " + map.get(findPriorPath(nodeSplit, i) + "/" + nodeSplit[i]) +
												" in " + map.get(findPriorPath(nodeSplit, i)) + "/" + nodeSplit[i];
					String attrLet = " let " + map.get(findPriorPath(nodeSplit, i) + "/" + nodeSplit[i]) + "_attr :=" +
												map.get(findPriorPath(nodeSplit, i) + "/" + nodeSplit[i]) + "/@* return ";
					nowElement.addContent(attribute);
					nowElement.addContent(value);
					nowElement.addContent(forString);
					nowElement.addContent(attrLet);
					nowElement.addContent(currentElement);
					nowElement.addContent("}");
					nowElement = currentElement;
				}
				// 補$varN_attr、$varN/*和合併結果到目前element
				String lastAttr = "{" + map.get(schemaNode) + "_attr}"; 
				String lastvalue = "{" + map.get(schemaNode) + "/*}";
				// XQuery union: nodes of both inputs in document order, with identical nodes kept
				// once.
				String mergeNode = "{$a|$b}";
				nowElement.addContent(lastAttr);
				nowElement.addContent(lastvalue);
				nowElement.addContent(mergeNode);
				
				String s = document2String(doc);
				// 元素先用不帶前綴的名字建立，輸出後再補回前綴
				for(int i = 0; i < nodeSplit.length; i++) {
					if(nodeSplit[i].contains(":"))
						s = XMLUtils.restorePrefixedName(s, nodeSplit[i].substring(nodeSplit[i].indexOf(":")+1), nodeSplit[i]);
				}
				// 去掉XML宣告
				s = s.substring(s.indexOf(">") + 1);
				flowr.append(s);
			}
			else {
				flowr.append("let $a :=$temp_").append(path1).append("/.").append(",$b :=$temp_").append(path2).append("/.");
				String flowrString = "xsi:schemaLocation=\"";
				// Collects distinct schemaLocation values separated by two spaces; the contains
				// check also skips a value that is a substring of one already added.
				for (Attribute att : schemaLocationAtt) {
					if (att.getName().contentEquals("schemaLocation")) {
						if(!flowrString.contains(att.getValue()))
							flowrString += att.getValue() + "  ";
					}
				}
				flowr.append(" return <MergeResult " + flowrString + "\"" + ">{$a|$b}</MergeResult>");
			}
		}
		flowr.append(")");
		return flowr.toString();
	}
	
	/**
	 * Joins the first n segments with "/"; n=0 returns the first segment, as n=1 does. Example:
	 * (["a","b","c"], 2) gives "a/b".
	 */
	private String findPriorPath(String[] ss, int n) {
		String s = "";
		for(int i = 0; i < n; i++) {
			s += "/" + ss[i];
		}
		if(n == 0)
			s= "/" + ss[0];
		return s.substring(1);
	}	
	
	/**
	 * Raw format adds no indentation, so the text children stay exactly as built; on an
	 * IOException the trace is printed and whatever was written is returned.
	 */
	public final String document2String(Document doc)
	{
		StringWriter out = new StringWriter();
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}
	
}

/*
 * Turns a node path, a condition and a list of mapped child names into XQuery text that binds a
 * `$temp_<outputId>` variable to filtered copies of input elements. For type "301" the condition
 * is split into whitespace tokens, and its deepest path fixes how deep the output goes. The prefix
 * paths of that path are bound to `$var_n` names in the shared map, and the query is built as a
 * JDOM element tree whose text nodes hold FLWOR fragments. `document2String` serialises that tree,
 * which is then unescaped and has prefixed tag names restored. Other types select by position
 * instead, and `generatexquery` builds a flat where-clause query for type "301" only.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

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

public class XMLFilter2{

	private XQDataSource dataSource = null;
	private XQConnection connection = null;
	private XQPreparedExpression xqExpression = null;

	private XQResultSequence xqSequence = null;
	/**
	 * Path-to-variable bindings shared by `bindAllVar` and `generateQueryString`; nothing clears
	 * it, so entries from earlier calls stay unless the same key is written again.
	 */
	private HashMap map = new HashMap();


	/**
	 * Deduplicates the comma-separated names through a `HashSet` and numbers them "$var0",
	 * "$var1", … in the set's iteration order, which is not the input order. The returned map is
	 * the shared field itself, not a copy.
	 */
	public final HashMap bindAllVar(String names) {
		Set set = new HashSet();
		String[] sArray = names.split(",");
		int i=0;
		for(i=0; i<sArray.length;i++)
		{
			set.add(sArray[i]);
		}
		Iterator it = set.iterator();
		int n = 0;
		while(it.hasNext())
		{
			map.put(it.next(), "$var"+n);
			n++;
		}
		return map;
	}
	
	/**
	 * Returns an empty string unless type is "301".
	 */
	public final String generatexquery(String inputXquery,String node,String condition,String type,String outputId,String mappingNodes,String inTable,String inputType){
		StringBuffer queryStr = new StringBuffer();
		StringBuffer conditionStr = new StringBuffer();
		String finalCon=condition;

		if(type.equals("301"))
		{
			// Each whitespace token has every `inTable + "/"` removed, so with `inTable` "b" the
			// condition "b/x = 1 && b/y = 2" becomes "x = 1 and y = 2 " with a trailing space.
			finalCon=finalCon.replace("&&", "and");
			finalCon=finalCon.replace("||", "or");
			
			StringTokenizer st = new StringTokenizer(finalCon);
			String[] relativeCon = new String[st.countTokens()];	
			int i = 0;
			while (st.hasMoreElements()){
				String token = st.nextToken();
				relativeCon[i] = token;
				i++;
			}	
			
			for(int i1=0;i1<relativeCon.length;i1++){
				String token=relativeCon[i1];
				if(token.contains(inTable+"/")){
					token=token.replace(inTable+"/", "");
					conditionStr.append(token);
					conditionStr.append(" ");
				}else {
					conditionStr.append(token);
					conditionStr.append(" ");
				}
			}
			conditionStr.substring(0, conditionStr.length()-1);
			
			// Only a '/' after the first character splits off a first step, which is made
			// tag-compatible; a node with no '/' or a leading '/' is used unchanged as the wrapper
			// tag.
			int index =node.indexOf("/");
			String firstNode="";
			if(index>0)
			{
				firstNode=XMLUtils.getXMLCompatibleTagName(node.substring(0, index));
			}else
			    firstNode=node;
			
			// `inputXquery` is concatenated straight after "for $var_0 ", then the table or node
			// path follows. A "db" input iterates over `inTable`, while any other input iterates
			// over the full node path.
			if(inputType.equals("db")){
				queryStr.append("let $temp_"+outputId+":=<"+firstNode+">{ for $var_0 ");
		        queryStr.append(inputXquery);
		        queryStr.append("/"+inTable);
		        queryStr.append(" where $var_0["+conditionStr+"]");
		        queryStr.append(" return $var_0");
		        queryStr.append(" }</"+firstNode+">");
			}
			else{
		    queryStr.append("let $temp_"+outputId+":= <"+firstNode+">{ for $var_0 ");
	        queryStr.append(inputXquery);
	        queryStr.append("/"+node);
	        queryStr.append(" where $var_0["+conditionStr+"]");
	        queryStr.append(" return $var_0");
	        queryStr.append("}</"+firstNode+">");
			}
		
		
		}
			
		return queryStr.toString();
	}
	/**
	 * Returns "let $temp_<outputId>:=(" + body + ")", with namespace attributes rewritten at the
	 * end. With `hasJarfunction` the iteration starts at a named child of `$temp_<inputId>`, and
	 * otherwise at `$temp_<inputId>/.`.
	 */
	public final String generateQueryString(String inputId,String node,String condition,String type,String outputId,String mappingNodes, boolean hasJarfunction){
		StringBuffer queryString = new StringBuffer("let $temp_"+outputId+":=(");
		String mappingStr = "";
		// Keeps only the last step of each mapped path: "a/b/c,d" gives "c,d", and an empty list
		// selects every child with "*".
		if(!mappingNodes.equals("")){
			String[] mappingArrays = mappingNodes.split(",");
			for (int i = 0; i < mappingArrays.length; i++) {
				String nowNode = mappingArrays[i];
				String nowStr = "";
				if (nowNode.contains("/")) {
					nowStr = nowNode.substring(nowNode.lastIndexOf("/") + 1);
				} else {
					nowStr = nowNode;
				}
				mappingStr = mappingStr + "," + nowStr;
			}
			mappingStr = mappingStr.substring(1);
		}else {
			mappingStr = "*";
		}
		if(type.equals("301"))
		{
			// `condi`, with && and || rewritten, is used only in the shallow branches; the token
			// list is split from the unchanged condition.
			String condi = condition;
			condi=condi.replace("&&", "and");
			condi=condi.replace("||", "or");
			String	maxNode="";
			StringTokenizer st = new StringTokenizer(condition);
			String[] relativeCon = new String[st.countTokens()];	
			int i = 0;
			while (st.hasMoreElements()){
				relativeCon[i]=st.nextToken();
				i++;
			}
			int maxCount=0;
			// Only even-index tokens are treated as paths, so the condition must alternate path
			// and operator or value tokens. For example, "c/d = 1" gives paths at 0 and 2. Each
			// path is prefixed with node in place.
			for (int i1=0;i1<relativeCon.length;i1+=2){
				// The value tokens at even positions are prefixed too, so "c/d = 1" under node "r"
				// gives "r/c/d", "=", "r/1". `maxNode` keeps the first path with the most steps.
				relativeCon[i1]=node+"/"+relativeCon[i1];
				String[] steps=relativeCon[i1].split("/");
				if(steps.length>maxCount){
					maxNode=relativeCon[i1];
					maxCount=steps.length;
				}
			}
				
			// Binds every prefix of the deepest path except the full path: for "r/a/x", "r" maps
			// to `$var_0` and "r/a" to `$var_1`.
			String[] spilNodes=maxNode.split("/");
			String prefixPath=spilNodes[0];
			map.put(prefixPath, "$var_0");
			for(int n=1;n<spilNodes.length-1;n++){
				prefixPath=prefixPath+"/"+spilNodes[n];
				map.put(prefixPath, "$var_"+n);
			}
			String nodeDec="";
			if(node.contains("/")){
				nodeDec=node.substring(0, node.indexOf("/"));
			}else {
				nodeDec=node;
			}
			// `nodeDec` is the first step of `maxNode`, so this for clause always binds `$var_0`
			// and its attributes.
			if(hasJarfunction){
				queryString.append("for "+map.get(nodeDec)+" in $temp_"+inputId+"/"+nodeDec+"  let "+map.get(nodeDec)+"_attr :="+map.get(nodeDec)+"/@*"+" return");
			}
			else {
				queryString.append("for "+map.get(nodeDec)+" in $temp_"+inputId+"/."+"  let "+map.get(nodeDec)+"_attr :="+map.get(nodeDec)+"/@*"+" return");
			}
			String[] sArrays=maxNode.split("/");
			
			String root=sArrays[0];
			String prefix="";
			String rootDoc=root;
			// JDOM element names cannot contain a colon, so the element gets the local name and an
			// "xmlns-<prefix>" attribute whose URI comes from `XMLMapping3`'s namespace list. The
			// URI is empty if no prefix matches.
			if(root.contains(":"))
			{
				prefix=root.substring(0,root.indexOf(":"));
				rootDoc=root.substring(root.indexOf(":")+1);
			}
			Element rootElement=new Element(rootDoc);
			List<Namespace> additionalNamespace = XMLMapping3.getNsString();
			if(!prefix.equals("")){
				String uri="";
				for(Namespace ns:additionalNamespace){
					if(ns.getPrefix().equals(prefix))
					{
						uri=ns.getURI();
						break;
					}				
				}
				rootElement.setAttribute("xmlns-"+prefix,uri);
			}
			
			Document doc = new Document(rootElement);
			Element nowElement=rootElement;
			// Per-level working copy; its even entries are rewritten or blanked for each level,
			// while the odd operator and connector tokens keep their text.
			String[] conditionParts=new String[relativeCon.length];
			for(int n=0;n<conditionParts.length;n++){
				conditionParts[n]=relativeCon[n];
			}
			// One nested element is built for each middle step of the deepest path, that is,
			// `sArrays[1]` to `sArrays[length-2]`.
			if(sArrays.length>2){
				for(int level=0;level<sArrays.length-2;level++){
					String prefixNode="";
					if(sArrays[level+1].contains(":")){
						prefixNode=sArrays[level+1].substring(0, sArrays[level+1].indexOf(":"));
						}
					String now=sArrays[level+1];
					if(now.contains(":")){
						
							now=now.substring(now.indexOf(":")+1);
						}
					Element nowNode=new Element(now);
					if(!prefixNode.equals("")){
						String uri="";
						for(Namespace ns:additionalNamespace){
							if(ns.getPrefix().equals(prefixNode))
							{
								uri=ns.getURI();
								break;
							}				
						}
						rootElement.setAttribute("xmlns-"+prefixNode,uri);
					}
					// `findPriorPath(sArrays, level+1)` is the parent's path, so at level 0 this
					// adds "{$var_0_attr}{$var_0/(* except a)}" to the parent, copying its
					// attributes and every child but the one descended into.
					String attr="{"+map.get(findPriorPath(sArrays, level+1))+"_attr}";
					String value="{"+map.get(findPriorPath(sArrays, level+1))+"/(* except "+sArrays[level+1]+")}";
					nowElement.addContent(attr);
					nowElement.addContent(value);
					// Binds the next variable to the child step. For "r/a/x" at level 0 this
					// starts "{ for $var_1 in $var_0/a".
					String flowr="{ for "+map.get(findPriorPath(sArrays, level+1)+"/"+sArrays[level+1])
					+" in "+map.get(findPriorPath(sArrays, level+1))+"/"+sArrays[level+1];
					
					ArrayList index=new ArrayList();
					
					// For condition "a/x = 5" under node "r" at level 0, the path becomes " x" and
					// the value "5", so the fragment built from them below is " x = 5 ".
					String levelPath=findPriorPath(sArrays, level+1)+"/"+sArrays[level+1]+"/";
					for(int n=0;n<relativeCon.length;n+=2){
						// A condition belongs to this level only if it lies below the current path
						// plus "/". Its prefix is replaced by a space so that it reads relative to
						// "./". The value compared with such a condition keeps its own text.
						if(n>1&&relativeCon[n-2].contains(levelPath)&&relativeCon[n-1].matches("!?=|[<>]=?|eq|ne|lt|gt|le|ge")
								&&!relativeCon[n].contains(levelPath)){
							conditionParts[n]=relativeCon[n].substring(node.length()+1);
							index.add(n);
						}else if(!relativeCon[n].contains(levelPath)){
							conditionParts[n]="";
						}else {
							conditionParts[n]=relativeCon[n].replace(levelPath, " ");
							index.add(n);
							}
						}		
					// The first kept part starts the predicate. Each later part is joined by the
					// token just before it, which for a path is its connector and for a value is
					// its operator.
					String nowcon="";
					if(index.size()!=0){
					int indexno=(Integer)index.get(0);
					nowcon=conditionParts[indexno]+" ";
					prefix="";
					if(nowcon.contains(":")){
						prefix=nowcon.substring(0, nowcon.indexOf(":")).trim();
					}
					if(!prefix.equals("")){
						String uri="";
						for(Namespace ns:additionalNamespace){
							if(ns.getPrefix().equals(prefix))
							{
								uri=ns.getURI();
								break;
							}				
						}
						rootElement.setAttribute("xmlns-"+prefix,uri);
					}
					for(int n=1;n<index.size();n++){
						int indexnow=(Integer)index.get(n);
						nowcon=nowcon+conditionParts[indexnow-1]+" "+conditionParts[indexnow]+" ";
						}
				}
					// The predicate filters the child step, and the following let binds that
					// child's attributes for the next level's "{$var_n_attr}".
					flowr+="[./("+nowcon+")]  "+" let "+map.get(findPriorPath(sArrays, level+1)+"/"+sArrays[level+1])
					+"_attr :="+map.get(findPriorPath(sArrays, level+1)+"/"+sArrays[level+1])+"/@*"+" return";
					nowElement.addContent(flowr);
					nowElement.addContent(nowNode);
					nowElement.addContent("}");
					nowElement=nowNode;			
					}
				// After the loop `nowElement` is the deepest middle element, so the mapped
				// children are taken from the variable bound to the parent of `maxNode`'s last
				// step.
				String values="{"+map.get(findPriorPath(sArrays, sArrays.length-1))+"/("+mappingStr+")}";
				// The kept element's own attributes, bound by the last level's let, come first.
				nowElement.addContent("{"+map.get(findPriorPath(sArrays, sArrays.length-1))+"_attr}");
				nowElement.addContent(values);
				String s=document2String(doc);
				if(root.contains(":")){
					s=XMLUtils.restorePrefixedName(s, rootElement.getName(), root);
				}
				for(int level=1;level<sArrays.length-1;level++){
					String now=sArrays[level];
					// Each middle level's element was built from its local name, so exactly that
					// tag name gets its prefix back.
					if(now.contains(":")){
						s=XMLUtils.restorePrefixedName(s, now.substring(now.indexOf(":")+1), now);
					}	
				}
				// Drops everything up to the first '>', which ends the XML declaration written by
				// the outputter, and keeps only the element markup.
				int begin=s.indexOf(">")+1;
				s=s.substring(begin);
				// JDOM escapes the text content, so the embedded query text is unescaped here. The
				// "&&" from the condition comes out as "&amp;&amp;" and is rewritten to "and".
				s=s.replace("&lt;", "<");
				s=s.replace("&gt;", ">");
				s=s.replace("&amp;&amp;", "and");
				s=s.replace("||", "or");
				
				queryString.append(s);
			}
			else if(hasJarfunction){
		    	// Resetting the buffer discards the for-let clause appended above. With at most
		    	// two steps the whole filter becomes one predicate on the root, using the
		    	// rewritten `condi`.
		    	queryString=new StringBuffer("let $temp_"+outputId+":=(");
		    	queryString.append("<");
		    	queryString.append(root);
				if(sArrays[0].contains(":")){
					String prefixEle= sArrays[0].substring(0, sArrays[0].indexOf(":"));
					String uri="";
					for(Namespace ns:additionalNamespace){
						if(ns.getPrefix().equals(prefixEle))
						{
							uri=ns.getURI();
							break;
						}				
					}
					queryString.append("  xmlns:"+prefixEle+"=\""+uri+"\"");

				}
		    	queryString.append(">");

		    	// `map.get(nodeDec)` and `map.get(root)` are both `$var_0` here, since `nodeDec`
		    	// and `root` are the same first step.
		    	queryString.append("{for "+map.get(nodeDec)+" in $temp_"+inputId+"/"+root+"[./("+condi+")]"	+
		    						" return ");
		    	String values=map.get(root)+"/("+mappingStr+")}";
		    	queryString.append(values);
		    	queryString.append("</");
		    	queryString.append(root);
		    	queryString.append(">");
			}
			else{
		    	queryString=new StringBuffer("let $temp_"+outputId+":=(");
		    	queryString.append("<");
		    	queryString.append(root);
				if(sArrays[0].contains(":")){
					String prefixEle= sArrays[0].substring(0, sArrays[0].indexOf(":"));
					String uri="";
					for(Namespace ns:additionalNamespace){
						if(ns.getPrefix().equals(prefixEle))
						{
							uri=ns.getURI();
							break;
						}				
					}
					queryString.append("  xmlns:"+prefixEle+"=\""+uri+"\"");

				}
		    	queryString.append(">");

		    	// Same as the branch above, but the iteration starts at the context item of
		    	// `$temp_<inputId>`.
		    	queryString.append("{for "+map.get(nodeDec)+" in $temp_"+inputId+"/."+"[./("+condi+")]"	+
		    						" return ");
		    	String values=map.get(root)+"/("+mappingStr+")}";
		    	queryString.append(values);
		    	queryString.append("</");
		    	queryString.append(root);
		    	queryString.append(">");
			}
		}else{

		// Every prefix of the node path, including the full path, is bound: "r/a/b" gives
		// `$var_0`, `$var_1` and `$var_2`. Here the condition is a position, not a predicate.
		String[] nodes=node.split("/");
		String prefixPath="";
		List<Namespace> additionalNamespace = XMLMapping3.getNsString();
		for(int n=0;n<nodes.length;n++){
			prefixPath+=nodes[n]+"/";
			map.put(prefixPath.substring(0, prefixPath.length()-1), "$var_"+n);
		}
		String root=nodes[0];
		if(nodes.length>1){
			if(hasJarfunction){
				queryString.append("for "+map.get(nodes[0])+" in $temp_"+inputId+"/"+nodes[0]+" let "+map.get(nodes[0])+"_attr :="+map.get(nodes[0])+"/@* "+
						" return ");
			}
			else {
				queryString.append("for "+map.get(nodes[0])+" in $temp_"+inputId+"/."+" let "+map.get(nodes[0])+"_attr :="+map.get(nodes[0])+"/@* "+
				" return ");
			}
			
			String prefix="";
			String rootDoc=root;
			if(root.contains(":"))
			{
				prefix=root.substring(0,root.indexOf(":"));
				rootDoc=root.substring(root.indexOf(":")+1);
			}
			Element rootElement=new Element(rootDoc);
			if(!prefix.equals("")){
				String uri="";
				for(Namespace ns:additionalNamespace){
					if(ns.getPrefix().equals(prefix))
					{
						uri=ns.getURI();
						break;
					}				
				}
				rootElement.setAttribute("xmlns-"+prefix,uri);
			}
			Document doc=new Document();
			doc.setRootElement(rootElement);
			Element nowElement=rootElement;
			// Only the root's own attributes are copied at this level; no other children of the
			// root are copied.
			String firstAttr="{"+map.get(root)+"_attr}";
			nowElement.addContent(firstAttr);
			for(int i=1;i<nodes.length-1;i++){
				String now=nodes[i];
				String prefixNode="";
				String nowDoc=now;
				if(nodes[i].contains(":")){
					prefixNode=nodes[i].substring(0, nodes[i].indexOf(":"));
					nowDoc=now.substring(now.indexOf(":")+1);
				}
				Element nowNode=new Element(nowDoc);
				if(!prefixNode.equals("")){
					String uri="";
					for(Namespace ns:additionalNamespace){
						if(ns.getPrefix().equals(prefixNode))
						{
							uri=ns.getURI();
							break;
						}				
					}
					rootElement.setAttribute("xmlns-"+prefixNode,uri);
				}
				// Middle steps carry their attributes and other children inside their own element,
				// unlike the "301" tree, where they are placed in the parent.
				String attr="{"+map.get(findPriorPath(nodes, i+1))+"_attr}";
					 String value="{"+map.get(findPriorPath(nodes, i)+"/"+now)+"/(* except "+nodes[i+1]+")}";
					 nowNode.addContent(attr);
					 nowNode.addContent(value);
					 // Each middle step gets its own for clause, nested inside the previous
					 // level's return.
					 String flowr="{ for "+map.get(findPriorPath(nodes, i)+"/"+nodes[i])+
					           " in "+map.get(findPriorPath(nodes, i))+"/"+now+
					           " let "+map.get(findPriorPath(nodes, i)+"/"+nodes[i])
					           +"_attr:="+map.get(findPriorPath(nodes, i)+"/"+nodes[i])+"/@* "+" return ";
					 nowElement.addContent(flowr);
					 nowElement.addContent(nowNode);
					 nowElement.addContent("}");
					 nowElement=nowNode;			
				}
				String last=nodes[nodes.length-1];
				String prefixNode="";
				String lastDoc=last;
				if(nodes[nodes.length-1].contains(":")){
					prefixNode=nodes[nodes.length-1].substring(0, nodes[nodes.length-1].indexOf(":"));
					lastDoc=last.substring(last.indexOf(":")+1);
				}
				Element lastNode=new Element(lastDoc);
				if(!prefixNode.equals("")){
					String uri="";
					for(Namespace ns:additionalNamespace){
						if(ns.getPrefix().equals(prefixNode))
						{
							uri=ns.getURI();
							break;
						}				
					}
					rootElement.setAttribute("xmlns-"+prefixNode,uri);
				}
				// For node "r/a" and condition "2" this yields "{ for $var_1 in
				// $var_0/a[position()=2] return <a>{$var_1/(mapping)}</a>}". The last step's
				// attributes are not copied.
				String laststring="{ for "+map.get(node)
								+" in "+map.get(findPriorPath(nodes, nodes.length-1))+"/"+nodes[nodes.length-1]
								+"[position()="+condition+"]"+" return ";
				String value="{"+map.get(node)+"/("+mappingStr+")}";
				nowElement.addContent(laststring);
				nowElement.addContent(lastNode);
				nowElement.addContent("}");
				lastNode.addContent(value);

				String s=document2String(doc);
				if(root.contains(":")){
					s=XMLUtils.restorePrefixedName(s, rootElement.getName(), root);
				}
				if(last.contains(":")){
					s=XMLUtils.restorePrefixedName(s, lastNode.getName(), last);
				}
				
				// Middle elements were created under their local names, so the prefixed names are
				// put back here as in the "301" branch.
				for(int i=1;i<nodes.length-1;i++){
					String now=nodes[i];
					if(now.contains(":")){
						s=XMLUtils.restorePrefixedName(s, now.substring(now.indexOf(":")+1), now);
					}	
				}
				int begin=s.indexOf(">")+1;
				s=s.substring(begin);
				s=s.replace("&lt;", "<");
				s=s.replace("&gt;", ">");
				s=s.replace("&amp;&amp;", "and");
				s=s.replace("||", "or");
				queryString.append(s);

				
		}
		else if(hasJarfunction) {
	    	queryString.append("<");
	    	queryString.append(nodes[0]);
			if(nodes[0].contains(":")){
				String prefix=nodes[0].substring(0, nodes[0].indexOf(":"));
				String uri="";
				for(Namespace ns:additionalNamespace){
					if(ns.getPrefix().equals(prefix))
					{
						uri=ns.getURI();
						break;
					}				
				}
				queryString.append("  xmlns:"+prefix+"=\""+uri+"\"");
			}
	    	queryString.append(">");
	    	
			
	    	queryString.append("{for "+map.get(nodes[0])+" in $temp_"+inputId+"/"+nodes[0]+"[position()="+condition+"]"	+
	    						" return ");
	    	String value=map.get(node)+"/*"+"}";
	    	queryString.append(value);

	    	queryString.append("</");
	    	queryString.append(nodes[0]);
	    	queryString.append(">");
		}else{
	    	queryString.append("<");
	    	queryString.append(nodes[0]);
			if(nodes[0].contains(":")){
				String prefix=nodes[0].substring(0, nodes[0].indexOf(":"));
				String uri="";
				for(Namespace ns:additionalNamespace){
					if(ns.getPrefix().equals(prefix))
					{
						uri=ns.getURI();
						break;
					}				
				}
				queryString.append("  xmlns:"+prefix+"=\""+uri+"\"");
			}
	    	queryString.append(">");
	    	
			
	    	// Same as above, but it iterates from `$temp_<inputId>/.`.
	    	queryString.append("{for "+map.get(nodes[0])+" in $temp_"+inputId+"/."+"[position()="+condition+"]"	+
	    						" return ");
	    	String value=map.get(node)+"/*"+"}";
	    	queryString.append(value);

	    	queryString.append("</");
	    	queryString.append(nodes[0]);
	    	queryString.append(">");
		}
		}
		queryString.append(")");
		
		// namespace declarations are built as "xmlns-" attributes and turned into "xmlns:" here
		return queryString.toString().replace("xmlns-", "xmlns:");
	}
	/**
	 * Raw format adds no indentation or line breaks inside the element, so the text fragments stay
	 * exactly as built. On an `IOException` the trace is printed and whatever was written so far
	 * is returned.
	 */
	public final String document2String(Document doc)
	{
	StringWriter out = new StringWriter();
	XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
	try{
		outputter.output(doc,out);
	}catch(IOException e){
		e.printStackTrace();
	}
	return out.toString();
	}
	/**
	 * Joins the first `n` entries with '/'; for example `(["r","a","x"], 2)` gives "r/a". With `n`
	 * zero it returns `ss[0]` alone.
	 */
	private String findPriorPath(String[] ss,int n){
		String s="";
		for(int i=0;i<n;i++)
		{
			s+="/"+ss[i];
		}
		if(n==0)
		{
			s="/"+ss[0];
		}
		return s.substring(1);
	}

}

/*
 * Builds XQuery text that regroups an XML input by the values found at chosen group paths and
 * copies the other chosen paths into each grouped record. generateFLOWR expands every group and
 * other path into all its leading prefixes with getAllPath, names each one $var_N with
 * generateVar, and keeps that map in a field. generateStructure reads the same map, so it only
 * works after generateFLOWR has run. The query is assembled as JDOM elements whose text children
 * hold XQuery fragments; document2String serializes them, and the text is trimmed and spliced into
 * one buffer. Prefixes listed by OperationNamespacePrefix are declared on the root and put back on
 * tag names at the end.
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
import java.util.regex.Pattern;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 数据分组变换算子
 * 
 *  根据用户选择的分组路径，生成分组用的 XQuery FLWOR 表达式
 *  支持两种分组类型："332" 和 "331"
 */

public class XMLGroup3 {

    private XQDataSource dataSource = null;
    private XQConnection connection = null;
    private XQPreparedExpression xqExpression = null;
    private XQResultSequence xqSequence = null;
    /**
     * Path-to-variable map from the latest generateFLOWR call; generateStructure dereferences it
     * directly, so calling that method first throws NullPointerException.
     */
    private HashMap map;
    /******************************************************************
     * 生成分组的 FLWOR 语句
     * 
     * @param selectionType 分组类型（"332" 或 "331"）
     * @param inputDocument 输入变量名后缀
     * @param groupNode 分组节点路径
     * @param others 其他节点路径
     * @param elementName 输出变量名后缀
     * @param jarFunction 输入是否来自 jar 函数
     * @return 生成的 XQuery 语句
     */
    public final String generateFLOWR(String selectionType, String inputDocument, ArrayList groupNode, ArrayList others, String elementName, boolean jarFunction) {
    	// Known prefix/URI pairs; a prefixed step whose prefix is found here gets a declaration on
    	// the output root element.
    	List<Namespace> addtionNS = OperationNamespacePrefix.getNamespace();
    	String prefix = "";

        // The whole generated query is one let binding named after elementName; its closing
        // parenthesis is appended after either branch.
        StringBuffer flowrStr = new StringBuffer("let $temp_"+elementName+":=(");
        // Every prefix of every path is needed because the generated text refers to ancestors such
        // as "r/x/rec" through their own variables, not only to the selected leaves.
        Set paths = this.getAllPath(groupNode);
        Set otherP = this.getAllPath(others);
        Iterator iter = otherP.iterator();
        while(iter.hasNext()){
        	String s = (String)iter.next();
        	paths.add(s);
        }
        // Example: paths {"r","r/rec","r/rec/key"} become $var_0 to $var_2 in whatever order the
        // HashSet yields them.
        map = this.generateVar(paths);
        if(selectionType.equals("332")){
        	String str = (String)groupNode.get(0);
        	// Each group path needs at least three steps: with two, findPriorPath(a, a.length-2)
        	// below is called with 0 and throws.
        	String[] a = str.split("/");
        	String outputRoot = a[a.length-1];
        	String rootRoot = a[0];
        	// With a jar-function input the root step is navigated from $temp_<inputDocument>;
        	// otherwise the input's context item itself is taken as the root. The root's
        	// attributes are bound to the same variable name with "_attr" appended.
        	if(jarFunction){
        		flowrStr.append("let "+map.get(a[0])+":=$temp_"+inputDocument+"/"+a[0]+","+map.get(a[0])+"_attr:="+map.get(a[0])+"/@*"+" return ");
        		
        	}else{
        	    flowrStr.append("let "+map.get(a[0])+":=$temp_"+inputDocument+"/."+","+map.get(a[0])+"_attr:="+map.get(a[0])+"/@*"+" return ");
        	}
        	if(a[0].contains(":")){
        		prefix = a[0].substring(0, a[0].indexOf(":"));
        	}
        	// indexOf returns -1 for an unprefixed step, so substring(0) keeps the whole name;
        	// "ns:r" becomes "r".
        	Element root = new Element(rootRoot.substring(rootRoot.indexOf(":")+1));
        	if(!prefix.equals("")){
        		String uri = "";
        		Iterator iterN = addtionNS.iterator();
        		while(iterN.hasNext()){
        			Namespace ns = (Namespace)iterN.next();
        			if(ns.getPrefix().equals(prefix)){
        				uri=ns.getURI();
        				break;
        			}
        		}
        		if(!uri.equals("")){
        			// The declaration is stored as an attribute named "xmlns-<prefix>" and only
        			// becomes "xmlns:<prefix>" in the finished string, after both branches.
        			root.setAttribute("xmlns-"+prefix,uri);
        		}
        	}
        	Document doc = new Document(root);
        	//属性，继承部分
        	Element father = root;
        	// Rebuilds each ancestor between the root and the record element a[a.length-2]. For
        	// "r/x/rec/key" this runs once, with i=1: r gets the attributes of $var(r), its
        	// children other than x, a let binding $var(r/x) to $var(r)/x, the x element, then the
        	// closing brace.
        	for(int i=1;i<a.length-2;i++){
        		prefix = "";
        		if(a[i].contains(":")){
        			prefix = a[i].substring(0,a[i].indexOf(":"));
        		}
        		Element now = new Element(a[i].substring(a[i].indexOf(":")+1));
        		if(!prefix.equals("")){
            		String uri = "";
            		Iterator iterN = addtionNS.iterator();
            		while(iterN.hasNext()){
            			Namespace ns = (Namespace)iterN.next();
            			if(ns.getPrefix().equals(prefix)){
            				uri=ns.getURI();
            				break;
            			}
            		}
            		if(!uri.equals("")){
            			// Declarations always go on the root element, at whatever level the
            			// prefixed step sits.
            			root.setAttribute("xmlns-"+prefix,uri);
            		}
            	}
        		String attr = "{"+ map.get(this.findPriorPath(a, i)) + "_attr}" ;
        		String siblings = "{"+ map.get(this.findPriorPath(a, i))+"/(* except "+a[i]+")}";
        		String value = "{let "+map.get(this.findPriorPath(a, i+1))+":="+map.get(this.findPriorPath(a, i)) + "/" + a[i]+","+map.get(this.findPriorPath(a, i+1)) + "_attr := "+map.get(this.findPriorPath(a, i+1))+"/@*"+" return ";
        		father.addContent(attr);
        		father.addContent(siblings);
        		father.addContent(value);
        		father.addContent(now);
        		father.addContent("}");
        		father = now;
        	} 	
        	
        	//属性，继承部分
        	String atrrValue = "{"+ map.get(this.findPriorPath(a, a.length-2)) + "_attr}" ;
        	atrrValue = atrrValue +"{"+ map.get(this.findPriorPath(a, a.length-2))+"/(* except "+a[a.length-2]+")}";
        	String valueString = "{ for ";
        	// After this loop a holds the steps of the last group path, and a[0] and a[a.length-2]
        	// below use those. Each group variable ranges over the distinct values of its path
        	// rebased on the root variable, so "r/x/rec/key" gives "$var(key) in
        	// distinct-values($var(r)/x/rec/key)".
        	for(int i=0;i<groupNode.size();i++){
        		String s = (String)groupNode.get(i);
        		a = s.split("/");
        		for(String as:a){
        			prefix = "";
            		if(as.contains(":")){
            			prefix = as.substring(0, as.indexOf(":")).trim();
            		}
            		if(!prefix.equals("")){
                		String uri = "";
                		Iterator iterN = addtionNS.iterator();
                		while(iterN.hasNext()){
                			Namespace ns = (Namespace)iterN.next();
                			if(ns.getPrefix().equals(prefix)){
                				uri=ns.getURI();
                				break;
                			}
                		}
                		if(!uri.equals("")){
                			root.setAttribute("xmlns-"+prefix,uri);
                		}
                	}
        		}
        		valueString = valueString+map.get(s)+" in distinct-values("+map.get(a[0])+s.substring(a[0].length())+"),";
        	}
        	// Drops the comma left after the last for-binding.
        	valueString = valueString.substring(0, valueString.length()-1);
        	int last = str.lastIndexOf("/");
        	String relativePath = str.substring(0,last);
        	// The exists() test keeps only value combinations that occur together in one record.
        	// replaceFirst gives '$' a special meaning in its replacement, so the variable is
        	// preceded by a backslash to be inserted literally: "r/x/rec" becomes "$var_3/x/rec".
        	valueString = valueString +" where exists(for "+map.get(relativePath)+" in "+
        		      relativePath.replaceFirst(a[0], "\\"+map.get(a[0]))+" where  ";
        	for(int i=0;i<groupNode.size();i++){
        		String s = (String)groupNode.get(i);
        		// String.replace is literal here: "r/x/rec/key" with relativePath "r/x/rec"
        		// becomes "$var(rec)/key", which is compared with the group variable.
        		valueString = valueString + map.get(s)+"="+ s.replace(relativePath, (String)map.get(relativePath)) +" and ";
        	}
        	// Cuts the trailing "and " so the clause ends with a single space.
        	valueString = valueString.substring(0, valueString.length()-4);
        	valueString = valueString +" return <v></v>)" +"  return ";
        	//分组部分
        	String groupingString = this.beginTag(outputRoot+"_group");
        	for(int i=0;i<groupNode.size();i++){
        		String s = (String)groupNode.get(i);
        		int t = s.lastIndexOf("/");
        		String groupPathString = s.substring(t+1);
        		groupingString = groupingString+this.beginTag(groupPathString)+
        			"{"+map.get(s)+"}"+this.endTag(groupPathString);
        	}
        	groupingString = groupingString + "{for ";
        	groupingString = groupingString+map.get(relativePath)+" in "+relativePath.replaceFirst(a[0], "\\"+map.get(a[0])) +" where  ";
        	for(int i=0;i<groupNode.size();i++){
        		String s = (String)groupNode.get(i);
        		groupingString = groupingString + map.get(s)+"="+ s.replace(relativePath, (String)map.get(relativePath)) +" and ";
        	}
        	groupingString = groupingString.substring(0, groupingString.length()-4);
        	groupingString = groupingString + " return "+this.beginTag(a[a.length-2]);
        	
        	for(int i=0;i<others.size();i++){
        		String s = (String)others.get(i);
        		int end = s.lastIndexOf("/");
        		// A path under the record, at any depth, is rebased onto the record variable.
        		String str1 = s.startsWith(relativePath+"/") ? relativePath : s.substring(0,end);
        		s = "{"+s.replace(str1, (String)map.get(str1))+"}";
        		groupingString = groupingString+s;
        	}
        	// Closes, in order, the record element, the record loop's brace, the group wrapper,
        	// and the brace opened by "{ for".
        	groupingString = groupingString+this.endTag(a[a.length-2])+"}"+this.endTag(outputRoot+"_group")+"}";
        	//分组部分结束
        	
        	valueString = valueString+groupingString;
        	  //组合元素递归和分组
        	father.addContent(atrrValue);
    		// The fragments are text children, so the outputter escapes the angle brackets of the
    		// tags inside them.
    		father.addContent(valueString);
        	
        	// The text up to the first '>' is the XML declaration, which is dropped; the escaped
        	// tags in the fragments are then turned back into markup.
        	String temp = document2String(doc);
        	int begin = temp.indexOf(">") + 1;
            temp = temp.substring(begin);
            temp = temp.replaceAll("&lt;", "<");
            temp = temp.replaceAll("&gt;", ">");
            flowrStr.append(temp);
        }
        // Nested grouping: one loop over distinct values per group path, each narrowed by the
        // values chosen before it, with the matching records innermost.
        if(selectionType.equals("331")){
        	String str = (String)groupNode.get(0);
        	String[] a = str.split("/");
        	if(jarFunction){
        	   flowrStr.append("let "+map.get(a[0])+":=$temp_"+inputDocument+"/"+a[0]+", "+map.get(a[0])+"_attr :="+map.get(a[0])+"/@*"+" return ");
        	}else{
        	   flowrStr.append("let "+map.get(a[0])+":=$temp_"+inputDocument+"/."+", "+map.get(a[0])+"_attr :="+map.get(a[0])+"/@*"+" return ");
        	}
        	if(a[0].contains(":")){
        		prefix = a[0].substring(0, a[0].indexOf(":"));
        	}
        	Element root = new Element(a[0].substring(a[0].indexOf(":")+1));
        	if(!prefix.equals("")){
        		String uri = "";
        		Iterator iterN = addtionNS.iterator();
        		while(iterN.hasNext()){
        			Namespace ns = (Namespace)iterN.next();
        			if(ns.getPrefix().equals(prefix)){
        				uri=ns.getURI();
        				break;
        			}
        		}
        		if(!uri.equals("")){
        			root.setAttribute("xmlns-"+prefix,uri);
        		}
        	}
        	Document doc = new Document(root);
        	//属性，继承部分
        	Element father = root;
        	// Same ancestor copy as in "332", except that each step is bound with a for, so each
        	// matching child is handled in turn rather than the whole sequence at once.
        	for(int i=1;i<a.length-2;i++){
        		//属性处理
        		String atrr = "{"+ map.get(this.findPriorPath(a, i)) + "_attr" + "}" ;
        		String siblings = "{"+map.get(this.findPriorPath(a, i))+"/(* except "+ a[i] +")";
        		siblings += "}";
                String value = "{for "+map.get(this.findPriorPath(a, i+1))+" in "+map.get(this.findPriorPath(a, i)) + "/" + a[i]+" let "+map.get(this.findPriorPath(a, i+1))+"_attr :="+map.get(this.findPriorPath(a, i+1))+"/@* "+" return ";
        		prefix = "";
        		if(a[i].contains(":")){
        			prefix = a[i].substring(0,a[i].indexOf(":"));
        		}
        		Element now = new Element(a[i].substring(a[i].indexOf(":")+1));
        		if(!prefix.equals("")){
            		String uri = "";
            		Iterator iterN = addtionNS.iterator();
            		while(iterN.hasNext()){
            			Namespace ns = (Namespace)iterN.next();
            			if(ns.getPrefix().equals(prefix)){
            				uri=ns.getURI();
            				break;
            			}
            		}
            		if(!uri.equals("")){
            			root.setAttribute("xmlns-"+prefix,uri);
            		}
            	}
        		father.addContent(atrr);
        		father.addContent(siblings);
        		father.addContent(value);
        		father.addContent(now);
        		father.addContent("}");
        		father = now;
        	} 	
        	
        	//分组部分和 1级元素递归部分
        	//属性
        	String atrrValue = "{"+ map.get(this.findPriorPath(a, a.length-2)) + "_attr}" ;
        	atrrValue = atrrValue +"{"+ map.get(this.findPriorPath(a, a.length-2))+"/(* except "+a[a.length-2]+")}";
        	// Outermost level: for each distinct value of the first group path, an element named
        	// after its local name plus "_group", holding an element with that value.
        	String groupLoop = "{ for "+map.get(str)+" in distinct-values("+
        	      str.replaceFirst(a[0],"\\"+ map.get(a[0]))+") return ";
        	prefix = "";
    		if(a[a.length-1].contains(":")){
    			prefix = a[a.length-1].substring(0,a[a.length-1].indexOf(":"));
    		}
        	Element groupElement = new Element(a[a.length-1].substring(a[a.length-1].indexOf(":")+1)+"_group");
        	if(!prefix.equals("")){
        		String uri = "";
        		Iterator iterN = addtionNS.iterator();
        		while(iterN.hasNext()){
        			Namespace ns = (Namespace)iterN.next();
        			if(ns.getPrefix().equals(prefix)){
        				uri=ns.getURI();
        				break;
        			}
        		}
        		if(!uri.equals("")){
        			root.setAttribute("xmlns-"+prefix,uri);
        		}
        	}
    		father.addContent(atrrValue);
    		father.addContent(groupLoop);
    		father.addContent(groupElement);
    		father .addContent("}");
    		father = groupElement;
    		prefix = "";
    		if(a[a.length-1].contains(":")){
    			prefix = a[a.length-1].substring(0,a[a.length-1].indexOf(":"));
    		}
    		Element groupSun = new Element(a[a.length-1].substring(a[a.length-1].indexOf(":")+1));
    		if(!prefix.equals("")){
        		String uri = "";
        		Iterator iterN = addtionNS.iterator();
        		while(iterN.hasNext()){
        			Namespace ns = (Namespace)iterN.next();
        			if(ns.getPrefix().equals(prefix)){
        				uri=ns.getURI();
        				break;
        			}
        		}
        		if(!uri.equals("")){
        			root.setAttribute("xmlns-"+prefix,uri);
        		}
        	}
    		String value = "{"+map.get(str)+"}";
    		groupSun.addContent(value);
    		father.addContent(groupSun);
        	//元素递归部分
    		for(int i=1;i<groupNode.size();i++){
    			String s = (String)groupNode.get(i);
    			String end = s.substring(s.lastIndexOf("/")+1, s.length());
    			prefix = "";
        		if(end.contains(":")){
        			prefix = end.substring(0,end.indexOf(":"));
        		}
    			Element now = new Element(end.substring(end.indexOf(":")+1));
    			if(!prefix.equals("")){
            		String uri = "";
            		Iterator iterN = addtionNS.iterator();
            		while(iterN.hasNext()){
            			Namespace ns = (Namespace)iterN.next();
            			if(ns.getPrefix().equals(prefix)){
            				uri=ns.getURI();
            				break;
            			}
            		}
            		if(!uri.equals("")){
            			root.setAttribute("xmlns-"+prefix,uri);
            		}
            	}
    			String con = "";
    			// For an earlier path "r/x/rec/key" the parent "r/x/rec" has its last slash at
    			// index 3, so the step taken is "rec/key", giving
    			// "[./ancestor::rec/key=$var(key)]".
    			for(int n=0;n<i;n++){
    				String groupPath = (String)groupNode.get(n);
    				int lastn = groupPath.lastIndexOf("/");
    				String relativePathn = groupPath.substring(0,lastn);
    				con = con + "[./ancestor::"+groupPath.substring(relativePathn.lastIndexOf("/")+1)+"="+map.get(groupPath)+"]";
    			}
    			String groupupingString = "{ for "+map.get(s)+" in distinct-values("+
    			      s.replaceFirst(a[0], "\\"+ map.get(a[0]))+con+")"+" return ";
    			father.addContent(groupupingString);
    			prefix = "";
        		if(end.contains(":")){
        			prefix = end.substring(0,end.indexOf(":"));
        		}
    			Element groupupingSun = new Element(end.substring(end.indexOf(":")+1));
    			if(!prefix.equals("")){
            		String uri = "";
            		Iterator iterN = addtionNS.iterator();
            		while(iterN.hasNext()){
            			Namespace ns = (Namespace)iterN.next();
            			if(ns.getPrefix().equals(prefix)){
            				uri=ns.getURI();
            				break;
            			}
            		}
            		if(!uri.equals("")){
            			root.setAttribute("xmlns-"+prefix,uri);
            		}
            	}
    			String va = "{"+map.get(s)+"}";
    			groupupingSun.addContent(va);
    			now.addContent(groupupingSun);
    			
    			father.addContent(now);
    			father.addContent("}");
    			father = now;
    		}
        	String last = a[a.length-2];
        	String relativePath = str.substring(0,str.lastIndexOf("/"));
        	// Innermost loop: the records whose group children equal every current group value.
        	String recordLoop = "{ for "+map.get(relativePath)+" in "+
    		   relativePath.replaceFirst(a[0], "\\"+map.get(a[0]));
        	String keyFilters = "";
        	for(int i=0;i<groupNode.size();i++){
        		String groupPath = (String)groupNode.get(i);
        		
        		int end = groupPath.lastIndexOf("/");
        		// The substring keeps the leading slash, so "r/x/rec/key" yields the predicate
        		// "[./key=$var(key)]".
        		String str1 = groupPath.substring(end);
        		keyFilters = keyFilters + "[."+str1+"="+map.get(groupPath)+"]";
        	}
        	recordLoop = recordLoop + keyFilters +" return ";
        	prefix = "";
    		if(last.contains(":")){
    			prefix = last.substring(0,last.indexOf(":"));
    		}
    		Element lastElement = new Element(last.substring(last.indexOf(":")+1));
    		if(!prefix.equals("")){
        		String uri = "";
        		Iterator iterN = addtionNS.iterator();
        		while(iterN.hasNext()){
        			Namespace ns = (Namespace)iterN.next();
        			if(ns.getPrefix().equals(prefix)){
        				uri=ns.getURI();
        				break;
        			}
        		}
        		if(!uri.equals("")){
        			root.setAttribute("xmlns-"+prefix,uri);
        		}
        	}
    		String otherValues = "";
    		for(int i=0;i<others.size();i++){
    			String pathp = (String)others.get(i);
    			// Only paths containing the record path are rebased, and only those, recognised by
    			// the "$" of the variable, are copied into the record element.
    			String rebasedPath = pathp.replace(relativePath, (String)map.get(relativePath));
    			if(rebasedPath.contains("$")){
    				otherValues = otherValues +"{"+rebasedPath +"}";
    			}
    		}
    		lastElement.addContent(otherValues);
    		father.addContent(recordLoop);
    		father.addContent(lastElement);
    		father .addContent("}");
        	String temp = document2String(doc);
        	// Drops the XML declaration.
        	int begin = temp.indexOf(">") ;
            flowrStr.append(temp.substring(begin+1));
        }
        flowrStr.append(")");
        String result = flowrStr.toString();
        // Turns the placeholder attribute names into real namespace declarations.
        result = result.replace("xmlns-", "xmlns:");
        // 恢复元素名上的名字空间前缀
        Iterator it = paths.iterator();
        while(it.hasNext()){
        	String s = (String)it.next();
        	String[] steps = s.split("/");
        	String lastStep = steps[steps.length-1];
        	// This puts each path's prefixed last step back onto start and end tags that were
        	// emitted with the bare local name, and onto the "_group" wrapper named after it.
        	// Longer names that only begin with that local name are left alone.
        	if(result.contains("<"+lastStep.substring(lastStep.indexOf(":")+1))){
        		// Example: for "r/ns:rec/ns:key", "<key>", "</key>" and "<key_group>" become
        		// "<ns:key>", "</ns:key>" and "<ns:key_group>". Pattern.quote makes the local name
        		// match literally, and an unprefixed step is replaced by itself.
        		result = result.replaceAll("<(/?)"+Pattern.quote(lastStep.substring(lastStep.indexOf(":")+1))+"(?=[\\s/>]|_group>)", "<$1"+lastStep );
        	}
        }
        return(result);

    }

    /**
     * Tag text is built directly from the name as given, prefix included, with no escaping.
     */
    private String beginTag(String t){
    	return "<"+t+">";
    }
    private String endTag(String t){
    	return "</"+t+">";
    }
    /******************************************************************
     * 生成分组结构，只处理 "331" 类型，其他类型返回空串
     * 
     * @param selectionType 分组类型
     * @param groupNode 分组节点路径
     * @param others 其他节点路径
     * @return 生成的结构
     */
    public final String generateStructure(String selectionType, ArrayList groupNode, ArrayList others) {
    	String s = (String)groupNode.get(0);
        String[] a = s.split("/");
        String structure = "";
        // Only "331" produces output; for any other type the empty string is returned. The map
        // must come from a generateFLOWR call over the same paths.
        if(!selectionType.equals("332") && selectionType.equals("331")){
        	//分组形式
        	Element root = new Element(a[a.length-1].substring(a[a.length-1].indexOf(":")+1));
        	Document doc = new Document(root);
        	Element father = root;
        	Element groupSun = new Element(a[a.length-1].substring(a[a.length-1].indexOf(":")+1));
        	String value = "{"+map.get(s)+"}";
        	groupSun.addContent(value);
        	root.addContent(groupSun);
        	//元素递归部分
        	for(int i=1;i<groupNode.size();i++){
        		String sn = (String)groupNode.get(i);
        		String end = sn.substring(sn.lastIndexOf("/")+1, sn.length());
        		Element now = new Element(end.substring(end.indexOf(":")+1)+"s");
        		String con = "";
        		for(int n=0;n<i;n++){
        			String groupPath = (String)groupNode.get(n);
        			int lastn = groupPath.lastIndexOf("/");
        			String relativePathn = groupPath.substring(0,lastn);
        			con = con + "[./ancestor::"+groupPath.substring(relativePathn.lastIndexOf("/")+1)+"="+map.get(groupPath)+"]";
        		}
        		String groupupingString = "{ for "+map.get(sn)+" in distinct-values("+
        		      sn.replaceFirst(a[0], "\\"+ map.get(a[0]))+con+")"+" return ";
        		father.addContent(now);
        		father = now;
        		now.addContent(groupupingString);
        		Element groupupingSun = new Element(end.substring(end.indexOf(":")+1));
        		father.addContent(groupupingSun);
        		father.addContent("}");
        		father = groupupingSun;
        		Element valueElement = new Element(end.substring(end.indexOf(":")+1));
        		String va = "{"+map.get(sn)+"}";
        		valueElement.addContent(va);
        		father.addContent(valueElement);
        	}
        	String last = a[a.length-2];
        	// Records go in a wrapper named after the record element plus "s"; unlike
        	// generateFLOWR, every other path is copied, whether or not it lies under the record.
        	Element lastElements = new Element(last.substring(last.indexOf(":")+1)+"s");
        	String relativePath = s.substring(0,s.lastIndexOf("/"));
        	String recordLoop = "{ for "+map.get(relativePath)+" in "+
        	   relativePath.replaceFirst(a[0], "\\"+map.get(a[0]));
        	String keyFilters = "";
        	for(int i=0;i<groupNode.size();i++){
        		String groupPath = (String)groupNode.get(i);
        		String str1 = groupPath.substring(groupPath.lastIndexOf("/"));
        		keyFilters = keyFilters + "[."+str1+"="+map.get(groupPath)+"]";
        	}
        	recordLoop = recordLoop + keyFilters +" return ";
        	lastElements.addContent(recordLoop);
        	Element lastElement = new Element(last.substring(last.indexOf(":")+1));
        	String otherValues = "";
        	for(int i=0;i<others.size();i++){
        		String pathp = (String)others.get(i);
        		otherValues = otherValues +"{"+pathp.replace(relativePath, (String)map.get(relativePath))+"}";
        	}
        	lastElement.addContent(otherValues);
        	lastElements.addContent(lastElement);
        	lastElements.addContent("}");
        	father.addContent(lastElements);
        	// Prefixes are not restored here, so element names keep only their local names.
        	structure = document2String(doc);
        	int begin = structure.indexOf(">");
        	// Drops the XML declaration and the final character of the serialized text.
        	structure = structure.substring(begin+1,structure.length()-1);
        	return(structure);
        }
        return(structure);

    }
    
    public final String document2String(Document doc){
    	StringWriter out = new StringWriter();
		// Raw format adds no indentation, so the text fragments keep their spacing. On IOException
		// the stack trace is printed and whatever was already written is returned.
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());
		
		// Output this document to a String.
		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
    }

    /**
     * Expands each slash path into all its leading prefixes: "a/b/c" adds "a", "a/b" and "a/b/c".
     * The set merges prefixes shared between paths.
     */
    public final Set getAllPath(ArrayList nodes){
    	Set set = new HashSet();
    	for(int i=0;i<nodes.size();i++){
       	 	String s = (String)nodes.get(i);
       	 	String[] a = s.split("/");
       	 	String nodePath = "";
       	 	for(int n=0;n<a.length;n++){
       	 		nodePath = nodePath+"/"+a[n];
       	 		set.add(nodePath.substring(1));
       	 	}
    		}
    	return set;
    }
    /**
     * Names each path "$var_" plus a counter in the set's iteration order, so each path gets a
     * distinct name, but which number it gets does not follow input order.
     */
    public final HashMap generateVar(Set set){
    	HashMap result = new HashMap();
    	int i = 0;
    	Iterator iter = set.iterator();
    	while(iter.hasNext()){
    		result.put(iter.next(), "$var_"+i);
    		i++;
    	}
    	return result;
    }
    /**
     * Joins the first i steps with slashes: for ["r","x","rec","key"] and i=2 it returns "r/x". i
     * must lie between 1 and the array length; with 0 the result is empty and substring(1) throws.
     */
    private String findPriorPath(String[] s, int i){
    	String result = "";
    	for(int n=0;n<i;n++){
    		result = result+"/"+s[n];
    	}
    	return(result.substring(1));
    }
}

/*
 * Builds an XQuery FLWOR string that ungroups XML by walking the first path in nodeList step by
 * step and binding each step to a $var_N variable. A JDOM tree serves as a template: its text
 * nodes carry XQuery fragments and its elements become the output constructors. generateFLOWR
 * fills the shared map from paths to variable names, nests one element per intermediate step and
 * appends a final let/for over othernode. It then serializes the tree with document2String and
 * patches namespace declarations and prefixes back into the text, giving let
 * $temp_<outputId>:=(for ... return <root>...</root>).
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
 * 〈XML op ungroup 功能〉
 * 
 */
public class XMLUngroup2
{
    
    private XQDataSource dataSource = null;

    private XQConnection connection = null;

    private XQPreparedExpression xqExpression = null;

    private XQResultSequence xqSequence = null;
    
    /**
     * Maps each path (steps joined by /) to its $var_N name. generateFLOWR fills it and never
     * clears it, so entries from an earlier call on the same instance remain and equal keys are
     * overwritten.
     */
    private HashMap map = new HashMap();

    /**
     * <br>
     * 生成 ungroup 操作的 FLWOR 表达式
     * @param inputFile
     * @param nodeList
     * @param otherValue
     * @param othernode
     * @param outputId
     * @return
     */
    
    public final String generateFLOWR(String inputFile, ArrayList nodeList, ArrayList otherValue, String othernode, String outputId)
    {
        // Prefix-to-URI table that is consulted whenever a step carries a prefix.
        List<Namespace> additionalNamespace = OperationNamespacePrefix.getNamespace();
        String prefix = "";
        // Collects every distinct step of all given paths; the final pass uses it to put prefixes
        // back onto serialized tag names.
        Set hashset = new HashSet();
        for (int i =0 ; i < nodeList.size(); i++)
        {
            String node = (String) nodeList.get(i);
            String[] nodes = node.split("/");
            for (int j = 0; j < nodes.length; j++)
            {
                hashset.add(nodes[j]);
            }
        }
        
        for (int i =0 ; i < otherValue.size(); i++)
        {
            String otherNode = (String) otherValue.get(i);
            String[] otherNodes = otherNode.split("/");
            for (int j = 0; j < otherNodes.length; j++)
            {
                hashset.add(otherNodes[j]);
            }
        }
        
        String[] otherNodes = othernode.split("/");
        for (int k = 0; k < otherNodes.length; k++)
        {
            hashset.add(otherNodes[k]);
        }
        
        StringBuffer flowr = new StringBuffer("let $temp_" + outputId + ":=(");
        String node = (String) nodeList.get(0);
        String[] nodeSplit = node.split("/");
        int varIndex = 0;
        
        // Binds each prefix of the first path to $var_i; for example a/b/c gives a→$var_0,
        // a/b→$var_1 and a/b/c→$var_2, leaving varIndex at 2.
        for(int i=0;i < nodeSplit.length; i++)
        {
            String priorPath = findPriorPath(nodeSplit, i + 1);
            map.put(priorPath, "$var_" + i);
            varIndex = i;
        }
        
        // Each nodeList path takes the next number from varIndex. The first entry equals the full
        // first path, so it keeps the same variable it already had.
        for(int i = 0; i < nodeList.size(); i++)
        {
            map.put(nodeList.get(i), "$var_" + varIndex);
            varIndex++;
        }
        
        // Other values and othernode are numbered from varIndex+1. With nodeList [a/b/c] and no
        // other values, othernode gets $var_4.
        for(int i = 0; i < otherValue.size(); i++)
        {
            map.put(otherValue.get(i), "$var_" + (varIndex + 1));
            varIndex++;
        }
        
        map.put(othernode, "$var_" + (varIndex + 1));
        
        // The outer loop runs the root step over the input and keeps its attributes in
        // $var_0_attr, so the root element can copy them.
        flowr.append("for " + map.get(nodeSplit[0]) 
                                + " in $temp_" + inputFile + "/." 
                                + " let " + map.get(nodeSplit[0]) + "_attr :=" + map.get(nodeSplit[0]) + "/@* return ");
        
        if (nodeSplit[0].contains(":"))
        {
            prefix = nodeSplit[0].substring(0, nodeSplit[0].indexOf(":"));
        }
        
        // Elements are named by their local part only, because the prefixes are restored on the
        // serialized text at the end.
        Element root = new Element(nodeSplit[0].substring(nodeSplit[0].indexOf(":") + 1));
        // Declarations go on the root as xmlns-prefix attributes, which are rewritten to xmlns:
        // after serialization. A prefix missing from the table gets no declaration.
        if (!prefix.equals(""))
        {
            String uri = "";
            for (Namespace ns : additionalNamespace)
            {
                if (ns.getPrefix().equals(prefix))
                {
                    uri = ns.getURI();
                    break;
                }
            }
            if (!uri.equals(""))
            {
                root.setAttribute("xmlns-" + prefix, uri);
            }
        }
        Element nowElement = root;
        Document doc = new Document(root);
        
        int lastIndex = nodeSplit.length - 1;
        // Each step between the first and the last becomes a nested element. Its parent receives,
        // in order: its attributes, its children except this step, an open {for ... return, the
        // child element and a closing }. The child element is therefore built once per match.
        for (int i = 1; i < lastIndex; i++)
        {
            prefix = "";
            if (nodeSplit[i].contains(":"))
            {
                prefix = nodeSplit[i].substring(0, nodeSplit[i].indexOf(":")).trim();
            }
            
            if (!prefix.equals(""))
            {
                String uri = "";
                for (Namespace ns : additionalNamespace)
                {
                    if (ns.getPrefix().equals(prefix))
                    {
                        uri = ns.getURI();
                        break;
                    }
                }
                if (!uri.equals(""))
                {
                    root.setAttribute("xmlns-" + prefix, uri);
                }
            }
            
            //拼接attr
            String attr = "{" + map.get(findPriorPath(nodeSplit, i)) + "_attr}";
            //拼接value
            String value = "{" + map.get(findPriorPath(nodeSplit, i)) + "/(* except " + nodeSplit[i] + ")}";
            
            //拼接for
            String forStr = "{for " + map.get(findPriorPath(nodeSplit, i + 1)) + " in " + map.get(findPriorPath(nodeSplit, i)) + "/" + nodeSplit[i] 
                            + " let " + map.get(findPriorPath(nodeSplit, i + 1)) + "_attr :=" + map.get(findPriorPath(nodeSplit, i + 1)) + "/@*" + " return ";
           
            prefix = "";
            if (nodeSplit[i].contains(":"))
            {
                prefix = nodeSplit[i].substring(nodeSplit[i].indexOf(":"));
            }
            Element currentElement = new Element(nodeSplit[i].substring(nodeSplit[i].indexOf(":") + 1));
            
            if (!prefix.equals(""))
            {
                String uri = "";
                for (Namespace ns : additionalNamespace)
                {
                    if (ns.getPrefix().equals(prefix))
                    {
                        uri = ns.getURI();
                        break;
                    }
                }
                if (!uri.equals(""))
                {
                    root.setAttribute("xmlns-" + prefix, uri);
                }
            }
            
            nowElement.addContent(attr);
            nowElement.addContent(value);
            nowElement.addContent(forStr);
            nowElement.addContent(currentElement);
            nowElement.addContent("}");
            
            // Descend so that the next step nests inside this element. After the loop nowElement
            // is the deepest intermediate element, or the root when the first path has two steps.
            nowElement = currentElement;
        }
        
        // With no other values, the innermost element is dropped. Its parent's content then shifts
        // so that index 3 is the closing "}", which is removed, leaving the parent's "for ...
        // return" open. A first path of two steps has no parent element, so the root keeps its
        // element and the last block below opens its own "{".
        if(otherValue.size() == 0 && nodeSplit.length > 2)
        {
            Element father = nowElement.getParentElement();
            father.removeContent(nowElement);
            father.removeContent(3);
            nowElement = father;
        }
        
        //处理从其它节点来的值
        
        String lastValue = "";
        // Copies each other value from the parent of the first path's last step; for example a/b/e
        // with first path a/b/c gives {$var_1/e}.
        for(int i =0 ; i < otherValue.size(); i++)
        {
            String nodeValue = (String) otherValue.get(i);
            lastValue += "{" + map.get(findPriorPath(nodeSplit, nodeSplit.length - 1)) + nodeValue.substring(nodeValue.lastIndexOf("/")) + "}";
        }
        
        //拼接最后一串for
        String lastFlowr = "{let";
        String letBindings = "";
        // Binds each nodeList path from its parent's variable, so the parent path must already be
        // in map; for example a/b/c gives $var_2 := $var_1/c. The substring(1) below drops the
        // leading comma.
        for(int i = 0; i < nodeList.size(); i++)
        {
            String cuNode = (String) nodeList.get(i);
            letBindings += ("," + map.get(cuNode) + " := " + map.get(cuNode.substring(0, cuNode.lastIndexOf("/"))) + cuNode.substring(cuNode.lastIndexOf("/")));
        }
        // Iterates over othernode's last step under the same parent, e.g. {let$var_2 := $var_1/c
        // for $var_4 in $var_1/d return. The first path needs at least two steps, because
        // findPriorPath throws for a count of 0.
        lastFlowr += (letBindings.substring(1) + " for " + map.get(othernode) + " in " + map.get(findPriorPath(nodeSplit, nodeSplit.length - 1)) + othernode.substring(othernode.lastIndexOf("/"))
                            + " return ");
        
        String lastNodeString = othernode.substring(othernode.lastIndexOf("/")+1);
        
        prefix = "";
        if (lastNodeString.contains(":"))
        {
            prefix = lastNodeString.substring(0, lastNodeString.indexOf(":"));
        }
        Element lastNode = new Element(lastNodeString.substring(lastNodeString.indexOf(":") + 1));
        
        if (!prefix.equals(""))
        {
            String uri = "";
            for (Namespace ns : additionalNamespace)
            {
                if (ns.getPrefix().equals(prefix))
                {
                    uri = ns.getURI();
                    break;
                }
            }
            if (!uri.equals(""))
            {
                root.setAttribute("xmlns-" + prefix, uri);
            }
        }
        
        String nodevalues = "";
        for(int i = 0; i < nodeList.size(); i++)
        {
            String cuNode = (String) nodeList.get(i);
            nodevalues += "{" + map.get(cuNode) + "}";
        }
        String lastNodeValue = nodevalues + "{" + map.get(othernode) + "/*}";
        
        // In the collapsed case the parent's for ... return is still open. The leading { is
        // dropped so this let continues that return expression, and the } appended below closes
        // it.
        if(otherValue.size() == 0 && nodeSplit.length > 2)
        {
            lastFlowr = lastFlowr.substring(1);
        }
        
        lastNode.addContent(lastNodeValue);
        
        nowElement.addContent(lastValue);
        nowElement.addContent(lastFlowr);
        nowElement.addContent(lastNode);
        nowElement.addContent("}");
        String xml = document2String(doc);
        // Drops the XML declaration that XMLOutputter writes, up to its first >.
        xml = xml.substring(xml.indexOf(">") + 1);
        
        xml = xml.replace("xmlns-", "xmlns:");
        
        // Puts prefixes back on tag names. The root's start tag carries xmlns attributes, so it is
        // matched without the >, while other tags are matched exactly as <local> and </local>.
        for(Iterator it = hashset.iterator();it.hasNext();)
        {
            String nodeString = (String) it.next();
            if ((nodeString.contains(":")))
            {
                if (nodeString.equals(nodeSplit[0]))
                {
                    if (xml.contains("<" + nodeString.substring(nodeString.indexOf(":") + 1)))
                    {
                        xml = xml.replace("<" + nodeString.substring(nodeString.indexOf(":") + 1), "<" + nodeString);
                        xml = xml.replace("</" + nodeString.substring(nodeString.indexOf(":") + 1), "</" + nodeString);
                    }
                }
                else
                {
                    if (xml.contains("<" + nodeString.substring(nodeString.indexOf(":") + 1)))
                    {
                        xml = xml.replace("<" + nodeString.substring(nodeString.indexOf(":") + 1) + ">", "<" + nodeString + ">");
                        xml = xml.replace("</" + nodeString.substring(nodeString.indexOf(":") + 1) + ">", "</" + nodeString + ">");
                    }
                }
            }
        }
        
        // Closes the parenthesis opened by the initial let.
        flowr.append(xml);
        flowr.append(")");
        return flowr.toString();
    }
    
    /**
     * Joins the first count steps with /; for example ([a,b,c], 2) gives a/b. count must be at
     * least 1, because substring(1) strips the leading /.
     */
    private String findPriorPath(String[] parts, int count)
    {
        String path = "";
        for(int i=0 ; i < count; i++)
        {
            path += ("/" + parts[i]);
        }
        return path.substring(1);
    }
    
    /**
     * <br>
     * 将 XML 文档转换为字符串
     * @param doc
     * @return
     */
    public final String document2String(Document doc)
    {
        StringWriter out = new StringWriter();

        // Raw format adds no indentation or line breaks, so the text fragments keep their exact
        // spacing.
        XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());

        // On an IOException the stack trace is printed and whatever was written so far is
        // returned.
        try
        {
            outputter.output(doc, out);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return out.toString();
    }

}

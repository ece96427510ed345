/*
 * Static helpers for JDOM trees: they load a UTF-8 file or a string into a Document or Element,
 * write elements and documents back as indented text, and compare or copy element structure. Both
 * parsers answer every external entity with an empty reader. compareElement reduces each tree with
 * splitElementLabel and then compares the strings that element2String produces.
 */
package xdbc.trans.gui.utils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

import xdbc.trans.utils.XMLUtils;

/**
 * 树型xml工具类
 * 包含常用的xml操作，如：XML<->DOM的转化，Element比较，Element拆分
 *
 */
public final class TreeXmlUtils {
	/**
	 * The class has only static members, and this private constructor prevents instances.
	 */
	private TreeXmlUtils() {
	}

	/**
     * 启动外部程序
     */
    public static void excuteExternalProgram() {
        Process p;
        try {
            // Starts notepad.exe and blocks the calling thread for five seconds before destroying
            // the process. A failed start is only printed. An interrupted sleep is also only
            // printed, and the process is still destroyed.
            p = Runtime.getRuntime().exec("notepad.exe");
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            p.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

	/**
     * 根据jdom组件的Element对象获取它在schma树中的相对路径，例如：TableArray/Table/Column/el
     * @param curEle 当前树节点
     * @return 它在schma树中的相对路径
     */
    public static String getNode(Element curEle){
    	// Walks parent links up to the root and prefixes each ancestor's name. Column under Table
    	// under TableArray yields TableArray/Table/Column. A detached element yields just its own
    	// name.
    	String node = curEle.getName();
    	Element tempEle = curEle;
    	
    	while(tempEle.getParentElement()!=null){
    		tempEle = tempEle.getParentElement();
    		node = tempEle.getName() + "/" + node;
    	}
    	
    	return node;
    }
    
    
    /**
     * 加载schema文件得到根节点
     * @param filePath 文件路径
     * @return 根节点内容
     */
    public static Element getRootElement(String filePath) {
    	Element root = null;
    	// A null document, from a missing file or a parse error, gives a null root rather than an
    	// exception.
    	Document doc = getDocument(filePath);
        if (doc != null) {
            root = doc.getRootElement();
        }
        
        return root;
    }
    /**
     * 加载schema文件得到document对象
     * @param filePath 文件路径
     * @return root节点内容
     */
    public static Document getDocument(String filePath) {
    	Document doc = null;
    	
    	try {
            File file = new File(filePath);
            // A missing file returns null before any reading happens. Any I/O or parse error is
            // printed and also leaves the result null.
            if (!file.exists()){
            	return null;
            }
            
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            SAXBuilder builder = new SAXBuilder();
            // 不加载外部实体
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            doc = builder.build(in);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        return doc;
    }
    
    /**
     * DOM转换为String
     * @param element 
     * @return
     */
    public static String element2String(Element element)
    {
        // The clone is needed because a JDOM element can belong to only one parent, and a new
        // Document cannot take an element that is still attached.
        Document doc = new Document((Element) element.clone());
        Format format = Format.getCompactFormat();
        format.setIndent("    ");
        XMLOutputter xmlout = new XMLOutputter(format);
        String xmlStr = xmlout.outputString(doc);
        
        // Skipping past the declaration's closing ?> and the two characters after it, which are
        // the line break, leaves text that starts at the root tag.
        int beginIndex = xmlStr.indexOf("?>");
        xmlStr = xmlStr.substring(beginIndex+4, xmlStr.length());
        
        return xmlStr;
    }
    
    /**
     * String转换为Element
     * @param content
     * @return
     */
    public static Element string2Element(String content)
    {
        // Any failure, including malformed or empty content, is swallowed and returns null, so
        // callers must check for null.
        Element rootElement = null;
        Document doc = null;
        try {
            SAXBuilder builder = new SAXBuilder();
            // 不加载外部实体
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            
            ByteArrayInputStream in = new ByteArrayInputStream(content.getBytes("utf8"));
            
            doc = builder.build(in);
            rootElement = doc.getRootElement();
        }catch(Exception e){
            
        }
        
        return rootElement;
    }
    
    /**
     * doucument转换为String
     */
    public static String doucument2String(Document doc)
    {
    	// Unlike element2String, this keeps the XML declaration in the output.
    	Format format = Format.getCompactFormat();
        format.setIndent("    ");
        XMLOutputter xmlout = new XMLOutputter(format);
        return xmlout.outputString(doc);
    }
    
    /**
     * 比较两个节点是否相等
     * @param element1
     * @param element2
     * @return
     */
    public static boolean compareElement(Element element1, Element element2){
    	// Only element names and their nesting order take part, so text and attributes are
    	// ignored.
    	Element labels1 = splitElementLabel(element1);
    	Element labels2 = splitElementLabel(element2);
    	
    	return element2String(labels1).equals(element2String(labels2));
    }
    
    /**
     * 拆分节点的标签层次
     * @param srcEle
     * @return
     */
    public static Element splitElementLabel(Element srcEle){ 
		// Copies only the element-name skeleton, breadth-first. srcEleList and destEleList stay in
		// step, so each dequeued source element is paired with the copy that receives its
		// children.
		Element destEle = new Element(srcEle.getName());
		
		Element currentSrcEle, tempDestEle;
		Element currentDestEle = destEle;
		
		LinkedList srcEleList = new LinkedList();
		LinkedList destEleList = new LinkedList();
		List childrenEle = srcEle.getChildren();
		
		int eleIndex = 0;
		for(; eleIndex < childrenEle.size(); eleIndex ++){
			currentSrcEle = (Element)childrenEle.get(eleIndex);
			tempDestEle = new Element(currentSrcEle.getName());
			currentDestEle.addContent(tempDestEle);
			
			srcEleList.add(currentSrcEle);
			destEleList.add(tempDestEle);
		}
		
		// Each pass dequeues one pair, appends copies of the source's children to the copy and
		// enqueues them. A leaf adds nothing.
		while(srcEleList.size() > 0){
			currentSrcEle = (Element)srcEleList.remove(0);
			currentDestEle = (Element)destEleList.remove(0);
			childrenEle = currentSrcEle.getChildren();
			
			for(eleIndex = 0; eleIndex < childrenEle.size(); eleIndex ++){
				currentSrcEle = (Element)childrenEle.get(eleIndex);
				tempDestEle = new Element(currentSrcEle.getName());
				currentDestEle.addContent(tempDestEle);
				
				srcEleList.add(currentSrcEle);
				destEleList.add(tempDestEle);
			}
		}
		return destEle;
	}
    
    /**
     * 获取subElement在mainElement中出现的顺序
     */
    public static int indexOf(Element mainElement, Element subElement){
    	return XMLUtils.indexOf(mainElement, subElement);
    }
    
    /**
     * 提取字符串中以"[?"开头、以"]"结尾的变量名
     */
    public static ArrayList<String> splitVariable(String str){
    	ArrayList<String> variables = new ArrayList<String>();
    	String var = null;
    	// Splits on ] and keeps what follows [? in each piece. a[?x]b[?y]c gives the pieces a[?x,
    	// b[?y and c, and the result [x, y]. A trailing [?z with no ] is still returned as z.
    	String[] subStrs = str.split("]");
    	
    	int varStartIndex;
    	String subStr;
    	
    	for(int index = 0; index < subStrs.length; index ++){
    		subStr = subStrs[index];
    		varStartIndex = subStr.indexOf("[?");
    		
    		if(varStartIndex >= 0){
    			var = subStr.substring(varStartIndex + 2, subStr.length());
    			variables.add(var);
    		}
    	}
    	
    	return variables;
    }
}

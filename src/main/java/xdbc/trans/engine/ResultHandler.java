/*
 * A SAX handler that re-serializes a parsed XML document into a string buffer and keeps at most
 * maxCount elements. startElement writes each start tag with its attributes and pushes the
 * qualified name on a stack, characters collects text, and endElement writes that text and the end
 * tag, then pops. The root is held back: its name and attributes are stored on the first
 * startElement. endDocument closes whatever is still open, then inserts the root start tag, with
 * the namespace declarations gathered from prefixed element names, at the front. Read
 * getResultContent only after parse returns.
 */
package xdbc.trans.engine;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

import xdbc.trans.utils.XMLUtils;

public class ResultHandler extends DefaultHandler { 
	/**
	 * True means endElement writes nothing; it is set for the root and for elements past the
	 * limit, and stays as the latest startElement left it.
	 */
	boolean ignore = false;
	/**
	 * Qualified names of the root and of written elements that are not yet closed; endDocument
	 * closes any that remain.
	 */
	Stack<String> ancestorNodeName = new Stack<String>();
	/**
	 * Non-null once the first element has been seen, which is how startElement tells the root
	 * apart.
	 */
	StringBuffer rootFullName = null;  //记录根节点名称
	StringBuffer rootNode_attributes=null;
	/**
	 * Keys are "xmlns:" plus the prefix; the first URI seen for a prefix is kept, and all entries
	 * end up on the root start tag.
	 */
	HashMap<String,String> prefix_URI = null; //命名空间中prefix和URI的对应关系
	StringBuffer  resultContent = new StringBuffer();
	/**
	 * Cleared at every start and end tag, so for an element with children only the text after its
	 * last child is written.
	 */
	StringBuffer elementContent = new StringBuffer();
	int count = 0;
	/**
	 * -1 means no limit.
	 */
	int maxCount = -1;
	String cutTip = null;
	/**
	 * Set by startPrefixMapping and cleared at the end of the next startElement, so it applies to
	 * one element only.
	 */
	String defaultURI = null; //下一个元素上的默认命名空间声明
	public ResultHandler(int maxCount){
		this.maxCount = maxCount;
		this.cutTip = new StringBuilder("数据超过").append(maxCount).append("截取...").toString();
	}
	/**
	 * Resets the buffers, counter, stack and prefix map before a parse.
	 */
	public void startDocument() throws SAXException{
		elementContent.setLength(0);
		resultContent.setLength(0);
		count = 0;
		this.ancestorNodeName.clear(); 
		this.prefix_URI = new HashMap<String,String>();
	}
	public void startElement(String namespaceURI,  
                             String localName,              
                             String fullName, 
                             Attributes  attributes)           
                    throws SAXException {  
		// Drops the parent's text seen so far, so it is not written with the child.
		elementContent.setLength(0);
		// The root counts too: with maxCount 3, the root and the next two elements are handled,
		// and from the fourth on everything is ignored.
		if(maxCount == -1||count<maxCount){
			StringBuffer attsBuffer = new StringBuffer();
			for(int i = 0; i < attributes.getLength() ; i ++){
				// Each name="value" pair is followed by a space; values pass through
				// XMLUtils.removeAMPfromContent.
				attsBuffer.append(attributes.getQName(i)+"=\""+XMLUtils.removeAMPfromContent(attributes.getValue(i))+"\" ");
			}
			if(defaultURI != null)
				attsBuffer.append("xmlns=\""+defaultURI+"\" ");
			// Only a prefixed element name records a namespace; attribute prefixes are not
			// collected.
			if(!namespaceURI.equals("")&&namespaceURI != null&&fullName.indexOf(":")>0){
				String prefix = "xmlns:"+fullName.substring(0,fullName.indexOf(":"));
				if(prefix_URI.containsKey(prefix)){
				}else{
					this.prefix_URI.put(prefix, namespaceURI);
				}
			}
			if(this.rootFullName==null){
				this.rootNode_attributes=attsBuffer;
				this.rootFullName = new StringBuffer(fullName);
				this.ancestorNodeName.push(fullName);
				ignore = true; //根节点比较特殊 单独处理 所以在根节点这里不处理 全部放在endDocument里面处理
			}else{
				resultContent.append("<");
				resultContent.append(fullName);
				resultContent.append(" "+attsBuffer);
				resultContent.append(">");
				this.ancestorNodeName.push(fullName);
				ignore = false;
			}
			count ++;
		}else{
			ignore = true; //超过最大的
		}
		defaultURI = null;
	}  
	public void endElement(String namespaceURI,   
							 String localName,    
							 String fullName)     
					  throws SAXException {  
		// Once the limit is hit, ignore stays true, so the ends of the open ancestors are skipped
		// too and left for endDocument.
		if(!ignore){//数据在最大数据范围之内
			resultContent.append(XMLUtils.removeAMPfromContent(elementContent.toString())); 
			resultContent.append("</");
			resultContent.append(fullName);
			resultContent.append(">");
			this.ancestorNodeName.pop();
		}
		elementContent.setLength(0);
	}
	
	/**
	 * A default namespace (empty prefix) is declared on the element that the next startElement
	 * writes, not on the root; an empty URI undeclares it there.
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException{
		if(prefix.equals(""))
			defaultURI = uri;
	}
	
	public void characters(char[] chars, int start, int length)     
							 throws SAXException {  
		 this.elementContent.append(chars,start,length);
	}  
	
	public void endDocument() throws SAXException{
		 // The marker is added only when a limit is set, it has been reached and elements are
		 // still open; e.g. limit 3 with five children under the root leaves the root open, so the
		 // marker goes in before its end tag.
		 if(!ancestorNodeName.empty()&&maxCount!=-1&&count>=maxCount){
			 this.resultContent.append("<result_out_of_limit>");
			 this.resultContent.append(cutTip);
			 this.resultContent.append("</result_out_of_limit>");		
		 }
		 while(!ancestorNodeName.empty()){
			 String fullName = this.ancestorNodeName.pop();
			 this.resultContent.append("</");  
			 this.resultContent.append(fullName);
			 this.resultContent.append(">");
		 }	
		 StringBuffer rootStartTag  = new StringBuffer();
		 // With any namespaced element, an empty xsi:schemaLocation is added unless one exists,
		 // and the xsi namespace is declared for it.
		 if(!this.prefix_URI.isEmpty()&&!this.rootNode_attributes.toString().contains("xsi:schemaLocation"))
			this.rootNode_attributes.append("xsi:schemaLocation=\"\"");
		 if(!this.prefix_URI.isEmpty())
			this.prefix_URI.put("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		 rootStartTag.append("<"+this.rootFullName+" ");
		 //增加根节点的属性
		 rootStartTag.append(this.rootNode_attributes+" ");
			 // HashMap order is unspecified, so the order of the declarations can vary between
			 // runs.
			 Iterator<String> iter = this.prefix_URI.keySet().iterator();
			 while(iter.hasNext()){
				 String prefix = iter.next();
				 String namespaceURI = this.prefix_URI.get(prefix);
				 rootStartTag.append(prefix);
				 rootStartTag.append("=");
				 rootStartTag.append("\""+namespaceURI+"\" ");
			 }
		 rootStartTag.append(">");
		 // Inserted at the front because the root's declarations are complete only after the whole
		 // document has been read.
		 this.resultContent.insert(0, rootStartTag);	
	}
	
	/**
	 * Returns the handler's own buffer, not a copy.
	 */
	public StringBuffer getResultContent(){
		return this.resultContent;
	}
	/**
	 * Reads a UTF-8 file, joins its lines, parses them with a limit of 1000 elements and prints
	 * the result.
	 */
	public static void main(String[] args) throws SAXException, IOException{
		StringBuffer sb = new StringBuffer();
		try{
			String filePath = "E:\\项目\\AwsServer\\xmt\\teset4.xml";
			 BufferedReader reader = new BufferedReader(
	                   		new InputStreamReader(new FileInputStream(filePath), "utf-8"));
	           String tempString = null;
	           while ((tempString = reader.readLine()) != null)
	               sb.append(tempString);
	        reader.close();
		}catch(Exception e){
			e.printStackTrace();
		}
        StringReader sr = new StringReader(sb.toString());
        InputSource is = new InputSource(sr);
		XMLReader reader = XMLReaderFactory.createXMLReader(); 
		ResultHandler r = new ResultHandler(1000);
		reader.setContentHandler(r);
		reader.parse(is);
		System.out.println(r.getResultContent().toString());
	}
}

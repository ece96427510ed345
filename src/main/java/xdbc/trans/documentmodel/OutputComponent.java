/*
 * Turns an output node of the transformation into its FLWOR fragment. After the query runs, it
 * pulls this node's share of the result out of the overall result and stores it under the node's
 * id through setKey2Result. doOperation must run first, since generateFLOWR only returns the
 * fragment doOperation set. The result can arrive as a string, which OutputHandler parses and
 * getDocString with getNewString may cut to a limit, as a StAX stream, or as a JDOM document.
 * write2File later reads the stored result back by id and hands it to XML2RDB, while output types
 * 482 and 483 store a fixed message instead of query data.
 */
package xdbc.trans.documentmodel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import xdbc.trans.utils.Debug;
import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class OutputComponent extends InterfaceComponent{
	public HashMap getXpath2Type() {
		return xpath2Type;
	}
	public void setXpath2Type(HashMap xpath2Type) {
		this.xpath2Type = xpath2Type;
	}
	/**
	 * Counts the elements written by getDocString across its recursive calls; being static, it is
	 * shared by every instance, and getResult resets it to 0 after each truncation.
	 */
	private static int elementCount=0;
	public String getInputSchema() {
		return inputSchema;
	}
	public ArrayList getInputList() {
		return inputList;
	}
	public void setInputList(ArrayList inputList) {
		this.inputList = inputList;
	}
	public void setInputSchema(String inputSchema) {
		this.inputSchema = inputSchema;
	}
	public ArrayList getDataPaths() {
		return dataPaths;
	}
	public void setDataPaths(ArrayList dataPaths) {
		this.dataPaths = dataPaths;
	}
	public ArrayList getTargetPaths() {
		return targetPaths;
	}
	public void setTargetPaths(ArrayList targetPaths) {
		this.targetPaths = targetPaths;
	}
	public OutputStream getStream() {
		return stream;
	}
	public void setStream(OutputStream stream) {
		this.stream = stream;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	private String inputSchema;
	private boolean flag=false;
	/**
	 * Passed unchanged to XML2RDB in write2File.
	 */
	private HashMap xpath2Type;
	/**
	 * Maps, each with one source-node key, whose value is a "db/table" or "table/field" path; read
	 * by write2File.
	 */
	private ArrayList inputList;
	private ArrayList dataPaths;
	private ArrayList targetPaths;
	private OutputStream stream;
	private String url;
	private String outSchema;
	/**
	 * File overwritten by the stream form of getResult and, when type is "1", by the Document
	 * form.
	 */
	private String resultPath;
	/**
	 * Id of the component whose variable the 482/483 fragment wraps, and the key under which those
	 * types store their fixed message.
	 */
	private String inputId;
	private Properties mappingNodes;
	/**
	 * With "1", doOperation wraps this component's own variable when the output type is neither
	 * 482 nor 483; the default "0" gives an empty fragment.
	 */
	private String queryTag="0";
	/**
	 * create the flowr of output component
	 * @throws XMLException
	 */
	public final boolean  doOperation() throws XMLException {
	
		// outputType must be set before this call, or equals throws NullPointerException. For
		// example, id 7 with queryTag "1" and another output type gives
		// <temp_7>{$temp_7}</temp_7>, while type 482 with inputId 5 gives
		// <temp_5>{$temp_5}</temp_5>.
		if(this.outputType.equals("482")||this.outputType.equals("483")) {	
			this.setFlowr("<temp_"+this.getInputId()+">{$temp_"+this.getInputId()+"}</temp_"+this.getInputId()+">");
		} else if(queryTag.equals("1")){
			this.setFlowr("<temp_"+this.getId()+">{$temp_"+this.getId()+"}</temp_"+this.getId()+">");
		} else {
			this.setFlowr("");
		}
		// Returns true only for output types 482 and 483.
		if (this.outputType.equals("483")||this.outputType.equals("482")) return true;
	
		return false;
	}
	
	/**
	 * get the query result
	 */
	public String getResult(String resultStr,boolean tag, int start,int end) throws SAXException, IOException, JDOMException {
		// For these types no query data is read; a fixed message wrapped in allResult and
		// temp_<inputId> is stored under inputId.
		if(this.outputType.equals("482")||this.outputType.equals("483")) {
			setKey2Result(this.getInputId(),"<allResult><temp_"+inputId+">导入成功</temp_"+inputId+"></allResult>");
		} else{		
			// The Xerces SAX parser feeds OutputHandler, which collects only the markup inside
			// temp_<id>.
			XMLReader reader = XMLReaderFactory.createXMLReader("org.apache.xerces.parsers.SAXParser");
			OutputHandler contentHandler = new OutputHandler();
	        contentHandler.getContentByTag("temp_" + this.getId());
	        reader.setContentHandler(contentHandler);
	        StringReader sr = new StringReader(resultStr);
			InputSource  is = new InputSource(sr);
	        reader.parse(is);
	        StringBuffer sb=contentHandler.getContentBuffer();
	        
	        String resultString="";
			int count=0;
			String content=sb.toString();
			// The row count is the number of newline characters in the extracted content.
			for(int i=0;i<content.length();i++){
				if(content.charAt(i)=='\n') count++;
			}
	        // Truncation happens only when a limit is given (end is not -1) and there are more
	        // newlines than end; the rebuilt markup then keeps at most end elements, counted by
	        // getDocString rather than by lines. For example, end 100 with 150 newlines truncates,
	        // while 80 newlines store the content unchanged.
	        if(end!=-1&&count>end) {
		    	Document doc = XMLUtils.getDocumentFromText(sb.toString());
		        Element root = doc.getRootElement();
		        resultString = getDocString(root, resultString,end);
		    	resultString=getNewString(resultString,end);		    	
		    	// Reset so the next truncation counts from zero again.
		    	elementCount=0;
			    setKey2Result(this.getId(), resultString);
	         } else {
	         	setKey2Result(this.getId(), sb.toString());
	         }
		}	
		// The extracted result goes out through setKey2Result; the return value is always null.
		return null;		
	}
	
	
	/**
	 * Rebuilds element markup while counting visited elements in the static elementCount, allowing at most
	 * end elements in pre-order. Every element past the limit becomes the overflow marker. For
	 * example, with end 3 and a root holding four leaf children, the root and two children are
	 * written and the other two children become markers. The docString argument is discarded on
	 * entry.
	 */
	public static String getDocString(Element element, String docString,int end) {
		docString=" ";
		if(elementCount<end){
			elementCount++;
			// An element with children writes only its child elements between its tags, and its
			// own text is left out; a leaf takes the else branch and writes its text.
			if (element.getChildren().size() != 0) {
				Namespace elementNamespace = element.getNamespace();
				if (!elementNamespace.getPrefix().equals(""))
					docString = docString + "<" + elementNamespace.getPrefix() + ":" + encodeString(element.getName());
				else
					docString = docString + "<" + encodeString(element.getName());
				docString = docString + ownNamespaceDeclaration(element);
				// get additional namespaces and attributes
				List<Namespace> additionalNamespaces = element.getAdditionalNamespaces();
				List<Attribute> attributeList = element.getAttributes();
				if (additionalNamespaces.size() > 0) {
					String namespaces = "";
					for (int i = 0; i < additionalNamespaces.size(); i++) {
						String prefix = additionalNamespaces.get(i).getPrefix();
						String uri = additionalNamespaces.get(i).getURI();
						// Each additional namespace becomes a prefixed declaration,
						// xmlns:prefix="uri".
						String namespace = "xmlns:" + prefix + "=\"" + uri + "\"";
						namespaces = namespaces + " " + namespace;
					}
					docString = docString + namespaces;
				}
	
				if (attributeList.size() > 0) {
					String attributes = "";
					for (int i = 0; i < attributeList.size(); i++) {
						String attprefix = attributeList.get(i).getNamespacePrefix();
						String attName = attributeList.get(i).getName();
						String attValue = XMLUtils.removeAMPfromContent(attributeList.get(i).getValue());
						String attributeString = "";
						// Attribute values are escaped with XMLUtils.removeAMPfromContent, element
						// text and names pass through encodeString.
						if (!attprefix.equals(""))
							attributeString = attprefix + ":" + attName + "=\"" + attValue + "\"";
						else
							attributeString = attName + "=\"" + attValue + "\"";
						attributes = attributes + " " + attributeString;
					}
					docString = docString + attributes + ">";
				} else {
					docString = docString + ">";
				}
	
				for (int i = 0; i < element.getChildren().size(); i++) {
					Element currentEle = (Element) element.getChildren().get(i);
					// The child call ignores the string passed to it and returns its own markup,
					// which starts with a space. Because the counter is shared, later siblings
					// become markers once earlier subtrees have used up the limit.
					docString = docString + getDocString(currentEle, docString,end);
				}
				if (!elementNamespace.getPrefix().equals(""))
					docString = docString + "</" + elementNamespace.getPrefix() + ":" + encodeString(element.getName())
						+ ">";
				else {
					docString = docString + "</" + encodeString(element.getName()) + ">";
				}
	
			} else {
				Namespace elementNamespace = element.getNamespace();
				if (!elementNamespace.getPrefix().equals(""))
					docString = docString + "<" + elementNamespace.getPrefix() + ":" + encodeString(element.getName());
				else {
					docString = docString + "<" + encodeString(element.getName());
				}
				docString = docString + ownNamespaceDeclaration(element);
	
				// get additional namespaces and attributes
				List<Namespace> additionalNamespaces = element.getAdditionalNamespaces();
				List<Attribute> attributeList = element.getAttributes();
				if (additionalNamespaces.size() > 0) {
					String namespaces = "";
					for (int i = 0; i < additionalNamespaces.size(); i++) {
						String prefix = additionalNamespaces.get(i).getPrefix();
						String uri = additionalNamespaces.get(i).getURI();
						String namespace = "xmlns:" + prefix + "=\"" + uri + "\"";
						namespaces = namespaces + " " + namespace;
					}
					docString = docString + namespaces;
				}
	
				if (attributeList.size() > 0) {
					String attributes = "";
					for (int i = 0; i < attributeList.size(); i++) {
						String attprefix = attributeList.get(i).getNamespacePrefix();
						String attName = attributeList.get(i).getName();
						String attValue = XMLUtils.removeAMPfromContent(attributeList.get(i).getValue());
						String attributeString = "";
						if (!attprefix.equals(""))
							attributeString = attprefix + ":" + attName + "=\"" + attValue + "\"";
						else
							attributeString = attName + "=\"" + attValue + "\"";
						attributes = attributes + " " + attributeString;
					}
					docString = docString + attributes + ">";
				} else {
					docString = docString + ">";
				}
				// Leaf text goes through encodeString, so &, < and > become entity references.
				docString = docString + encodeString(element.getText());
				if (!elementNamespace.getPrefix().equals(""))
					docString = docString + "</" + elementNamespace.getPrefix() + ":" + encodeString(element.getName())
						+ ">";
				else {
					docString = docString + "</" + encodeString(element.getName()) + ">";
				}
			}
		}else {
			// Past the limit, the element and its whole subtree collapse into one marker, which
			// getNewString rewrites later.
			docString="<#dataislonger#/>";
		}
		return docString;
	}
	/** The element's own namespace declaration, where its parent does not have it in scope; else "". */
	private static String ownNamespaceDeclaration(Element element) {
		Namespace elementNamespace = element.getNamespace();
		// A root element has no parent, so a namespace with a non-empty URI is always declared on
		// it; a child declares one only when its parent maps that prefix to a different namespace.
		if (elementNamespace.getURI().equals("") || (element.getParentElement() != null && elementNamespace.equals(element.getParentElement().getNamespace(elementNamespace.getPrefix()))))
			return "";
		return " xmlns" + (elementNamespace.getPrefix().equals("") ? "" : ":" + elementNamespace.getPrefix()) + "=\"" + elementNamespace.getURI() + "\"";
	}

	public static String encodeString(String str){
   	    // & is replaced first so the entities added by the next two steps are not escaped again;
   	    // for example a<b&c becomes a&lt;b&amp;c. Quotes are left as they are.
   	    str=str.replace("&","&amp;");
   	    str=str.replace("<","&lt;");
   	    str=str.replace(">","&gt;");
   	    return str;
	}
	
	/**
	 * Replaces the first overflow marker with a note about the omitted records
	 * and removes the remaining markers.
	 */
	public static String getNewString(String docString,int end){
		// With end 3, the first marker becomes a note naming 3 and every later marker is deleted,
		// so the note appears once.
		docString=docString.replaceFirst("<#dataislonger#/>","<记录超过"+end+"行其后记录被省略/>");
		docString=docString.replaceAll("<#dataislonger#/>","");
		return docString;
	}
	
	/**
	 * get the query result by stream
	 * @param xmlStreamReader
	 * @throws IOException
	 * @throws XMLStreamException
	 */
	public void getResult(XMLStreamReader xmlStreamReader) throws IOException, XMLStreamException {
				
		// For these types nothing is extracted, stored or written.
		if(this.outputType.equals("482")||this.outputType.equals("483")) {
			return;
		} else{
			// Unlike the other forms, this one stores nothing with setKey2Result; the extracted
			// markup overwrites the file at resultPath and is followed by a line separator.
			StringBuffer sb=getContantByTag("temp_"+this.getId(), xmlStreamReader);
			File wFile=new File(resultPath);
			BufferedWriter bw = new BufferedWriter(new FileWriter(wFile,false));		
			bw.append(sb);
			bw.newLine();
			bw.close();
		}	
	}

	public void getResult(Document doc) throws XMLException, JDOMException, IOException {
		if(this.outputType.equals("482")||this.outputType.equals("483")) {
			return;
		} else{
			// Takes the first child element of the first temp_<id> element found anywhere in the
			// document. If none exists (an empty result), the stored result is empty and no file is
			// written.
			Element e = (Element)XPath.selectSingleNode(doc.getRootElement(), ".//temp_"+this.getId()+"/*");
			if (e == null) {
				setKey2Result(this.getId(), "");
				return;
			}
			// The match is cloned because JDOM will not make an element that still has a parent
			// the root of a new Document.
			Document document = new Document((Element) e.clone());
			String docStr = XMLUtils.doucument2String(document);
			// Everything up to and including the first '>' of the serialized text is dropped
			// before the string is stored.
			docStr = docStr.substring(docStr.indexOf(">")+1);
			setKey2Result(this.getId(), docStr);
			// Only type "1" also writes the document to resultPath, creating missing parent
			// directories and the file first; the FileOutputStream replaces any earlier content.
			if(type.equals("1")){				
				
				XMLOutputter out = new XMLOutputter();
				File f=new File( resultPath);
				if (!f.exists()) {	
					if (!new File(f.getParent()).exists()) {
						new File(f.getParent()).mkdirs();
					}
					f.createNewFile();
				}
				FileOutputStream fos=new FileOutputStream(f);
				out.output(document, fos);
				Debug.information("产生结果文件"+resultPath);
				fos.close();
			}
		}	
	}

	public void write2File() throws XMLException {
		// 本输出的结果(按id保存)作为上下文项, 查询"."得到结果序列, 再按下面的方式导入
		try {
			// A new connection is opened on each call; the overload below closes the result
			// sequence, expression and connection in its finally block, even when the import
			// fails.
			XQConnection conn = new cn.dravifen.cise.xdbquery.xqj.XBusDataSource().getConnection();
			XQPreparedExpression expression = conn.prepareExpression(".");
			expression.bindDocument(javax.xml.xquery.XQConstants.CONTEXT_ITEM, getResultByKey(this.getId()), null, null);
			write2File(expression.executeQuery(), conn, expression);
		} catch (javax.xml.xquery.XQException e) {
			throw new XMLException(e);
		}
	}

	public void write2File(XQResultSequence data,XQConnection conn,XQPreparedExpression expression) throws XMLException {
		// inputList每项为 来源结点 -> "表/字段", 或 -> "库/表"(表的记录结点); 没有记录结点的表用selectedNode
		HashMap mappingFields = new HashMap();
		HashMap tablePath = new HashMap();
		// Each entry's single key is the source node, and its value is split on '/'. If the first
		// part equals the dbName property, the entry names a table and its record node, so
		// "db/orders" maps orders to that node. Otherwise it is "table/field": "orders/amount"
		// adds amount to the field map of orders, and that table's record node defaults to the
		// selectedNode property unless already set.
		for (int i = 0; i < inputList.size(); i++) {
			HashMap key2Value = (HashMap) inputList.get(i);
			String fromNode = (String) key2Value.keySet().iterator().next();
			String[] toNode = ((String) key2Value.get(fromNode)).split("/");
			if (toNode[0].equals(properties.getProperty("dbName"))) {
				// put is unconditional here, so a table entry replaces a selectedNode default that
				// an earlier field entry set.
				tablePath.put(toNode[1], fromNode);
			} else {
				if (!mappingFields.containsKey(toNode[0]))
					mappingFields.put(toNode[0], new HashMap());
				((HashMap) mappingFields.get(toNode[0])).put(toNode[1], fromNode);
				if (!tablePath.containsKey(toNode[0]))
					tablePath.put(toNode[0], properties.getProperty("selectedNode"));
			}
		}
		try {
			// Any failure during the import is rethrown as XMLException; failures while closing
			// are only printed.
			new xdbc.trans.adapters2.import2rdb.XML2RDB(data, properties, mappingFields, xpath2Type, tablePath)
					.import2Database(new StringBuffer(), new Boolean[1]);
		} catch (Exception e) {
			throw new XMLException(e);
		} finally {
			try {
				data.close();
				expression.close();
				conn.close();
			} catch (javax.xml.xquery.XQException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public String generateFLOWR() throws XMLException {
		
		return this.getFlowr();
	}

	public final HashMap getMapping() {
		return mapping;
	}
	public final void setMapping(HashMap mapping) {
		this.mapping = mapping;
	}
	public final String getFilePath() {
		return filePath;
	}
	public final void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	public final String getResultPath() {
		return resultPath;
	}
	public final void setResultPath(String resultPath) {
		this.resultPath = resultPath;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public Element getAdapter() {
		return adapter;
	}
	public void setAdapter(Element adapter) {
		this.adapter = adapter;
	}
	public String getOutputType() {
		return outputType;
	}
	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	public Properties getProperties() {
		return properties;
	}
	public void setProperties(Properties properties) {
		this.properties = properties;
	}
	public String getInputId() {
		return inputId;
	}
	public void setInputId(String inputId) {
		this.inputId = inputId;
	}
	public Properties getMappingNodes() {
		return mappingNodes;
	}
	public void setMappingNodes(Properties mappingNodes) {
		this.mappingNodes = mappingNodes;
	}
	/**
	 * Supplies dbName and selectedNode to write2File and is passed whole to XML2RDB.
	 */
	private Properties properties;
	private String outputType;
	private Element adapter;
	private String filePath;
	/**
	 * The value "1" makes the Document form of getResult also write a file.
	 */
	private String type;
	private HashMap mapping;
	

    /**
     * Streaming form of the same extraction as OutputHandler. Elements are matched by local name,
     * and inner tags are written without prefixes or attributes. The tag element itself is pushed
     * and popped, but never written, so elements after it closes are not captured.
     */
    public StringBuffer getContantByTag(String tag, XMLStreamReader xmlReader) throws XMLStreamException {
     
        // openElements holds the local names of the tag element and the elements open inside it;
        // while it is empty the reader is outside the tag and nothing is written.
        StringBuffer contentBuffer = new StringBuffer();
        Stack openElements = new Stack();
        int event = 0;
        // The loop starts with next(), so the event current when the method is called is never
        // examined.
        for (event = xmlReader.next(); event != XMLStreamConstants.END_DOCUMENT; event = xmlReader.next()) {
            switch (event) {

            case XMLStreamConstants.START_ELEMENT:
                if (xmlReader.getLocalName().equals(tag)) {
                    openElements.push(xmlReader.getLocalName());
                } else {
                    if (!openElements.isEmpty()) {
                        openElements.push(xmlReader.getLocalName());
  
                            contentBuffer.append("<");
                            contentBuffer.append(xmlReader.getLocalName());
                            contentBuffer.append(">");
   
                    }
                }
                break;

            case XMLStreamConstants.CHARACTERS:
                // Whitespace-only text is skipped; other text inside the tag passes through
                // XMLUtils.removeAMPfromContent.
                if (!openElements.isEmpty() && !xmlReader.isWhiteSpace()) {
                    contentBuffer.append(XMLUtils.removeAMPfromContent(xmlReader.getText()));
                }
                break;
            case XMLStreamConstants.END_ELEMENT:
                String endName = "";
                if (openElements.size() != 0) {
                    endName = (String) openElements.peek();
                }
                // An end tag is written only when it matches the top of the stack. The tag element
                // itself is popped but never written.
                if (xmlReader.getLocalName().equals(endName) && !xmlReader.getLocalName().equals(tag)) {
                        contentBuffer.append("</");
                        contentBuffer.append(xmlReader.getLocalName());
                        contentBuffer.append(">");
                    openElements.pop();
                } else if (xmlReader.getLocalName().equals(tag)) {
                    openElements.pop();
                }                
                break;
            default:
                break;
            }
        }
        return contentBuffer;

    }
	public String getQueryTag() {
		return queryTag;
	}
	public void setQueryTag(String queryTag) {
		this.queryTag = queryTag;
	}
	public String getOutSchema() {
		return outSchema;
	}
	public void setOutSchema(String outSchema) {
		this.outSchema = outSchema;
	}
	
}

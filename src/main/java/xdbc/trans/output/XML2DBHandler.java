package xdbc.trans.output;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * SAX handler that waits until the open elements match the configured path, then turns each record
 * element's child elements into one insert statement, run through the given Statement.
 */
public class XML2DBHandler implements ContentHandler{
	private String path;   //用户选定的记录所在节点的路径
	private String[] nodeList;//记录所在节点的路径
	private ArrayList currentNodeList;   //用来记录当前解析的节点路径
	private String currentPath;   //当前解析到的节点路径字符串

	private boolean isRecordNode = false;   //用来判定是否到达用户选定的节点，即将解析到记录
	private boolean modifyLayer = false;
	private boolean startTag = false;
	private boolean endTag = false;
	private boolean endParse = false;
	private int layer = 0;
	
	private StringBuffer content = new StringBuffer();
	private Statement stmt;
	
	private String table;
	private String nameInDB;
	private String typeInDB;
	private StringBuffer sql = new StringBuffer();
	private StringBuffer values = new StringBuffer();
	
	private Properties mapping = new Properties();
	private Hashtable fieldTypeMapping = new Hashtable();
	
	private boolean isFirstField = true;
	private boolean firstValue = true;
	
	/**
	 * do some initial parsing work
	 * @param typeMapping 
	 * @param nodePath
	 */
	public XML2DBHandler(Statement statement,Properties fieldMapping, Hashtable typeMapping,String nodePath,String tableName) {
		stmt = statement;
		mapping = fieldMapping;
		fieldTypeMapping = typeMapping;
		path = nodePath;
		table = tableName;
		// Segments are only used for membership tests, so "data/record" gives {"data","record"}
		// regardless of order.
		nodeList = nodePath.split("/");
	}

	/*
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		//save the content of current node in the StringBuffer
		content.append(ch,start,length);
	}

	/*
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
	}

	/*
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if(isRecordNode){
			// The first record ended before any child element started, so there is no field level;
			// endParse makes later startElement calls return at once.
			if(!modifyLayer) {  //don't support >2 layers
				endParse = true;
				return;
			}
			startTag = false;
			// endTag set means the previous event was also an end, so this closes the record (or a
			// node above it), not a field.
			if(endTag){//new Begin
				layer--;
				isFirstField = true;
				if(sql.length()>0){//end of a record (not of a node above it): run its insert
					sql.append(")").append(values).append(")");
					try {
						stmt.executeUpdate(sql.toString());
					} catch (SQLException e) {
						throw new SAXException(e);
					}
				}
				// Cleared after every such close, so a closing ancestor with nothing built runs no
				// statement.
				sql.delete(0,sql.length());
				values.delete(0,values.length());
			}else{//new End
				endTag = true;
				nameInDB = mapping.getProperty(name);
				
				// Holds the text collected since the last startElement, untrimmed.
				String value = content.toString();
				//build the column list and values from <fieldNameInXML + fieldValue>
				if(nameInDB!=null && !nameInDB.equalsIgnoreCase("") && value!=null &&!value.equalsIgnoreCase("")){
					if(isFirstField){
						sql.append(nameInDB);
						isFirstField =false;
					}else{
						sql.append(",").append(nameInDB);
					}
					
					String type = (String) fieldTypeMapping.get(nameInDB);
					if(RDBField.isCharType(type)){
						// Single quotes are doubled inside the literal: O'Neil becomes 'O''Neil'.
						String standardValue = value.replace("'","''");
						value = "'"+standardValue+"'";
					}
					if(RDBField.isBinary(type)){
						// Hex text is written as a literal: 1F becomes 0x1F.
						value = "0x"+value;
					}
					// Only true and false, in any case, are mapped to 1 and 0; other values pass
					// unchanged.
					if(RDBField.isBit(type)){
						if(value.equalsIgnoreCase("true")){
							value = "1";
						}else if(value.equalsIgnoreCase("false")){
							value = "0";
						}
					}
					// firstValue is reset only when a record begins, unlike isFirstField.
					if(firstValue){
						values.append(value);
						firstValue = false;
					}else{
						values.append(",").append(value);
					}
				}//if value
			}//if start
		}else{// not-recordnode
			// Before the record level, closing a path-named element pops it from the current path.
			if(this.isPathNode(name)){
				currentNodeList.remove(currentNodeList.size()-1);
			}
		}//if is record  node

	}

	/*
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	@Override
	public void endPrefixMapping(String prefix) throws SAXException {

	}

	/*
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {

	}

	/*
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {

	}

	/*
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	@Override
	public void setDocumentLocator(Locator locator) {

	}

	/*
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	@Override
	public void skippedEntity(String name) throws SAXException {

	}

	/*
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	@Override
	public void startDocument() throws SAXException {
		currentNodeList = new ArrayList();
	}

	/*
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes atts) throws SAXException {
		// Text belongs to the most recently started element.
		content.delete(0,content.length());
		if(!isRecordNode ){ //record nodes havn't be parsed
			// The root is stored without a leading slash, so the joined path reads like
			// "data/record".
			if(currentNodeList.size()==0){
				currentNodeList.add(name);  //meet root node
			}else if(isPathNode(name)){//if is node of selected path
				// Elements not named in the path are not tracked at all.
				currentNodeList.add("/"+name);
			}
			if(this.equalsPath()){
				isRecordNode = true;
				startTag = true;
			}
		}else{
			if(endParse)  //parsing is finished,don't support multi records now.
				return;
			// Marks that the last event was a start.
			endTag = false;
			// Two starts in a row: this child begins a new record, so a fresh insert is started.
			if(startTag) {  //begin + end is false,must be a new node's begin.
				layer++;
				sql.append("insert into ").append(table).append(" (");
				values.append(" values (");
				isFirstField = true;
				firstValue = true;
				modifyLayer = true;
			}else{
				startTag = true;//new Begin
			}
		}//if isRecord
	}

	/*
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {

	}
	
	private boolean isPathNode(String nodeName){
		boolean hasThisNode = false;
		for(int i=0;i<nodeList.length;i++){
			// Case is ignored, and so is the segment's position.
			if(nodeName.equalsIgnoreCase(nodeList[i])){
				hasThisNode = true;
			}
		}
		return hasThisNode;
	}
	
	private boolean equalsPath(){
		// For example, {"data","/record"} joins to "data/record"; the comparison with path is
		// case-sensitive.
		String pathTemp = new String();
		for(int i=0;i<currentNodeList.size();i++){
			pathTemp = pathTemp + currentNodeList.get(i);
		}
		if(pathTemp.equals(path)){
			return true;
		}else{
			return false;
		}
	}
	
	

}

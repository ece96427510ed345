package xdbc.trans.utils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.regex.Pattern;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Static helpers for moving between JDOM, dom4j, W3C DOM, StAX and plain strings. The parsers
 * built here turn off external general and parameter entities before they read any input.
 */
public final class XMLUtils {

	/**
	 * Placeholder root that save writes when it is given no element. It is cloned before use
	 * because a JDOM element can have only one parent.
	 */
	public static final Element NULLDOCUMENT = new Element("_null_flag_");

	public static String inputStream2String(InputStream is)
			throws IOException {
		// Bytes are copied one read() call at a time, and toString() decodes them with the
		// platform default charset rather than UTF-8.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int i = -1;
		while ((i = is.read()) != -1) {
			baos.write(i);
		}
		return baos.toString();
	}

	private XMLUtils() {
	}

	/*******************************************************
	 * check the string to see if it is an integer
	 * 
	 * @param value
	 *            the string to check
	 * @return true if the string is an integer
	 */
	public static boolean isInteger(String value) {
		if (value == null || value.length() == 0)
			return false;

		int i = 0;
		// A single leading underscore is skipped, so "_12" counts as an integer. A string holding
		// only "_" also returns true, because the loop never runs.
		if (value.charAt(0) == '_')
			i++;
		for (; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (ch < '0' || ch > '9')
				return false;
		}
		return true;
	}

	/**
	 * Shared mutable state for every caller. getAllChildren appends to this list and never clears
	 * it, so names pile up across calls unless setChildrenList swaps in a new list.
	 */
	static List<String> childrenList = new ArrayList<String>();

	public static List<String> getChildrenList() {
		return childrenList;
	}

	public static void setChildrenList(List<String> childrenList) {
		XMLUtils.childrenList = childrenList;
	}

	/*******************************************************
	 * get all of the children of a JDOM element
	 * 
	 * @param root
	 */
	public static void getAllChildren(Element root) {
		// Names are added depth-first in pre-order, parent before its children, and duplicate
		// names are kept.
		childrenList.add(root.getName());
		List<Element> eleList = (List<Element>) root.getChildren();

		for (Element ele : eleList) {
			getAllChildren(ele);
		}
	}

	/*******************************************************
	 * copy the items of source Properties to target Properties
	 * 
	 * @param target
	 * @param source
	 */
	public static void addProperties(Properties target, Properties source) {
		Enumeration propskeys = source.keys();
		while (propskeys.hasMoreElements()) {
			// The casts expect String keys and values. Any other key type throws
			// ClassCastException, and a matching key in target is overwritten.
			String name = (String) propskeys.nextElement();
			target.put(name, (String) source.get(name));
		}
	}

	/*******************************************************
	 * format a table name for SQL
	 * 
	 * @param tableName
	 *            the table name before format
	 * @return
	 */
	public static String getSQLCompatibleTableName(String tableName) {
		String name = tableName;
		// Only a space triggers the brackets. For example, "my table" becomes "[my table]", while
		// other special characters pass through unchanged.
		if (tableName.contains(new String(" ")))
			name = new StringBuilder("[").append(tableName).append("]")
					.toString();
		return name;
	}

	/*******************************************************
	 * format a tag name for XML basic rules:
	 * -if the first character of a tag is illegal, add an '_' before the
	 * name. -replace space, '[', ']', '(', ')', ':', '/' and '@' with '_'
	 * -escape the special characters
	 * 
	 * @param name
	 *            name is the tag's name before it is being formatted
	 * @return
	 */
	public static String getXMLCompatibleTagName(String name) {
		if (name == null)
			return "";
		if (name.length() <= 0)
			return "";

		String tagName = name;
		char ch = name.charAt(0);
		// The ASCII range tests are already covered by Character.isLetter. Digits and punctuation
		// at the front get a "_" prefix, so "1abc" becomes "_1abc".
		if (ch != '_' && (ch < 'a' || ch > 'z') && (ch < 'A' || ch > 'Z')
				&& !Character.isLetter(ch))
			tagName = new StringBuilder("_").append(name).toString();

		tagName = tagName.replace(' ', '_');
		tagName = tagName.replace('[', '_').replace(']', '_');
		tagName = tagName.replace('(', '_').replace(')', '_');
		tagName = tagName.replace(':', '_').replace('/', '_');
		tagName = tagName.replace('@', '_');

		// Escaping runs last, so '&', '<', '>', quotes and apostrophes in the name become entity
		// text such as "&amp;". The characters replaced above never reach this step.
		tagName = removeAMPfromContent(tagName);

		return tagName;
	}

	/*******************************************************
	 * replace the special characters in the content 
	 * '&' -> &amp;
	 * '<' -> &lt;
	 * '>' -> &gt;
	 * ''' -> &apos;
	 * '"' -> &quot;
	 * @param content
	 * @return
	 */
	public static String removeAMPfromContent(String content) {
		if (content == null)
			return null;
		if (content.length() <= 0)
			return "";
		String field = content;
		// "&" has to be replaced first. Otherwise the '&' inside "&lt;" and the other entities
		// added later would be escaped a second time into "&amp;lt;".
		field = field.replace("&", "&amp;");
		field = field.replace("<", "&lt;");
		field = field.replace(">", "&gt;");
		field = field.replace("'", "&apos;");
		field = field.replace("\"", "&quot;");
		return field;
	}

	/**
	 * Puts the prefixed name back on the start and end tags of an element that was built from its
	 * local name; tags whose name only begins with the local name are left alone.
	 */
	public static String restorePrefixedName(String xml, String localName, String prefixedName) {
		return xml.replaceAll("<(/?)" + Pattern.quote(localName) + "(?=[\\s/>])", "<$1" + prefixedName);
	}

	/*******************************************************
	 * retrieve a BufferedWriter through filename
	 * 
	 * @param fileName
	 * @return
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static Writer getWriter(String fileName)
			throws FileNotFoundException, UnsupportedEncodingException {
		// The stream chain is FileOutputStream, then a buffer, then a UTF-8 encoder, then a
		// character buffer. The caller owns the writer and must flush and close it, or buffered
		// text is lost.
		OutputStream os = new FileOutputStream(fileName);
		return new BufferedWriter(new OutputStreamWriter(
				new BufferedOutputStream(os), "UTF-8"));
	}

	/*******************************************************
	 * retrieve a BufferedWriter through File
	 * 
	 * @param file
	 * @return
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	public static Writer getWriter(File file) throws FileNotFoundException,
			UnsupportedEncodingException {
		OutputStream os = new FileOutputStream(file);
		return new BufferedWriter(new OutputStreamWriter(
				new BufferedOutputStream(os), "UTF-8"));
	}

	/*******************************************************
	 * format the XML String to get better format
	 * 
	 * @param xmlStr
	 * @return
	 * @throws IOException
	 * @throws DocumentException
	 */
	public static String formatXMLString(String xmlStr) throws IOException,
			DocumentException {
		SAXReader reader = new SAXReader();
		// external entities are not resolved
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}

		StringReader in = new StringReader(xmlStr);
		Document doc = reader.read(in);

		OutputFormat formater = OutputFormat.createPrettyPrint();
		// This only sets the encoding named in the XML declaration. The text itself stays in the
		// StringWriter as Java characters.
		formater.setEncoding("utf-8");

		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, formater);
		writer.write(doc);
		return out.toString();
	}

	/*******************************************************
	 * read the text content of a file to String
	 * 
	 * @param url
	 *            the url of the file to read
	 * @return
	 */
	public static String readFileToString(String url) {
		StringBuffer content = new StringBuffer();
		BufferedReader in = null;
		File inputFile = null;
		try {
			inputFile = new File(url);
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					inputFile), "UTF-8"));
			String line = null;
			// The file length in bytes is used as the capacity hint. It is only a hint and does
			// not limit how much can be appended.
			content = new StringBuffer((int) inputFile.length());
			while ((line = in.readLine()) != null) {
				// readLine removes line terminators and nothing adds them back, so all lines are
				// joined with no separators. On an I/O error the method prints the trace and
				// returns whatever was read so far, which may be empty.
				content.append(line);
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return content.toString();
	}

	/*******************************************************
	 * get the generated XML schema through a local file
	 * 
	 * @param xmlFilePath
	 * @return
	 */
	public static String getSchemaByFilePath(String xmlFilePath) {
		org.jdom.Document doc = XMLUtils.getDocumentFromXmlFile(xmlFilePath);
		// getDocumentFromXmlFile returns null when parsing fails, and getSchemaByDocument then
		// throws NullPointerException on it.
		return getSchemaByDocument(doc);
	}

	/*******************************************************
	 * get the generated XML schema by inputStream
	 * 
	 * @param input
	 */
	public static String getSchemaStrByStream(InputStream input)
			throws XMLStreamException {

		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// external entities are not resolved
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		// Builds a skeleton of the first branch of the input, reading only until two end tags have
		// been seen in total. levels[n] holds the depth level given to the n-th start tag and
		// tagNames[n] holds its name. Both arrays have a fixed size of 10000, so more start tags than
		// that overflow them.
		XMLStreamReader r = inputFactory.createXMLStreamReader(input);

		Stack startstack = new Stack();
		Stack endstack = new Stack();
		int[] levels = new int[10000];
		String[] tagNames = new String[10000];
		int i = 0;
		int endcount = 0;
		boolean scanning = true;
		try {
			int event = r.getEventType();
			while (scanning) {
				switch (event) {

				case XMLStreamConstants.START_ELEMENT: {

					if (endcount > 0) {
						endcount--;

					}
					// The new tag is pushed and then briefly popped so the tag beneath it can be
					// compared with the most recent end tag.
					startstack.push(r.getLocalName());

					if (!endstack.isEmpty() && !startstack.isEmpty()) {
						String newTag = startstack.pop().toString();
						if (!startstack.isEmpty()
								&& startstack.peek().toString()
										.equalsIgnoreCase(endstack.peek().toString())) {
							// Java evaluates the left side first, so i is incremented before i - 2
							// is read. The element therefore takes the level of the element two
							// slots back: levels[i_old] = levels[i_old - 1]. When the tag below
							// matches the last end tag, the new element is a sibling of the
							// previous one.
							levels[i++] = levels[i - 2];

						} else {
							// Otherwise the level goes one past the previous element's level,
							// which makes the new element a child.
							levels[i++] = levels[i - 2] + 1;

						}

						startstack.push(newTag);

					} else {
						// Before any end tag, i++ runs first, so levels[n] = n + 1. The first start
						// tags get levels 1, 2, 3 and so on along the nesting chain.
						levels[i++] = i;
					}

					tagNames[i - 1] = startstack.peek().toString();

				}
					break;
				case XMLStreamConstants.END_ELEMENT: {

					endstack.push(r.getLocalName());
					endcount++;

				}
					break;
				default:
					break;
				}
				// The scan stops once endcount goes above 1. Only the opening part of the document
				// is ever examined.
				if (endcount > 1) {
					scanning = false;
				}
				if (!r.hasNext()) {

					break;
				}
				event = r.next();

			}
		} finally {
			r.close();
		}

		org.jdom.Document doc = new org.jdom.Document();
		// The number of elements comes from startstack.size(), not from i. Tags are never popped
		// off startstack for good, so the two counts stay equal.
		Element[] list = new Element[startstack.size()];

		for (int idx = 0; idx < startstack.size(); idx++) {

			list[idx] = new Element(tagNames[idx]);

		}
		doc.addContent(list[0]);
		if (list.length > 1)
			list[0].addContent(list[1]);

		for (int j = 2; j < startstack.size(); j++) {

			if (levels[j] > levels[j - 1]) {

				list[j - 1].addContent(list[j]);

			}
			// For a sibling, the code walks backward while the level stays the same. It stops at
			// the first earlier element with a different level and attaches the new element there.
			if (levels[j] == levels[j - 1]) {
				int idx = j - 1;
				while (idx < j) {
					if (levels[idx] != levels[j]) {
						break;
					} else {
						idx--;
					}
				}

				list[idx].addContent(list[j]);
			}

		}

		XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());

		return xmlOut.outputString(doc);

	}

	public static String getSchemaStrByFilePath(String xmlFilePath)
			throws IOException, XMLStreamException {
		InputStream input = new FileInputStream(new File(xmlFilePath));
		try {
			return getSchemaStrByStream(input);
		} finally {
			input.close();
		}

	}

	/*******************************************************
	 * get the generated XML schema by string
	 * 
	 * @param xmlString
	 */
	public static String getSchemaStrByString(String xmlString)
			throws XMLStreamException {
		// The string is handed to the parser as UTF-8 bytes, the encoding it assumes when no
		// declaration names another.
		InputStream input = new ByteArrayInputStream(xmlString.getBytes(StandardCharsets.UTF_8));
		return getSchemaStrByStream(input);

	}

	/*******************************************************
	 * get the document of a XML file -use SAXBuilder to parse the xml file
	 * 
	 * @param filePath
	 * @return
	 */
	public static org.jdom.Document getDocumentFromXmlFile(String filePath) {
		SAXBuilder sax = new SAXBuilder();
		// external entities are not resolved
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		org.jdom.Document doc = null;
		try {
			// Parse errors are printed and null is returned, so callers must check for null.
			doc = sax.build(filePath);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return doc;
	}

	/*******************************************************
	 * get the document of a XML string -use SAXBuilder to parse the source
	 * string
	 * 
	 * @param xmlText
	 * @return
	 */
	public static org.jdom.Document getDocumentFromText(String xmlText) {
		SAXBuilder sax = new SAXBuilder();
		// external entities are not resolved
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		StringReader in = new StringReader(xmlText);
		org.jdom.Document doc = null;

		try {
			doc = sax.build(in);
		} catch (JDOMException e) {
			// Errors are passed to Debug.error and null is returned. getElementFromText turns that
			// null into a null element.
			Debug.error(e);
		} catch (IOException e) {
			Debug.error(e);
		}
		return doc;
	}

	/*******************************************************
	 * get the root element of a XML string
	 * 
	 * @param xmlText
	 * @return
	 */
	public static Element getElementFromText(String xmlText) {
		org.jdom.Document doc = getDocumentFromText(xmlText);
		if (doc != null)
			return doc.getRootElement();
		return null;
	}

	/*******************************************************
	 * get the root element of a XML file - the rootElement is maintained by
	 * Document
	 * 
	 * @param filePath
	 * @return
	 */
	public static Element getRootElement(String filePath) {
		Element root = null;
		org.jdom.Document doc = XMLUtils.getDocument(filePath);
		if (doc != null)
			root = doc.getRootElement();
		return root;
	}

	/*******************************************************
	 * get the document of a XML file
	 * 
	 * @param filePath
	 * @return
	 */
	public static org.jdom.Document getDocument(String filePath) {
		org.jdom.Document doc = null;
		try {
			File file = new File(filePath);
			// A missing file returns null without printing anything. Any other failure is printed,
			// and null is returned as well.
			if (!file.exists())
				return null;
			// This reader is not closed after the build.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));

			SAXBuilder builder = new SAXBuilder();
			// external entities are not resolved
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			doc = builder.build(in);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/*******************************************************
	 * save the document to a XML file and parse it into a String
	 * 
	 * @param rootElement
	 *            JDOM Element
	 * @param fileName
	 *            the path of the XML file
	 * @return the String of the JDOM Element
	 */
	public static String save(Element rootElement, String fileName) {
		org.jdom.Document doc = null;
		String result = null;

		if (rootElement != null)
			doc = new org.jdom.Document((Element) rootElement.clone());
		else {
			Element nullElement = (Element) XMLUtils.NULLDOCUMENT.clone();
			doc = new org.jdom.Document(nullElement);
		}
		Format format = Format.getCompactFormat();
		format.setIndent("    ");
		XMLOutputter xmlout = new XMLOutputter(format);

		try {
			Writer writer = XMLUtils.getWriter(fileName);
			xmlout.output(doc, writer);
			// The string is rendered separately from what is written to the file, using the same
			// format. If the file write fails, the exception is printed and null is returned.
			result = xmlout.outputString(doc);
			writer.flush();
			writer.close();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*******************************************************
	 * save the document to a XML file and parse it into a String
	 * 
	 * @param doc
	 * @param fileName
	 * @return
	 */
	public static String save(org.jdom.Document doc, String fileName) {

		org.jdom.Document newDoc = doc;
		if (newDoc == null) {
			Element nullElement = (Element) XMLUtils.NULLDOCUMENT.clone();
			newDoc = new org.jdom.Document(nullElement);
		}
		// The root is passed on and cloned again inside save(Element), so the caller's document is
		// left unchanged.
		return XMLUtils.save(newDoc.getRootElement(), fileName);
	}

	/*******************************************************
	 * get the schema of the source XML text
	 * 
	 * @param xmlText
	 * @return the schema of source XML text
	 */
	public static String getSchemaByString(String xmlText) {
		org.jdom.Document doc = getDocumentFromText(xmlText);

		return getSchemaByDocument(doc);
	}

	/*******************************************************
	 * recursively get the schema of XML child <br>
	 * if the child is a leaf, print the start tag and the end tag<br>
	 * else go to its children recursively<br>
	 * @param e
	 * @return the schema
	 */
	public static String getTagFromElement(Element e) {
		StringBuffer schema = new StringBuffer("");
		int childrencount = 0;
		int i = 0;
		if (e.getChildren().size() > 0) {
			schema.append(new StringBuilder("<").append(e.getName()).append(">")
					.toString());

			childrencount = e.getChildren().size();
			for (i = 0; i < childrencount; i++) {
				Element ele = (Element) e.getChildren().get(i);
				schema.append(getTagFromElement(ele));
				// The loop stops after the first child that has children of its own. Only leaf
				// siblings before that child, plus that child's branch, appear in the schema.
				if (ele.getChildren().size() > 0)
					break;
			}
			schema.append(new StringBuilder("</").append(e.getName()).append(">").toString());
		} else
			schema.append(new StringBuilder("<").append(e.getName()).append(">")
					.append("</").append(e.getName()).append(">").toString());

		return schema.toString();

	}

	public static String tagXMLSBrac(String tagName) {
		return new StringBuilder("</").append(tagName).append(">").toString();
	}

	/*******************************************************
	 * get the schema of the document
	 * 
	 * @param doc
	 * @return
	 */
	public static String getSchemaByDocument(org.jdom.Document doc) {
		Element ele = doc.getRootElement();
		// This throws NullPointerException when doc is null.
		return new StringBuilder("<?xml version=\"1.0\"?>").append(getTagFromElement(ele)).toString();
	}

	/*******************************************************
	 * get the XML string from the input document
	 * 
	 * @param doc
	 * @return
	 */
	public static String doucument2String(org.jdom.Document doc) {
		Format format = Format.getCompactFormat();
		format.setIndent("    ");
		XMLOutputter xmlout = new XMLOutputter(format);
		return xmlout.outputString(doc);
	}

	/*******************************************************
	 * get the String of a w3c document
	 *@param doc
	 */
	public static String w3c2String(org.w3c.dom.Document doc) throws Exception {
		DOMSource domSource = new DOMSource(doc);
		return doc2Str(domSource);
	}

	/*******************************************************
	 * get the String for a DOMSource
	 * 
	 * @param DOMSource dom
	 * @return
	 */
	public static String doc2Str(DOMSource dom) throws Exception {

		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer = tf.newTransformer();
		transformer.transform(dom, result);

		return writer.toString();
	}

	/*******************************************************
	 * change a NodeList to List
	 * 
	 * @param nodeList
	 * @return
	 */
	public static List<Node> transferToList(NodeList nodeList) {
		List<Node> list = new ArrayList<Node>();
		for (int index = 0; index < nodeList.getLength(); index++) {
			Node node = nodeList.item(index);
			list.add(node);
		}
		return list;
	}

	/*******************************************************
	 * generate a property node for XML
	 * 
	 * @param name
	 * @param value
	 * @return
	 */

	public static String generateProperty(String name, String value) {
		return new StringBuilder("<property><name>").append(name).append("</name><value>")
				.append(value).append("</value></property>").toString();
	}

	public static void main(String[] args) {

		String s = XMLUtils
				.readFileToString("D:/eclipse3_4_2 rcp xbus/eclipse/workspace/xbusdesigner/bin/xdbc/trans/utils/Services.xml");
		System.out.println(s);
	}

	/**
	 * convert a JDOM Element to a String
	 * 
	 * @param element
	 * @return
	 */
	public static String element2String(Element element) {
		org.jdom.Document doc = new org.jdom.Document((Element) element.clone());

		Format format = Format.getCompactFormat();
		format.setIndent("    ");
		XMLOutputter xmlout = new XMLOutputter(format);

		String xmlStr = xmlout.outputString(doc);
		int beginIndex = xmlStr.indexOf("?>");
		// Skipping four characters past "?>" removes "?>" and the line break after it. This
		// assumes the output uses a one-character line ending after the declaration.
		xmlStr = xmlStr.substring(beginIndex + 4, xmlStr.length());
		return xmlStr;
	}

	/**
	 * convert a String to a JDOM Element
	 * 
	 * @param content
	 * @return
	 * @throws Exception
	 */
	public static Element string2Element(String content) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		// external entities are not resolved
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ByteArrayInputStream in = new ByteArrayInputStream(content
				.getBytes("utf-8"));
		org.jdom.Document doc = builder.build(in);
		return doc.getRootElement();
	}

	/**
	 * compare two JDOM Elements' text string
	 * 
	 * @param element1
	 * @param element2
	 * @return true if the two elements' String equals|| false
	 */
	public static boolean compareElement(Element element1, Element element2) {
		// Both elements are reduced to names only, with no attributes or text, so only the tree
		// shapes and tag names are compared.
		element1 = splitElementLabel(element1);
		element2 = splitElementLabel(element2);

		return element2String(element1).equals(element2String(element2));
	}

	/**
	 * transfer a common Element to a new Element(without attributes)
	 * 
	 * @param srcEle
	 *            the origin Element
	 * @return Element the destination Element results
	 */
	public static Element splitElementLabel(Element srcEle) {
		Element destEle = new Element(srcEle.getName());
		Element currentDestEle = destEle;
		LinkedList<Element> srcEleList = new LinkedList<Element>();
		LinkedList<Element> destEleList = new LinkedList<Element>();
		List childrenEle = srcEle.getChildren();
		for (int eleIndex = 0; eleIndex < childrenEle.size(); eleIndex++) {
			Element currentSrcEle = (Element) childrenEle.get(eleIndex);
			Element tempDestEle = new Element(currentSrcEle.getName());
			currentDestEle.addContent(tempDestEle);
			srcEleList.add(currentSrcEle);
			destEleList.add(tempDestEle);
		}
		// The copy is breadth-first. Source and destination queues are kept in step, so each
		// source node's children are attached to its matching copy.
		while (srcEleList.size() > 0) {
			Element currentSrcEle = srcEleList.remove(0);
			currentDestEle = destEleList.remove(0);
			childrenEle = currentSrcEle.getChildren();
			for (int eleIndex = 0; eleIndex < childrenEle.size(); eleIndex++) {
				currentSrcEle = (Element) childrenEle.get(eleIndex);
				Element tempDestEle = new Element(currentSrcEle.getName());
				currentDestEle.addContent(tempDestEle);
				srcEleList.add(currentSrcEle);
				destEleList.add(tempDestEle);
			}
		}
		return destEle;
	}

	/**
	 * get the order number of the subElement in the mainElement
	 * 
	 * @param mainElement
	 *            the JDOM Element which you want to find from.
	 * @param subElement
	 *            the JDOM Element which you want to find.
	 * @return int the order number
	 */
	public static int indexOf(Element mainElement, Element subElement) {
		int index = 0;
		int count = 0;
		Stack stack = new Stack();
		// The search starts at the children of mainElement, not at mainElement itself. Children are
		// pushed in reverse so the search runs in pre-order.
		for (int i = mainElement.getChildren().size() - 1; i >= 0; i--) {
			stack.push(mainElement.getChildren().get(i));
		}
		Element currentEle = null;
		while (stack.size() > 0) {
			currentEle = (Element) stack.pop();
			if (currentEle.equals(subElement)) {
				return count;
			}
			for (int i = currentEle.getChildren().size() - 1; i >= 0; i--) {
				stack.push(currentEle.getChildren().get(i));
			}
			count++;
		}
		// A missing element also returns 0, the same result as a match at the first position.
		return 0;
	}

	static class NamespaceStore {
		private String namespace = "";
		private String schemaLocation = "";
		/**
		 * These lists are static, so every NamespaceStore instance shares them. The instance
		 * setters replace the shared lists for all callers.
		 */
		private static List<String> namespaceList = new ArrayList<String>();
		private static List<String> schemaLocationList = new ArrayList<String>();

		public void setNamespace(String namespace) {
			this.namespace = namespace;
		}

		public String getNamespace() {
			return namespace;
		}

		public void setSchemaLocation(String schemaLocation) {
			this.schemaLocation = schemaLocation;
		}

		public String getSchemaLocation() {
			return schemaLocation;
		}

		public void setNamespaceList(List<String> namespaceList) {
			NamespaceStore.namespaceList = namespaceList;
		}

		public static List<String> getNamespaceList() {
			return namespaceList;
		}

		public void setSchemaLocationList(List<String> schemaLocationList) {
			NamespaceStore.schemaLocationList = schemaLocationList;
		}

		public static List<String> getSchemaLocationList() {
			return schemaLocationList;
		}
	}

	public static void setNamespaceList(List<String> namespaceList) {
		// Unlike the NamespaceStore setters, this method appends to the shared list and never
		// replaces it, so repeated calls collect duplicates.
		NamespaceStore.namespaceList.addAll(namespaceList);
	}

	public static void setSchemaLocationList(List<String> schemaLocationList) {
		NamespaceStore.schemaLocationList.addAll(schemaLocationList);
	}

	public static List<String> getNamespaceList() {
		return NamespaceStore.namespaceList;
	}

	public static List<String> getSchemaLocationList() {
		return NamespaceStore.schemaLocationList;
	}
}

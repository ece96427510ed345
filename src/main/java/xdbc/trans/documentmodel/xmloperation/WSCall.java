/*
 * Calls web services in two ways and returns each reply as a W3C DOM document, printing any
 * exception and returning null. wscall follows the same steps as InvokeWeb.wscall but ends at the
 * first failure through one catch block. invokeWS binds a service by uuid, passes named arguments,
 * and chooses from the SOAP body whether the reply is JSON, XML or simple text. It then converts
 * or unescapes the reply and strips namespace declarations and prefixes from the text before
 * parsing it. getType, isNumber, isJson and isXML classify text for that choice.
 */
package xdbc.trans.documentmodel.xmloperation;

import cn.dravifen.cise.integration.xbus.datasource.service.ProcessData;
import cn.dravifen.cise.integration.xbus.datasource.service.SoapInvoke;

import com.actionsoft.cc.Adapter;

import java.io.CharArrayReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;
import javax.xml.transform.dom.DOMSource;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.io.SAXReader;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import xdbc.trans.utils.XMLUtils;

public class WSCall {

	public static Document wscall(String type, String wsdl, String serviceName, String function, String parameter,
			String attachment, String flag) {

		String result = "";
		ArrayList paraList = new ArrayList();
		Document resultDoc = null;
		try {
			SoapInvoke service = new SoapInvoke(wsdl, serviceName, function, type);
			SAXBuilder build = new SAXBuilder();
			build.setEntityResolver(emptyEntityResolver());
			// The empty-parameter string and the fixed-offset cut are as in InvokeWeb.wscall; the
			// cut here applies to the text XMLUtils.doucument2String returns.
			if (!parameter.equals("<root><para></para></root>")) {
				org.jdom.Document doc = build.build(new StringReader(parameter));
				Element root = doc.getRootElement();
				List children = root.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Element child = (Element) children.get(i);
					org.jdom.Document doc2 = new org.jdom.Document((Element) child.clone());
					String currentPara = XMLUtils.doucument2String(doc2);
					if (child.getContentSize() == 0) {
						currentPara = "";
					} else {
						currentPara = currentPara.substring(currentPara.indexOf(">") + 9, currentPara.lastIndexOf("<"));
					}
					paraList.add(currentPara);
				}
				service.setParameters(paraList);
			}
			service.createRequest();
			if (attachment != null && !attachment.equals("")) {
				service.addAttachment(attachment, new Boolean(flag));
			}
			result = service.invoke();
			if (attachment != null && !attachment.equals("")) {
				result = service.writeToString(0);
			}
			if (result != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 不解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Reader reader = new CharArrayReader(result.toCharArray());
				resultDoc = builder.parse(new InputSource(reader));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resultDoc;
	}

	public static Document invokeWS(String type, String uuid, String service, String function, String parameter) {

		String invokeResult = "";
		Document resultDoc = null;
		Adapter.WS ws = null;
		try {
			SAXBuilder build = new SAXBuilder();
			build.setEntityResolver(emptyEntityResolver());
			Hashtable params = new Hashtable();
			// A null parameter means no arguments.
			if (parameter != null) {
				org.jdom.Document doc = build.build(new StringReader(parameter));
				Element root = doc.getRootElement();
				List children = root.getChildren();
				for (int i = 0; i < children.size(); i++) {
					Element child = (Element) children.get(i);
					// Arguments are keyed by child element name with trimmed text, so children
					// that share a name keep only the last one's text.
					params.put(child.getName(), child.getTextTrim());
				}
			}
			ws = Adapter.WS.binding(uuid);
			SOAPMessage invokeResponse = null;
			// With no parameter, or a root without children, invoke() is called with no arguments.
			if (params.size() > 0) {
				invokeResponse = ws.invoke(params);
			} else {
				invokeResponse = ws.invoke();
			}
			SOAPPart part = invokeResponse.getSOAPPart();
			SOAPBody body = invokeResponse.getSOAPBody();
			// theNode, the body's first child, only picks the reply type. node, the SOAP part's
			// first child, is serialized as the raw reply text.
			Node theNode = body.getChildNodes().item(0);
			Node node = part.getChildNodes().item(0);
			DOMSource source = new DOMSource(node);
			invokeResult = XMLUtils.doc2Str(source);
			ProcessData process = new ProcessData();
			String replyType = getType(theNode);
			if (replyType.equals("json")) {
				Node childe = part;
				String text = childe.getTextContent();
				// The break ends the loop after one step, so text is the text content of the
				// part's first child, or of the part itself if it has no children.
				while (childe.hasChildNodes()) {
					if (childe.getFirstChild() != null) {
						childe = childe.getFirstChild();
						text = childe.getTextContent();
						break;
					}
				}

				// For JSON replies, ProcessData.finalResult produces the text that is parsed
				// below, from the serialized reply, the extracted text and the function and
				// service names.
				invokeResult = process.finalResult(invokeResult, text, function, service, replyType);
			} else {
				String escaped = invokeResult;
				// The replacement runs twice to undo double escaping; "&amp;lt;" becomes "&lt;"
				// and then "<".
				invokeResult = invokeResult.replace("&lt;", "<");
				invokeResult = invokeResult.replace("&gt;", ">");
				invokeResult = invokeResult.replace("&amp;", "&");
				invokeResult = invokeResult.replace("&lt;", "<");
				invokeResult = invokeResult.replace("&gt;", ">");
				invokeResult = invokeResult.replace("&amp;", "&");
				// Text whose escaped characters are no markup, such as "AT&amp;T", keeps them.
				if (!isXML(invokeResult))
					invokeResult = escaped;
			}

			if (invokeResult != null) {
				String namespaceURI = "";
				String namespacePrefix = "";
				String namespace = "";

				// The text is parsed into a JDOM element only to read the namespaces it declares;
				// every edit after this works on the string.
				Element tempResultEle = XMLUtils.string2Element(invokeResult);
				namespaceURI = tempResultEle.getNamespaceURI();
				namespacePrefix = tempResultEle.getNamespacePrefix();
				if (!namespaceURI.equals("")) {
					if (!namespacePrefix.equals("")) {
						namespace = "xmlns:" + namespacePrefix + "=\"" + namespaceURI + "\"";
						// Removal is textual: for prefix ns bound to urn:a, the declaration
						// xmlns:ns="urn:a" and every "ns:" anywhere in the text, text content
						// included, are deleted. A fixed default declaration is also removed in
						// this case.
						invokeResult = invokeResult.replace(namespace, "");
						invokeResult = invokeResult.replace(namespacePrefix + ":", "");
						invokeResult = invokeResult.replace("xmlns=\"http://WebXml.com.cn/\"", "");
					} else {
						namespace = "xmlns=\"" + namespaceURI + "\"";
						invokeResult = invokeResult.replace(namespace, "");
					}
				}

				// Additional namespaces declared on the root are removed the same way, by prefix
				// and declaration text.
				List<Namespace> namespaces = tempResultEle.getAdditionalNamespaces();
				for (Namespace ns : namespaces) {
					String uri = ns.getURI();
					String pre = ns.getPrefix();
					if (!uri.equals("")) {
						if (!pre.equals("")) {
							String newns = "xmlns:" + pre + "=\"" + uri + "\"";
							invokeResult = invokeResult.replace(newns, "");
							invokeResult = invokeResult.replace(pre + ":", "");
						} else {
							String newns = "xmlns=\"" + uri + "\"";
							invokeResult = invokeResult.replace(newns, "");
						}
					}
				}
				// 删除树状内命名空间前缀
				invokeResult = removeNamespaces(invokeResult, tempResultEle);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 不解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
				Reader areader = new CharArrayReader(invokeResult.toCharArray());
				// If the text edits leave the markup malformed, parsing throws, the exception is
				// printed, and null is returned.
				resultDoc = builder.parse(new InputSource(areader));
				return resultDoc;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return resultDoc;
	}

	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}

	/**
	 * Walks the element's content depth first. For each descendant element it deletes from the
	 * string that element's namespace declaration and prefix, then those of its additional
	 * namespaces. The element tree is only read; the edited string is passed down each recursive
	 * call and returned. Non-element content is passed over by the instanceof test.
	 */
	private static String removeNamespaces(String serviceResult, Element element) {

		List chi = element.getContent();
		for (int i = 0; i < chi.size(); i++) {
			if (chi.get(i) instanceof Element) {
				
				Element ele = (Element) chi.get(i);
				String namespaceURI = ele.getNamespaceURI();
				String namespacePrefix = ele.getNamespacePrefix();
				if (!namespaceURI.equals("")) {
					if (!namespacePrefix.equals("")) {
						String namespace = "xmlns:" + namespacePrefix + "=\"" + namespaceURI + "\"";
						serviceResult = serviceResult.replace(namespace, "");
						serviceResult = serviceResult.replace(namespacePrefix + ":", "");
					} else {
						String namespace = "xmlns=\"" + namespaceURI + "\"";
						serviceResult = serviceResult.replace(namespace, "");
					}
				}

				List<Namespace> namespaces = ele.getAdditionalNamespaces();
				for (Namespace ns : namespaces) {
					String uri = ns.getURI();
					String pre = ns.getPrefix();
					if (!uri.equals("")) {
						if (!pre.equals("")) {
							String newns = "xmlns:" + pre + "=\"" + uri + "\"";
							serviceResult = serviceResult.replace(newns, "");
							serviceResult = serviceResult.replace(pre + ":", "");
						} else {
							String newns = "xmlns=\"" + uri + "\"";
							serviceResult = serviceResult.replace(newns, "");
						}
					}
				}
				serviceResult = removeNamespaces(serviceResult, ele);
			}
		}
		return serviceResult;
	}

	/**
	 * Each child of node overwrites type, so the result reflects only the last child. That child
	 * gives "json" if its text is a JSON object, "xml" if it has children of its own, and
	 * otherwise "simple". A node with no children gives "". For a last child with text {"a":1} the
	 * result is "json".
	 */
	public static String getType(Node node) {
		String type = "";
		NodeList nodeList = node.getChildNodes();
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node item = nodeList.item(i);
			String string = item.getTextContent();
			if (getType(string).equals("Json")) {
				type = "json";
			} else if (item.hasChildNodes()) {

				type = "xml";
			} else {
				type = "simple";
			}
		}

		return type;
	}

	/**
	 * Checks run in order: number, JSON, then XML. "<a/>" gives "xml" and "abc" gives "String",
	 * but getType(Node) only compares the result with "Json".
	 */
	public static String getType(String string) {

		if (isNumber(string))
			return "Number";
		if (isJson(string))
			return "Json";
		if (isXML(string))
			return "xml";
		return "String";
	}

	public static boolean isNumber(String value) {
		// "1e5" is not a number here, because it fails parseInt and, having no '.', is rejected by
		// isDouble.
		return isInteger(value) || isDouble(value);
	}

	// 是否是整数
	public static boolean isInteger(String value) {
		try {
			// parseInt accepts only values within int range, so "3000000000" fails here, and
			// isDouble rejects it too for lacking a '.'.
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// 是否是浮点数
	public static boolean isDouble(String value) {
		try {
			Double.parseDouble(value);
			// Only text containing '.' counts, so "2.5" passes while "NaN" and "Infinity" do not.
			if (value.contains("."))
				return true;
			return false;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	// 是否为json
	public static boolean isJson(String value) {
		try {
			// JSONObject accepts only an object starting with '{', so an array such as "[1]" gives
			// false.
			new JSONObject(value);
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	// 是否为xml
	public static boolean isXML(String value) {
		try {
			SAXReader reader = new SAXReader();
			reader.setEntityResolver(emptyEntityResolver());
			// Only well-formedness is tested; external entities resolve to empty input.
			reader.read(new StringReader(value));
			return true;
		} catch (DocumentException e) {
			return false;
		}
	}

	public static void main(String[] args) {
		// The parameter "3" is not the empty-parameter string, so it is parsed as XML first. Any
		// failure is printed and null is returned.
		wscall("xml", "http://192.168.130.115:8080/Mapping/test", "testService", "map", "3", "", "");
	}
}

/*
 * Stand-in: a small SOAP 1.1 web service for tries and tests of the web-service jobs (no real
 * service can be reached here). The JDK's com.sun.net.httpserver on 127.0.0.1 serves the WSDL at
 * "?wsdl" (document/literal, a types section, a SOAP 1.1 binding) and answers with SAAJ, computing
 * every answer from the request:
 *   getRate(currency)       XML     <getRateResponse><rate>…</rate></getRateResponse>
 *   add(a, b)               simple  the sum
 *   toJson(person{name,age}) json   {"person":{"name":…,"age":…}} (name and age may come flat)
 *   size(file: base64Binary) takes an attachment (href on the parameter), answers its size in bytes
 *   upper()                 takes the attachment of the body's <attachment href> and returns it
 *                           upper-cased as an attachment; answers its size
 * Run alone: java xbus.stub.StubWebService [port] prints its address and serves until killed.
 */
package xbus.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPMessage;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubWebService {
	public static final String NS = "http://stub.xbus/rate";
	public static final String SERVICE = "RateService";

	private static final String[][] OPS = {
			{ "getRate", "<xs:element name=\"currency\" type=\"xs:string\"/>", "<xs:element name=\"rate\" type=\"xs:double\"/>" },
			{ "add", "<xs:element name=\"a\" type=\"xs:int\"/><xs:element name=\"b\" type=\"xs:int\"/>", "<xs:element name=\"return\" type=\"xs:int\"/>" },
			{ "toJson", "<xs:element name=\"person\" type=\"tns:Person\"/>", "<xs:element name=\"return\" type=\"xs:string\"/>" },
			{ "size", "<xs:element name=\"file\" type=\"xs:base64Binary\"/>", "<xs:element name=\"return\" type=\"xs:int\"/>" },
			{ "upper", "", "<xs:element name=\"return\" type=\"xs:int\"/>" } };

	private final HttpServer server;

	/** Starts the service on 127.0.0.1 at the given port (0: a free one). */
	public StubWebService(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rate", this::handle);
		server.start();
	}

	/** The endpoint; the WSDL is at getUrl() + "?wsdl". */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/rate";
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			if ("GET".equals(ex.getRequestMethod())) {
				reply(ex, 200, "text/xml; charset=utf-8", wsdl().getBytes("UTF-8"));
				return;
			}
			MimeHeaders headers = new MimeHeaders();
			headers.addHeader("Content-Type", ex.getRequestHeaders().getFirst("Content-Type"));
			SOAPMessage request = MessageFactory.newInstance().createMessage(headers, ex.getRequestBody());
			SOAPMessage response = answer(request);
			response.saveChanges();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.writeTo(out);
			String type = response.getMimeHeaders().getHeader("Content-Type")[0];
			reply(ex, response.getSOAPBody().hasFault() ? 500 : 200, type, out.toByteArray());
		} catch (Exception e) {
			reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
		}
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private SOAPMessage answer(SOAPMessage request) throws Exception {
		SOAPElement op = firstElement(request.getSOAPBody());
		String name = op.getLocalName();
		SOAPMessage response = MessageFactory.newInstance().createMessage();
		SOAPEnvelope env = response.getSOAPPart().getEnvelope();
		env.getHeader().detachNode();
		// like most services, the envelope's prefix is "soap"
		env.removeNamespaceDeclaration(env.getPrefix());
		env.setPrefix("soap");
		env.getBody().setPrefix("soap");
		SOAPBody body = env.getBody();
		String value;
		if (name.equals("getRate")) {
			String currency = text(op, "currency");
			value = currency.equals("USD") ? "7.1" : currency.equals("EUR") ? "7.8" : "1.0";
		} else if (name.equals("add")) {
			value = String.valueOf(Integer.parseInt(text(op, "a")) + Integer.parseInt(text(op, "b")));
		} else if (name.equals("toJson")) {
			value = new JSONObject().put("person", new JSONObject().put("name", text(op, "name"))
					.put("age", Integer.parseInt(text(op, "age")))).toString();
		} else if (name.equals("size")) {
			value = String.valueOf(bytes(request.getAttachment(child(op, "file"))).length);
		} else if (name.equals("upper")) {
			byte[] in = bytes(request.getAttachment(withHref(request.getSOAPBody())));
			AttachmentPart part = response.createAttachmentPart(new String(in, "UTF-8").toUpperCase(), "text/plain; charset=utf-8");
			part.setContentId("<upper>");
			response.addAttachmentPart(part);
			value = String.valueOf(in.length);
		} else {
			body.addFault(new QName(env.getNamespaceURI(), "Client"), "no operation " + name);
			return response;
		}
		SOAPElement result = body.addChildElement(new QName(NS, name + "Response", "tns"));
		result.addChildElement(name.equals("getRate") ? "rate" : "return").addTextNode(value);
		return response;
	}

	private static SOAPElement firstElement(Node parent) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof SOAPElement)
				return (SOAPElement) n;
		throw new IllegalArgumentException("empty " + parent.getLocalName());
	}

	private static SOAPElement child(SOAPElement parent, String localName) {
		for (Iterator it = parent.getChildElements(); it.hasNext();) {
			Object n = it.next();
			if (n instanceof SOAPElement && localName.equals(((SOAPElement) n).getLocalName()))
				return (SOAPElement) n;
		}
		throw new IllegalArgumentException("no parameter " + localName);
	}

	/** The text of the first element of that name under parent (a parameter or a field of one). */
	private static String text(SOAPElement parent, String localName) {
		Node n = parent.getElementsByTagNameNS("*", localName).item(0);
		if (n == null)
			throw new IllegalArgumentException("no parameter " + localName);
		return n.getTextContent().trim();
	}

	/** The first element of the body that refers to an attachment. */
	private static SOAPElement withHref(SOAPBody body) {
		for (Iterator it = body.getChildElements(); it.hasNext();) {
			Object n = it.next();
			if (n instanceof SOAPElement && ((Element) n).hasAttribute("href"))
				return (SOAPElement) n;
		}
		throw new IllegalArgumentException("no attachment");
	}

	private static byte[] bytes(AttachmentPart part) throws Exception {
		if (part == null)
			throw new IllegalArgumentException("the href names no attachment");
		InputStream in = part.getDataHandler().getInputStream();
		return in.readAllBytes();
	}

	private String wsdl() {
		StringBuilder types = new StringBuilder(), messages = new StringBuilder(), binding = new StringBuilder(), port = new StringBuilder();
		for (String[] op : OPS) {
			String n = op[0];
			types.append("<xs:element name=\"").append(n).append("\"><xs:complexType><xs:sequence>").append(op[1])
					.append("</xs:sequence></xs:complexType></xs:element>").append("<xs:element name=\"").append(n)
					.append("Response\"><xs:complexType><xs:sequence>").append(op[2]).append("</xs:sequence></xs:complexType></xs:element>");
			messages.append("<message name=\"").append(n).append("In\"><part name=\"parameters\" element=\"tns:").append(n)
					.append("\"/></message><message name=\"").append(n).append("Out\"><part name=\"parameters\" element=\"tns:")
					.append(n).append("Response\"/></message>");
			port.append("<operation name=\"").append(n).append("\"><input message=\"tns:").append(n)
					.append("In\"/><output message=\"tns:").append(n).append("Out\"/></operation>");
			binding.append("<operation name=\"").append(n).append("\"><soap:operation soapAction=\"").append(NS).append("/")
					.append(n).append("\"/><input><soap:body use=\"literal\"/></input><output><soap:body use=\"literal\"/></output></operation>");
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\""
				+ " xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\" name=\"" + SERVICE + "\">"
				+ "<types><xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + NS + "\" targetNamespace=\"" + NS + "\">"
				+ "<xs:complexType name=\"Person\"><xs:sequence><xs:element name=\"name\" type=\"xs:string\"/>"
				+ "<xs:element name=\"age\" type=\"xs:int\"/></xs:sequence></xs:complexType>" + types + "</xs:schema></types>" + messages
				+ "<portType name=\"RatePortType\">" + port + "</portType>"
				+ "<binding name=\"RateBinding\" type=\"tns:RatePortType\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
				+ binding + "</binding><service name=\"" + SERVICE + "\"><port name=\"RatePort\" binding=\"tns:RateBinding\">"
				+ "<soap:address location=\"" + getUrl() + "\"/></port></service></definitions>";
	}

	public static void main(String[] args) throws IOException {
		StubWebService ws = new StubWebService(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println(ws.getUrl() + "?wsdl");
	}
}

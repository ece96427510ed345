/*
 * Checks the web-service calls of the xmloperation package against running SOAP services. wscall
 * returns only the response payload as a DOM. invokeWS reads its endpoint, namespace and operation
 * from keys bound under a prefix through FlowTestSupport, and it returns the whole envelope.
 * Results are compared as serialized text through text(). The last test runs its own JDK
 * HttpServer, so the exact bytes of the answer are known.
 */
package xdbc.trans.documentmodel.xmloperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpServer;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;
import xdbc.trans.utils.XMLUtils;

public class WSCallTest {

	static String text(Document doc) throws Exception {
		// Only the first <?xml ...?> declaration is cut, so the expected strings carry no version
		// or encoding header and everything else is compared verbatim.
		return XMLUtils.w3c2String(doc).replaceFirst("<\\?xml[^>]*>", "");
	}

	@Test
	public void wscallGivesTheResultAsDom() throws Exception {
		String url = FlowTestSupport.webService().getUrl();
		// The two para values 4 and 5 become the arguments of add, and the sum 9 comes back
		// wrapped in addResponse with no envelope around it.
		assertEquals("<addResponse>9</addResponse>",
				text(InvokeWeb.wscall("simple", url, "RateService", "add", "<root><para>4</para><para>5</para></root>", "", "")));
		assertEquals("<toJsonResponse><person><name>Bo</name><age>7</age></person></toJsonResponse>",
				text(WSCall.wscall("json", url, "RateService", "toJson", "<root><para>Bo</para><para>7</para></root>", "", "")));
		// with an attachment the result is the attachment of the answer
		assertEquals("<A>X</A>", text(WSCall.wscall("xml", url, "RateService", "upper", "<root><para></para></root>", "<a>x</a>", "false")));
	}

	@Test
	public void invokeWSCallsTheBoundOperation() throws Exception {
		FlowTestSupport.bind("ws2.endpoint", FlowTestSupport.webService().getUrl(), "ws2.namespace", StubWebService.NS, "ws2.operation", "add");
		// The params a=4 and b=30 give the return value 34. The expected text keeps Envelope and
		// Body, without any namespace prefix.
		assertEquals("<Envelope><Body><addResponse><return>34</return></addResponse></Body></Envelope>",
				text(WSCall.invokeWS("simple", "ws2", "RateService", "add", "<params><a>4</a><b>30</b></params>")));
		// no parameter: the operation is called without arguments (the stand-in knows no "ping")
		FlowTestSupport.bind("ws2.endpoint", FlowTestSupport.webService().getUrl(), "ws2.namespace", StubWebService.NS, "ws2.operation", "ping");
		assertTrue(text(WSCall.invokeWS("simple", "ws2", "RateService", "ping", null)).contains("no operation ping"));
	}

	/** A service whose answer holds an escaped ampersand in its text: the text keeps it. */
	@Test
	public void invokeWSKeepsTheEscapedCharactersOfATextAnswer() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] answer = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
					+ "<nameResponse><return>AT&amp;T</return></nameResponse></soap:Body></soap:Envelope>").getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The exact byte length is announced before the body is written, so the answer has a
			// fixed length.
			ex.sendResponseHeaders(200, answer.length);
			ex.getResponseBody().write(answer);
			ex.close();
		});
		server.start();
		try {
			// getAddress().getPort() reads the port actually bound, which the endpoint URL needs.
			FlowTestSupport.bind("ws2.endpoint", "http://127.0.0.1:" + server.getAddress().getPort() + "/", "ws2.namespace", StubWebService.NS, "ws2.operation", "name");
			// The ampersand must come back as a single &amp;, neither double-escaped nor bare,
			// even though the server's soap prefix is dropped.
			assertEquals("<Envelope><Body><nameResponse><return>AT&amp;T</return></nameResponse></Body></Envelope>",
					text(WSCall.invokeWS("simple", "ws2", "RateService", "name", null)));
		} finally {
			// This runs in finally, so the server is stopped at once even when the assertion
			// fails.
			server.stop(0);
		}
	}
}

/*
 * Tests SOAP calls to the stub web service's RateService operations and the handling of their
 * results. The call helper builds a SoapInvoke against the stub's URL, sets string parameters and
 * creates the request; each test then invokes it and checks the returned XML, the attachments or
 * the result schema. ProcessData is run directly on hand-built SOAP messages, and JsonConvert on
 * temporary files and on text. createRequest must follow setParameters before invoke, so reusing a
 * SoapInvoke with new values takes both calls again, as the add case does.
 */
package cn.dravifen.cise.integration.xbus.datasource.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.junit.Test;

import cn.dravifen.cise.integration.xbus.datasource.wsdl.OperationInfo;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;

public class SoapInvokeTest {

	/**
	 * The varargs are copied into a raw, mutable ArrayList. With no params the list is empty,
	 * which the upper calls rely on before they add an attachment instead.
	 */
	static SoapInvoke call(String operation, String type, String... params) throws Exception {
		SoapInvoke service = new SoapInvoke(FlowTestSupport.webService().getUrl(), "RateService", operation, type);
		service.setParameters(new ArrayList(Arrays.asList(params)));
		service.createRequest();
		return service;
	}

	/**
	 * Each file is written as UTF-8 and marked deleteOnExit, so no test deletes its files itself;
	 * temp("") gives an empty file that serves as an output target.
	 */
	static File temp(String text) throws Exception {
		File f = File.createTempFile("ws-", ".txt");
		f.deleteOnExit();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void invokeGivesXmlSimpleAndJsonResults() throws Exception {
		String xml = call("getRate", "xml", "EUR").invoke();
		// (?s) lets .* match across line breaks in the envelope. [^>]* accepts any attributes on
		// the response element, such as its namespace declarations.
		assertTrue(xml, xml.matches("(?s).*<tns:getRateResponse [^>]*><rate>7.8</rate></tns:getRateResponse>"));
		SoapInvoke add = call("add", "simple", "4", "5");
		// With the simple type, the result is an element named after the operation plus Response,
		// holding the bare value: 4 + 5 gives 9.
		assertEquals("<addResponse>9</addResponse>", add.invoke());
		// a request built again with new values
		add.setParameters(new ArrayList(Arrays.asList("1", "2")));
		add.createRequest();
		assertEquals("<addResponse>3</addResponse>", add.invoke());
		assertEquals("<toJsonResponse><person><name>Ann</name><age>30</age></person></toJsonResponse>",
				call("toJson", "json", "Ann", "30").invoke());
	}

	@Test
	public void indentedResponseGivesItsResult() throws Exception {
		// The newline and indent around addResponse check that processResult finds the response
		// element and not a whitespace text node.
		SOAPMessage response = MessageFactory.newInstance().createMessage(null, new ByteArrayInputStream(
				("<soap:Envelope xmlns:soap='http://schemas.xmlsoap.org/soap/envelope/'><soap:Body>\n  "
						+ "<addResponse><return>9</return></addResponse>\n</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8)));
		// Only the operation name is set, and it alone fixes the name of the expected addResponse
		// element.
		OperationInfo add = new OperationInfo();
		add.setOperationName("add");
		assertEquals("<addResponse>9</addResponse>", new ProcessData().processResult(response, "simple", add));
	}

	@Test
	public void jsonFinalResultReplacesTheBodyWhateverTheEnvelopePrefix() throws Exception {
		// SAAJ's own prefix, not "soap"
		String envelope = "<SOAP-ENV:Envelope xmlns:SOAP-ENV='http://schemas.xmlsoap.org/soap/envelope/'><SOAP-ENV:Body>%s</SOAP-ENV:Body></SOAP-ENV:Envelope>";
		// finalResult wraps the existing body content in an element named after the service, and
		// it keeps the envelope's own SOAP-ENV prefix.
		assertEquals(String.format(envelope, "<RateService><toJsonResponse>{\"a\":1}</toJsonResponse></RateService>"), new ProcessData()
				.finalResult(String.format(envelope, "<toJsonResponse>{\"a\":1}</toJsonResponse>"), "{\"a\":1}", "toJson", "RateService", "json"));
	}

	@Test
	public void unsupportedResultTypeEndsInMessage() throws Exception {
		// An unknown result type such as csv does not throw; invoke returns a fixed error element
		// as its result.
		assertEquals("<error>不支持的类型！</error>", call("add", "csv", "1", "2").invoke());
	}

	@Test
	public void attachmentsAreSentAndRead() throws Exception {
		// the parameter of type base64Binary sends the file as an attachment
		assertEquals("<sizeResponse>6</sizeResponse>", call("size", "simple", temp("héllo").getPath()).invoke());

		SoapInvoke upper = call("upper", "simple");
		// true marks the argument as a file path. The false below passes the text itself as the
		// attachment content.
		upper.addAttachment(temp("abc").getPath(), true);
		assertEquals("<upperResponse>3</upperResponse>", upper.invoke());
		File out = temp("");
		// Index 0 picks the first attachment of the response, which holds the uppercased file
		// content.
		upper.writeToFile(out.getPath(), 0);
		assertEquals("ABC", new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8));

		upper = call("upper", "simple");
		upper.addAttachment("<a>x</a>", false);
		upper.invoke();
		assertEquals("<A>X</A>", upper.writeToString(0));
	}

	@Test
	public void resultSchemaDescribesTheResult() throws Exception {
		SoapInvoke service = call("getRate", "xml", "USD");
		service.invoke();
		// Runs of whitespace collapse to single spaces, so the nested schema can be matched on one
		// line whatever its indentation.
		String xsd = service.getResultSchema().replaceAll("\\s+", " ");
		assertTrue(xsd, xsd.contains("<xs:element name=\"rate\" type=\"xs:float\"/>"));
		// The schema wraps the response in a webservice_root element that refers to
		// getRateResponse.
		assertTrue(xsd, xsd.contains("<xs:element name=\"webservice_root\"> <xs:complexType> <xs:sequence> <xs:element ref=\"getRateResponse\"/>"));
	}

	@Test
	public void jsonConvertsFilesAndText() throws Exception {
		JsonConvert convert = new JsonConvert();
		File xml = temp("<p><n>1</n>\n<n>2</n></p>"), json = temp("{\"p\":\n{\"n\":[1,2]}}");
		assertEquals("{\"p\":{\"n\":[1,2]}}", convert.XML2JSON(xml.getPath(), "UTF-8"));
		// The declaration names GBK even though the input file was read as UTF-8.
		assertEquals("<?xml version=\"1.0\" encoding=\"GBK\"?> <p><n>1</n><n>2</n></p>",
				convert.JSON2XML(json.getPath(), "UTF-8"));
		// the files are closed again
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(Arrays.asList(xml.getCanonicalPath(), json.getCanonicalPath()).contains(fd.getCanonicalPath()));
		// The one-argument overload converts JSON text directly and gives no XML declaration.
		assertEquals("<a>x</a>", convert.JSON2XML("{\"a\":\"x\"}"));
	}
}

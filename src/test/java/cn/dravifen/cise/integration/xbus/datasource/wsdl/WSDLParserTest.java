/*
 * Tests WSDLParser on two kinds of input: small WSDL files written to a temporary folder, and the
 * SOAP service started by FlowTestSupport.webService(). The wsdl helper builds a document with one
 * operation, "op" of service "S", and lets each test vary the types section, the binding style and
 * the parts of the input message. The expected lists of getAllParamList show that nested
 * parameters come out as slash-joined paths, one path per leaf.
 */
package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;

public class WSDLParserTest {
	/**
	 * TemporaryFolder gives each test a new folder and deletes it afterwards, so the WSDL files
	 * written by wsdl() never outlive the test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A WSDL file with one operation "op" of service "S"; the parser is given its address without "?wsdl". */
	private String wsdl(String types, String style, String in) throws Exception {
		File f = tmp.newFile();
		// The output message always holds one int part. Only the types, the style attribute of
		// soap:binding and the parts of the "in" message depend on the arguments.
		Files.write(f.toPath(), ("<definitions xmlns='http://schemas.xmlsoap.org/wsdl/' xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
				+ " xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:tns='urn:t' targetNamespace='urn:t'>" + types
				+ "<message name='in'>" + in + "</message><message name='out'><part name='r' type='xs:int'/></message>"
				+ "<portType name='P'><operation name='op'><input message='tns:in'/><output message='tns:out'/></operation></portType>"
				+ "<binding name='B' type='tns:P'><soap:binding style='" + style + "' transport='http://schemas.xmlsoap.org/soap/http'/>"
				+ "<operation name='op'><soap:operation soapAction='op'/><input><soap:body use='literal'/></input><output><soap:body use='literal'/></output></operation></binding>"
				+ "<service name='S'><port name='p' binding='tns:B'><soap:address location='http://127.0.0.1/s'/></port></service></definitions>")
				.getBytes(StandardCharsets.UTF_8));
		// A "file:" URL made from the path, so the parser reads the document from disk the same
		// way it reads a web address.
		return "file:" + f.getPath();
	}

	@Test
	public void parsesRecursiveAnonymousAndReferencedTypesAndWsdlWithoutTypes() throws Exception {
		WSDLParser parser = new WSDLParser();
		// Document style. The single part points at element op, which holds a field of the
		// recursive named type Node, an anonymous complex element and a ref to another top-level
		// element.
		parser.parseWSDL(wsdl("<types><xs:schema targetNamespace='urn:t'>"
				+ "<xs:element name='note'><xs:complexType><xs:sequence><xs:element name='text' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:complexType name='Node'><xs:sequence><xs:element name='v' type='xs:int'/><xs:element name='kid' type='tns:Node' minOccurs='0'/></xs:sequence></xs:complexType>"
				+ "<xs:element name='op'><xs:complexType><xs:sequence><xs:element name='tree' type='tns:Node'/>"
				+ "<xs:element name='item'><xs:complexType><xs:sequence><xs:element name='x' type='xs:int'/></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:element ref='tns:note'/></xs:sequence></xs:complexType></xs:element></xs:schema></types>",
				"document", "<part name='p' element='tns:op'/>"));
		// The recursive type is walked one level only: kid is listed as a leaf and is not expanded
		// again. The anonymous element gives item/x. The ref is named after the referenced
		// element, which gives note/text.
		assertEquals(Arrays.asList("tree/v", "tree/kid", "item/x", "note/text"), parser.getAllParamList("S", "op"));

		// RPC style with built-in types only: no types section
		parser = new WSDLParser();
		// With no types section and rpc style, the parameters are the message parts themselves, a
		// and b.
		parser.parseWSDL(wsdl("", "rpc", "<part name='a' type='xs:int'/><part name='b' type='xs:int'/>"));
		assertEquals(Arrays.asList("a", "b"), parser.getAllParamList("S", "op"));
	}

	@Test
	public void parsesServicesOperationsAndSimpleAndComplexParameters() throws Exception {
		WSDLParser parser = new WSDLParser();
		parser.parseWSDL(FlowTestSupport.webService().getUrl());
		assertEquals(StubWebService.NS, parser.getNamespace());
		assertEquals(1, parser.getAllServices().size());
		// The lookup uses "rateservice" in lower case and still finds the service whose name is
		// "RateService".
		ServiceInfo service = parser.getServiceByName("rateservice");
		assertEquals("RateService", service.getName());
		assertEquals(5, service.getOperations().size());

		OperationInfo add = service.getOperationByName("add");
		// The soapAction is the service namespace followed by "/add".
		assertEquals(StubWebService.NS + "/add", add.getSoapAction());
		assertEquals("return", add.getReturnName());
		assertEquals("int", add.getReturnType());
		assertEquals(Arrays.asList("a", "b"), parser.getAllParamList("RateService", "add"));

		// The first input of toJson is of the complex type Person. getChild is true because it has
		// child parameters, and its second child is age.
		ParameterInfo person = (ParameterInfo) service.getOperationByName("toJson").getInputParams().get(0);
		assertEquals("Person", person.getType());
		assertTrue(person.getChild());
		ParameterInfo age = (ParameterInfo) person.getChildArrayList().get(1);
		assertEquals("age int", age.getName() + " " + age.getType());
		assertEquals(Arrays.asList("person/name", "person/age"), parser.getAllParamList("RateService", "toJson"));
	}
}

/*
 * Exercises the XSD and XML helpers. XSDSchema builds empty instance XML from inline schemas
 * wrapped by schema(), and XSDUtils collects node names. DriverConfig loads and saves driver
 * settings, while FunctionParser and ExternalFunctionDeclare handle Java function signatures.
 * XMLUtils and TreeXmlUtils convert, compare, index and load elements. The namespace and
 * schema-location lists in XMLUtils are static, so the test that fills them clears them.
 */
package xdbc.trans.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.documentmodel.function.FunctionParser;
import xdbc.trans.gui.utils.TreeXmlUtils;
import xdbc.trans.utils.xsd.XSDName;
import xdbc.trans.utils.xsd.XSDSchema;

public class XsdAndXmlHelpersTest {
	static final String XS = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">";

	static XSDSchema schema(String body) throws Exception {
		// The schema text is parsed, and its root element is handed to XSDSchema together with the
		// given XSDName.
		return new XSDSchema(new XSDName("xsi", "schema"), XMLUtils.getDocumentFromText(XS + body + "</xs:schema>").getRootElement());
	}

	@Test
	public void emptyXmlOfNestedAndNamedComplexTypesWithAttributes() throws Exception {
		XSDSchema s = schema("<xs:element name=\"order\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"item\" maxOccurs=\"unbounded\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"sku\" type=\"xs:string\"/></xs:sequence><xs:attribute name=\"qty\"/>"
				+ "</xs:complexType></xs:element><xs:element name=\"keeper\" type=\"PersonType\"/></xs:sequence><xs:attribute name=\"id\"/>"
				+ "</xs:complexType></xs:element><xs:complexType name=\"PersonType\"><xs:sequence><xs:element name=\"name\"/></xs:sequence>"
				+ "<xs:attribute name=\"badge\"/></xs:complexType>");
		// The root comes from the global element order, and the named type PersonType is reached
		// only through keeper.
		Element root = s.getEmptyXMLElement();
		assertEquals("order", root.getName());
		// Declared attributes are present with an empty value. JDOM would return null for an
		// attribute that is absent.
		assertEquals("", root.getAttributeValue("id"));
		Element item = root.getChild("item");
		assertEquals("", item.getAttributeValue("qty"));
		assertNotNull(item.getChild("sku"));
		// keeper's type is resolved from the named complexType, which gives it the badge attribute
		// and the name child.
		assertEquals("", root.getChild("keeper").getAttributeValue("badge"));
		assertNotNull(root.getChild("keeper").getChild("name"));
	}

	@Test
	public void emptyXmlNamesAnAttributeDeclaredByRef() throws Exception {
		Element root = schema("<xs:element name=\"price\"><xs:complexType><xs:attribute ref=\"currency\"/></xs:complexType></xs:element>"
				+ "<xs:attribute name=\"currency\"/>").getEmptyXMLElement();
		// ref="currency" resolves to the global attribute declaration of that name.
		assertEquals("", root.getAttributeValue("currency"));
	}

	@Test
	public void emptyXmlTakesNamespaceAndSchemaLocationAsTheMappingStoresThem() throws Exception {
		// the forms XMappingExpression.parseXQuery stores: prefix = "uri" and uri ../location
		XMLUtils.setNamespaceList(new ArrayList<String>(Arrays.asList("p = \"urn:orders\"")));
		XMLUtils.setSchemaLocationList(new ArrayList<String>(Arrays.asList("urn:orders ../orders.xsd")));
		String xml = schema("<xs:element name=\"order\"><xs:complexType><xs:sequence><xs:element name=\"id\"/></xs:sequence>"
				+ "<xs:attribute name=\"xmlns:p\"/><xs:attribute name=\"xsi:schemaLocation\"/></xs:complexType></xs:element>").getEmptyXML();
		// The attributes named xmlns:p and xsi:schemaLocation take their values from the two lists
		// set above.
		assertTrue(xml, xml.contains("xmlns:p=\"urn:orders\""));
		assertTrue(xml, xml.contains("xsi:schemaLocation=\"urn:orders ../orders.xsd\""));
		// Clearing keeps later tests in this JVM from reading these static lists.
		XMLUtils.getNamespaceList().clear();
		XMLUtils.getSchemaLocationList().clear();
	}

	/**
	 * The timeout makes the test fail, rather than hang, if expanding the recursive refs takes
	 * over 20 seconds.
	 */
	@Test(timeout = 20000)
	public void recursiveRefsUnnamedChildrenAndTypeBases() throws Exception {
		// The annotation sits at the top level of the schema and has no name, so generation must
		// pass over it.
		String annotation = "<xs:annotation><xs:documentation>d</xs:documentation></xs:annotation>";
		XSDSchema s = schema("<xs:element name=\"node\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"label\" minOccurs=\"1\" maxOccurs=\"2\"/><xs:element name=\"opt\" minOccurs=\"0\"/>"
				+ "<xs:element ref=\"node\" minOccurs=\"0\"/><xs:element name=\"emp\"><xs:complexType><xs:complexContent>"
				+ "<xs:extension base=\"PersonType\"/></xs:complexContent></xs:complexType></xs:element></xs:sequence></xs:complexType></xs:element>"
				+ "<xs:complexType name=\"PersonType\"><xs:sequence><xs:element name=\"name\"/></xs:sequence></xs:complexType>" + annotation);
		String xml = s.getEmptyXML();
		// A second call must give the same text, so generation keeps no state that changes its
		// output.
		assertEquals(xml, s.getEmptyXML());
		Element node = XMLUtils.string2Element(xml);
		assertNotNull(xml, node.getChild("label"));
		assertNotNull(xml, node.getChild("opt"));
		// The recursive ref to node appears once and is empty, so expansion stops after one level.
		assertEquals(xml, 0, node.getChild("node").getContentSize());
		// The extension of PersonType inside emp brings in the child name.
		assertNotNull(xml, node.getChild("emp").getChild("name"));

		Element root = XMLUtils.getDocumentFromText(XS + annotation + "<xs:element name=\"a\"><xs:complexType><xs:sequence>"
				+ "<xs:element ref=\"b\"/></xs:sequence></xs:complexType></xs:element><xs:element name=\"b\"><xs:complexType><xs:sequence>"
				+ "<xs:element ref=\"a\" minOccurs=\"0\"/><xs:element name=\"v\"/></xs:sequence></xs:complexType></xs:element></xs:schema>").getRootElement();
		// a and b refer to each other, yet each name appears once in the set.
		assertEquals(new java.util.HashSet<String>(Arrays.asList("a", "b", "v")), XSDUtils.getInputNodeNames("b", root, "a"));
	}

	@Test
	public void driverSettingsAreReadAndSaved() throws Exception {
		// By default the driver file is conf/dbdrivers.xml, relative to the working directory.
		assertEquals(new File("conf/dbdrivers.xml").getAbsolutePath(), new File(new XDBCFilePath().getDriverPath()).getAbsolutePath());
		DriverConfig.setDriverFilepath("conf");
		DriverConfig.loadDirver();
		assertEquals("com.mysql.cj.jdbc.Driver", DriverConfig.getDriverClass("MySQL"));
		assertTrue(DriverConfig.getUrl("MySQL").startsWith("jdbc:mysql://"));
		assertEquals("mysql-connector-j.jar", DriverConfig.getPathfile("MySQL"));

		// The nanoTime suffix gives each run a fresh directory to save into.
		File dir = new File(System.getProperty("java.io.tmpdir"), "drivers" + System.nanoTime());
		dir.mkdirs();
		DriverConfig.setDriverFilepath(dir.getPath());
		DriverConfig.save();
		// After saving, loadDirver reads the new folder back and maps MySQL to an element whose
		// classname child holds the class in its value attribute.
		assertEquals("com.mysql.cj.jdbc.Driver", DriverConfig.loadDirver().get("MySQL").getChild("classname").getAttributeValue("value"));
	}

	@Test
	public void functionSignatureAndItsJavaNamespace() {
		// The input has the form Method.toString produces: modifiers, return type, qualified class
		// and method name, and then the parameter types.
		FunctionParser fp = new FunctionParser("public static java.lang.String demo.Fmt.join(java.lang.String,java.lang.String)");
		assertEquals("demo.Fmt", fp.getClassName());
		assertEquals("join", fp.getFunctionName());
		assertEquals("java.lang.String", fp.getReturnType());
		assertEquals("java.lang.String,java.lang.String", fp.getParameter());
		assertEquals("declare namespace calc=\"java:helpers.test.Calc\";", ExternalFunctionDeclare.generateDeclare("helpers.test.Calc"));
		// Here the prefix calc is taken from the class name Calc.
		assertEquals("calc", ExternalFunctionDeclare.getNameSpace("helpers.test.Calc"));
	}

	@Test
	public void elementAndDocumentHelpers() throws Exception {
		Element e = XMLUtils.string2Element("<a x=\"1\"><b>t</b><c/></a>");
		// The first 9 characters are exactly the start tag with its attribute.
		assertEquals("<a x=\"1\">", XMLUtils.element2String(e).substring(0, 9));
		assertEquals(XMLUtils.element2String(e), TreeXmlUtils.element2String(TreeXmlUtils.string2Element(XMLUtils.element2String(e))));
		// XMLUtils.compareElement accepts these two elements, although they differ in attributes
		// and text. TreeXmlUtils.compareElement rejects the pair whose children are in reverse
		// order.
		assertTrue(XMLUtils.compareElement(e, XMLUtils.string2Element("<a><b/><c>u</c></a>")));
		assertFalse(TreeXmlUtils.compareElement(e, XMLUtils.string2Element("<a><c/><b/></a>")));
		assertEquals(Arrays.asList("x", "y"), TreeXmlUtils.splitVariable("a[?x]b[?y]"));
		Element r = XMLUtils.string2Element("<r><a><b/><c/></a><d><e/></d></r>");
		// Elements are numbered in document order from 0, with the root not counted: a=0, b=1,
		// c=2, d=3, e=4.
		assertEquals(2, XMLUtils.indexOf(r, r.getChild("a").getChild("c")));
		assertEquals(4, XMLUtils.indexOf(r, r.getChild("d").getChild("e")));
		assertEquals(4, TreeXmlUtils.indexOf(r, r.getChild("d").getChild("e")));
		// The schema string writes empty elements as "<name />", and it keeps non-ASCII names and
		// elements in a default namespace.
		assertTrue(XMLUtils.getSchemaStrByString("<r/>").contains("<r />"));
		assertTrue(XMLUtils.getSchemaStrByString("<订单><名称/></订单>").contains("<名称 />"));
		assertTrue(XMLUtils.getSchemaStrByString("<o xmlns=\"urn:o\"><id/></o>").contains("<id />"));
		// getNode gives the path of names from the root down to the element.
		assertEquals("a/b", TreeXmlUtils.getNode(e.getChild("b")));
		File f = File.createTempFile("doc", ".xml");
		XMLUtils.save(e, f.getPath());
		assertEquals("t", XMLUtils.getDocument(f.getPath()).getRootElement().getChildText("b"));
		assertTrue(XMLUtils.doc2Str(new javax.xml.transform.dom.DOMSource(
				javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f))).contains("<b>t</b>"));
	}

	@Test
	public void missingSchemaFileAndMalformedTextGiveNull() {
		// A missing file or malformed text gives null rather than throwing.
		assertNull(XMLUtils.getDocument("no/such/schema.xsd"));
		assertNull(TreeXmlUtils.getRootElement("no/such/schema.xsd"));
		assertNull(XMLUtils.getElementFromText("<a><b></a>"));
		assertNull(TreeXmlUtils.string2Element("<a><b></a>"));
	}
}

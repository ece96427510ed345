/*
 * Builds a schema from a small orders document with Xml2Xsd, checks the declarations it infers,
 * and validates the document against that schema. The schema is then parsed with JDOM,
 * XSDUtils.getNewRoot picks orders as root, and ConvertXsdToXml turns it back into an empty
 * element skeleton.
 */
package xdbc.trans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

public class Xml2XsdTest {
	@Test
	public void schemaOfADocumentAcceptsItAndGivesBackItsSkeleton() throws Exception {
		File xml = File.createTempFile("orders-", ".xml");
		xml.deleteOnExit();
		Files.write(xml.toPath(), ("<orders><order id=\"1\"><item>pen</item><item>ink</item><qty>3</qty></order>"
				+ "<order id=\"2\"><item>cap</item><qty>10</qty><price>2.5</price></order></orders>").getBytes(StandardCharsets.UTF_8));
		String xsd = Xml2Xsd.xmltoxsd(xml.toURI().toString());
		String flat = xsd.replaceAll("\\s+", " ");
		// order occurs twice and item twice inside the first order, so both become unbounded
		// references with minOccurs 0; price, seen only as 2.5, is typed xs:float, and id values 1
		// and 2 give xs:byte.
		assertTrue(xsd, flat.contains("<xs:element ref=\"order\" maxOccurs=\"unbounded\" minOccurs=\"0\"/>"));
		assertTrue(xsd, flat.contains("<xs:element ref=\"item\" maxOccurs=\"unbounded\" minOccurs=\"0\"/>"));
		assertTrue(xsd, flat.contains("<xs:element name=\"price\" type=\"xs:float\"/>"));
		assertTrue(xsd, flat.contains("<xs:attribute type=\"xs:byte\" name=\"id\" use=\"optional\"/>"));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(new StringReader(xsd)))
				.newValidator().validate(new StreamSource(xml));

		Element schema = new SAXBuilder().build(new StringReader(xsd)).getRootElement();
		assertEquals("orders", XSDUtils.getNewRoot(schema, XSDUtils.getList(schema)));
		// The skeleton lists each child once, in first-seen order item, qty, price, and replaceAll
		// strips the line-break indentation before the comparison.
		assertEquals("<orders><order><item /><qty /><price /></order></orders>",
				XMLUtils.element2String(ConvertXsdToXml.xsdtoxml(schema)).replaceAll("\\s*\n\\s*", ""));
	}
}

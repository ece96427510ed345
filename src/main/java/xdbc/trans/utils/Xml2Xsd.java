package xdbc.trans.utils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;

/**
 * Infers the schema of an XML document (Apache XMLBeans' inst2xsd): every element is declared at
 * the top of the schema and referenced by name, as ConvertXsdToXml and XSDUtils read it; repeated
 * elements get maxOccurs="unbounded", leaf types follow the values. A document that mixes
 * namespaces (a service's answer in a wrapper) is described by its local names in one schema.
 */
public class Xml2Xsd {
	public static String xmltoxsd(String url) throws Exception {
		Inst2XsdOptions options = new Inst2XsdOptions();
		// Salami slice: every element is declared globally and referenced by name.
		options.setDesign(Inst2XsdOptions.DESIGN_SALAMI_SLICE);
		// Leaf types never become enumerations, however few distinct values they hold.
		options.setUseEnumerations(Inst2XsdOptions.ENUMERATION_NEVER);
		XmlObject xml = XmlObject.Factory.parse(new URL(url));
		SchemaDocument[] schemas = Inst2Xsd.inst2xsd(new XmlObject[] { xml }, options);
		// More than one schema means more than one namespace. Reloading with every namespace
		// mapped to "" puts all elements in no namespace, which yields a single schema.
		if (schemas.length > 1) {
			Map namespaces = new HashMap();
			for (XmlCursor c = xml.newCursor(); !c.toNextToken().isNone();)
				if (c.isStart())
					namespaces.put(c.getName().getNamespaceURI(), "");
			xml = XmlObject.Factory.parse(new URL(url), new XmlOptions().setLoadSubstituteNamespaces(namespaces));
			schemas = Inst2Xsd.inst2xsd(new XmlObject[] { xml }, options);
		}
		// Only the first schema is returned.
		return schemas[0].xmlText(new XmlOptions().setSavePrettyPrint());
	}
}

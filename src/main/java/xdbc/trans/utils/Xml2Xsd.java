package xdbc.trans.utils;

/**
 * Infers the schema of an XML document.
 */
public class Xml2Xsd {
	public static String xmltoxsd(String url) throws Exception {
		throw new UnsupportedOperationException("Xml2Xsd");
	}
}

package xdbc.trans.expression.utils;

/**
 * Reads the namespace and schemaLocation attributes of a treeItem.
 */
public class SchemaManager {

	/**
	 * "xmlns:p=\"uri\"" gives prefix p and URL uri; a text without "=" is taken as the URL alone.
	 */
	public static Namespace parseNamespace(String text) {
		Namespace ns = new Namespace();
		text = text.trim();
		int eq = text.indexOf('=');
		if (eq < 0) {
			ns.namespaceURL = unquote(text);
			return ns;
		}
		String name = text.substring(0, eq).trim();
		int colon = name.indexOf(':');
		if (colon >= 0)
			ns.namespacePrefix = name.substring(colon + 1);
		ns.namespaceURL = unquote(text.substring(eq + 1));
		return ns;
	}

	/**
	 * "xsi:schemaLocation=\"uri location\"" (or "uri location", or "location" alone) gives the
	 * location, the last word of the value; the prefix is that of the attribute, if any.
	 */
	public static SchemaLocation parseSchemaLocation(String text) {
		SchemaLocation sl = new SchemaLocation();
		text = text.trim();
		int eq = text.indexOf('=');
		if (eq >= 0) {
			String name = text.substring(0, eq).trim();
			int colon = name.indexOf(':');
			if (colon >= 0)
				sl.namespacePrefix = name.substring(0, colon);
			text = text.substring(eq + 1);
		}
		String[] words = unquote(text).split("\\s+");
		// The last word only: "urn:a a.xsd urn:b b.xsd" gives b.xsd.
		sl.schemaLocationURL = words[words.length - 1];
		return sl;
	}

	private static String unquote(String text) {
		text = text.trim();
		// When the text opens with a quote, one character is removed from each end.
		if (text.length() >= 2 && (text.charAt(0) == '"' || text.charAt(0) == '\''))
			text = text.substring(1, text.length() - 1);
		return text;
	}
}

/*
 * Builds a map by pairing the nodes two XPath expressions select in an XML string. The i-th node
 * of the first gives a key and the i-th node of the second gives its value, both as text. map, key
 * and value are instance fields that each call overwrites.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.StringReader;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MapFromSource {

	private HashMap map;
	private String key, value;

	// 用两个xpath从xml内容中分别取出key和value，组成map
	public HashMap getMapFromInfo(String xmlContent, String xpath1, String xpath2) {

		Document document;
		try {
			SAXReader reader = new SAXReader();
			// External entities resolve to empty input, so nothing outside the string is read.
			reader.setEntityResolver(emptyEntityResolver());
			document = reader.read(new InputSource(new StringReader(xmlContent)));
			// The map is created only after a parse succeeds; a parse failure returns null.
			map = new HashMap();
			List<Element> nodelist1 = document.selectNodes(xpath1);
			List<Element> nodelist2 = document.selectNodes(xpath2);
			// The loop runs over the first list's size, and a later duplicate key overwrites an
			// earlier one. If the second list is shorter, get throws IndexOutOfBoundsException,
			// which is not caught here.
			for (int i = 0; i < nodelist1.size(); i++) {
				key = nodelist1.get(i).getText();
				value = nodelist2.get(i).getText();
				map.put(key, value);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			map = null;
		}
		return map;
	}

	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}

}

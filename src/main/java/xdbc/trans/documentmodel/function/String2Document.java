/*
 * Turns XML text into re-serialized dom4j documents and joins result fragments into one wrapper
 * document. string2Doc parses the input, copies its root under a new element named "temp_" plus
 * the id, and pretty-prints the result with doc2Str in UTF-8. finalResultStream joins
 * already-serialized fragments under an <allResult> root.
 */
package xdbc.trans.documentmodel.function;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class String2Document {
	
	public String string2Doc(String xml ,String id) throws DocumentException, IOException{
	SAXReader reader = new SAXReader();
	// Every external entity resolves to an empty stream, so DTDs and entities named in the input
	// are not fetched.
	reader.setEntityResolver(emptyEntityResolver());
	StringReader input = new StringReader(xml);
	Document doc = reader.read(input);
	Element root = doc.getRootElement();
	Document newDoc = DocumentHelper.createDocument();
	// For id "7" and input "<a/>", the output is a declaration followed by <temp_7> wrapping <a/>,
	// indented.
	Element rootDoc = newDoc.addElement("temp_"+id);
	// The root is cloned because dom4j refuses to add a node that still has a parent.
	Element clonedRoot = (Element) root.clone();
	rootDoc.add(clonedRoot);
	return doc2Str(newDoc);
}
	
	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}
	
	public final String doc2Str(Document doc) throws IOException {
		OutputFormat formater = OutputFormat.createPrettyPrint();
		formater.setEncoding("utf-8");
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, formater);
		writer.write(doc);
		return out.toString();
	}
	
	public String finalResultStream(HashMap resultStream) throws DocumentException, IOException {
			StringBuffer sb = new StringBuffer();
			sb.append("<allResult>" + "\r\n");
			Iterator iter = resultStream.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				String val = (String) entry.getValue();
				// Each entry is wrapped in <temp_key> tags and its value inserted unescaped, in
				// HashMap iteration order. A null value gets the fixed empty element <导入成功/> in
				// its place.
				if (val != null) {
					sb.append("<temp_"+key + ">\r\n");
			
					sb.append(val);
					sb.append("</temp_" +key + ">\r\n");
				}else{
					sb.append("<temp_"+key + ">\r\n");
					sb.append("<导入成功/>\r\n");
					sb.append("</temp_"+key + ">\r\n");
				}
			}
			sb.append("</allResult>");
			return sb.toString();
	}

}

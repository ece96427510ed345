/*
 * Turns schema XML text into a FormParam and a layered list of field Records by running a SAX
 * parse with SchemaHandler and keeping what the handler collected. Callers read the results
 * through the getters after loadSchema returns.
 */
package xdbc.trans.csvAdapterNew;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import xdbc.trans.utils.XMLException;

public class ParseSchemaNew {
    private String schema;
    private FormParam fp = new FormParam();
    private ArrayList allSchema = new ArrayList();

    // 解析schema文本
    public final void loadSchema(String schemaText) throws XMLException {
        // Cleared first, so after a failed parse allSchema is empty while fp keeps its previous
        // value.
        allSchema.clear();

        SchemaHandler myHandler = new SchemaHandler();

        StringReader schemaReader = new StringReader(schemaText);

        InputSource is = new InputSource(schemaReader);

        try {
            // The Xerces parser is requested by class name, so that class must be on the classpath
            // or a SAXException is raised.
            XMLReader reader = XMLReaderFactory
                    .createXMLReader("org.apache.xerces.parsers.SAXParser");
            // 不加载外部实体和外部DTD
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            reader.setContentHandler(myHandler);
            reader.parse(is);
            fp = myHandler.getFormParam();
            allSchema = myHandler.getAllSchema();

        } catch (SAXException e1) {

            throw new XMLException(e1);
        } catch (IOException e) {

            throw new XMLException(e);
        }

    }

    public final FormParam getFormParam() {
        return fp;
    }

    public final ArrayList getAllSchema() {
        return allSchema;
    }
}

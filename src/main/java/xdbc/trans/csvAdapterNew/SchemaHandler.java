/*
 * Collects a parsed schema document through SAX callbacks: settings elements fill a FormParam, and
 * field elements become Record objects grouped by record and sub-record. Element text accumulates
 * in one buffer that is cleared at every start and end tag, so each endElement sees only the text
 * since the previous tag. A record element starts the first field list, each sub-record element
 * stores the current list and starts another, and endDocument stores the last. allSchema therefore
 * lists the main record first and the sub-records in document order.
 */
package xdbc.trans.csvAdapterNew;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class SchemaHandler implements ContentHandler {

    private FormParam fp = new FormParam();
    private ArrayList allSchema = new ArrayList();
    private StringBuffer content = new StringBuffer();
    /**
     * Field list of the record or sub-record currently open; it is replaced rather than cleared,
     * so lists already stored are not altered.
     */
    private ArrayList mainSchema;
    /**
     * Record under construction between a field's start and end tags; its property children write
     * into it.
     */
    private Record record;
    /**
     * Value of the first attribute of the latest property element, naming which Record attribute
     * its text sets.
     */
    private String attribute;
    private int layer = 0;

    public final void characters(char[] ch, int start, int length)
            throws SAXException {

        content.append(ch, start, length);
    }

    public final void endDocument() throws SAXException {
        allSchema.add(mainSchema);

    }

    public final void endElement(String uri, String localName, String name)
            throws SAXException {
        // Settings are matched on the qualified element name alone, ignoring case, wherever the
        // element sits.
        if (name.equalsIgnoreCase("input")) {
            fp.setFileName(content.toString());
        } else if (name.equalsIgnoreCase("output")) {
            fp.setOutputUrl(content.toString());
        } else if (name.equalsIgnoreCase("encoding")) {
            fp.setEncoding(content.toString());
        } else if (name.equalsIgnoreCase("rowFlag")) {
            fp.setRowFlag(content.toString());
        } else if (name.equalsIgnoreCase("fieldFlag")) {
            fp.setFieldFlag(content.toString());
        } else if (name.equalsIgnoreCase("textFlag")) {
            fp.setTextFlag(content.toString());
        } else if (name.equalsIgnoreCase("jumpRow")) {
            fp.setJumpRow(content.toString());
        } else if (name.equalsIgnoreCase("showRow")) {
            fp.setShowRow(content.toString());
        } else if (name.equalsIgnoreCase("colName")) {
            // A flag is true only for the text true in any case; anything else, including
            // surrounding whitespace, gives false.
            fp.setColName("true".equalsIgnoreCase(content.toString()));
        } else if (name.equalsIgnoreCase("isSubrecord")) {
            fp.setSubrecord("true".equalsIgnoreCase(content.toString()));
        } else if (name.equalsIgnoreCase("allAnalysis")) {
            fp.setFullAnalysis("true".equalsIgnoreCase(content.toString()));
        } else if (name.equalsIgnoreCase("layer")) {
            // Both layer and the length property use Integer.parseInt, so whitespace or non-digits
            // throw NumberFormatException out of the parse.
            fp.setLayer(Integer.parseInt(content.toString()));
        }

        if (name.equalsIgnoreCase("fieldName") || name.equalsIgnoreCase("subfieldName")) {
            record.setName(content.toString());
        } else if (name.equalsIgnoreCase("property")) {
            // Only the attribute's value matters: a property whose first attribute is length, with
            // text 8, sets length 8.
            if (attribute.equalsIgnoreCase("type")) {
                record.setType(content.toString());
            } else if (attribute.equalsIgnoreCase("format")) {
                record.setFormat(content.toString());
            } else if (attribute.equalsIgnoreCase("length")) {
                record.setLength(Integer.parseInt(content.toString()));
            } else if (attribute.equalsIgnoreCase("precision")) {
                record.setPrecision(content.toString());
            } else if (attribute.equalsIgnoreCase("currency")) {
                record.setCurrency(content.toString());
            } else if (attribute.equalsIgnoreCase("decimal")) {
                record.setDecimal(content.toString());
            } else if (attribute.equalsIgnoreCase("group")) {
                record.setGroup(content.toString());
            } else if (attribute.equalsIgnoreCase("trim")) {
                record.setTrimtype(content.toString());
            }
        }

        // A field is stored at its end tag, after its children have set its name and properties;
        // its lineno is its 1-based position in the current list. The subfield test is a
        // case-sensitive substring match.
        if (name.equalsIgnoreCase("field") || (name.contains("subfield") && !name.equalsIgnoreCase("subfieldName"))) {
            record.setLineno(mainSchema.size() + 1);
            mainSchema.add(record);
        }

        // Clearing here keeps a finished child's text out of its parent's content.
        content.delete(0, content.length());

    }

    /**
     * These callbacks do nothing; only element and character events build state.
     */
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    public void ignorableWhitespace(char[] ch, int start, int length)
            throws SAXException {

    }

    public void processingInstruction(String target, String data)
            throws SAXException {

    }

    public void setDocumentLocator(Locator locator) {

    }

    public void skippedEntity(String name) throws SAXException {

    }

    public void startDocument() throws SAXException {

    }

    public final void startElement(String uri, String localName, String name,
                                   Attributes atts) throws SAXException {
        content.delete(0, content.length());

        if (name.equalsIgnoreCase("record")) {
            mainSchema = new ArrayList();
        } else if (name.equalsIgnoreCase("field") || (name.contains("subfield") && !name.equalsIgnoreCase("subfieldName"))) {
            // subfieldName is excluded because it names the enclosing sub-field rather than
            // starting a new one.
            record = new Record();
        } else if (name.equalsIgnoreCase("property")) {
            attribute = atts.getValue(0);

        } else if (name.contains("subrecord")) {
            // Stores the list built so far before starting the sub-record's own list.
            allSchema.add(mainSchema);
            mainSchema = new ArrayList();
        }
    }

    public void startPrefixMapping(String prefix, String uri)
            throws SAXException {

    }

    public final FormParam getFormParam() {
        return fp;
    }

    public final ArrayList getAllSchema() {
        return allSchema;
    }

}

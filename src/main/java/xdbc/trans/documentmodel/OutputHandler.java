/*
 * A SAX ContentHandler that copies the markup inside the element named through getContentByTag
 * into a buffer, which OutputComponent.getResult reads after parsing; getContentByTag has to be
 * called before the parse starts. openElements tracks the tag element and the elements open inside
 * it, and nothing is recorded while it is empty. Each element directly inside the tag is treated
 * as a root: it gets an xmlns:xsi declaration and, when it has no attributes, an empty
 * xsi:schemaLocation. Prefixed namespace declarations found deeper are inserted in front of the
 * buffer's first xmlns:xsi, so they land on the first root's start tag.
 */
package xdbc.trans.documentmodel;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import xdbc.trans.utils.XMLUtils;

public class OutputHandler implements ContentHandler{

    private String tag;

    private StringBuffer contentBuffer = new StringBuffer();

    private Stack openElements = new Stack();
    /**
     * Qualified name of the latest element opened directly inside the tag, at stack depth 2.
     */
    private String rootName;
    private String schemalocationStr;

    /**
     * 指定要读取内容的元素
     * @param tag 元素名
     */
    public void getContentByTag(String tag) {
        this.tag = tag;
    }

    public StringBuffer getContentBuffer() {
        return contentBuffer;
    }

    /**
     * 两个标签之间的内容
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is kept only inside the tag, including whitespace and text sitting directly in the
        // tag element.
        if (!this.openElements.isEmpty()) {
            String text = new String(ch, start, length);
            text = XMLUtils.removeAMPfromContent(text);
            contentBuffer.append(text);
        }
    }

    public void endDocument() throws SAXException {

    }

    /**
     * 元素的结束标签 如 </name></title>
     */
    public void endElement(String uri, String localName, String name) throws SAXException {
        //内嵌递归的元素
        if (openElements.size() != 0) {
            String endName = (String) openElements.peek();
            /**
             * 元素名相等 且stack不为空
             */
            if (name.equals(endName) && !name.equals(tag)) {
            	contentBuffer.append("</");
            	contentBuffer.append(name);
            	contentBuffer.append(">");
            	openElements.pop();
            } else if (name.equals(tag)) {
                openElements.pop();
            }
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException {

    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    }

    public void processingInstruction(String target, String data) throws SAXException {

    }

    public void setDocumentLocator(Locator locator) {

    }

    public void skippedEntity(String name) throws SAXException {

    }

    public void startDocument() throws SAXException {

    }

	/**
     * 元素开始标签 如 <title>
     */
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException {
        //等于要求标签
        if (name.equals(tag)) {
            openElements.push(name);
        } else {
            if (!openElements.isEmpty()) {
                openElements.push(name);
                if (openElements.size() == 2) {
                    rootName = name;
                }
                StringBuffer attsBuffer = new StringBuffer();
                /**
                 * attribute值
                 */
                if (atts.getLength() != 0) {
                    for (int i = 0; i < atts.getLength(); i++) {
                        attsBuffer.append(atts.getQName(i) + "=" + "\"" + XMLUtils.removeAMPfromContent(atts.getValue(i)) + "\"" + " ");
                    }
                }
                String prefix = "";
                String namespaceDeclare = "";
                if (!uri.equals("") && uri!= null) {
                    // A default-namespace element has no prefix; it declares xmlns on itself.
                    prefix = name.substring(0, Math.max(name.indexOf(":"), 0));
                    namespaceDeclare = "xmlns" + (prefix.equals("") ? "" : ":" + prefix) + "=" + "\"" + uri + "\"";
                    // A prefixed declaration not yet in the buffer is inserted just before the
                    // first xmlns:xsi so it appears on the root start tag; a root carries its own
                    // declaration directly.
                    if (!prefix.equals("") && contentBuffer.indexOf(namespaceDeclare) == -1 && !rootName.equals(name)) {
                    	contentBuffer.insert(contentBuffer.indexOf("xmlns:xsi=\""), namespaceDeclare + " ");
                    }
                }
                contentBuffer.append("<");
                contentBuffer.append(name);
                // An element named like rootName gets the xsi declaration followed by its own
                // namespace declaration.
                if (rootName.equals(name)) {
                	contentBuffer.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " + namespaceDeclare);
                    if (attsBuffer.length() == 0) {
                    	attsBuffer.append("xsi:schemaLocation=\"\"");
                    }
                } else if (namespaceDeclare.startsWith("xmlns=")) {
                	contentBuffer.append(" " + namespaceDeclare);
                }
                // Attributes are written with their qualified names, each followed by a space.
                contentBuffer.append(" "+attsBuffer);
                contentBuffer.append(">");
                
            }
        }

    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }
}

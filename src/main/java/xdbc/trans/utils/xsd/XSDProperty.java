package xdbc.trans.utils.xsd;

import org.jdom.Element;

/**
 * One attribute of a schema element: its name, its value and the element that holds it.
 */
public class XSDProperty {
	private XSDName name;
	private String value;
	private Element element;

	public XSDProperty(XSDName name, String value, Element element) {
		this.name = name;
		this.value = value;
		this.element = element;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		// Gives a leading space and then name="value", e.g.  id="7". The value goes in as it
		// stands.
		return " " + name.getLocalName() + "=\"" + value + "\"";
	}
}

/*
 * Marks an xs:complexContent; getEmpty renders its non-attribute children in order.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDComplexContent extends XSDObject {

	public XSDComplexContent(XSDName name, Element e) {
		super(name, e);
	}
}

/*
 * Marks an xs:sequence; hasNoUnboundedMaxOccurs descends into it.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDSequence extends XSDObject {

	public XSDSequence(XSDName name, Element e) {
		super(name, e);
	}
}

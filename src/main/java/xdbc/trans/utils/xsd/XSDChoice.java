package xdbc.trans.utils.xsd;

import org.jdom.Element;

/**
 * Marks an xs:choice so hasNoUnboundedMaxOccurs can descend into it and detect referrers inside a
 * choice.
 */
public class XSDChoice extends XSDObject {

	public XSDChoice(XSDName name, Element e) {
		super(name, e);
	}
}

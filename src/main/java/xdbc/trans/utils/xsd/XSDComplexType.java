package xdbc.trans.utils.xsd;

import org.jdom.Element;

/**
 * Marks an xs:complexType; hasNoUnboundedMaxOccurs descends into its children.
 */
public class XSDComplexType extends XSDObject {

	public XSDComplexType(XSDName name, Element e) {
		super(name, e);
	}
}

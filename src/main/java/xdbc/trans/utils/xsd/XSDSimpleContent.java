/*
 * Marks an xs:simpleContent; requireEmptyAttribute searches through it for attributes.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDSimpleContent extends XSDObject {
	
	public XSDSimpleContent(XSDName name, Element e) {
		super(name, e);
	}
}

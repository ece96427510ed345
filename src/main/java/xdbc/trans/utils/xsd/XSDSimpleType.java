/*
 * Marks an xs:simpleType; at top level it registers under name:type.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDSimpleType extends XSDObject {

	public XSDSimpleType(XSDName name, Element e) {
		super(name, e);
	}

}

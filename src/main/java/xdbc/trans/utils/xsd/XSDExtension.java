package xdbc.trans.utils.xsd;

import org.jdom.Element;

/**
 * An xs:extension whose base resolves to a top-level type.
 */
public class XSDExtension extends XSDObject {

	private XSDObject base;

	public XSDExtension(XSDName name, Element e) {
		super(name, e);
	}

	public void setBase(XSDObject base) {
		this.base = base;
		// Registers this node as a referrer of base; base must not be null.
		base.refParent.add(this);
	}

	public XSDObject getBase() {
		return base;
	}
}

/*
 * A schema attribute declaration node, holding an optional simple type; isOptional always returns
 * false. Equality needs super.equals to hold first, then an equal type and name.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDAttribute extends XSDObject {
	
	private final XSDSimpleType type;

	public XSDAttribute(XSDName name, XSDSimpleType type, Element e) {
		super(name, e);
		
		this.type = type;
	}
	
	public XSDAttribute(XSDName name, Element e) {
		super(name, e);
		
		this.type = null;
	}
	
	public XSDSimpleType getType() {
		return type;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj)) 
			return false;
		
		XSDAttribute other = (XSDAttribute)obj;
		if (Equal.equal(type, other.type) && name.equals(other.name)) return true;
		
		return false;
	}

	public boolean isOptional() {
		return false;
	}
}

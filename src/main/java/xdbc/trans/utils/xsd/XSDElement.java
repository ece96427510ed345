/*
 * A schema element node; setRef links it to a resolved ref or type target and records it in that
 * target's refParent, so the link can be followed both ways. Calling setRef twice appends it
 * twice.
 */
package xdbc.trans.utils.xsd;

import org.jdom.Element;

public class XSDElement extends XSDObject {
	
	private final XSDComplexType complexType;
	private XSDObject ref;
	
	public XSDElement(XSDName name, XSDComplexType complexType, Element e) {
		super(name, e);
		
		this.complexType = complexType;
	}
	
	public XSDElement(XSDName name, Element e) {
		super(name, e);
		
		this.complexType = null;
	}
	
	public XSDObject getRef() {
		return ref;
	}
	
	public void setRef(XSDObject ref) {
		this.ref = ref;
		ref.refParent.add(this);
	}
	
	@Override
	public XSDName getName() {
		return name;
	}

	public XSDComplexType getComplexType() {
		return complexType;
	}
}

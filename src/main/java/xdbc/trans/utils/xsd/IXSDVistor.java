/*
 * Callbacks for walking an XSDObject tree, invoked around each node, its properties and its
 * children.
 */
package xdbc.trans.utils.xsd;

public interface IXSDVistor {

	void preVisit(XSDObject obj);
	
	void visit(XSDObject obj);
	
	void postVisit(XSDObject obj);
	
	void preVisitProperty(XSDProperty xpro);
	
	void visitProperty(XSDProperty xpro);
	
	void postVisitProperty(XSDProperty xpro);
}

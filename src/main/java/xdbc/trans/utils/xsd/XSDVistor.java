/*
 * Adapter with empty bodies for every callback, so a subclass overrides only the hooks it needs,
 * as the resolver in XSDSchema overrides visit alone.
 */
package xdbc.trans.utils.xsd;

public abstract class XSDVistor implements IXSDVistor {

	@Override
	public void postVisit(XSDObject obj) {

	}

	@Override
	public void postVisitProperty(XSDProperty xpro) {

	}

	@Override
	public void preVisit(XSDObject obj) {

	}

	@Override
	public void preVisitProperty(XSDProperty xpro) {

	}

	@Override
	public void visit(XSDObject obj) {

	}

	@Override
	public void visitProperty(XSDProperty xpro) {

	}

}

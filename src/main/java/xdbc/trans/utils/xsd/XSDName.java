/*
 * An immutable namespace URI plus local name pair, equal when both parts match and ordered by
 * namespace first, then local name. Both parts must be non-null for equals and compareTo.
 */
package xdbc.trans.utils.xsd;

public final class XSDName implements Comparable {

	private final String namespaceUri;
	private final String localName;
	
	public XSDName(String namespaceUri, String localName) {
		this.namespaceUri = namespaceUri;
		this.localName = localName;
	}

	public String getNamespaceUri() {
		return namespaceUri;
	}

	public String getLocalName() {
		return localName;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof XSDName)) return false;
		
		XSDName other = (XSDName)obj;
		if (namespaceUri.equals(other.namespaceUri) && localName.equals(other.localName)) return true;
		
		return false;
	}

	@Override
	public int compareTo(Object o) {
		XSDName other = (XSDName)o;
		// Example: ("a", "z") sorts before ("b", "a") because the namespaces decide before local
		// names are compared.
		int ret = namespaceUri.compareTo(other.namespaceUri);
		if (ret != 0) {
			return ret;
		}
		
		return localName.compareTo(other.localName);
	}
}

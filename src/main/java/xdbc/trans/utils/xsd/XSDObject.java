/*
 * Builds a tree that mirrors an XSD's JDOM elements, one typed node per schema construct, and
 * renders a skeleton instance document from it. construct recurses through the JDOM children,
 * creating nodes and copying attributes into properties. XSDSchema then links ref, type and base
 * targets through refParent. getEmpty walks the tree and expands references. Opening-tag
 * attributes come from requireEmptyAttribute, and hasSameNameAncestor with hasNoUnboundedMaxOccurs
 * stops recursive references. visit offers a pre-order walk for visitors.
 */
package xdbc.trans.utils.xsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;

import xdbc.trans.utils.XMLUtils;

public class XSDObject {
	
	XSDName name;
	Element element;
	ArrayList<XSDObject> children = new ArrayList<XSDObject>();
	/**
	 * Keyed by the attribute's local name only, so two attributes with the same local name in
	 * different namespaces keep just the last one copied.
	 */
	HashMap<String, XSDProperty> properties = new HashMap<String, XSDProperty>();
	XSDObject parent;
	/**
	 * Spaces written before this node in toString and getEmpty output. setParent sets it to the
	 * parent's value plus two, so the schema sits at 0 and its direct children at 2.
	 */
	int indent;
	private XSDSchema schema;
	boolean refenced = false;
	/**
	 * Objects whose ref, type or base was resolved to this one, appended by setRef and setBase.
	 * hasSameNameAncestor follows the first entry upward.
	 */
	ArrayList<XSDObject> refParent = new ArrayList<XSDObject>();

	public XSDObject(XSDName name, Element e) {
		this.name = name;
		this.element = e;
	}

	public boolean isRefenced() {
		return refenced;
	}

	public void setRefenced(boolean refenced) {
		this.refenced = refenced;
	}

	public XSDSchema getSchema() {
		return schema;
	}

	public void setSchema(XSDSchema schema) {
		this.schema = schema;
	}

	public XSDObject getParent() {
		return parent;
	}
	
	/**
	 * The parent must be non-null and already have its own indent, which construct guarantees by
	 * calling this before recursing.
	 */
	public void setParent(XSDObject parent) {
		this.parent = parent;
		this.indent = parent.indent + 2;
	}

	public XSDName getName() {
		return name;
	}

	public void setName(XSDName name) {
		this.name = name;
	}

	public void construct(XSDSchema schema) {
		XSDObject xe;
		// Each JDOM child is mapped by case-insensitive local name to a node subclass. Other
		// names, such as annotation or import, become plain XSDObject nodes. Children keep
		// document order.
		for(Object o : element.getChildren()) {
			Element e = (Element)o;
			String name = e.getName();
			XSDName n = new XSDName(e.getNamespaceURI(), name);
			if (name.equalsIgnoreCase("element")) {
				xe = new XSDElement(n, e);
			} else if(name.equalsIgnoreCase("sequence")) {
				xe = new XSDSequence(n, e);
			} else if(name.equalsIgnoreCase("complextype")) {
				xe = new XSDComplexType(n, e);
			} else if(name.equalsIgnoreCase("simplecontent")) {
				xe = new XSDSimpleContent(n, e);
			} else if(name.equalsIgnoreCase("complexcontent")) {
				xe = new XSDComplexContent(n, e);
			} else if(name.equalsIgnoreCase("simpletype")) {
				xe = new XSDSimpleType(n, e);
			} else if(name.equalsIgnoreCase("choice")) {
				xe = new XSDChoice(n, e);
			} else if(name.equalsIgnoreCase("attribute")) {
				xe = new XSDAttribute(n, e);
			} else if(name.equalsIgnoreCase("extension")) {
				xe = new XSDExtension(n, e);
			} else {
				xe = new XSDObject(n, e);
			}
			// Parent and schema are set before the recursive construct, so this child's indent is
			// known before its own children compute theirs.
			xe.setParent(this);
			xe.setSchema(schema);
			children.add(xe);
			xe.construct(schema);
		}
		
		// Attributes are read after the children, from this node's own element, and each property
		// keeps that element.
		for (Object obj : element.getAttributes()) {
			Attribute att = (Attribute)obj;
			XSDName an = new XSDName(att.getNamespaceURI(), att.getName()); 
			XSDProperty xpro = new XSDProperty(an, att.getValue(), element);
			properties.put(att.getName(), xpro);
		}
	}
	
	@Override
	public String toString() {
		// Debug dump, also searched as text by XSDSchema for minOccurs and maxOccurs. Properties
		// appear in HashMap order, not the attribute order of the source.
		StringBuffer sb = new StringBuffer();
		String ws = getIndentSpace(indent);

		sb.append(ws + "<" +name.getLocalName());
		if(properties.get("name")!=null){
			sb.append(" hashcode=\"" + Integer.toHexString(hashCode()) + "\"");
		}
		// Named nodes show their identity hash and resolved elements show their target's, so links
		// can be matched by eye in the dump.
		if(this instanceof XSDElement && (properties.get("ref")!=null||properties.get("type")!=null)){
			XSDObject ref = ((XSDElement)this).getRef();
			if(ref!=null){
				sb.append(" refHashcode=\"" + Integer.toHexString(ref.hashCode()) + "\"");
			}
		}
		for(String key : properties.keySet()) {
			XSDProperty xpro = properties.get(key);
			sb.append(xpro.toString());
		}

		if (children.size() > 0) {
			sb.append(">\n");
			for(XSDObject obj : children) {
				sb.append(obj.toString());
			}
			sb.append(ws + "<" + name.getLocalName() + "/>\n");
		} else {
			sb.append("/>\n");
		}

		return sb.toString();
	}

	private String getIndentSpace(int indent) {
		String s = "";
		for (int i=0; i<indent; i++) {
			s += " ";
		}
		return s;
	}

	/**
	 * Entries are stored by XMappingExpression as prefix = "uri"; the uri of the entry whose prefix
	 * is the one the attribute declares (xmlns:prefix) is taken. Returns empty when no entry matches.
	 */
	public String getElementNamespace(String attributeName){
		List<String> namespaceList = XMLUtils.getNamespaceList();
		String namespaceAttribute = "";
		for(String namespace : namespaceList){
			// The prefix is the text before the first '=', and the URI runs from just after the
			// first quote to the character before the last. Example: attribute xmlns:ns1 and entry
			// ns1 = "u" both give ns1, yielding u. A name without a colon is compared whole.
			String name = namespace.substring(0,namespace.indexOf("=")).trim();
			if(attributeName.substring(attributeName.indexOf(":")+1).equals(name)){
				namespaceAttribute = namespace.substring(namespace.indexOf("\"")+1,namespace.length()-1);
				break;
			}
		}
		return namespaceAttribute;
	}

	/**
	 * Entries are stored by XMappingExpression as "uri location"; all of them, joined by spaces,
	 * make the value of xsi:schemaLocation.
	 */
	public String getElementSchemaLocation(){
		List<String> schemaLocationList = XMLUtils.getSchemaLocationList();
		String schemaLocationAttribute = "";
		for(String schemaLocation : schemaLocationList){
			// Entries already contained as text in the joined value are skipped, so entries "a b"
			// and "a b" give "a b".
			if(!schemaLocationAttribute.contains(schemaLocation)){
				schemaLocationAttribute += (schemaLocationAttribute.length() > 0 ? " " : "") + schemaLocation;
			}
		}
		return schemaLocationAttribute;
	}
	
	/**
	 * Returns the skeleton text for this node and its subtree, with attribute values left empty
	 * except xmlns and schemaLocation ones. rootElements must be non-empty whenever a ref or base
	 * is met, since its first entry anchors the recursion check.
	 */
	public String getEmpty(ArrayList<XSDObject> rootElements) {
		StringBuffer sb = new StringBuffer();
		String ws = getIndentSpace(indent);
		
		if (this instanceof XSDElement) {
			XSDProperty xproName = properties.get("name");
			XSDProperty xproRef = properties.get("ref");
			XSDProperty xproType = properties.get("type");
			// A named element opens its own tag. With a type, attributes and content come from the
			// resolved type; without one, they come from its own children. An unresolved type
			// yields only its own attributes and no content.
			if (xproName != null) {
				sb.append(ws + "<");
				sb.append(xproName.getValue());
				//生成属性，有type时取自所引用的类型
				XSDObject typeRef = xproType == null ? null : ((XSDElement)this).getRef();
				sb.append((typeRef == null ? this : typeRef).requireEmptyAttribute(rootElements));
				sb.append(">\n"); 
				if(xproType==null){
					for(XSDObject obj : children) {
						sb.append(obj.getEmpty(rootElements));
					}
				}else if (typeRef != null){
					sb.append(typeRef.getEmpty(rootElements));
				}
				
				sb.append(ws + "</" + xproName.getValue() + ">\n");
			}else if (xproRef != null) {
				XSDObject ref = ((XSDElement)this).getRef();
				if (ref != null){
					if (hasSameNameAncestor(rootElements.get(0))){
						sb.append(ws + "<" + xproRef.getValue() + "/>");
					} else {
						sb.append(ref.getEmpty(rootElements));
					}
				} else {
					System.out.println("ERROR : 对" + properties.get("ref").getValue() + "的引用不应该为空.");
				}
				
			}
		} else if (this instanceof XSDAttribute){  // 生成属性
			// An attribute needs a name or ref property, otherwise this line throws
			// NullPointerException.
			String attributeValue = (properties.get("name") != null ? properties.get("name") : properties.get("ref")).getValue();
			sb.append(" " + attributeValue + "=\"");
			// The value stays empty unless the name contains xmlns or schemaLocation.
			if(attributeValue.contains("xmlns")){		//属性中包含xmlns时，填入所属元素的命名空间
				sb.append(getElementNamespace(attributeValue));
			}else if(attributeValue.contains("schemaLocation")){
				sb.append(getElementSchemaLocation());
			}
			sb.append("\"");
		} else if (this instanceof XSDExtension){
			XSDProperty xproBase = properties.get("base");
			if (xproBase != null) {
				XSDObject base = ((XSDExtension)this).getBase();
				if (base != null){
					if (hasSameNameAncestor(rootElements.get(0))){
						sb.append(ws + "<" + xproBase.getValue() + "/>");
					} else {
						sb.append(base.getEmpty(rootElements));
					}
				} else {
					System.out.println("ERROR : 对" + properties.get("base").getValue() + "的引用不应该为空.");
				}
				
			}
		} else {
			// Containers such as sequence, choice and complexType pass straight through.
			// Attributes are skipped because requireEmptyAttribute already wrote them inside the
			// enclosing opening tag.
			for (XSDObject obj : children){
				if (obj instanceof XSDAttribute) continue;
				
				// Optional children are rendered as well as required ones.
				sb.append(obj.getEmpty(rootElements));
			}
		}
		
		return sb.toString();
	}

	/**
	 * Returns false when an element with maxOccurs="unbounded" is found while descending from obj
	 * through nested complexType, sequence and choice lists, and true otherwise. Each pass scans
	 * one list, and a container child replaces the list for the next pass, with the last container
	 * in a list winning. Example: obj > complexType > sequence > element maxOccurs=unbounded takes
	 * three passes and returns false.
	 */
	private boolean hasNoUnboundedMaxOccurs(XSDObject obj){
		boolean hasNoUnboundedMaxOccurs = true;
		boolean searching = true;
		ArrayList<XSDObject> pChildren = obj.children;

		while(searching == true){

			int withoutMaxOccurs = 0;
			/*
			 * 如果当前元素被引用，且引用者在Choice里，
			 * 则不继续处理
			 */
			if(obj.refParent.size() > 0){
				// A referrer sitting directly in a choice ends the search after the current pass.
				// obj never changes, so this check repeats on each pass.
				for(XSDObject object : obj.refParent){
					if(object.parent instanceof XSDChoice){
						searching = false;
					}
				}
			}
			// Exits the loop when the current list is empty, or when it holds no container to
			// descend into.
			if (pChildren.size() <= 0) break;
			ArrayList<XSDObject> current = pChildren;
			//对子元素进行循环
			for(XSDObject object : pChildren){
				//如果当前元素是XSDElement
				if(object instanceof XSDElement){
					//获取当前元素中属性maxOccurs
					XSDProperty xproMax = object.properties.get("maxOccurs");
					//如果当前元素中存在属性maxOccurs
					if(xproMax != null){
						//如果当前元素中maxOccurs=unbounded
						if(xproMax.getValue().equals("unbounded")){
							hasNoUnboundedMaxOccurs = false;
							searching = false;
						}
					}
					//如果当前元素中没有属性maxOccurs
					else{
						withoutMaxOccurs++;
					}
					//下一个当前元素或处理结束
					if(withoutMaxOccurs < pChildren.size())
						continue;
					else
						searching = false;
				}
				//如果当前元素是XSDComplexType
				else if(object instanceof XSDComplexType){
					//子元素列表重新定义，进入循环进行判断
					pChildren = object.children;
					continue;
				}
				//如果当前元素是XSDSequence
				else if(object instanceof XSDSequence){
					//子元素列表重新定义，进入循环进行判断
					pChildren = object.children;
					continue;
				}
				//如果当前元素是XSDChoice
				else if(object instanceof XSDChoice){
					//子元素列表重新定义，进入循环进行判断
					pChildren = object.children;
					continue;
				}
			}
			if (pChildren == current) searching = false;
		}
		return hasNoUnboundedMaxOccurs;
	}
	
	/*
	 * 沿parent和引用链向上查找，判断是否存在与当前ref同名的祖先元素（即出现递归）
	 */
	private boolean hasSameNameAncestor(XSDObject obj){
		// Besides matching the ref name ignoring case, the ancestor must pass
		// hasNoUnboundedMaxOccurs. A referenced ancestor is left through its first referrer,
		// unless its name property equals the one on obj, the first root. This returns false
		// whenever this node has no ref property.
		boolean hasSameNameAncestor = false;
		
		//当前元素的ref属性
		XSDProperty xproRef = properties.get("ref");
		String pName = "";
		//从parent元素开始向上查找
		XSDObject pElement = this.parent;
		
		while(true){

			if(pElement instanceof XSDElement){
				XSDProperty xpro = pElement.properties.get("name");
				if(xpro != null)
					pName = xpro.getValue();
				else
					pName = "";
			}else
				pName = "";
			// Example: element A holding a ref to A finds A as an ancestor; with nothing unbounded
			// beneath A it returns true, and getEmpty writes an empty A tag instead of expanding
			// again.
			if(xproRef != null && pName.equalsIgnoreCase(xproRef.getValue()) && hasNoUnboundedMaxOccurs(pElement)){
					hasSameNameAncestor = true;
					break;
			}
			//若pElement被引用且不是根元素，则沿引用者继续查找
			else if(pElement.refParent.size() > 0 && !(obj.properties.get("name").equals(pElement.properties.get("name")))){
				pElement = pElement.refParent.get(0);
				
			}
			else{
				pElement = pElement.parent;
			}	
			if(pElement == null)
				break;
		}
		
		return hasSameNameAncestor;
	}
	
	/**
	 * Collects the attribute text for an opening tag: direct attribute children if any exist,
	 * otherwise what the non-element containers below yield, as in element > complexType >
	 * simpleContent > extension > attribute. Nested elements are skipped so their attributes stay
	 * on their own tags.
	 */
	private String requireEmptyAttribute(ArrayList<XSDObject> rootElements){
		StringBuffer sb = new StringBuffer();
		boolean needBreak = false;
		for(XSDObject obj : children){
			if(obj instanceof XSDAttribute){
				sb.append(obj.getEmpty(rootElements));
				needBreak = true;
			}
		}
		// Attributes found at this level end the search; deeper containers are not examined.
		if(needBreak)
			return sb.toString();
		for(XSDObject obj : children){
			if(!(obj instanceof XSDAttribute) && !(obj instanceof XSDElement))
				sb.append(obj.requireEmptyAttribute(rootElements));
		}
		return sb.toString();
	}
	
	/**
	 * Pre-order walk: preVisit, visitProperty per property in HashMap order, visit, each child in
	 * document order, then postVisit. This walk calls neither preVisitProperty nor
	 * postVisitProperty.
	 */
	public void visit(XSDVistor vistor) {
		vistor.preVisit(this);

		for(String key : properties.keySet()) {
			XSDProperty xpro = properties.get(key);
			vistor.visitProperty(xpro);
		}
		vistor.visit(this);
		
		for(XSDObject xobj : children) {
			xobj.visit(vistor);
		}
		
		vistor.postVisit(this);
	}
}

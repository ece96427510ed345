/*
 * Parses a whole XSD into the node tree, links every ref, type and base to its top-level target,
 * and picks root elements from which a skeleton instance is produced. The constructor runs
 * construct then reconstruct, so a schema is fully linked once built. getEmptyXML renders from the
 * first root only, and getEmptyXMLElement parses that text into a JDOM element. main prints
 * skeletons for a fixed list of schema files.
 */
package xdbc.trans.utils.xsd;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;

import xdbc.trans.utils.XMLUtils;

public class XSDSchema extends XSDObject {
        
	ArrayList<XSDObject> xsdobjects;
	/**
	 * Named top-level children under name:element or name:type keys, filled before any lookup.
	 */
	HashMap<String, XSDObject> topElements = new HashMap<String, XSDObject>();
	ArrayList<XSDObject> rootElements = new ArrayList<XSDObject>();

	public XSDSchema(XSDName name, Element xsd) {
		super(name, xsd);
		
		construct(this);
		
		/*
		 * 第一步，所有top element注册到topElements中
		 * 第二步，修正ref、type、base引用
		 * 第三步，找出未被引用的根元素
		 */
		reconstruct();
	}
	
	private void reconstruct() {
		for(XSDObject obj : children) {
			String type = "element";
			if (!(obj instanceof XSDElement)) {
				type = "type";
			} 
			
			// Keys are "name:element" for elements and "name:type" for anything else; top-level
			// children without a name (import, annotation) are not registered. Duplicates are
			// reported and the later one wins.
			if (obj.properties.get("name") == null) continue;
			String eName = obj.properties.get("name").getValue() + ":" + type;
			if (topElements.get(eName) != null) {
				System.out.println("ERROR : 已经存在名称为：" + eName + "的XSDObject.");
			}
			
			topElements.put(eName, obj);
		}
		
		// Resolution runs only after every top-level name is registered, since a reference may
		// point to a later declaration. Lookups use the attribute text exactly, so the value must
		// equal the target's name value, prefix included.
		XSDVistor v = new XSDVistor(){
			@Override
			public void visit(XSDObject obj) {
				//Element/Extension
			    if(obj instanceof XSDElement) {
			        XSDObject ref;
					XSDProperty xpro = obj.properties.get("ref");
					if(xpro != null){
						ref = obj.getSchema().topElements.get(xpro.getValue() + ":" + "element");
						if (ref == null){
							System.out.println("ERROR : 不存在名称为" + xpro.getValue() + ":element" + "的对象.");
						}else{
							//设置该对象的refenced属性
							ref.setRefenced(true);
							((XSDElement)obj).setRef(ref);
						}
					}
					// An element carrying both ref and type is linked twice: the type target
					// replaces the ref target, and both record it in refParent.
					XSDProperty xtype = obj.properties.get("type");
					if(xtype != null){
						ref = obj.getSchema().topElements.get(xtype.getValue() + ":" + "type");
						if (ref == null){
							System.out.println("ERROR : 不存在名称为" + xtype.getValue() + ":type" + "的对象.");
						}else{
							//设置该对象的refenced属性
							ref.setRefenced(true);
					        ((XSDElement)obj).setRef(ref);
						}
					}
			    } else if(obj instanceof XSDExtension) {
					XSDObject base;
					XSDProperty xproBase = obj.properties.get("base");
					if(xproBase != null) {
						// Bases name a complexType or simpleType, so they are looked up among types.
						base = obj.getSchema().topElements.get(xproBase.getValue() + ":" + "type");
						if (base == null) {
							System.out.println("ERROR : 不存在名称为" + xproBase.getValue() + ":type" + "的对象.");
						}else{
							base.setRefenced(true);
							((XSDExtension)obj).setBase(base);
						}
					}
				}
			}
			
		};
		visit(v);
		
		//找到所有未被refenced的节点
		for(XSDObject obj : children) {
			if (!obj.isRefenced() && obj.properties.get("name") != null){
				rootElements.add(obj);
			}
		}
		
		// When every named top-level child is referenced, the first child becomes a root only if
		// its dump, descendants included, contains both minOccurs and maxOccurs.
		if (rootElements.size() == 0){
			//只检查第一个top element
			Iterator<XSDObject> iterator = children.iterator();
			if (iterator.hasNext()) {
				XSDObject obj = iterator.next();
				String objString = obj.toString();
				if ((objString.contains("minOccurs") && objString.contains("maxOccurs"))){
					rootElements.add(obj);
				}
			}
		}
	}
	
	/**
	 * Null when no root was found; otherwise the whole list is passed along for the recursion
	 * check.
	 */
	public String getEmptyXML(){
		if(rootElements.size() > 0){
			return rootElements.get(0).getEmpty(rootElements); 
		}else{
			return null;
		}
	}
	
	/**
	 * Null without a root; any exception from parsing propagates.
	 */
	public Element getEmptyXMLElement() throws Exception{
		String emptyXML = getEmptyXML();
		if(emptyXML != null)
			return XMLUtils.string2Element(emptyXML);
		else
			return null;
	}
	
	public static void main(String[] args) {

		try{
			String[] xsdFiles = new String[]{
					"F:/testdata/3.1.1_XML/3.1.1_01a.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01ab.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01b.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01cd.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01e.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01ef.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01f.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01g.xsd",
					"F:/testdata/3.1.1_XML/3.1.1_01h.xsd"
			};
			for (String xsdFile : xsdFiles) {
				Document xsdoc = XMLUtils.getDocumentFromXmlFile(xsdFile);
					XSDName n = new XSDName("xsi", "schema");
					XSDSchema schema = new XSDSchema(n, xsdoc.getRootElement());

					System.out.println("------------------" + xsdFile + "---------------------");
					System.out.println(schema.getEmptyXML());
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		 
	}

}

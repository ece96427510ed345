/*
 * Finds the root declaration of a schema-like JDOM tree and the names reachable from a node. Each
 * top-level child is a declaration with a name attribute, and its entries sit two levels below its
 * complexType children. getSeqEleChildren reads those entries, and getNewRoot picks the
 * declaration that no entry points at. getInputNodeNames combines getNodeParentName with the
 * recursive getNodenames to gather the names reached through ref entries.
 */
package xdbc.trans.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jdom.Element;

public class XSDUtils {

	@SuppressWarnings("unused")
	private static boolean isXmlRoot = true;
	
	/**
	 * Keeps, in document order, only the direct children of root that have children of their own.
	 */
	public static ArrayList<Element> getList(Element root){
		List<Element> rootChildren = root.getChildren();
		ArrayList<Element> declarations = new ArrayList<Element>();
		
		for(int i=0;i<rootChildren.size();i++){
			Element eltChildEle = rootChildren.get(i);
			List<Element> grandchildren = eltChildEle.getChildren();
			if(grandchildren.size()>0) declarations.add(eltChildEle);
			
		}

		return declarations;
		}

	/**
	 * root is not read, and only each declaration's first child and that child's first child are
	 * walked. For example, if A's entries ref B and B's entries name c, then names is [A, B] and
	 * refs is {B, c}, so the result is A.
	 */
	public static String getNewRoot(Element root, ArrayList declarations){
		String xmlroot="";
	
		ArrayList<String> names = new ArrayList<String>();
		HashSet<String> refs = new HashSet<String>();
		
		for(int i=0;i<declarations.size();i++){
			Element eltChild = (Element) declarations.get(i);
			names.add(eltChild.getAttributeValue("name"));
			
			List eltChildList = eltChild.getChildren();
			if(eltChildList.size()>0){
				Element compEle = (Element) eltChildList.get(0);
				List compEleList = compEle.getChildren();
				if(compEleList.size()>0){
					Element seqEle = (Element) compEleList.get(0);
					List seqEleList = seqEle.getChildren();
					if(seqEleList.size()>0) {
						for(int m=0;m<seqEleList.size();m++) {
							Element seqEleChild = (Element) seqEleList.get(m);
							if(seqEleChild.getAttributeValue("ref")!=null){
								refs.add(seqEleChild.getAttributeValue("ref"));
							}
							else if(seqEleChild.getAttributeValue("name")!=null){
								refs.add(seqEleChild.getAttributeValue("name"));
							}
						}

					}
					
				}
			}
		
		}
		
		// The last unreferenced name in list order wins, and with none the result stays the empty
		// string.
		for(int j=0;j<names.size();j++){
			if(!refs.contains(names.get(j))){
				xmlroot = names.get(j);
				}
		}
		return xmlroot;
	}
	
	/**
	 * Both names are trimmed and compared ignoring case, and entries from every group under every
	 * complexType child are merged in document order.
	 */
	public static ArrayList<Element> getSeqEleChildren(String eleName, Element root){

		List children = root.getChildren();
		ArrayList<Element> eleList = new ArrayList<Element>();
		
		for(int j=0;j<children.size();j++){
			Element child = (Element) children.get(j);
			String childName = child.getAttributeValue("name", "").trim();
			if(childName.equalsIgnoreCase(eleName.trim())){
				
					List eltChildList = child.getChildren();
					for(int i=0;i<eltChildList.size();i++){
						Element compEle = (Element) eltChildList.get(i);
					if(compEle.getName().equals("complexType")){	
						List compEleList = compEle.getChildren();
						for(int n=0;n<compEleList.size();n++){
							Element seqEle = (Element) compEleList.get(n);
							List seqEleList = seqEle.getChildren();

							if(seqEleList.size()>0) {
								for(int m=0;m<seqEleList.size();m++) {
									Element element = (Element) seqEleList.get(m) ;
									eleList.add(element);
								}
							}
						}
					
					
					}
				}
				}
			}

		return eleList;
	}

	/**
	 * xmlRootName must not be null. The root node is expanded, and so is a node whose parent
	 * declaration has another name or that has no parent found. A node listed in its own
	 * declaration returns only itself.
	 */
	public static HashSet<String> getInputNodeNames(String elementNodename,Element xsdElement,String xmlRootName){
	
		HashSet<String> nodeNames = new HashSet<String>();
	
		if(xmlRootName.equals(elementNodename)){
			nodeNames.add(elementNodename);
			nodeNames = getNodenames(xsdElement, elementNodename, nodeNames);
		}
		
		else {
			String nodeParentName = getNodeParentName(xsdElement, elementNodename);
			if(nodeParentName.equals(elementNodename)){
					nodeNames.add(nodeParentName);
				}
			else if(!nodeParentName.equals(elementNodename)){
					nodeNames.add(elementNodename);
					nodeNames = getNodenames(xsdElement, elementNodename, nodeNames);
				}
			
	}
		return nodeNames;
		}
	
	
	/**
	 * For each top-level child, getSeqEleChildren rescans the whole tree. The last matching
	 * declaration in document order wins, ref is compared in preference to name, and the empty
	 * string means no declaration lists the node.
	 */
	public static String getNodeParentName(Element xsdElement, String nodename){
		String nodeParentName="";
		
		List children = xsdElement.getChildren();
		for(int i=0;i<children.size();i++){
			Element ele = (Element) children.get(i);
			String eleName =ele.getAttributeValue("name", "");
			ArrayList<Element> seqlist = getSeqEleChildren(eleName,xsdElement);
			if(seqlist.size()>0){
				for(int m=0;m<seqlist.size();m++){
					Element seqEleChild = seqlist.get(m);
					if(seqEleChild.getAttributeValue("ref")!=null){
						String newName = seqEleChild.getAttributeValue("ref");
						if(newName.equals(nodename)){
							nodeParentName = eleName;
						}
					}
					else if(seqEleChild.getAttributeValue("name")!=null){
						String newName = seqEleChild.getAttributeValue("name");
						if(newName.equals(nodename)){
							nodeParentName = eleName;
						}
					}
				}
			}

		}
		
		return nodeParentName;
	}
	
	/**
	 * The given set is filled in place and returned. Declarations match by exact name here but
	 * case-insensitively inside getSeqEleChildren.
	 */
	private static HashSet<String> getNodenames(Element xsdElement,String nodeName,HashSet<String> nodeNames){
		
		List children = xsdElement.getChildren();
		for(int i=0;i<children.size();i++){
			Element child = (Element) children.get(i);
			if(nodeName.equals(child.getAttributeValue("name"))){
				
				ArrayList<Element> seqlist = getSeqEleChildren(nodeName,xsdElement);
				for(int m=0;m<seqlist.size();m++){
					Element seqEleChild = seqlist.get(m);
					if(seqEleChild.getAttributeValue("ref")!=null){
						String newName = seqEleChild.getAttributeValue("ref");
						// Recursion follows only ref attributes, while named entries are added
						// without recursing. A name already in the set is not followed again.
						if(nodeNames.add(newName))
							getNodenames(xsdElement,newName,nodeNames);
					}
					
					else if(seqEleChild.getAttributeValue("name")!=null){
						String newName = seqEleChild.getAttributeValue("name");
						nodeNames.add(newName);
					}
				}
			}
		}
	
		return nodeNames;
	}
	
	
}

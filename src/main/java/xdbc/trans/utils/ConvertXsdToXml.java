/*
 * Builds an empty XML skeleton from an XML Schema tree. The declarations returned by
 * XSDUtils.getList supply the root element, and addElement then nests one empty element per
 * sequence child, following ref and name attributes recursively.
 */
package xdbc.trans.utils;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

public class ConvertXsdToXml {
	public static Element xsdtoxml(Element root){
		Element element = null;
		ArrayList<Element> declarations= XSDUtils.getList(root);
		
		// With a single declaration, its name is used as the root tag directly, without the name
		// conversion applied in the other branch.
		if(declarations.size()==1){		
			Element rootEle = declarations.get(0);			
			Element newrootEle = new Element(rootEle.getAttributeValue("name"));
			addElement(newrootEle,declarations,root);
			element=newrootEle;
		}
		
		else if(declarations.size()>1){
			// With several declarations, only the one named by getNewRoot becomes the root; if
			// none matches, null is returned.
			String newroot=XSDUtils.getNewRoot(root,declarations);//获得xsd中主根元素的名字
			for(int i=0;i<declarations.size();i++){
				Element rootEle = declarations.get(i);
				if(rootEle.getAttributeValue("name").equals(newroot)){
					String rootName = rootEle.getAttributeValue("name");
					//需要时，根据名字进行转换
					rootName = XMLUtils.getXMLCompatibleTagName(rootName);
					Element newrootEle = new Element(rootName);
					addElement(newrootEle,declarations,root);
					element=newrootEle;
				}
			}
		}
		return element;
	
	}

	//从主根开始增加下面的元素，如果有子元素则递归调用单独自己写的函数addElement。
	private static Element addElement(Element newElement,ArrayList<Element> declarations,Element root){
		
		if(declarations.size()>0){
			for(int i=0;i<declarations.size();i++){
				Element eltChild = declarations.get(i);
				// Children are added once for each declaration with this element's name; recursion
				// stops at names that have no declaration or no sequence children.
				if(eltChild.getAttributeValue("name").equals(newElement.getName())){
					//获得当前根元素下的sequence段中的所用元素（一般一层）
					List seqEleChildren = XSDUtils.getSeqEleChildren(newElement.getName(),root);
					for(int m=0;m<seqEleChildren.size();m++){
						Element seqEleChild = (Element)seqEleChildren.get(m);
						if(seqEleChild.getAttributeValue("ref")!=null){			
							String newName = seqEleChild.getAttributeValue("ref");
							// Strips a namespace prefix, so xs:item becomes item; without a colon,
							// indexOf gives -1 and the whole name is kept.
							newName =   newName.substring(newName.indexOf(":")+1);
							Element firstStepChild = new Element(newName);
							newElement.addContent(firstStepChild);
							addElement(firstStepChild,declarations,root);
						}
						else if(seqEleChild.getAttributeValue("name")!=null){
							String newName = seqEleChild.getAttributeValue("name");
							Element firstStepChild = new Element(newName);
							newElement.addContent(firstStepChild);
							addElement(firstStepChild,declarations,root);
						}
					}
				}
			}
			
			return newElement;
		}else
			return newElement;
	
	}
}

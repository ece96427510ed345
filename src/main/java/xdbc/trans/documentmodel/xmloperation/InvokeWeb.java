/*
 * Calls a SOAP operation through SoapInvoke and returns the reply parsed as a W3C DOM document.
 * wscall turns the children of an XML parameter string into a positional argument list. It then
 * builds the request, optionally adds an attachment, invokes the service and parses the reply
 * text. document2String serializes each child for the argument step. Exceptions are printed, not
 * thrown, so a caller gets null instead of an error when no reply could be parsed.
 */
package xdbc.trans.documentmodel.xmloperation;

import cn.dravifen.cise.integration.xbus.datasource.service.SoapInvoke;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import xdbc.trans.utils.XMLException;

public class InvokeWeb {
	
	public static Document wscall(String type,String wsdl,String serviceName,String function,String parameter,String attachment,String flag){
		
		String result="";
		ArrayList paraList = new ArrayList();
		SoapInvoke service=null;
		try {
			service = new SoapInvoke(wsdl,serviceName,function,type);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		SAXBuilder build = new SAXBuilder();
		build.setEntityResolver(emptyEntityResolver());
		try {
			
			// The exact string "<root><para></para></root>" means no arguments, and setParameters
			// is then not called.
			if(!parameter.equals("<root><para></para></root>")){
			    org.jdom.Document doc = build.build(new StringReader(parameter));
			    Element root = doc.getRootElement();
				List children=root.getChildren();
				for(int i=0;i<children.size();i++){
					Element child=(Element)children.get(i);
					org.jdom.Document doc2 = new org.jdom.Document((Element)child.clone());
					// Each child is serialized alone as a document, so its text starts with an XML
					// declaration before the child's own start tag.
					String currentPara=document2String(doc2);
					if(child.getContentSize()==0){
						currentPara="";
					}else{
					    // The cut keeps the text from a fixed offset past the first '>' up to the
					    // last '<'. The child's inner content, not its own tags, thus becomes the
					    // argument, and a child with no content gives "".
					    currentPara=currentPara.substring(currentPara.indexOf(">")+9, currentPara.lastIndexOf("<"));
					}
					
					// Arguments are added in child order, which is the order the service receives
					// them.
					paraList.add(currentPara);
				}
				service.setParameters(paraList);
			}
			
			service.createRequest();
			if(attachment!=null&&!attachment.equals("")){
				// new Boolean(String) gives true only for "true" in any letter case, so an empty
				// flag gives false.
				service.addAttachment(attachment,new Boolean(flag));
			}
			try {
				
				result=service.invoke();
				if(attachment!=null&&!attachment.equals("")){
				
					// With an attachment, the text from writeToString(0) replaces the invoke
					// result as the text to parse.
					result=service.writeToString(0);
				}
			} catch (XMLException e) {

				e.printStackTrace();
			}
			 
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Document resultDoc=null;
		try {
			if(result!=null){
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// 不解析外部实体
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder builder = factory.newDocumentBuilder();
			
				// An empty result, as left when invocation failed, throws SAXException here; it is
				// printed and null is returned.
				Reader reader = new CharArrayReader(result.toCharArray());
				resultDoc=builder.parse(new InputSource(reader));
			}
			
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e2) {
			e2.printStackTrace();
		} catch (IOException e3) {
			e3.printStackTrace();
		}
		
		
		
		return resultDoc;
	}
	private static EntityResolver emptyEntityResolver() {
		return new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		};
	}
	public static final String document2String(org.jdom.Document doc) {
		StringWriter out = new StringWriter();

		// Raw format adds no indentation between elements, so the cut in wscall sees the child's
		// content as it was built.
		XMLOutputter outputter = new XMLOutputter(Format.getRawFormat());

		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();

	}
	/**
	 * Makes one sample call of type "simple" with a single para argument and discards the returned
	 * document.
	 */
	public static void main(String[] args){
		InvokeWeb.wscall("simple", "http://www.webxml.com.cn/WebServices/RandomFontsWebService.asmx", "RandomFontsWebService", "getCharFonts", "<root><para>fa</para></root>", "", "");
	}
}

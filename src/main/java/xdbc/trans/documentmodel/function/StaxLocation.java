/*
 * Extracts each element with a given local name from a StAX stream and rebuilds it as bare markup
 * text. getContantByTag reads the stream to END_DOCUMENT and treats the character offsets of a
 * matching start tag and its end tag as a window. Only start tags and text events inside that
 * window are copied, and a stack of open names decides which end tags are written. Attributes,
 * namespace prefixes and comments are not copied.
 */
package xdbc.trans.documentmodel.function;

import java.util.Stack;

import javax.xml.stream.Location;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import xdbc.trans.utils.XMLUtils;

public class StaxLocation {
	
	/**
	 * @param tag  tag
	 * @param xmlReader XMLStreamReader
	 * @return the tag's element content as StringBuffer
	 */
	public static StringBuffer getContantByTag(String tag, XMLStreamReader xmlReader){
		StringBuffer contentBuffer=new StringBuffer();
		// Both bounds start at Integer.MAX_VALUE, so no offset can pass the "offset > startOffset"
		// test before the first matching start tag.
		int startOffset=Integer.MAX_VALUE;
		int endOffset=Integer.MAX_VALUE;
		Stack tagStack=new Stack();
		try {
			int event=xmlReader.next();
			while(event != XMLStreamConstants.END_DOCUMENT){
				switch(event){
				case XMLStreamConstants.START_ELEMENT :
					if(xmlReader.getLocalName().equals(tag)){
						Location begin = xmlReader.getLocation();
						startOffset = begin.getCharacterOffset();
						tagStack.push(xmlReader.getLocalName());
						contentBuffer.append("<");
						contentBuffer.append(xmlReader.getLocalName());
						contentBuffer.append(">");
						// Reopening the window lets later occurrences be appended in turn, so two
						// <item> elements give "<item>…</item><item>…</item>".
						endOffset=Integer.MAX_VALUE;
					}
					else{
						int offset=xmlReader.getLocation().getCharacterOffset();				
						if(offset>startOffset && offset<endOffset){
							tagStack.push(xmlReader.getLocalName());
							contentBuffer.append("<");
							contentBuffer.append(xmlReader.getLocalName());
							contentBuffer.append(">");
						}
					}
					
					break;
					
				case XMLStreamConstants.END_ELEMENT :
					String endName="";
					if(tagStack.size()!=0){
						endName=(String)tagStack.peek();
					}
					// After the tag closes, the stack is empty and the top compares as "", so end
					// tags past the window are not written.
					if(xmlReader.getLocalName().equals(endName)){
							contentBuffer.append("</");
							contentBuffer.append(xmlReader.getLocalName());
							contentBuffer.append(">");
							tagStack.pop();
							if(xmlReader.getLocalName().equals(tag)){
								Location end = xmlReader.getLocation();
								endOffset=end.getCharacterOffset();
								tagStack.empty();
								
							}	
					}																		
					break;
					
				case XMLStreamConstants.CHARACTERS :
					int location=xmlReader.getLocation().getCharacterOffset();
					
					if(location>startOffset && location<endOffset){
						
							
							contentBuffer.append(XMLUtils.removeAMPfromContent(xmlReader.getText()));
					}		
					break;
				}
				event=xmlReader.next();
			}
				 	
		} catch (XMLStreamException e) {
			
			// Reading stops on a stream error, but the content gathered so far is still returned.
			e.printStackTrace();
		}
		
		return contentBuffer;
	}
}

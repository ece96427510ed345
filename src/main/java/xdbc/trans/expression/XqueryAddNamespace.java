/*
 * Builds namespace declaration text for generated XQuery from the namespace and schema-location
 * lists that XMLUtils collects.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.List;

import xdbc.trans.utils.XMLUtils;

/**
 * 在Xquery最后出加添namespace说明
 *
 */
public class XqueryAddNamespace {
		
		/**
		 * Returns an empty string unless there are namespaces and pre holds at least one entry;
		 * the entries of pre are not otherwise read.
		 */
		public static String addNamespaceAttribute(ArrayList<XExpression> pre){	
			
			String namespaceString = "";
			List<String>  namespaceList = XMLUtils.getNamespaceList();
		
		  	if (namespaceList.size()>0 && pre.size()>0){
				
				for(String ns : namespaceList){
					// Repeats are detected by a substring search in the text built so far, so a
					// namespace contained in an earlier one is also skipped.
					if(!namespaceString.contains(ns)){
						namespaceString += " xmlns:"+ ns;
						
					}
				}
				return namespaceString;
				
			
			}
			return namespaceString;
		}
		
		public static String addNamespaceAttribute(){	
			
			String namespaceString = "";
			List<String>  namespaceList = XMLUtils.getNamespaceList();
			
		  	if (namespaceList.size()>0 ){
				
				for(String ns : namespaceList){
					if(!namespaceString.contains(ns)){
						namespaceString += " xmlns:"+ ns;
						
					}
				}
				String schemaLocation = "";
				
				List<String> schemaLocationList = XMLUtils.getSchemaLocationList();
				for(String location : schemaLocationList){
					if(!schemaLocation.contains(location)){
						schemaLocation += location + " ";
					}
				}
				// Also declares xsi and a schemaLocation made of the collected locations, each
				// followed by a space; with no namespaces this part is left out.
				namespaceString +=  " " + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "+
									" xsi:schemaLocation=\"" + schemaLocation + "\"";
				
				return namespaceString;
			}
			else{
				return namespaceString;
			}
		}
}

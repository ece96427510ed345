/*
 * Holds static lists of JDOM namespaces and schema-location attributes, shared by every caller in
 * the process. The add methods append items and return the current list, the setters replace a
 * list outright, and clearElement empties both. None of these methods is synchronized.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Namespace;

/**
 * 用来将带命名空间前缀的namespace 和 namespace的地址同时保存
 */
public class OperationNamespacePrefix{
	private static List<Namespace> namespaceList=new ArrayList<Namespace>();
	private static List<Attribute> schemaLocationList=new ArrayList<Attribute>();
	public static List<Attribute> getSchemaLocationList() {
		return schemaLocationList;
	}
	public static void setSchemaLocationList(List<Attribute> schemaLocationList) {
		OperationNamespacePrefix.schemaLocationList = schemaLocationList;
	}
	/**
	 * After a setter, the add and clear methods work on the list that was passed in, so that list
	 * must be mutable.
	 */
	public static void setNamespace(List<Namespace> namespaceList){
		OperationNamespacePrefix.namespaceList=namespaceList;
	}
	
	public static List<Namespace> getNamespace(){
		return namespaceList;
	}
	public static List<Namespace> addNsString(List<Namespace> namespaceLists){
		for (Namespace ns : namespaceLists) {
			namespaceList.add(ns);
		}
		return namespaceList;
	}
	public static List<Attribute> addSchemaString(List<Attribute> schemaLocationLists){
		for (Attribute att : schemaLocationLists) {
			schemaLocationList.add(att);
		}
		return schemaLocationList;
	}
	public static void clearElement(){
		namespaceList.clear();
		schemaLocationList.clear();
	}

}

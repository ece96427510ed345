/*
 * Describes one data-source column as a node with a name, path and type, flags for whether it is a
 * node and a leaf, optional namespace and schema-location strings, and a list of attribute columns
 * of the same class. Values come in through the constructors and setters and are read back through
 * the getters.
 */
package xdbc.trans.expression.column;

import java.util.ArrayList;

public class XDatasourceColumn extends XColumn{ 
	boolean isNode = false;
	boolean isLeaf = false;
	String name = null;
	String path = null;
	String type = null;
	String namespacePrefix = null;
	String namespaceURL = null;
	String schemaLocation = null;
	/**
	 * Attribute columns appended by addAttribute; the list starts empty.
	 */
	ArrayList<XDatasourceColumn> attributes = new ArrayList<XDatasourceColumn>();
	
	public XDatasourceColumn(boolean isNode,String name,String path,String type,boolean isLeaf){
		this.isNode = isNode;
		this.name = name;
		this.path = path;
		this.type = type;
		this.isLeaf = isLeaf;
	}
	
	
	/**
	 * Leaves isLeaf false; setLeaf can change it later.
	 */
	public XDatasourceColumn(boolean isNode,String name,String path,String type){
		this.isNode = isNode;
		this.name = name;
		this.path = path;
		this.type = type;
	}
	
	
	public boolean isNode(){
		return isNode;
	}
	
	public String getName(){
		return name;
	}
	
	public String getPath(){
		return path;
	}
	
	public String getType(){
		return type;
	}

	public String getNamespacePrefix() {
		return namespacePrefix;
	}
	
	public void setNamespacePrefix(String namespacePrefix) {
		this.namespacePrefix = namespacePrefix;
	}


	public String getNamespaceURL() {
		return namespaceURL;
	}


	public void setNamespaceURL(String namespaceURL) {
		this.namespaceURL = namespaceURL;
	}
	
	
	public String getSchemaLocation() {
		return schemaLocation;
	}


	public void setSchemaLocation(String schemaLocation) {
		this.schemaLocation = schemaLocation;
	}
	
	
	public void addAttribute(XDatasourceColumn attr){
		attributes.add(attr);
	}
	
	
	/**
	 * Returns the list itself, so changes made by a caller alter this column's attributes.
	 */
	public ArrayList<XDatasourceColumn> getAttributes(){
		return attributes;
	}
	
	
	/**
	 * Prints only the path, so a column built with a null path prints as null.
	 */
	@Override
	public String toString(){
		return path;
	}


	public boolean isLeaf() {
		return isLeaf;
	}


	public void setLeaf(boolean isLeaf) {
		this.isLeaf = isLeaf;
	}
	
	
}

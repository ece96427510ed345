/*
 * Keeps a data source's columns as one flat list, where each column's slash-separated path encodes
 * its place in a tree, and works out tree relations from that list. Lookups, child and attribute
 * searches, the leaf test and the root search each scan the whole list. getParentNode drops the
 * last path segment and looks that path up. relativePath and xPath turn column paths into
 * XPath-style strings, writing non-node columns as "@name" attributes. setFields must be called
 * first, because every method that walks fields dereferences it and it starts out null.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dom4j.Document;

import xdbc.trans.expression.column.XDatasourceColumn;

public abstract class XDatasourceExpression extends XExpression {
	// 数据源类型
	public static final int DATA_DB_SQLSERVER = 0;// 数据库 sql server
	public static final int DATA_DB_ORACLE = 1;// 数据库 oracle
	public static final int DATA_DB_MYSQL = 2;// 数据库 mysql
	public static final int DATA_DB_DB2 = 3;// 数据库 db2
	public static final int DATA_EXCEL = 5;
	public static final int DATA_XML = 4;
	public static final int DATA_ACCESS = 6; //数据库 access
	public static final int DATA_WEBSERVICE = 7;//WEBSERVICE
	public static final int DATA_CSV = 9; //csv
	public static final int DATA_CONST = 8; //常量

	/**
	 * Null until setFields is called; getFields hands back this same list, so any change a caller
	 * makes to it is seen here.
	 */
	ArrayList<XDatasourceColumn> fields = null;// 字段列表
	String name = null;//表名/视图名/xml文件/excel文件

	protected String schema; // xml schema

	protected Document docSchema; // schema document

	/**
	 * Linear scan that returns the first column whose path equals the argument exactly; if paths
	 * are duplicated the earlier one wins, and null means no match.
	 */
	public XDatasourceColumn getColumnByPath(String path) {
		for (int i = 0; i < fields.size(); i++) {
			XDatasourceColumn column = fields.get(i);
			if (column.getPath().equals(path)) {
				return column;
			}
		}
		return null;
	}

	public ArrayList<XDatasourceColumn> getFields() {
		return fields;
	}

	public void setFields(ArrayList<XDatasourceColumn> fields) {
		this.fields = fields;
	}

	/**
	 * Keeps only paths that split into exactly three segments, so "mydb/orders/id" yields "id"
	 * while "mydb/orders" and deeper paths are skipped; the result holds column names, not paths.
	 */
	public List<String> getFieldNames() {
		List<String> fieldList = new Vector<String>();
		for (int i = 0; i < fields.size(); i++) {
			XDatasourceColumn oneField = fields.get(i);
			String path = oneField.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3){
				fieldList.add(oneField.getName());
			}
		}
		return fieldList;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A column counts as a child when its path equals the parent path plus "/" plus its optional
	 * "prefix:" plus its name; e.g. parent "root/order" with a node named "item" and prefix "ns"
	 * matches only "root/order/ns:item". Non-node columns are excluded.
	 */
	public ArrayList<XDatasourceColumn> getChildNode(XDatasourceColumn currentColumn) {
		ArrayList<XDatasourceColumn> childColumns = new ArrayList<XDatasourceColumn>();//返回
		String currentPath = currentColumn.getPath();//父节点的路径
		//xml数据源
		for(int i = 0;i<fields.size();i++){//遍历字段列表，寻找当前字段结点下的子结点
			XDatasourceColumn temp = fields.get(i);
			String tempName = temp.getName();
			if(temp.getNamespacePrefix()!=null)
				tempName = temp.getNamespacePrefix() + ":" + tempName;
			String path = currentPath + "/" + tempName;
			if(path.equals(temp.getPath()) && temp.isNode())//该结点即为当前结点的子结点
				childColumns.add(temp);
		}
		return childColumns;
	}
	public ArrayList<XDatasourceColumn> getAttribute(XDatasourceColumn currentColumn) {
		ArrayList<XDatasourceColumn> attributes = new ArrayList<XDatasourceColumn>();//返回
		String currentPath = currentColumn.getPath();//父节点的路径
		//xml数据源
		for(int i = 0;i<fields.size();i++){//遍历字段列表，寻找当前字段结点下的属性
			XDatasourceColumn temp = fields.get(i);
			// Unlike getChildNode, the namespace prefix is not added here, so only attributes
			// stored at parent path + "/" + name are found.
			String path = currentPath + "/" + temp.getName();
			if(path.equals(temp.getPath()) && !temp.isNode())//该字段即为当前结点的属性
				attributes.add(temp);
		}
		return attributes;
	}
	
	/**
	 * Uses the same child test as getChildNode and stops at the first node child; attributes are
	 * ignored, so a node with only attributes counts as a leaf.
	 */
	public boolean isLeaf(XDatasourceColumn column) {
		String currentPath = column.getPath();//当前结点的路径
		for(int i = 0;i<fields.size();i++){//遍历字段列表，寻找当前字段结点下的子结点
			XDatasourceColumn temp = fields.get(i);
			String namespace = "";
			String tempPath = temp.getPath();
			if(temp.getNamespacePrefix()!=null)
				namespace = temp.getNamespacePrefix() + ":";
			String path = currentPath + "/" + namespace + temp.getName();
			//该结点不是叶结点，含有子结点
			if(path.equals(tempPath) && temp.isNode())//该结点即为当前结点的子结点
				return false;
		}
		return true;
	}
	
	public XDatasourceColumn getParentNode(XDatasourceColumn column) {
		String path = column.getPath();
		// The column must not be the root: a path with no '/' makes lastIndexOf return -1, and
		// substring then throws.
		String parentPath = path.substring(0,path.lastIndexOf('/'));
		return getColumnByPath(parentPath);
	}

	public String relativePath(XDatasourceColumn fromColumn, XDatasourceColumn toColumn) {
		String rp = null;
		// Returns null unless both columns are in fields and the target lies strictly below the
		// source; identical references give ".".
		if (this.fields.contains(fromColumn) && this.fields.contains(toColumn)) { //都在this数据源中
			if (fromColumn == toColumn) { 
				//fromColumn与toColumn在this中相同，则相对路径为.
				return ".";
			} else {
				String fromColumnPath = fromColumn.getPath();
				String toColumnPath = toColumn.getPath();
				// The prefix must end at a path separator, so a sibling "a/bc" is not taken as lying
				// under "a/b".
				if (toColumnPath.startsWith(fromColumnPath + "/")) {
					// e.g. from "r/a" to attribute "r/a/b/id" named "id": rp is "b/id", the last
					// segment is cut to "b/", and "@id" is appended, giving "b/@id". With rp "id"
					// and no slash, the result is just "@id".
					fromColumnPath += "/";
					rp = toColumnPath.substring(fromColumnPath.length());
					//如果toColumn非node，拼凑出属性
					if (!toColumn.isNode()) {
						if (rp.indexOf('/') == -1) {
							rp = "@" + toColumn.getName();
						} else {
							rp = rp.substring(0, rp.lastIndexOf('/') + 1); //子路径
							rp += "@" + toColumn.getName(); //衔接上属性
						}

					}
					
				}
			}

		}

		return rp;
	}
	
	public String xPath(XDatasourceColumn column) {
		if (!this.fields.contains(column)) {
			return null;
		}
		
		String xpath = column.getPath();
        if (!column.isNode()) { //如果column非node，拼凑出属性
			if (xpath.indexOf('/') == -1) {
				xpath = "@" + column.getName();
			} else {
				xpath = xpath.substring(0, xpath.lastIndexOf('/') + 1); //子路径
				xpath += "@" + column.getName(); //衔接上属性
			}
		}
	
		return xpath;
	}
	
	/**
	 * Returns the first column in list order whose path has no "/", or null if no column has such
	 * a path.
	 */
	public XDatasourceColumn getRootColumn() {
		XDatasourceColumn rootColumn = null;
		for (int i=0; i<this.fields.size(); i++) {
			XDatasourceColumn column = this.fields.get(i);
			String path = column.getPath();
			if (!path.contains("/")) {
				rootColumn = column;
				break;
			}
		}
		return rootColumn;
	}



}

/*
 * A holder for one field's name, sort flag, node flag, xpath and type, all set only by the
 * constructor.
 */
package xdbc.trans.expression;

class FieldName_Type {
	String fieldName;//字段名称
	boolean sorttype;  //排序类型
	boolean isNode;  //字段是否为结点
	String nodePath; //节点xpath路径
	String type; //节点所属类型
	public FieldName_Type(String fieldName,boolean sorttype,boolean isNode,String nodePath,String type){
		this.fieldName = fieldName;
		this.sorttype = sorttype;
		this.isNode = isNode;
		this.nodePath = nodePath;
		this.type = type;
	}
}

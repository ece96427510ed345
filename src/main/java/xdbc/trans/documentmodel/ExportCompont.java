/*
 * Holds an export step's target table name and its list of input-to-field mappings, adding no
 * behaviour beyond the id, name and flowr it inherits from its base class.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

public class ExportCompont extends InterfaceComponent{
	//获取目标表名称
    private String tableName;   
    //存放前台传入的映射关系
    private ArrayList input2FieldList;
   
   
	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public ArrayList getInput2FieldList() {
		return input2FieldList;
	}
	public void setInput2FieldList(ArrayList input2FieldList) {
		this.input2FieldList = input2FieldList;
	}
	
}

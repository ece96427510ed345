/*
 * Plain holder for one mapping entry: the id of an input table, an XPath into that input's XML,
 * and the field name the value is mapped to.
 */
package xdbc.trans.documentmodel;

public class Input2Field {
    //输入表的唯一识别号
	private String inputID;
	//输入xml的xpath
	private String inputXpath;
	//映射的字段名
	private String fieldName;
	
	public String getInputID() {
		return inputID;
	}
	public void setInputID(String inputID) {
		this.inputID = inputID;
	}
	public String getInputXpath() {
		return inputXpath;
	}
	public void setInputXpath(String inputXpath) {
		this.inputXpath = inputXpath;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
}

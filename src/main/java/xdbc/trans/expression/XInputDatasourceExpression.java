/*
 * Describes where a flow input comes from: a uuid, catalog and table for a database, or a file
 * path for a file. inputType is -1 until set and is classified by the is* tests against the type
 * constants this class inherits.
 */
package xdbc.trans.expression;

/**
 * Input source of a flow: a database table, an XML file, an Excel sheet or a CSV file.
 */
public class XInputDatasourceExpression extends XDatasourceExpression {
	String uuid = null;
	String catalog = null;
	String table = null;
	String filepath = null;
	int inputType = -1;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getFilepath() {
		return filepath;
	}

	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}

	public int getInputType() {
		return inputType;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public boolean isDatabase() {
		// Only the three listed database types count; a type that matches none of the constants
		// makes all four tests false.
		return inputType == DATA_DB_SQLSERVER || inputType == DATA_DB_ORACLE || inputType == DATA_DB_MYSQL;
	}

	public boolean isXML() {
		return inputType == DATA_XML;
	}

	public boolean isExcel() {
		return inputType == DATA_EXCEL;
	}

	public boolean isCSV() {
		return inputType == DATA_CSV;
	}
}

/*
 * Reads the column and primary-key metadata of one table through JDBC DatabaseMetaData when the
 * object is built. Columns go into a name-keyed map of FieldInfo, and key column names go into a
 * list. Both are filled once, and the getters return the live collections.
 */
package xdbc.trans.adapters2.import2rdb;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

public class ExportTableInfo {
	private DatabaseMetaData dataBaseMetaData;
	private String dbName = "";
	private String tableName = "";

	private ArrayList<String> primaryKeysInfo;
	private HashMap<String, FieldInfo> columnsInfo;

	/**
	 * dbName is passed as the catalog and the schema as null, so the lookups are not narrowed to
	 * one schema.
	 */
	public ExportTableInfo(DatabaseMetaData metaData, String dbName,
			String tableName) throws SQLException {
		this.dataBaseMetaData = metaData;
		this.dbName = dbName;
		this.tableName = tableName;
		columnsInfo = new HashMap<String, FieldInfo>();
		primaryKeysInfo = new ArrayList<String>();
		getFieldsInfo();
		getPrimaryKeys();
	}

	private void getFieldsInfo() throws SQLException {
		// Column indexes follow the JDBC getColumns layout: 4 is the name, 6 the type name, 7 the
		// size, 9 the decimal digits and 18 the IS_NULLABLE text.
		ResultSet rs = dataBaseMetaData.getColumns(dbName, null, tableName, "%");
		while (rs.next()) {
			FieldInfo fieldInfo = new FieldInfo();
			// Trimmed names are used as map keys, so when the same name appears twice the later
			// row wins.
			String fieldName = rs.getString(4).trim();
			fieldInfo.setFieldName(fieldName);
			String fieldType = rs.getString(6).trim();
			fieldInfo.setFieldType(fieldType);
			int fieldLength = rs.getInt(7);
			fieldInfo.setFieldLength(fieldLength);
			// Scale is read only for "numeric" or "decimal" type names, in any case; every other
			// column keeps 0.
			if (isDecimalType(fieldType)) {
				int decimalDigits = rs.getInt(9);
				fieldInfo.setDecimalDigits(decimalDigits);
			}
			// IS_NULLABLE is YES, NO or empty. Only NO, in any case, marks a column as not
			// nullable, so an empty value counts as nullable.
			String nullAble = rs.getString(18).trim();
			boolean isNullAble = isNull(nullAble);
			fieldInfo.setNull_able(isNullAble);
			columnsInfo.put(fieldName, fieldInfo);
		}
		rs.close();
	}

	private void getPrimaryKeys() throws SQLException {
		ResultSet rs = dataBaseMetaData.getPrimaryKeys(dbName, null, tableName);
		while (rs.next()) {
			// The list follows the driver's row order, which JDBC sorts by column name rather than
			// by position in the key.
			String columnName = rs.getString(4);
			primaryKeysInfo.add(columnName);
		}
		rs.close();
	}

	private boolean isDecimalType(String fieldType) {
		if (fieldType.equalsIgnoreCase("numeric") || fieldType.equalsIgnoreCase("decimal")) {
			return true;
		}
		return false;
	}

	private boolean isNull(String nullAble) {
		if (nullAble.equalsIgnoreCase("NO")) {
			return false;
		}
		return true;
	}

	public final HashMap<String, FieldInfo> getColumnsInfo() {
		return columnsInfo;
	}

	public final ArrayList<String> getPrimaryKeysInfo() {
		return primaryKeysInfo;
	}
}

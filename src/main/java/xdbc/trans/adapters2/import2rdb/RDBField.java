/*
 * Sorts a column type name into character-like, binary or bit groups by a case-insensitive match
 * against fixed lists.
 */
package xdbc.trans.adapters2.import2rdb;

public final class RDBField {

	private RDBField() {
	}

	/**
	 * Date and time type names are in this list, so they count as character data. A name found in
	 * no list fails all three tests.
	 */
	public static final String[] CHAR_TYPE = { "ncname", "String", "char",
			"nchar", "varchar", "nvarchar", "text", "ntext", "datetime",
			"smalldatetime", "date", "timestamp", "time", "year", "tinytext",
			"mediumtext", "longtext", "enum", "set", "varchar2", "nvarchar2",
			"bfile" };
	public static final String[] BINARY = { "base64Binary", "binary", "image",
			"varbinary", "blob", "tinyblob", "mediumblob", "longblob", "clob",
			"nclob" };
	public static final String[] BIT = { "bit", "boolean" };

	public static boolean isCharType(String field) {
		for (int i = 0; i < CHAR_TYPE.length; i++) {
			if (field.equalsIgnoreCase(CHAR_TYPE[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBinary(String field) {
		for (int i = 0; i < BINARY.length; i++) {
			if (field.equalsIgnoreCase(BINARY[i])) {
				return true;
			}
		}
		return false;
	}

	public static boolean isBit(String field) {
		for (int i = 0; i < BIT.length; i++) {
			if (field.equalsIgnoreCase(BIT[i])) {
				return true;
			}
		}
		return false;
	}
}

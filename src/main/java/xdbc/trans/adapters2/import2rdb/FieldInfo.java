/*
 * Carries the metadata of one table column: its name, type name, length, scale, nullability and a
 * primary-key flag.
 */
package xdbc.trans.adapters2.import2rdb;

public class FieldInfo {

	private String fieldName = "";
	private String fieldType = "";
	private int fieldLength;
	/**
	 * Defaults apply when no setter is called: a column stays nullable, has scale 0 and is outside
	 * the key.
	 */
	private boolean isNull_able = true;
	private int decimalDigits = 0;
	private boolean isPrimaryKey = false;

	public final String getFieldName() {
		return fieldName;
	}

	public final void setFieldName(String afieldName) {
		this.fieldName = afieldName;
	}

	public final String getFieldType() {
		return fieldType;
	}

	public final void setFieldType(String afieldType) {
		this.fieldType = afieldType;
	}

	public final int getFieldLength() {
		return fieldLength;
	}

	public final void setFieldLength(int afieldLength) {
		this.fieldLength = afieldLength;
	}

	public boolean isNull_able() {
		return isNull_able;
	}

	public void setNull_able(boolean isNull_able) {
		this.isNull_able = isNull_able;
	}

	public final int getDecimalDigits() {
		return decimalDigits;
	}

	public final void setDecimalDigits(int adecimalDigits) {
		this.decimalDigits = adecimalDigits;
	}

	public final boolean isPrimaryKey() {
		return isPrimaryKey;
	}

	public final void setPrimaryKey(boolean isPrimaryKey) {
		this.isPrimaryKey = isPrimaryKey;
	}
}

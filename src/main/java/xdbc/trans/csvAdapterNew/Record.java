/*
 * Plain bean holding one field's schema attributes: name, type, format, length, the
 * number-formatting settings and its position within its record. ParseFile fills it from data
 * rows, and SchemaHandler fills it from schema XML.
 */
package xdbc.trans.csvAdapterNew;

public class Record {
    //字段属性定义
    private int lineno;
    private String name;
    /**
     * Only type has an initializer; the other strings start as null, and length and lineno start
     * at 0 until set.
     */
    private String type = "String";
    private String format;
    /**
     * Width in characters; ParseFile raises it to the longest value seen in the column.
     */
    private int length;
    private String precision;
    private String currency;
    private String decimal;
    private String group;
    private String trimtype;

    //字段属性设置方法
    public final String getCurrency() {
        return currency;
    }

    public final void setCurrency(String currencyParam) {
        this.currency = currencyParam;
    }

    public final String getDecimal() {
        return decimal;
    }

    public final void setDecimal(String decimalParam) {
        this.decimal = decimalParam;
    }

    public final String getFormat() {
        return format;
    }

    public final void setFormat(String formatParam) {
        this.format = formatParam;
    }

    public final String getGroup() {
        return group;
    }

    public final void setGroup(String groupParam) {
        this.group = groupParam;
    }

    public final int getLength() {
        return length;
    }

    public final void setLength(int lengthParam) {
        this.length = lengthParam;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String nameParam) {
        this.name = nameParam;
    }

    public final String getPrecision() {
        return precision;
    }

    public final void setPrecision(String pricisionParam) {
        this.precision = pricisionParam;
    }

    public final String getTrimtype() {
        return trimtype;
    }

    public final void setTrimtype(String trimtypeParam) {
        this.trimtype = trimtypeParam;
    }

    public final String getType() {
        return type;
    }

    public final void setType(String typeParam) {
        this.type = typeParam;
    }

    public int getLineno() {
        return lineno;
    }

    /**
     * SchemaHandler sets this to the field's 1-based position within its record or sub-record.
     */
    public void setLineno(int lineno) {
        this.lineno = lineno;
    }
}

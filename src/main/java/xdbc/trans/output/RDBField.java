/*
 * Fixed lists of relational column type names, grouped as character-like, binary and bit/boolean,
 * with lookups that report whether a type name falls in a group.
 */
package xdbc.trans.output;

public final class RDBField
{
    /** 构造方法 */
    private RDBField()
    {
    }

    /** 关系型数据库中char类型字段 */
    public static final String[] CHAR_TYPE = new String[] { "char", "nchar", "varchar", "nvarchar",
            "text", "ntext", "datetime", "smalldatetime", "date", "timestamp", "time", "year",
            "tinytext", "mediumtext", "longtext", "enum", "set", "varchar2", "nvarchar2", "bfile" };
    
    /** 关系型数据库中二进制类型字段 */
    public static final String[] BINARY = new String[] { "binary", "image", "varbinary", "blob",
            "tinyblob", "mediumblob", "longblob", "long", "clob", "nclob" };
    
    /** 关系型数据库中位/布尔类型字段 */
    public static final String[] BIT = new String[] { "bit", "boolean"};

    /**
     * 判断字段是否为char类型
     * @param field 字段类型名称
     * @return true：字段是char类型；false：字段不是char类型
     */
    public static boolean isCharType(String field)
    {
        // Linear, case-insensitive scan, so VARCHAR2 matches. A null field throws
        // NullPointerException, and an unknown name returns false.
        for (int i = 0; i < CHAR_TYPE.length; i++)
        {
            if (field.equalsIgnoreCase(CHAR_TYPE[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan over BINARY, where long, clob and nclob also count as binary.
     */
    public static boolean isBinary(String field)
    {
        for (int i = 0; i < BINARY.length; i++)
        {
            if (field.equalsIgnoreCase(BINARY[i]))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan over BIT, matching bit or boolean in any case.
     */
    public static boolean isBit(String field)
    {
        for (int i = 0; i < BIT.length; i++)
        {
            if (field.equalsIgnoreCase(BIT[i]))
            {
                return true;
            }
        }

        return false;
    }
}

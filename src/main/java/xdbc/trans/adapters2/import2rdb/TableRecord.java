/*
 * Gathers parameter rows for importing source records into one relational table, and builds the
 * matching parameterized INSERT and UPDATE statements. The constructor reads the table's column
 * and primary-key metadata. Callers then register target fields and the field-to-source-path
 * mapping, after which checkTable validates the columns. solve_conflictInBuffers marks duplicate
 * keys inside a buffer, and parseSQL queries the database for key clashes and sends each matching
 * record to insertSQL or updateSQL. Rows pile up in sqls_insert and sqls_update in the same value
 * order as the placeholders of get_insert_prepareSQL and get_update_prepareSQL, and the clear
 * methods empty them between batches.
 */
package xdbc.trans.adapters2.import2rdb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import xdbc.trans.utils.XMLException;

/**
 * 数据表
 * 对于一个数据表，我们对其做记录的处理，常用方法包括:
 *    insertSQL:
 *       从一条记录取出该表各目标字段对应的值, 并存入sqls_insert
 *    updateSQL:
 *       同上,取出update语句所需的字段值(非主键字段在前,主键字段在后), 并存入sqls_update
 *    checkTable:
 *       该表导入前的检查
 *       isFieldNull()检查不允许为空的字段都有映射, 且identity字段没有映射
 *    getter:
 *       sqls_insert:通过自下而上验证后剩下的路径对应的插入值
 *       sqls_update:通过自下而上验证后剩下的路径对应的更新值
 *    各个类别的setter:
 *       set*(*), 对各类变量情况的设置。
 */
public class TableRecord {
	/**
	 * Put into every generated statement either as is or, when isKey matches it, wrapped by
	 * workOnKeys.
	 */
	private String tableName = null;// 数据表名称
	/**
	 * Only records whose xpath equals this path are considered by parseSQL, hasConflict and
	 * solve_conflictInBuffers; others are ignored.
	 */
	private String fromPath = null;//该表对应经过节点路径列表所构成的路径
	/**
	 * Order matters: it fixes the column order of the INSERT and the value order of each row built
	 * by insertSQL and updateSQL.
	 */
	private ArrayList<String> targetFields; // 数据表的字段
	
	/**
	 * Keys are target field names, values are source paths of which only the segment after the
	 * last '/' is used; every target field and every primary key must have an entry, because the
	 * looked-up path is dereferenced directly.
	 */
	private HashMap<String, String> mappingFields;//该表对应的目标字段集合mapping到源字段的映射HashMap
	/**
	 * Index into each record's flag array, read by parseSQL and cleared by
	 * solve_conflictInBuffers.
	 */
	private int flag_position = 0;//标记该节点在WPT中对应的flag_position
	
	/**
	 * The constructor switches it to manual commit, so nothing in this class commits its work.
	 */
	private Connection connection;
	/**
	 * The count query used by hasConflict, prepared on the first call and reused afterwards; its
	 * SQL depends only on the table name and key list, which do not change.
	 */
	private PreparedStatement prepareStatement = null;
	private String dbName = "";// 数据库名称
	
	/*得到字段IsNull, Type等信息*/
	private HashMap<String, FieldInfo> columnsInfo;
	
	/*该表对应的主键*/
	private ArrayList<String> primaryKeysInfo;
	
	/*主键重复的处理方式*/
	private boolean isSkip = false; //主键冲突跳过
	/**
	 * With isSkip false, conflicting records become UPDATE rows in parseSQL; in
	 * solve_conflictInBuffers it unflags the earlier duplicate instead of the new one.
	 */
	private boolean isUpdate = false;//主键冲突时更新
	/**
	 * Read only by the constructor, to decide whether isAbort is defaulted.
	 */
	private boolean isContinue = false;//多资料来源设置
	/**
	 * Forced to true by the constructor when neither this nor isContinue is given.
	 */
	private boolean isAbort = false;//中断导入
		
	/*sqls_insert和sqls_update是存放 字段值信息的,即values[name1] = value1, 
	 * 也可以理解为values[targetField1] = value1 (值作为参数绑定, 不转义单引号)*/
	private ArrayList<Object[]> sqls_insert = new ArrayList<Object[]>();
	/**
	 * Each row holds non-key values in targetFields order followed by key values, matching the
	 * SET-then-WHERE placeholders of get_update_prepareSQL.
	 */
	private ArrayList<Object[]> sqls_update = new ArrayList<Object[]>();
	
	/*保留关键字的hashmap*/
	private static final HashMap<String, String[]> keyList = new HashMap<String, String[]>(); // 关键字库
	
	static{
		// Keywords are grouped by their first letter; isKey searches only the group of the word's
		// initial, so a word must sit under its own letter to be found.
		String[] s_a = new String[] { "ABSOLUTE", "ACTION", "ADD", "ADMINDB",  
				"ALL", "ALLOCATE", "ALPHANUMERIC", "ALTER",   
				"AND", "ANY", "ARE", "AS", "AND", "ANY", "AT",  
				"AUTHORIZATION", "AUTOINCREMENT", "AVG" };  
  
		String[] s_b = new String[] { "BAND", "BEGIN", "BETWEEN", "BINARY",  
				"BIT", "BIT_LENGTH", "BNOT", "BOR", "BOTH", "BXOR", "BY",  
				"BYTE" };  
  
		String[] s_c = new String[] { "CASCADE", "CASCADED", "CASE", "CAST",  
				"CATALOG", "CHAR", "CHARACTER", "CHAR_LENGTH",  
				"CHARACTER_LENGTH", "CHECK", "CLOSE", "COALESCE",  
				"COLLATE", "COLLATION", "COLUMN", "COMMIT", "COMP",  
				"COMPRESSION", "CONNECT", "CONNECTION", "CONSTRAINT",  
				"CONSTRAINTS", "CONTAINER", "CONTINUE", "CONVERT",  
				"CORRESPONDING", "COUNT", "COUNTER", "CREATE", "CREATEDB",  
				"CROSS", "CURRENCY", "CURRENT", "CURRENT_DATE",   
				"CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER",  
				"CURSOR" };  
  
		String[] s_d = new String[] { "DATABASE", "DATE", "DATETIME", "DAY",  
				"DEALLOCATE", "DEC", "DECIMAL", "DECLARE", "DEFAULT",  
				"DEFERRABLE", "DEFERRED", "DELETE", "DESC", "DESCRIBE",  
				"DESCRIPTOR", "DIAGNOSTICS", "DISALLOW", "DISCONNECT",  
				"DISTINCT", "DOMAIN", "DOUBLE", "DROP" };  
  
		String[] s_e = new String[] { "ELSE", "END", "END-EXEC", "ESCAPE",  
				"EXCEPT", "EXCEPTION", "EXCLUSIVECONNECT", "EXEC",  
				"EXECUTE", "EXISTS", "EXTERNAL", "EXTRACT" };  
  
		String[] s_f = new String[] { "FALSE", "FETCH", "FIRST", "FLOAT",  
				"FLOAT4", "FLOAT8", "FOR", "FOREIGN", "FOUND", "FROM",  
				"FULL" };  
  
		String[] s_g = new String[] { "GENERAL", "GET", "GLOBAL", "GO",  
				"GOTO", "GRANT", "GROUP", "GUID" };  
  
		String[] s_h = new String[] { "HAVING", "HOUR" };  
  
		String[] s_i = new String[] { "IDENTITY", "IEEEDOUBLE", "IEEESINGLE",  
				"IGNORE", "IMAGE", "IMMEDIATE", "IN", "INDEX", "INDICATOR",  
				"INHERITABLE", "INITIALLY", "INNER", "INPUT", "INSENSITIVE",  
				"INSERT", "INT", "INTEGER", "INTEGER1", "INTEGER2",  
				"INTEGER4", "INTERSECT", "INTERVAL", "INTO", "IS",  
				"ISOLATION" };  
  
		String[] s_j = new String[] { "JOIN" };  
  
		String[] s_k = new String[] { "KEY" };  
  
		String[] s_l = new String[] { "LANGUAGE", "LAST", "LEADING", "LEFT",  
				"LEVEL", "LIKE", "LOCAL", "LOGICAL", "LOGICAL1", "LONG",  
				"LONGBINARY", "LONGCHAR", "LONGTEXT", "LOWER" };  
  
		String[] s_m = new String[] { "MATCH", "MAX", "MEMO", "MIN", "MINUTE",  
				"MODULE", "MONEY", "MONTH" };  
  
		String[] s_n = new String[] { "NAMES", "NATIONAL", "NATURAL", "NCHAR",  
				"NEXT", "NO", "NOT", "NOTE", "NULL", "NULLIF", "NUMBER",  
				"NUMERIC" };  
  
		String[] s_o = new String[] { "OBJECT", "OCTET_LENGTH", "OF",  
				"OLEOBJECT", "ON", "ONLY", "OPEN", "OPTION", "OR", "ORDER",  
				"OUTER", "OUTPUT", "OVERLAPS", "OWNERACCESS" };  
  
		String[] s_p = new String[] { "PAD", "PARAMETERS", "PARTIAL",  
				"PASSWORD", "PERCENT", "PIVOT", "POSITION", "PRECISION",  
				"PREPARE", "PRESERVE", "PRIMARY", "PRIOR", "PRIVILEGES", "PROC",  
				"PROCEDURE", "PUBLIC" };  
  
		String[] s_q = new String[] {};  
  
		String[] s_r = new String[] { "READ", "REAL", "REFERENCES", "RELATIVE",  
				"RESTRICT", "REVOKE", "RIGHT", "ROLLBACK", "ROWS" };  
  
		String[] s_s = new String[] { "SCHEMA", "SCROLL", "SECOND", "SECTION",  
				"SESSION", "SELECT", "SELECTSCHEMA", "SELECTSECURITY",  
				"SESSION_USER", "SET", "SHORT", "SINGLE", "SIZE", "SMALLINT",  
				"SOME", "SPACE", "SQL", "SQLCODE", "SQLERROR", "SQLSTATE",  
				"STRING", "SUBSTRING", "SUM", "SYSTEM_USER" };  
  
		String[] s_t = new String[] { "TABLE", "TABLEID", "TEMPORARY",  
				"TEXT", "THEN", "TIME", "TIMESTAMP", "TIMEZONE_HOUR",  
				"TIMEZONE_MINUTE", "TO", "TOP", "TRAILING", "TRANSACTION",  
				"TRANSFORM", "TRANSLATE", "TRANSLATION", "TRIM", "TRUE" };  
  
		String[] s_u = new String[] { "UNION", "UNIQUE", "UNIQUEIDENTIFIER",  
				"UNKNOWN", "UPDATE", "UPDATEIDENTITY", "UPDATEOWNER",  
				"UPDATESECURITY", "UPPER", "USAGE", "USER", "USING" };  
  
		String[] s_v = new String[] { "VALUE", "VALUES", "VARBINARY",  
				"VARCHAR", "VARYING", "VIEW" };  
  
		String[] s_w = new String[] { "WHEN", "WHENEVER", "WHERE", "WITH",  
				"WORK", "WRITE" };  
  
		String[] s_x = new String[] {};  
  
		String[] s_y = new String[] { "YEAR", "YESNO" };  
  
		String[] s_z = new String[] { "ZONE" };  
  
		// All 26 letters are registered, including the empty q and x groups, so isKey never gets
		// null for a letter.
		keyList.put("a", s_a);  
		keyList.put("b", s_b);  
		keyList.put("c", s_c);  
		keyList.put("d", s_d);  
		keyList.put("e", s_e);  
		keyList.put("f", s_f);  
		keyList.put("g", s_g);  
		keyList.put("h", s_h);  
		keyList.put("i", s_i);  
		keyList.put("j", s_j);  
		keyList.put("k", s_k);  
		keyList.put("l", s_l);  
		keyList.put("m", s_m);  
		keyList.put("n", s_n);  
		keyList.put("o", s_o);  
		keyList.put("p", s_p);  
		keyList.put("q", s_q);  
		keyList.put("r", s_r);  
		keyList.put("s", s_s);  
		keyList.put("t", s_t);  
		keyList.put("u", s_u);  
		keyList.put("v", s_v);  
		keyList.put("w", s_w);  
		keyList.put("x", s_x);  
		keyList.put("y", s_y);  
		keyList.put("z", s_z);
	}
	
	//TableRecord的构造函数
	public TableRecord(Connection con, String tableName, String fromPath,boolean isSkip,boolean isUpdate,boolean isAbort,boolean isContinue) throws SQLException {
		this.connection = con;
		// Turned off here, so the caller decides when inserts and updates are committed.
		con.setAutoCommit(false);
		// The catalog name is what ExportTableInfo uses to find the table's columns and keys.
		this.dbName = con.getCatalog();
		this.tableName = tableName;
		this.fromPath = fromPath;
		
		//未指定冲突处理方式时默认跳过; 未指定出错处理方式时默认中断
		this.isSkip = (isSkip == false) && (isUpdate == false)? true : isSkip;
		this.isUpdate = isUpdate;
		this.isContinue = isContinue;
		// Same defaulting for errors: both false makes isAbort true.
		this.isAbort = (isAbort == false) && (isContinue == false)? true : isAbort;
		targetFields = new ArrayList<String>();
		
		// Metadata is read once here; later changes to the table's schema are not seen by this
		// object.
		ExportTableInfo tableInfo = new ExportTableInfo(
				connection.getMetaData(), this.dbName, tableName); 
		
		this.columnsInfo = tableInfo.getColumnsInfo();
		this.primaryKeysInfo = tableInfo.getPrimaryKeysInfo();
	}
	
	//用 record的信息 生成 insert sql语句的内容
	//sqls_insert : 该表的每一条记录就是 targetTableName中的属性值 
	public void insertSQL(Record_Buffer record) {
		// One slot per target field; a source value that is absent from the record stays null in
		// its slot.
		String[] values = new String[targetFields.size()]; 
		HashMap<String, String> node_value = record.getNode_value();//获取 source值,即 <name1, value1>
		
		for(int i = 0; i < targetFields.size(); i++){
			String fieldName = targetFields.get(i); //name1
			
			//source_xPath即source路径
			String sourceFieldPath =mappingFields.get(fieldName); //path
			// Example: the path "order/item/id" yields the lookup name "id".
			String sourceFieldName = sourceFieldPath.substring(sourceFieldPath.lastIndexOf('/') + 1); //name1
			
			String fieldValue = node_value.get(sourceFieldName);//value1
			// Values are stored as they are, since they are bound as parameters. values[i] lines up
			// with targetFields.get(i) and with the i-th "?" of get_insert_prepareSQL.
			values[i] = fieldValue;//将value1存到values中
		}
		
		// Rows only accumulate; clearSqls_insert is the only way to drop them.
		sqls_insert.add(values);
		
	}
	
	//更新处理
	//sqls_update 只是 非主键字段的值信息, 以及设定主键的where条件
	//注意,和insertSQL不同,主键对应的fieldvalue放到非主键值的后面进行存储
	public void updateSQL(Record_Buffer record) {
		
		//mappingFields的形式为, "name1", "path/to/name1"
		String[] setValue = new String[targetFields.size()]; //存放 sql中set子句的信息
		// Both arrays are sized to all fields, so after the split setCount + whereCount equals
		// targetFields.size() and the key values fit after the non-key ones.
		String[] whereCondition = new String[targetFields.size()];//存放 sql中where子句的信息
		
		int setCount = 0; //即setValue里面有效位置的个数
		int whereCount = 0; //即whereCondition里面有效位置个数
		
		HashMap<String, String> node_value = record.getNode_value();//获取 source值,即 <name1, value1>
		
		for(int i = 0; i < targetFields.size(); i++){
			String fieldName = targetFields.get(i); //name1
			
			//source_xPath即source路径
			String sourceFieldPath =mappingFields.get(fieldName); //path
			String sourceFieldName = sourceFieldPath.substring(sourceFieldPath.lastIndexOf('/') + 1); //name1
			
			String fieldValue = node_value.get(sourceFieldName);//value1
			
			// Example: fields [id, name, age] with key id give the row [name, age, id].
			if(primaryKeysInfo.contains(fieldName)){//当前字段是主键,放到where子句的位置
				whereCondition[whereCount ++] = fieldValue;
			}
			else
				setValue[setCount++] = fieldValue;
		}
		
		/*将主键的值字段连接到非主键的值的后面, 拼凑成prepare statement的形式*/
		for(int i=0;i<whereCount;i++)
			setValue[setCount + i] = whereCondition[i];
		
		sqls_update.add(setValue);
		
	}
	
	
	//UPDATE INSERT 数据前首先看看一致性, 左值为 非空字段是否为null
	public void checkTable() throws SQLException, XMLException {

		//判断字段是否数据为空
		isFieldNull();//判断非空
	}

	/**
	 * 判断数据表中的字段是否符合要求
	 * @return 最后检查的字段是否允许为空
	 */
	private boolean isFieldNull() throws XMLException {
		// Returns the nullability of the last column visited, which follows HashMap order;
		// checkTable ignores the result, so only the exceptions matter.
		boolean isNull_able = true;
		FieldInfo info = null;
		String key = null;
		String fieldType = null;
		
		/*对于該關系的所有字段, 其目標結構的字段fieldName都存在ArrayList中*/
		//判断数据库中的字段是否应该为空
		Iterator<String> iter = columnsInfo.keySet().iterator();
		// Walks every column of the database table, not just the mapped ones.
		while (iter.hasNext()) {
			key = iter.next();
			info = columnsInfo.get(key);
			fieldType = info.getFieldType();
			
			isNull_able = info.isNull_able();
			
			// An unmapped column must either allow null or be an identity column; otherwise the
			// import is refused.
			if(!targetFields.contains(key)){//该字段不在目标字段targetFields中
				if((!isNull_able) && !fieldType.contains("identity"))
					throw new XMLException("数据表[" + tableName + "]中字段[" + key + "]不允许为空!");
			}
			else if(fieldType.contains("identity")){//若该字段是identity,即自动生成的标示列,则不能填值
				throw new XMLException("数据表[" + tableName + "]中字段[" + key + "]类型为identity(自动编号)类型, 不能为其提供数据(连线)");
			}
		}
		return isNull_able;
	}
	
	
	//数据库类型判断
	public String dbType(){
        // Returns one of three labels, or an empty string for any other product or when metadata
        // fails, in which case workOnKeys leaves names unquoted.
        String type = "";
        try {
            String databaseProductName = connection.getMetaData().getDatabaseProductName();
            if (databaseProductName.equals("Microsoft SQL Server")){
                type = "SQLServer";
            }else if(databaseProductName.contains("MySQL")){
                type = "MySQL";
            }else if(databaseProductName.contains("Oracle")){
            	type = "Oracle";
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        return type;
	}


	/*这里主要是为了加上关键字字段的符号
	 * */
	public String workOnKeys(String keyString){
		String newkeyString = keyString;
		// Queries connection metadata on every call, so each quoted name costs a metadata lookup.
		String dbType = dbType();
		if(dbType.equals("SQLServer"))
			newkeyString = ("[" + keyString + "]");
		else if(dbType.equals("MySQL"))
			newkeyString = ("`" + keyString + "`");
		else if(dbType.equals("Oracle"))
			newkeyString = ("\"" + keyString + "\"");
		
		return newkeyString;
	}
	
	/*判斷某一個表名或者字段名是否是關鍵字,若只對錶名感興趣, 可以用正則表達式來匹配, 方便的多*/
	public boolean isKey(String word) {
		boolean isKey = false;
		// The word must be non-empty, since its first character is taken directly.
		String indexStr = word.substring(0, 1);
		// 如果不是以字母開頭, 都不算關鍵字
		if ((indexStr.charAt(0) >= 'A' && indexStr.charAt(0) <= 'Z')|| (indexStr.charAt(0) >= 'a' && indexStr.charAt(0) <= 'z')){
			// Non-letters skip the lookup and count as non-keywords. Example: "Order" selects
			// group "o", and the case-insensitive compare matches "ORDER".
			String[] keywords = keyList.get(indexStr.toLowerCase());
			if (keywords.length != 0) {
				for (int i = 0; i < keywords.length; i++) {
					if (keywords[i].toLowerCase().equals(word.toLowerCase())) {
						isKey = true;
						break;
					}
				}
			}
		} 
		return isKey;
	}
	
	
	/*
	考慮到在處理record_buffer中的某個元素生成sql語句時,需要考慮它對應的表在相同的組中是否有其他的record
	與之有主鍵衝突, 所以需要桶中的record_buffer作爲參數
	 record_Buffers: targetTable最終檢測到的record的buffers, 後面需要將sql語句中的參數替換成問號,使其成爲參數化SQL
	 */
	public void parseSQL(ArrayList<Record_Buffer> record_Buffers) throws SQLException{
		//record_buffer:targetTable所對應的所有記錄,這一步主要是爲了parse各個record,以生成 insert、
		//update等sql語句所需的值
		
		boolean[] conflict = hasConflict(record_Buffers);
		
		// conflict[i] is aligned by index with record_Buffers, so the list must not change between
		// hasConflict and this loop.
		for(int i=0;i<record_Buffers.size();i++){
			Record_Buffer oneRecord = record_Buffers.get(i);
			
			String record_xpath = oneRecord.getXpath();//targetTable的子節點record的xpath
			//根据record的xpath是否是record的fromPath 以及record有没有标志flag(即需不需要导入)
			if(record_xpath.equals(fromPath) && oneRecord.getFlag(this.flag_position)){
				
				//根据是否冲突进行不同的操作
				if(conflict[i]){//与数据库中已有记录主键冲突,应该用update来处理
					// A conflicting record in skip mode produces nothing at all.
					if((isSkip==false) && isUpdate)
						updateSQL(oneRecord);
				}
				else{
					insertSQL(oneRecord);
				}
			}
		}
	}
	
	
	//若数据库中已存在相同主键值的记录,则conflict[i]为true, 否则为false
	//将record_Buffers中的 所有 与数据库已有记录主键重复的记录都找到
	private boolean[] hasConflict(ArrayList<Record_Buffer> record_Buffers)throws SQLException {
		
		boolean[] conflict = new boolean[record_Buffers.size()]; 
		
		for(int i=0;i<conflict.length;i++)
			conflict[i]=false;
		
		/*若該表沒有主鍵, 則它的所有record都可以insert,所以直接返回*/
		if(this.primaryKeysInfo.size()==0)
			return conflict;
		
		String SQL = ""; 
		
		/*表名或者字段名可能是關鍵字, 需要加上關鍵字的符號*/
		String legal_TableName = this.tableName;
	
		/*前面以及加上關鍵字的符號了, 這裡需要加上where條件,即where主鍵=主鍵值*/
		String whereCondition = "";
		
		// The table name is quoted only if it is a keyword, but the key column names below are
		// always passed through workOnKeys.
		if(isKey(this.tableName))
			legal_TableName = workOnKeys(this.tableName);
			
		SQL = "select count(*) from " + legal_TableName;
	
		for (int i = 0; i < this.primaryKeysInfo.size(); i++) {
			String pk = this.primaryKeysInfo.get(i); //主鍵名稱
			pk = workOnKeys(pk);
			whereCondition += (pk + "=? and ");
		}
		
		// Removes the trailing "and " and leaves a space, e.g. "[id]=? and [k]=? and " becomes
		// "[id]=? and [k]=? ".
		whereCondition = whereCondition.substring(0,whereCondition.length() - 4);//去掉最後一個"and "
		SQL += (" where " + whereCondition);
		
		/*找到主鍵字段的SQL查詢語句*/
		if(prepareStatement == null)
			prepareStatement = connection.prepareStatement(SQL);
		
		for (int i = 0; i < record_Buffers.size(); i++) {

			Record_Buffer record = record_Buffers.get(i);//一个record

			// Records at other paths keep conflict=false.
			if (this.fromPath.equals(record.getXpath())) {
				
				HashMap<String, String> node_value = record.getNode_value();// 目標字段以及值的HashMap
				
				int count = 1; /* 這個需要指定, 主鍵字段的索引, 需要與SQL語句中的問號一一對應*/
				for (int j = 0; j < this.primaryKeysInfo.size(); j++) {
					String pk = this.primaryKeysInfo.get(j); //主鍵名稱
					
					String sourceFieldPath = this.mappingFields.get(pk); //pk對應的源字段
					String sourceFieldName = sourceFieldPath.substring(sourceFieldPath.lastIndexOf('/') + 1); 
					
					String fieldValue = node_value.get(sourceFieldName);//value1
					
					// Key values are bound as strings in primaryKeysInfo order, matching the "?"
					// order in the WHERE clause.
					prepareStatement.setString(count, fieldValue);
					count++;
				}
				
				// count(*) always returns one row, so next() is called without checking its
				// result.
				ResultSet rt = prepareStatement.executeQuery();
				rt.next();
				int num = rt.getInt(1);
				if (num > 0) // 说明存在冲突
					conflict[i]= true;
				
			}
		}
		
		return conflict;
	}
	

	
	/*在建buffer之前,判断在buffer中添加record,是否有重复的数据, 1. 表没有主键 2.当前表中已经有了带有相同主键值的数据
	 * 注意如果是一个record的多个字段缺失,我们添加的也应该是后面n条完整的记录;
	 * 这里的 record_Buffers 是刚刚找到record或者记录被null冲掉后的record_buffers;
	 *  */
	public void solve_conflictInBuffers(ArrayList<Record_Buffer> record_Buffers, Record_Buffer record){
		
		/*若該表沒有主鍵, 则它的所有record都可以insert,所以直接返回*/
		if(!this.fromPath.equals(record.getXpath()) || this.primaryKeysInfo.size()==0)
			return;
		
		// Key names and values of the incoming record, in primaryKeysInfo order, to compare with
		// each buffered record.
		String[] pk_sourceNames = new String[this.primaryKeysInfo.size()];//存放主键字段所对应的源字段名称
		String[] pk_sourceValues = new String[this.primaryKeysInfo.size()]; //存放主键字段所对应的源字段值
				
		HashMap<String, String> node_value = record.getNode_value();
		
		
		for (int i = 0; i < this.primaryKeysInfo.size(); i++) {
			String pk = this.primaryKeysInfo.get(i); //主鍵名稱
			
			String sourceFieldPath = this.mappingFields.get(pk);//pk对应的源字段的路径
			String sourceFieldName = sourceFieldPath.substring(sourceFieldPath.lastIndexOf('/') + 1); 
			pk_sourceNames[i] = sourceFieldName;
			
			String pk_value = node_value.get(sourceFieldName);
			pk_sourceValues[i] = pk_value;
		}
		
		
		// Stops at the first same-path record whose key values all match; later duplicates are not
		// examined.
		for (int i = 0; i < record_Buffers.size(); i++) {
			Record_Buffer tempRecord = record_Buffers.get(i);

			if (this.fromPath.equals(tempRecord.getXpath())) {
				
				HashMap<String, String> temp_node_value = tempRecord.getNode_value();
				
				boolean allEqual = true;
				
				for(int j=0;j<pk_sourceNames.length;j++){

					String pk_value = temp_node_value.get(pk_sourceNames[j]);
					
					// Each compared record must carry every key's source value, since the buffered
					// value is dereferenced directly.
					if(!pk_value.equals(pk_sourceValues[j])){
						allEqual = false;
						break;
					}
				}
				
				// If both isSkip and isUpdate are true, both records are unflagged; with the
				// constructor defaults exactly one of them applies.
				if(allEqual){//现在有主键重复的问题
					if(this.isSkip)
						record.setFlag(flag_position, false);//需要跳过该record,既当前record
					
					if(this.isUpdate)//需要更新,既之前的tempRecord
						tempRecord.setFlag(flag_position, false);
					
					return;
				}
					
			}
		}
		
		return;

	}
	

	//各个类别的setter
	//设置表中各个字段的映射源xpath
	public void setMappingFields(HashMap<String, String> mappingFields) {
		// Must be called before parseSQL, hasConflict or solve_conflictInBuffers, which
		// dereference this map.
		this.mappingFields = mappingFields;
	}
	
	//设置该节点在WPT中对应的flag_position
	public void setFlag_position(int position) {
		// Must match the flag index used by the record buffers.
		this.flag_position = position;
	}
	
	// 添加目标字段
	public void addTargetField(String field) {
		// Call order sets column order; the same name added twice yields a duplicate column and
		// value.
		targetFields.add(field);
	}
	
	/*getter*/
	
	public ArrayList<Object[]> getSqls_insert() {
		// Returns the live list, so changes by the caller affect this object.
		return sqls_insert;
	}
	
	public ArrayList<Object[]> getSqls_update() {
		// Same live-list behaviour as getSqls_insert.
		return sqls_update;
	}
	
	/*********清空所有sqls_insert以及sqls_update的内容*********/
	public void clearSqls_insert(){
		// Empties the list in place, which also empties any list already returned by the getter.
		sqls_insert.clear();
	}
	
	public void clearSqls_update(){
		sqls_update.clear();
	}
	
	/**
	 * Example: fields [id, order] where order is a keyword give "INSERT INTO t(id,[order])
	 * VALUES(?,?)" for the bracket-quoting type; expects at least one target field.
	 */
	public String get_insert_prepareSQL(){
			String prepareSQL = ""; 
			
			/*表名或者字段名可能是關鍵字, 需要加上關鍵字的符號*/
			String legal_TableName = this.tableName;
			
			String values = ""; //包含"?"
			if(isKey(this.tableName))
				legal_TableName = workOnKeys(this.tableName);
			
			prepareSQL = "INSERT INTO " + legal_TableName + "(";
			
			for(int i = 0; i < targetFields.size(); i++){
				String fieldName = targetFields.get(i);
				
				String legal_fieldName = fieldName;
				if(isKey(fieldName))
					legal_fieldName = workOnKeys(fieldName);
				
				prepareSQL += (legal_fieldName + ","); //前半部分的sql語句
				values += "?,";//后半部分的 ?, ?, ...
			}
			
			prepareSQL = prepareSQL.substring(0, prepareSQL.length() - 1);//去掉最後一個逗號
			values = values.substring(0, values.length()-1);//去掉最後一個逗號
			
			prepareSQL += (") VALUES(" + values + ")");
			
			return prepareSQL;
			
	}
	
	/**
	 * Example: fields [id, name, age] with key id give "UPDATE t SET name=?,age=? where id=? ",
	 * matching the row order from updateSQL.
	 */
	public String get_update_prepareSQL(){
		
		String prepareSQL = ""; 
		
		/*表名或者字段名可能是關鍵字, 需要加上關鍵字的符號*/
		String legal_TableName = this.tableName;

		String setValue = ""; //包含 "?"字段
		String whereCondition = "";
		
		if(isKey(this.tableName))
			legal_TableName = workOnKeys(this.tableName);
		
		prepareSQL = "UPDATE " + legal_TableName + " SET ";
		
		for(int i = 0; i < targetFields.size(); i++){
			String fieldName = targetFields.get(i);
			
			String legal_fieldName = fieldName;
			if(isKey(fieldName))
				legal_fieldName = workOnKeys(fieldName);
			
			if(primaryKeysInfo.contains(fieldName)){//当前字段是主键,放到where子句的位置
				whereCondition += (legal_fieldName + "=?" + " and ");
			}
			else
				setValue += (legal_fieldName + "=?,");//set子句的 name=?, ...
		}
		
		// Expects at least one non-key target field, since the trailing comma is cut
		// unconditionally.
		setValue = setValue.substring(0, setValue.length() - 1);//去掉最後一個逗號
		
		// Cut only when a key field exists, because the WHERE part may be empty.
		if(!whereCondition.isEmpty())
			whereCondition = whereCondition.substring(0, whereCondition.length() - 4);//去掉最後一个"and "
		
		prepareSQL += (setValue + " where " + whereCondition);
		
		return prepareSQL;
		
	}
	

}

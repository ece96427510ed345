/*
 * Describes a relational-database export target whose columns are dbName/table/field paths,
 * together with connection settings and incoming connection points (ins) that tie source columns
 * to target columns. write2DB runs the export. It collects properties, per-table field mappings,
 * target field types read from live database metadata, and the source record path for each table.
 * It rejects any table that has mapped fields but no link on its table node, then hands everything
 * to XML2RDB and returns the flag that call sets. getXQueryStatement produces the query that feeds
 * this export: it either reads the flow's input source directly or reuses the preceding
 * expression's query and result variable.
 */
package xdbc.trans.expression;

import com.actionsoft.cc.Adapter;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javax.xml.xquery.XQResultSequence;

import xdbc.trans.adapters2.import2rdb.XML2RDB;
import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XExportDBColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XExportDBExpression extends XExpression {
	public static final int EXPORT_TYPE_DB_SQLSERVER = 0; // 数据库 sql server
	public static final int EXPORT_TYPE_DB_ORACLE = 1; // 数据库 oracle
	public static final int EXPORT_TYPE_DB_MYSQL = 2; // 数据库 mysql

	private String name;// 表名/视图名/xml文件/excel文件
	private String schema; // xml schema
	private ArrayList<XExportDBColumn> fields;   //输出
	private String connectionName;
	private String username;//用户名
	private String passwd;//密码
	private String dbName;//数据库名
	private String tableName;//目标表名
	private String url;//url
	private String uuid;//uuid
	private String driverClass;//驱动类名
	private String errorChoice;
	private String outputMethod;
	/**
	 * Must be set before getMappingFields, getTablePath or write2DB, since each loops over it;
	 * each name is also looked up as the column "dbName/name".
	 */
	private String[] array_tableName; //多表出数
	
	/**
	 * First column with exactly this path, or null.
	 */
	public XExportDBColumn getColumnByPath(String path) {
		for (int i = 0; i < fields.size(); i++) {
			XExportDBColumn column = fields.get(i);
			if (column.getPath().equals(path)) {
				return column;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSchema() {
		return schema;
	}

	public void setSchema(String schema) {
		this.schema = schema;
	}

	public ArrayList<XExportDBColumn> getFields() {
		return fields;
	}

	public void setFields(ArrayList<XExportDBColumn> fields) {
		this.fields = fields;
	}

	public String getConnectionName() {
		return connectionName;
	}

	public void setConnectionName(String connectionName) {
		this.connectionName = connectionName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	
	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driveClass) {
		this.driverClass = driveClass;
	}
	
	public String getErrorChoice() {
		return errorChoice;
	}

	public void setErrorChoice(String errorChoice) {
		this.errorChoice = errorChoice;
	}

	public String getOutputMethod() {
		return outputMethod;
	}

	public void setOutputMethod(String outputMethod) {
		this.outputMethod = outputMethod;
	}

	public String[] getArray_tableName() {
		return array_tableName;
	}

	public void setArray_tableName(String[] array_tableName) {
		this.array_tableName = array_tableName;
	}

	/**
	 * Matches the target column by reference (==), not equals, and returns the first such point or
	 * null.
	 */
	public XConnectionPointExpression getConnectPoint(XExportDBColumn oneColumn){
		for(int i = 0;i<ins.size();i++){
			XConnectionPointExpression tempPoint = ins.get(i);
			if(tempPoint.getToColumn() == oneColumn)
				return tempPoint;
		}
		return null;
	}
	
	//关系型数据出数属性值，供后台调用
	public Properties getProperties() {
		// Properties.setProperty rejects null values with NullPointerException, so each of these
		// fields must be set before this call.
		Properties properties = new Properties();//返回关系型数据出数部分属性值
		properties.setProperty("dbName", dbName);
		properties.setProperty("driverClass", driverClass);
		properties.setProperty("url", url);
		properties.setProperty("userName", username);
		properties.setProperty("password", passwd);
		properties.setProperty("errorChoice", errorChoice);
		properties.setProperty("outputMethod", outputMethod);
		properties.setProperty("uuid", uuid);
		
		// Takes the parent of a three-segment field path, e.g. "mydb/orders/id" gives
		// "mydb/orders"; with several fields the last one in the list decides, and with none the
		// value stays "".
		String selectedNode = "";
		for(int i=0;i<fields.size();i++){
			String path = fields.get(i).getPath();
			String[] parts = path.split("/");
			if(parts.length == 3){
				selectedNode = path.substring(0, path.lastIndexOf("/"));
			}
		}
		properties.setProperty("selectedNode", selectedNode);
		
		return properties;
	}

	/**
	 * 获取关系型数据库字段的映射关系，用来更新后台的mappingFields
	 * 
	 */
	public HashMap<String, HashMap<String, String>> getMappingFields(){
		//获取 关系型属性名和字段名
		HashMap<String, HashMap<String, String>> mappingFields = new HashMap<String, HashMap<String, String>>();
		// 提前放置好key-value
		for (int i = 0; i < array_tableName.length; i++) {
			// Pre-seeding gives every listed table a map, even an empty one; write2DB relies on
			// this to tell tables with no mapped fields apart.
			HashMap<String, String> mapping = new HashMap<String, String>();
			mappingFields.put(array_tableName[i], mapping);
		}
		for (int i = 0; i < ins.size(); i++) {
			XConnectionPointExpression oneConnectionPoint = ins.get(i);
			XDatasourceColumn fromColumn = (XDatasourceColumn) oneConnectionPoint.getFromColumn();
			String fromPath = fromColumn.getPath(); // XML端属性
			XExportDBColumn toColumn = (XExportDBColumn) oneConnectionPoint.getToColumn();
			String toPath = toColumn.getPath(); // 数据库中的路径
			String[] toPath_array = toPath.split("/");
			// Only field-level links are kept; table-node links have two segments and are handled
			// by getTablePath. e.g. "/root/row/amt" linked to "mydb/orders/amount" gives
			// mappingFields["orders"]["amount"] = "/root/row/amt".
			if (toPath_array.length == 3) {
				String currentTableName = toPath_array[1];
				HashMap<String, String> mapping = mappingFields.get(currentTableName);
				String fieldName = toPath_array[2];
				mapping.put(fieldName, fromPath);//属性——字段
			}
		}
		return mappingFields;
	}

	// 目标字段的类型
	public HashMap getField2Type() {

		HashMap field2Type = new HashMap();

		// The connection is opened from the uuid binding and closed in finally, together with the
		// last result set.
		Adapter.DB db = null;
		Connection connection = null;
		DatabaseMetaData metaData = null;
		ResultSet rs = null;

		try {
			// 建立数据库连接
			db = Adapter.DB.binding(uuid);
			connection = db.open();

			metaData = connection.getMetaData();

			for (int i = 0; i < ins.size(); i++) {
				XConnectionPointExpression oneConnectionPoint = ins.get(i);
				XDatasourceColumn fromColumn = (XDatasourceColumn) oneConnectionPoint.getFromColumn();
				String fromNode = fromColumn.getPath(); // 来源结点
				XExportDBColumn toColumn = (XExportDBColumn) oneConnectionPoint.getToColumn();
				String toNode = toColumn.getPath(); // 目标结点
				String fieldType = toColumn.getType(); // 目标字段类型

				// 查询字段类型的语句
				String tablePath = toNode.substring(0, toNode.lastIndexOf("/"));
				// Trace for toNode "mydb/orders/amount": tablePath "mydb/orders", tableName
				// "orders", then toNode becomes "orders/amount" and toField "amount".
				String tableName = tablePath.substring(tablePath.lastIndexOf("/") + 1);
				toNode = toNode.substring(tablePath.lastIndexOf("/") + 1);
				String toField = toNode.substring(toNode.lastIndexOf("/") + 1);

				try {
					// Null catalog and schema arguments match the table in any schema. A failure
					// here is only printed, and the column keeps its declared type from toColumn.
					rs = metaData.getColumns(null, null, tableName, null);

					// 取第一个同名字段的类型，键为来源结点
					while (rs.next()) {

						String columnName = new String(rs.getString("COLUMN_NAME"));

						String typeStr = rs.getString("TYPE_NAME");

						if (toField.equals(columnName)) {

							fieldType = typeStr; // 目标字段类型
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Keyed by source path, so two links from the same source column overwrite each
				// other; if no database column matched, the declared type is stored.
				field2Type.put(fromNode, fieldType);
			}
		} catch (Exception e) {
			// A failure to bind or open the connection is only printed, and whatever entries were
			// already collected are returned.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		return field2Type;

	}

	// tableName xml 中所有结点对应对应的新的 XML 的路径
	public HashMap<String, String> getTablePath() {
		// Maps each table name to the source path linked to its table-node column
		// ("dbName/table"); tables whose table node has no link are left out of the map.
		HashMap<String, String> tablePath = new HashMap<String, String>();
		for (int i = 0; i < array_tableName.length; i++) {
			String toPath = dbName + "/" + array_tableName[i];
			XExportDBColumn tempColumn = getColumnByPath(toPath);
			XConnectionPointExpression connectionPoint = getConnectPoint(tempColumn);
			if (connectionPoint == null) // 表结点没有连线: 没有记录结点
				continue;
			XDatasourceColumn fromColumn = (XDatasourceColumn) connectionPoint.getFromColumn();
			String fromPath = fromColumn.getPath();
			tablePath.put(array_tableName[i], fromPath);
		}
		return tablePath;
	}

	// 写入关系数据库
	public boolean write2DB(XQResultSequence data, String log_dir, StringBuffer log) throws Exception {

		// 获取本关系型数据库下的所有属性(包含参数和映射关系)
		Properties properties = getProperties();
		properties.setProperty("logPath", log_dir);

		// 关系型数据库字段的映射关系
		HashMap<String, HashMap<String, String>> mappingFields = getMappingFields();

		// 目标字段的类型
		HashMap xpath2Type = getField2Type();

		// tableName xml中所有结点对应对应的临时XML中的路径
		HashMap<String, String> tablePath = getTablePath();
		// 没有记录结点的表: 没有映射字段则不导入, 有则无法导入
		for (int i = 0; i < array_tableName.length; i++) {
			// For tables with no record path, the table's mapping is removed from mappingFields. A
			// removed map with entries means fields are mapped but rows cannot be located, so the
			// method throws. An empty map is simply dropped, and that table is skipped.
			HashMap<String, String> mapping = tablePath.containsKey(array_tableName[i]) ? null : mappingFields.remove(array_tableName[i]);
			if (mapping != null && !mapping.isEmpty())
				throw new Exception("表[" + array_tableName[i] + "]的表结点没有连线");
		}
		// 根据以上信息生成XML2RDB对象
		XML2RDB xml2rdb = new XML2RDB(data, properties, mappingFields, xpath2Type, tablePath);

		// 导出,执行
		Boolean[] flag = new Boolean[1];
		// import2Database reports success through flag[0], which the return unboxes.
		xml2rdb.import2Database(log, flag);
		
		return flag[0];

	}

	/**
	 * An export is a sink, so it links no successors; this also keeps the base version's
	 * outs.get(0) from running.
	 */
	@Override
	public void setNextExpression() {
		// 出数节点没有后续算子
	}

	@Override
	public String getXQueryStatement() throws Exception {

		// With no predecessor, the query reads the flow's input directly. e.g. a database input
		// named "src" with table "t" and catalog "mydb" gives let $v :=
		// <mydb>{collection("src:t:select * from t")}</mydb>.
		if (this.prev.isEmpty()) {
			resultVal = XQueryVariableManager.createVal();

			// let $r := doc("///" || request:get-uploaded-file-name("myfile")
			// || ".xml")/mydb

			// <mydb> { collection("xxx:table:select * from table") }</mydb>

			String xquery = "";
			XInputDatasourceExpression input = (XInputDatasourceExpression) this.context.getFrom();
			if (input.isDatabase() || input.isExcel()) {
				String SQL = "select * from " + input.table;//excel 也这样处理？
				String collection = "<" + input.catalog + ">{" + "collection(\""
						+ input.name + ":" + input.table + ":" + SQL + "\")}</" + input.catalog + ">";
				xquery = "let " + resultVal + " := " + collection;

			} else if (input.isCSV()) {
				XCSVInputExpression csvExp = (XCSVInputExpression)input;
				String doc = "doc(\"///" + csvExp.getTempFilePath() + "\")";
				xquery = "let " + resultVal + ":=" + doc;
				
			} else if (input.isXML()) {
				// XML input is read with doc() on the VFS URL path of the input's uuid joined to
				// its file path.
				String urlStr = getURL(input.getUuid());
				String doc = "doc(\"" + urlStr + "/" + input.getFilepath() + "\")";
				xquery = "let " + resultVal + " := " + doc;

			} else {
				throw new Exception("error: 不能识别数据源类型[" + input.getInputType() + "]");
			}
			return xquery;

		} else {
			// Only the first predecessor is used; its query and result variable are passed through
			// unchanged, so this node adds no XQuery of its own.
			XExpression preOperation = this.prev.get(0);
			String xquery = preOperation.getXQueryStatement();
			resultVal = preOperation.getResultVal();

			return xquery;
		}
	}

}

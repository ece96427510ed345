/*
 * Reads a two-column table into a key-to-value map over plain JDBC. Query takes every setting from
 * a Properties object: driver, url, username, password, dbName, tablename, field1 and field2. It
 * opens a connection, switches database with a "use" statement, selects the two fields, and closes
 * the connection once the query step has been reached.
 */
package xdbc.trans.documentmodel.xmloperation;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Properties;

/**
 * Each instance holds its own connection, statement and result set; Query closes them when done.
 */
public class Conn {

	private Connection con;
	private Statement statement;
	private ResultSet res;

	private Connection getConnection(Properties properties) throws IOException {

		try {
			String drviver = properties.getProperty("driver");
			String url = properties.getProperty("url");
			String user = properties.getProperty("username");
			String pwd = properties.getProperty("password");
			Class.forName(drviver);
			// A driver or connection failure reaches the caller as an IOException.
			con = DriverManager.getConnection(url, user, pwd);
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		} catch (SQLException e) {
			throw new IOException(e);
		}
		return con;
	}

	public HashMap Query(Properties properties) throws IOException {
		Conn conn = new Conn();
		con = conn.getConnection(properties);
		String field1 = properties.getProperty("field1");
		String field2 = properties.getProperty("field2");
		String table_name = properties.getProperty("tablename");
		String useStr = "use " + properties.getProperty("dbName");
		// For field1 "id", field2 "name" and tablename "t", the query is "select id ,name from t".
		String selectSql = "select " + field1 + " ," + field2 + " from " + table_name;
		HashMap m_hashmap = new HashMap();
		
		try {
			statement = con.createStatement();// 创建Statement对象
			statement.execute(useStr);
			res = statement.executeQuery(selectSql); // 返回结果
			
		} catch (SQLException e) {
			// The connection is closed before the failure is rethrown as an IOException.
			close();
			throw new IOException(e);
		}
		try {
			while (res.next()) // 进行结果分析
			{
				String key = res.getString(field1);
				String value = res.getString(field2);
				// Rows with a null key are skipped, and a repeated key keeps the value of the last
				// row read.
				if (key != null) {
					m_hashmap.put(key, value);
				}
			}
		} catch (SQLException e) {
			// A failure while reading rows is printed, and the rows gathered before it are still
			// returned.
			e.printStackTrace();
		} finally {
			close();
		}

		return m_hashmap;
	}

	// 关闭连接; its statement and result set are closed with it.
	private void close() throws IOException {
		try {
			con.close();
		} catch (SQLException e) {
			throw new IOException(e);
		}
	}

}

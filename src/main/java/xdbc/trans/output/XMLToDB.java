/*
 * Copies records from an XML string into one database table. writeToDB reads the connection and
 * selection settings, loads the table's column types from JDBC metadata, parses the XML with JDOM,
 * and selects record elements with an XPath built from the configured node path. It then inserts
 * one row per record. element2sql turns a record's child elements into a parameterised insert and
 * refills the sqlParams field, which writeToDB then binds in order, so element2sql must run just
 * before each statement is prepared.
 */
package xdbc.trans.output;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;
import org.xml.sax.InputSource;

import xdbc.trans.utils.XMLException;

public class XMLToDB {
	private String driverClassName;
	private String jdbcUrl = "";
	private String userName = "";
	private String passWord = null;
	private String catalog = "";
	private String table = "";
	private Properties mapping = new Properties();
	private Hashtable fieldTypeMapping = new Hashtable();//key-fieldName. value-fieldType
	private Connection connection;
	private String nodePath;
	
	/**
	 * Holds the last statement built by element2sql; its placeholders line up one to one with
	 * sqlParams.
	 */
	private String sql;
	/**
	 * Values for the placeholders of sql, in column order: a String, a byte array for binary
	 * columns, or null when a hex value could not be decoded.
	 */
	private List<Object> sqlParams = new ArrayList<Object>();
	
	/**
	 * 
	 * @param xml //the xml string to pass into database
	 * @param pros //used to init database
	 * @param fieldMapping //the record mapping between xml and table
	 * @throws XMLException
	 */
	public void writeToDB(String xml,Properties pros,Properties fieldMapping) throws XMLException{
		parseProperties(pros);
		mapping = fieldMapping;
		try {
			Class.forName(driverClassName);
			// The transfer runs only when no open connection is held; otherwise the call writes
			// nothing, and the finally block closes the held connection.
			if(connection ==null|| connection.isClosed()){         //no open connection yet
				connection = DriverManager.getConnection(jdbcUrl,userName,passWord);
				//get table metadata
				// without a catalog, the columns of the connection's current catalog
				ResultSet rs = connection.getMetaData().getColumns(catalog!=null&&!catalog.equals("")?catalog:connection.getCatalog(),null,table,"%");
				while(rs.next()){
					// In JDBC column metadata, column 4 is the column name and column 6 the type
					// name, so lookups by mapped name must match the case the driver reports.
					fieldTypeMapping.put(rs.getString(4),rs.getString(6));
				}
				rs.close();
				Statement stmt = connection.createStatement();
				// Switches catalog on the same connection, so the prepared inserts below address
				// the table in it.
				if (catalog!=null&&!catalog.equals(""))stmt.execute("use "+catalog);
				StringReader reader = new StringReader(xml);   //read the XML string
				InputSource source = new InputSource(reader);

				SAXBuilder build = new SAXBuilder();
				// Turns off external entities and external DTD loading, so parsing reads only the
				// given string.
				build.setFeature("http://xml.org/sax/features/external-general-entities", false);
				build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				build.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				Document data = build.build(source);
				Element root = data.getRootElement();
				if(nodePath!=null&&!nodePath.equals("")){
					// Makes the configured path absolute from the document root; for example,
					// data/record becomes /data/record, which matches each record child of a data
					// root.
					nodePath = "/"+nodePath;
					List recordList = XPath.selectNodes(root,nodePath);//get the list of node which is selected by the user
					// An XPath that matches nothing is treated as an error, not as an empty
					// import.
					if(recordList.size()==0){
						throw new XMLException("selectedNode does not exist!");
					}
					Iterator recordItor = recordList.iterator();
					while(recordItor.hasNext()){
						Element recordElement = (Element)recordItor.next();  //get current record node
						sql = element2sql(recordElement);  //parse the current record node into sql scripts
						// A null statement means the record had no child elements, so the record
						// is skipped.
						if(sql!=null){
							PreparedStatement pstmt = connection.prepareStatement(sql);
							for(int i=0;i<sqlParams.size();i++){
								Object param = sqlParams.get(i);
								// A null parameter comes from hexToBytes rejecting a binary value;
								// the statement is closed before the error, which the catch below
								// wraps in XMLException.
								if(param==null){
									pstmt.close();
									throw new SQLException("invalid hexadecimal value");
								}else if(param instanceof byte[]){
									pstmt.setBytes(i+1,(byte[])param);
								}else{
									// Every non-binary value, including the 1 or 0 from bit
									// columns, is bound as a string, so conversion to the column
									// type is left to the driver.
									pstmt.setString(i+1,(String)param);
								}
							}
							pstmt.executeUpdate();
							pstmt.close();
						}
					}
					stmt.close();
					connection.close();
					return;
				}else{
					throw new XMLException("selectedNode is null!");
				}
			}
		} catch (ClassNotFoundException e) {
			throw new XMLException(e);
		} catch (SQLException e) {
			throw new XMLException(e);
		} catch (JDOMException e) {
			throw new XMLException(e);
		} catch (IOException e) {
			throw new XMLException(e);
		} finally {
			try {
				if (connection != null) connection.close();  //also on failure, so the next call opens its own
			} catch (SQLException e) {
			}
		}
		
	}

	/**
	 * @param node
	 * @return the insert sql scripts corresponding the xml record node
	 */
	private String element2sql(Element node) {
		// For example, a record with children Product_ID and ProductName mapped to ProductID and
		// ProductName gives insert into products (ProductID,ProductName) values (?,?); unmapped or
		// empty children add nothing.
		String sqlStmt = "insert into "+table+" (";
		String values = " values (";
		boolean firstField = true;
		boolean firstValue = true;
		// Replaced rather than cleared, so after each call the list holds only this record's
		// values for writeToDB to bind.
		sqlParams = new ArrayList<Object>();
		List fieldList = node.getChildren();
		if(fieldList.size()==0) return null;
		Iterator fieldItor = fieldList.iterator();
		while(fieldItor.hasNext()){
			Element fieldElement = (Element)fieldItor.next();
			String nameInXML = fieldElement.getName().trim();
			
			String value = fieldElement.getTextTrim();
			
			String nameInDB = mapping.getProperty(nameInXML);//get the coresponding field name in db.
			
			//build the column list and values from <fieldNameInXML + fieldValue>
			if(nameInDB!=null&&!nameInDB.equalsIgnoreCase("")&&value!=null&&!value.equalsIgnoreCase("")){
				if(firstField){
					sqlStmt = sqlStmt+nameInDB;
					firstField = false;
				}else{
					sqlStmt = sqlStmt+","+nameInDB;
				}
				
				// Null when the mapped name is not among the table's columns as reported by the
				// metadata; the value then stays a string.
				String type = (String) fieldTypeMapping.get(nameInDB);
				Object param = value;
				if(RDBField.isBinary(type)){
					// Binary columns take the text as hexadecimal digits; for example, 0aff
					// becomes the two bytes 0x0A and 0xFF.
					param = hexToBytes(value);
				}else if(RDBField.isBit(type)){
					// Only true and false, in any letter case, are translated; other text such as
					// 1 is passed on as it is.
					if(value.equalsIgnoreCase("true")){
						param = "1";
					}else if(value.equalsIgnoreCase("false")){
						param = "0";
					}
				}
				sqlParams.add(param);
				if(firstValue){
					values = values+"?";
					firstValue = false;
				}else{
					values = values+",?";
				}
			}
		}//while end
		return sqlStmt+")"+values+")";
	}
	
	/**
	 * Decodes two hex digits per byte, high digit first. An odd length gets a leading zero, so ABC
	 * is read as 0ABC and gives 0x0A, 0xBC. Returns null if any character is not a hex digit,
	 * including the x of a 0x prefix.
	 */
	private static byte[] hexToBytes(String hex){
		if(hex.length()%2!=0) hex = "0"+hex;
		byte[] bytes = new byte[hex.length()/2];
		for(int i=0;i<bytes.length;i++){
			int high = Character.digit(hex.charAt(2*i),16);
			int low = Character.digit(hex.charAt(2*i+1),16);
			if(high<0||low<0) return null;
			bytes[i] = (byte)((high<<4)|low);
		}
		return bytes;
	}
	
	/**
	 * init the database connection infos
	 * @param info
	 */
	private void parseProperties(Properties info){
		// propertyNames also includes any defaults of the Properties object, and keys are matched
		// regardless of case.
		Enumeration allKeys = info.propertyNames();
		while (allKeys.hasMoreElements()){
			String key = (String) allKeys.nextElement();
			String value= info.getProperty(key);
			// Empty values are skipped, so the field keeps its earlier value, which on the first
			// call is its initial value.
			if (value==null||value.equals("")){
				continue;
			}
			else if (key.equalsIgnoreCase("driverName")){
				driverClassName = value;
			}
			else if (key.equalsIgnoreCase("url")){
				jdbcUrl = value;
			}
			else if (key.equalsIgnoreCase("user")){
				userName = value;
			}
			else if (key.equalsIgnoreCase("password")){
				passWord = value;
			}
			else if (key.equalsIgnoreCase("catalogName")){
				catalog = value;
			}
			else if (key.equalsIgnoreCase("tableName")){
				table = value;
			}
			else if (key.equalsIgnoreCase("selectedNode")){
				nodePath = value;
			}
		}
	}
	
	/**
	 * Only opens a connection and prints its catalog; it does not call writeToDB.
	 */
	public static void main(String[] args) {
		Properties config = new Properties();
		config.setProperty("driverName", "oracle.jdbc.driver.OracleDriver");
		config.setProperty("url","jdbc:mysql://192.168.130.223:3306/test");
		config.setProperty("user","scott");
		config.setProperty("password","tiger");
		config.setProperty("catalogName","csvdb");
		config.setProperty("tableName","products");
		config.setProperty("selectedNode","data/record");
		Properties fieldMapping = new Properties();
		fieldMapping.setProperty("Product_ID", "ProductID");
		fieldMapping.setProperty("ProductName", "ProductName");
		fieldMapping.setProperty("SupplierID", "SupplierID");
		fieldMapping.setProperty("CategoryID", "CategoryID");
		
		try {
			 
			Class.forName("oracle.jdbc.driver.OracleDriver").newInstance(); 
			//get connection.
			Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@192.168.130.225:1521:orcl", "scott","tiger"); 
			System.out.println("DB is connected!");
			System.out.println(connection.getCatalog());
			connection.createStatement();
		} catch (SQLException e1) {
			e1.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
	}
}

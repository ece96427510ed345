/*
 * Checks XMLToDB.writeToDB and XML2DBHandler, which store each staff/person record of an XML
 * document as a row of staff_t through the element-to-column mapping in fieldMapping. Each test
 * loads hr.sql and export.sql first and then compares the table's rows, ordered by name, with Ann,
 * Bob and Cid.
 */
package xdbc.trans.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Before;
import org.junit.Test;
import org.xml.sax.XMLReader;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.utils.XMLException;

public class XmlToDbTest {
	/**
	 * Maps each element name to a column of the same name; JUnit makes a new instance per test, so
	 * it is filled afresh in load.
	 */
	private Properties fieldMapping = new Properties();

	@Before
	public void load() throws Exception {
		FlowTestSupport.loadSql("hr.sql");
		FlowTestSupport.loadSql("export.sql");
		fieldMapping.setProperty("name", "name");
		fieldMapping.setProperty("dept", "dept");
		fieldMapping.setProperty("salary", "salary");
	}

	private static Properties pros() {
		Properties pros = new Properties();
		pros.setProperty("driverName", "com.mysql.cj.jdbc.Driver");
		pros.setProperty("url", FlowTestSupport.dbUrl());
		pros.setProperty("user", "xbus");
		pros.setProperty("password", "xbus");
		pros.setProperty("tableName", "staff_t");
		pros.setProperty("selectedNode", "staff/person");
		return pros;
	}

	@Test
	public void writeToDBStoresTheRecordsOfAnXmlFile() throws Exception {
		Properties pros = pros();
		// with the catalog named, and without it (the database of the url)
		for (String catalog : new String[] { FlowTestSupport.dbName(), "" }) {
			// export.sql is loaded again on each pass, and exactly the same three rows are
			// expected after the catalog-named write and after the empty-catalog one.
			FlowTestSupport.loadSql("export.sql");
			pros.setProperty("catalogName", catalog);
			new XMLToDB().writeToDB(FlowTestSupport.flow("data/emp.xml"), pros, fieldMapping);
			assertEquals("Ann,10,1500;Bob,20,900;Cid,10,1200", FlowTestSupport.rows("select * from staff_t order by name"));
		}
	}

	@Test
	public void failedWriteReachesTheCallerAndTheNextWriteStillRuns() throws Exception {
		XMLToDB db = new XMLToDB();
		try {
			// the table refuses a dept that is no number
			db.writeToDB("<staff><person><name>Dan</name><dept>ten</dept></person></staff>", pros(), fieldMapping);
			fail();
		} catch (XMLException e) {
		}
		// a document naming a DTD that is not at hand
		db.writeToDB(FlowTestSupport.flow("data/emp.xml").replace("<staff>", "<!DOCTYPE staff SYSTEM \"staff.dtd\"><staff>"), pros(), fieldMapping);
		assertEquals("Ann,10,1500;Bob,20,900;Cid,10,1200", FlowTestSupport.rows("select * from staff_t order by name"));
	}

	@Test
	public void handlerRunsTheInsertOfEachRecord() throws Exception {
		Hashtable typeMapping = new Hashtable();
		typeMapping.put("name", "varchar");
		typeMapping.put("dept", "int");
		typeMapping.put("salary", "int");
		Connection conn = DriverManager.getConnection(FlowTestSupport.dbUrl(), "xbus", "xbus");
		try {
			XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			// The handler issues its inserts through this Statement while the reader parses, so
			// the connection is closed only in finally after parse returns.
			reader.setContentHandler(new XML2DBHandler(conn.createStatement(), fieldMapping, typeMapping, "staff/person", "staff_t"));
			reader.parse(new File(FlowTestSupport.FLOWS, "data/emp.xml").toURI().toString());
		} finally {
			conn.close();
		}
		assertEquals("Ann,10,1500;Bob,20,900;Cid,10,1200", FlowTestSupport.rows("select * from staff_t order by name"));
	}
}

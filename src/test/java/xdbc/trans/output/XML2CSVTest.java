/*
 * Checks that XML2CSV writes the result of an XQuery over inline XML into a CSV file, shaped by a
 * schema string and Properties. write sets selectedNode and outputUrl, overlays name/value pairs
 * and runs the query on a new XBusDataSource connection. It then returns the file read as UTF-8.
 * The tests cover separators and quote characters, record levels, quote doubling, and failure on a
 * malformed schema or an unknown encoding.
 */
package xdbc.trans.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQPreparedExpression;

import org.junit.Test;

import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import xdbc.trans.utils.XMLException;

public class XML2CSVTest {
	/**
	 * The connection is kept in a field so that a test can inspect it after write throws.
	 */
	private XQConnection conn;

	private String write(String data, String schema, String... props) throws Exception {
		File out = File.createTempFile("xml2csv", ".csv");
		out.deleteOnExit();
		Properties p = new Properties();
		p.setProperty("selectedNode", "data/record");
		p.setProperty("outputUrl", out.getPath());
		// The varargs are read as name/value pairs, and a trailing name without a value is
		// ignored.
		for (int i = 0; i + 1 < props.length; i += 2)
			p.setProperty(props[i], props[i + 1]);
		conn = new XBusDataSource().getConnection();
		XQPreparedExpression exp = conn.prepareExpression(data);
		new XML2CSV().writeToCSV(exp.executeQuery(), exp, conn, schema, p);
		// The file is decoded as UTF-8 whatever the encoding property says.
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void writesHeaderAndRowsWithTheChosenSeparators() throws Exception {
		String csv = write("<data><record><id>1</id><name>Ann</name></record><record><id>2</id><name>Bob</name></record></data>",
				"<data><record><id/><name/></record></data>",
				"encoding", "UTF-8", "lineSeparator", "0D0A", "csvField", ";", "csvText", "'");
		// csvField ";" separates the fields and csvText "'" wraps each one. lineSeparator 0D0A
		// ends every line with \r\n. The header names the leaves of the schema record.
		assertEquals("'id';'name'\r\n'1';'Ann'\r\n'2';'Bob'\r\n", csv);
	}

	@Test
	public void subrecordRowsStartWithTheirLevel() throws Exception {
		String csv = write("<data><record><id>1</id><item><sku>a</sku><qty>5</qty></item><item><sku>b</sku><qty>7</qty></item></record></data>",
				"<data><record><id/><item><sku/><qty/></item></record></data>", "lineSeparator", "0A");
		// Each row starts with its level, unquoted: the record gives 1 with id 1, and each item
		// gives 2 with its sku and qty. The header lists the leaves id, sku and qty.
		assertEquals("\"id\",\"sku\",\"qty\"\n1,\"1\"\n2,\"a\",\"5\"\n2,\"b\",\"7\"\n", csv);
	}

	@Test
	public void aQuoteInsideAValueIsDoubled() throws Exception {
		String csv = write("<data><record><id>1</id><name>Ann \"Al, B\" Lee</name></record></data>",
				"<data><record><id/><name/></record></data>", "lineSeparator", "0A");
		// With the default comma and double quote, the inner quotes are doubled and the comma
		// stays inside the quoted field.
		assertEquals("\"id\",\"name\"\n\"1\",\"Ann \"\"Al, B\"\" Lee\"\n", csv);
	}

	@Test
	public void brokenSchemaEndsInXMLExceptionAndClosesTheConnection() throws Exception {
		try {
			// The schema lacks its closing </data>.
			write("<data><record><id>1</id></record></data>", "<data><record><id/></record>");
			fail();
		} catch (XMLException e) {
			// The connection must be closed even though writing failed.
			assertTrue(conn.isClosed());
		}
	}

	@Test
	public void unknownEncodingEndsInXMLException() throws Exception {
		try {
			write("<data><record><id>1</id></record></data>", "<data><record><id/></record></data>", "encoding", "UTF-9");
			fail();
		} catch (XMLException e) {
			// The message has to name the rejected encoding.
			assertTrue(e.getMessage(), e.getMessage().contains("UTF-9"));
		}
	}
}

/*
 * Runs the CSV filter flow through OperationEngineXBUS and checks that Ann and Cid are kept in
 * order without Bob, that no temporary file is left behind after either of two runs on one engine,
 * and that a missing CSV file's name appears in the exception message.
 */
package xdbc.trans.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.engine.OperationEngineXBUS;

public class CsvFlowTest {
	@Before
	public void bind() throws Exception {
		FlowTestSupport.bind();
	}

	@Test
	public void csvInputIsFilteredThroughATempXmlFileRemovedAfterwards() throws Exception {
		String tmpdir = System.getProperty("java.io.tmpdir");
		File dir = Files.createTempDirectory("csvflow").toFile();
		// java.io.tmpdir is set for the whole JVM, so it points at a fresh empty folder whose
		// entry count shows leftovers, and the finally block restores the old value for later
		// tests.
		System.setProperty("java.io.tmpdir", dir.getPath());
		try {
			OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("04_csv_filter.xmt"));
			String result = engine.doOperation(100);
			int ann = result.indexOf("<id >1</id><name >Ann</name><salary >1500</salary>");
			int cid = result.indexOf("<id >3</id><name >Cid</name><salary >1200</salary>");
			assertTrue(result, ann > 0 && cid > ann && !result.contains("Bob"));
			assertEquals(0, dir.list().length);
			// a second run on the same engine converts the file again
			assertEquals(result, engine.doOperation(100));
			assertEquals(0, dir.list().length);
		} finally {
			System.setProperty("java.io.tmpdir", tmpdir);
			dir.delete();
		}
	}

	@Test
	public void missingCsvFileIsReportedByName() throws Exception {
		try {
			new OperationEngineXBUS(FlowTestSupport.flow("04_csv_filter.xmt").replace("emp.csv", "none.csv")).doOperation(100);
			fail();
		} catch (Exception e) {
			assertEquals("can not find the file[none.csv]", e.getMessage());
		}
	}
}

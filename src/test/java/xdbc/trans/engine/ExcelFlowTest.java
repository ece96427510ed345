/*
 * Tests the Excel flows. Before each test, book.xls is written into a new temporary folder and
 * files.folder is bound to that folder. The flows are run through the engine and their rows are
 * compared. One test also queries the workbook directly through the XLS JDBC driver, using SQL
 * built by SQLPosition.
 */
package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import xdbc.jdbc.xls.store.XLSSchema;
import xdbc.trans.FlowTestSupport;
import xdbc.trans.expression.utils.SQLPosition;

public class ExcelFlowTest {
	private File folder;

	/** book.xls, sheet1: id, name, qty = (1, Ann, 5), (2, Bob, 12.5), (3, Cid, 10). */
	@Before
	public void makeWorkbook() throws Exception {
		// A new folder for each test, so the rename in missingWorkbookFailsTheFlow touches no
		// other test.
		folder = Files.createTempDirectory("xls").toFile();
		FlowTestSupport.workbook(folder);
		FlowTestSupport.bind("files.folder", folder.getAbsolutePath());
	}

	private static String rows(String flow) throws Exception {
		String result = new OperationEngineXBUS(FlowTestSupport.flow(flow)).doOperation(100);
		StringBuilder rows = new StringBuilder();
		// Each row element carries a blank before '>'. Each match is appended as id, name and qty
		// followed by a space, for example "1Ann5 ".
		Matcher m = Pattern.compile("<id >(.*?)</id><name >(.*?)</name><qty >(.*?)</qty>").matcher(result);
		while (m.find())
			rows.append(m.group(1)).append(m.group(2)).append(m.group(3)).append(' ');
		// The result has to contain an element named after the workbook.
		assertTrue(result, result.contains("<book.xls"));
		return rows.toString();
	}

	@Test
	public void excelInputGivesEverySheetRow() throws Exception {
		assertEquals("1Ann5 2Bob12.5 3Cid10 ", rows("05a_excel_input.xmt"));
	}

	@Test
	public void orderOnExcelSortsNumbersAsNumbers() throws Exception {
		// The expected order is qty descending as numbers: 12.5, 10, 5. Sorting the values as text
		// in descending order would have put "5" first.
		assertEquals("2Bob12.5 3Cid10 1Ann5 ", rows("05_excel_order.xmt"));
	}

	@Test
	public void positionFilterOnExcelKeepsRowsTwoToThree() throws Exception {
		assertEquals("2Bob12.5 3Cid10 ", rows("05b_excel_position.xmt"));
	}

	@Test
	public void excelPositionSqlRunsOnTheDriver() throws Exception {
		Class.forName("xdbc.jdbc.xls.XLSDriver").newInstance();
		// The driver reads the workbook from this stream.
		XLSSchema.setInputStream(new FileInputStream(new File(folder, "book.xls")));
		Properties props = new Properties();
		props.put("catalogname", "book.xls");
		Connection conn = DriverManager.getConnection("jdbc:xdbc:xls:", props);
		ResultSet rs = conn.createStatement().executeQuery(
				SQLPosition.parseSQL(5, Arrays.asList("id", "name"), "sheet1", 2, 3));
		StringBuilder ids = new StringBuilder();
		while (rs.next())
			ids.append(rs.getString("id")).append(rs.getString("name"));
		conn.close();
		assertEquals("2Bob3Cid", ids.toString());
	}

	@Test
	public void missingWorkbookFailsTheFlow() throws Exception {
		new File(folder, "book.xls").renameTo(new File(folder, "other.xls"));
		try {
			rows("05a_excel_input.xmt");
			fail("no book.xls in the folder");
		} catch (Exception e) {
			// The error message has to name the workbook that could not be found.
			assertTrue(e.getMessage(), e.getMessage().contains("book.xls"));
		}
	}
}

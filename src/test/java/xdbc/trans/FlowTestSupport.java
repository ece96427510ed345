package xdbc.trans;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import xbus.stub.StubWebService;

/**
 * Test helpers: the stand-in bindings (files → the test data folder, db1 → the test database)
 * and the flows under src/test/resources/flows.
 */
public class FlowTestSupport {
	public static final File FLOWS = new File("src/test/resources/flows");

	public static String dbUrl() {
		// The system property wins over the environment variable, and the local default is used
		// only when neither is set.
		String url = System.getProperty("xbus.test.db.url", System.getenv("XBUS_TEST_DB_URL"));
		return url != null ? url : "jdbc:mysql://127.0.0.1:3306/hr";
	}

	/** The test database's name, the last part of dbUrl(). */
	public static String dbName() {
		String url = dbUrl();
		return url.substring(url.lastIndexOf('/') + 1).replaceAll("\\?.*", "");
	}

	/** Writes a bindings file with the given extra entries and points the stand-ins at it. */
	public static void bind(String... extra) throws IOException {
		Properties p = new Properties();
		p.setProperty("files.folder", new File(FLOWS, "data").getAbsolutePath());
		p.setProperty("db1.url", dbUrl());
		p.setProperty("db1.user", System.getProperty("xbus.test.db.user", "xbus"));
		p.setProperty("db1.password", System.getProperty("xbus.test.db.password", "xbus"));
		// extra holds key, value pairs. A trailing key without a value is ignored.
		for (int i = 0; i + 1 < extra.length; i += 2)
			p.setProperty(extra[i], extra[i + 1]);
		File f = File.createTempFile("bindings", ".properties");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		p.store(out, null);
		out.close();
		System.setProperty("xbus.bindings", f.getAbsolutePath());
	}

	/** Runs the statements of a script under src/test/resources/flows (split on ";") on the test database. */
	public static void loadSql(String name) throws Exception {
		Connection conn = DriverManager.getConnection(dbUrl(), System.getProperty("xbus.test.db.user", "xbus"),
				System.getProperty("xbus.test.db.password", "xbus"));
		try {
			Statement st = conn.createStatement();
			// "--" lines go before the split, so a ";" in a comment cannot cut a statement. A ";"
			// inside a literal would still split.
			for (String sql : flow(name).replaceAll("(?m)^--.*$", "").split(";"))
				if (sql.trim().length() > 0)
					st.execute(sql);
		} finally {
			conn.close();
		}
	}

	/** The rows a query gives on the test database: columns joined by ",", rows by ";". */
	public static String rows(String sql) throws Exception {
		Connection conn = DriverManager.getConnection(dbUrl(), System.getProperty("xbus.test.db.user", "xbus"),
				System.getProperty("xbus.test.db.password", "xbus"));
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			StringBuilder sb = new StringBuilder();
			while (rs.next())
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					sb.append(i > 1 ? "," : sb.length() > 0 ? ";" : "").append(rs.getString(i));
			return sb.toString();
		} finally {
			conn.close();
		}
	}

	public static String flow(String name) throws IOException {
		return new String(Files.readAllBytes(new File(FLOWS, name).toPath()), StandardCharsets.UTF_8);
	}

	private static StubWebService webService;

	/** The stand-in SOAP service, started once on a free port of 127.0.0.1. */
	public static synchronized StubWebService webService() throws IOException {
		// synchronized so that tests share one instance. Port 0 lets the system choose a free
		// port, which getUrl() then carries.
		if (webService == null)
			webService = new StubWebService(0);
		return webService;
	}

	/** Writes book.xls into folder, sheet1: id, name, qty = (1, Ann, 5), (2, Bob, 12), (3, Cid, 7). */
	public static void workbook(File folder) throws IOException {
		HSSFWorkbook wb = new HSSFWorkbook();
		Sheet sheet = wb.createSheet("sheet1");
		// Numbers become numeric cells. Bob's qty 12.5 is read back as "12.5" by the Excel test.
		Object[][] cells = { { "id", "name", "qty" }, { 1, "Ann", 5 }, { 2, "Bob", 12.5 }, { 3, "Cid", 10 } };
		for (int r = 0; r < cells.length; r++) {
			Row row = sheet.createRow(r);
			for (int c = 0; c < 3; c++)
				if (cells[r][c] instanceof Number)
					row.createCell(c).setCellValue(((Number) cells[r][c]).doubleValue());
				else
					row.createCell(c).setCellValue((String) cells[r][c]);
		}
		FileOutputStream out = new FileOutputStream(new File(folder, "book.xls"));
		wb.write(out);
		out.close();
		wb.close();
	}

	/** The texts of the leaf elements named by the regular expression tags, in document order, joined by commas. */
	public static String values(String result, String tags) {
		StringBuilder sb = new StringBuilder();
		// tags is grouped so that an alternation like "a|b" works as a whole, and \1 makes the
		// closing tag the same. [^<]* matches only leaf text, e.g. "<n>1</n><n>2</n>" with "n"
		// gives "1,2".
		Matcher m = Pattern.compile("<(" + tags + ")\\b[^>]*>([^<]*)</\\1>").matcher(result);
		while (m.find())
			sb.append(sb.length() > 0 ? "," : "").append(m.group(2));
		return sb.toString();
	}
}

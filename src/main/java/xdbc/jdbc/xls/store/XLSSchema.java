package xdbc.jdbc.xls.store;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.NumberToTextConverter;

/**
 * The workbook that the next connection of the xls driver reads. Each sheet becomes a table,
 * named after the sheet, of a private in-memory H2 database (MSSQLServer mode, so "select top N"
 * works); the sheet's first row names the columns. A column whose cells are all numbers is
 * DECFLOAT, so it sorts as numbers and keeps fractions; the others are VARCHAR holding the cells
 * as Excel shows them.
 */
public class XLSSchema {
	/**
	 * Holds one workbook for the next open call only.
	 */
	private static InputStream inputStream;

	public static void setInputStream(InputStream stream) {
		inputStream = stream;
	}

	/** Reads the workbook set last (and closes its stream) into a new in-memory database. */
	public static Connection open(String catalog) throws SQLException {
		InputStream in = inputStream;
		// Cleared before reading, so a second open without a new setInputStream fails instead of
		// reading a stream that is already used up.
		inputStream = null;
		if (in == null)
			throw new SQLException("找不到Excel文件：" + catalog);
		// The unnamed mem: URL gives each connection its own database, which is dropped when that
		// connection closes. Sheet and column names keep their case, and queries may match them in
		// any case.
		Connection conn = DriverManager.getConnection(
				"jdbc:h2:mem:;MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
		try {
			Workbook wb = WorkbookFactory.create(in);
			for (Sheet sheet : wb)
				load(conn, sheet);
			wb.close();
		} catch (Exception e) {
			// On failure the partly loaded database is closed. The stream is closed in both cases.
			conn.close();
			throw new SQLException("读取Excel文件" + catalog + "出错：" + e.getMessage(), e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
		return conn;
	}

	private static void load(Connection conn, Sheet sheet) throws SQLException {
		Row head = sheet.getRow(sheet.getFirstRowNum());
		if (head == null)
			return;
		DataFormatter format = new DataFormatter();
		format.setUseCachedValuesForFormulaCells(true);
		// getLastCellNum is one past the last cell index and is -1 for a row with no cells. A
		// header filling A to C gives 3 columns.
		int n = Math.max(head.getLastCellNum(), 0);
		boolean[] numeric = new boolean[n];
		// Every column starts as numeric. Any cell that is not blank and not a plain number turns
		// the column to varchar, so a column that is all blank stays decfloat.
		Arrays.fill(numeric, true);
		List<String[]> rows = new ArrayList<String[]>();
		for (int r = head.getRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
			Row row = sheet.getRow(r);
			// Missing rows are skipped rather than stored as rows of nulls. Cells beyond the
			// header's width are dropped.
			if (row == null)
				continue;
			String[] values = new String[n];
			for (int c = 0; c < n; c++) {
				Cell cell = row.getCell(c);
				CellType type = cell == null ? CellType.BLANK : cell.getCellType();
				if (type == CellType.FORMULA)
					type = cell.getCachedFormulaResultType();
				// Date-formatted numbers are taken as shown text, so a date column becomes
				// varchar.
				if (type == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell)) {
					// Gives the number as Excel shows it: 1500.0 becomes "1500", not "1500.0".
					values[c] = NumberToTextConverter.toText(cell.getNumericCellValue());
				} else if (type != CellType.BLANK) {
					values[c] = format.formatCellValue(cell);
					numeric[c] = false;
				}
			}
			rows.add(values);
		}
		String table = quote(sheet.getSheetName());
		StringBuilder create = new StringBuilder("create table ").append(table).append(" (");
		StringBuilder insert = new StringBuilder("insert into ").append(table).append(" values (");
		for (int c = 0; c < n; c++) {
			create.append(c > 0 ? ", " : "").append(quote(format.formatCellValue(head.getCell(c))))
					.append(numeric[c] ? " decfloat" : " varchar");
			insert.append(c > 0 ? ", ?" : "?");
		}
		conn.createStatement().execute(create.append(")").toString());
		PreparedStatement ps = conn.prepareStatement(insert.append(")").toString());
		for (String[] values : rows) {
			for (int c = 0; c < n; c++)
				ps.setString(c + 1, values[c]);
			ps.addBatch();
		}
		ps.executeBatch();
		ps.close();
	}

	private static String quote(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}
}

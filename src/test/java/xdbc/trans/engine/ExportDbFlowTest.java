/*
 * Runs flows that export query results into tables of the test database. Each test checks the
 * stored rows with FlowTestSupport.rows and reads the log file whose path is written in the flow's
 * result. Before each test the bindings are rewritten and hr.sql and export.sql are reloaded.
 */
package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;

/** Export to a database (483): XExportDBExpression.write2DB hands the query result to XML2RDB. */
public class ExportDbFlowTest {
	@Before
	public void load() throws Exception {
		FlowTestSupport.bind();
		FlowTestSupport.loadSql("hr.sql");
		FlowTestSupport.loadSql("export.sql");
	}

	/** Runs the flow and gives back the text of the log file its result names. */
	private String export(String xmt, String expected) throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(xmt);
		engine.set_log_dir("target/importLog");
		String result = engine.doOperation(100);
		// Pattern.quote keeps the parentheses in the expected status text literal. Group 1 is the
		// log file path that follows the status.
		Matcher m = Pattern.compile("<result>" + Pattern.quote(expected) + ", 日志文件: (.+?)</result>").matcher(result);
		assertTrue(result, m.find());
		return new String(Files.readAllBytes(new File(m.group(1)).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void exportFlowStoresItsRowsAndNamesTheLog() throws Exception {
		String log = export(FlowTestSupport.flow("20_export_db.xmt"), "导入成功");
		assertEquals("1,Ann,1500;2,Bob,900;3,Cid,1200", FlowTestSupport.rows("select * from emp_copy order by id"));
		// The log gives the counts for emp_copy: 3 records, 3 inserted, 0 updated and 0 errors.
		assertTrue(log, log.contains("表[emp_copy]: 记录3条, 插入3条, 更新0条, 出错0条"));
	}

	/** dept_t is listed but nothing is linked to it; emp_copy without its table node link has no record node. */
	@Test
	public void tableWithoutItsOwnLinkIsLeftOutOrReported() throws Exception {
		// Lists dept_t as a second table without linking anything to it.
		String xmt = FlowTestSupport.flow("20_export_db.xmt").replace("<table tableName=\"emp_copy\"/>", "<table tableName=\"emp_copy\"/><table tableName=\"dept_t\"/>");
		String log = export(xmt, "导入成功");
		assertEquals("1,Ann,1500;2,Bob,900;3,Cid,1200", FlowTestSupport.rows("select * from emp_copy order by id"));
		assertTrue(log, !log.contains("dept_t"));
		try {
			// Removing transition 901 removes emp_copy's table node link, and the export then
			// fails with this message.
			export(xmt.replaceAll("<transition id=\"901\".*?</transition>", ""), "导入成功");
			fail();
		} catch (Exception e) {
			assertEquals("表[emp_copy]的表结点没有连线", e.getMessage());
		}
	}

	@Test
	public void secondTableTakesItsParentKeyAndQuotesAreStoredAsGiven() throws Exception {
		// dept_t is filled before emp_t (its foreign key); O'Brien is already in emp_t and is updated
		export(FlowTestSupport.flow("20b_export_nested.xmt"), "导入成功");
		// The single quote in R'D is stored as given.
		assertEquals("10,Sales;20,R'D", FlowTestSupport.rows("select * from dept_t order by deptno"));
		assertEquals("Ann,2,10;Bob,3,20;O'Brien,1,10", FlowTestSupport.rows("select * from emp_t order by name"));
	}

	@Test
	public void refusedRowFollowsErrorChoiceAndIsLogged() throws Exception {
		// export_dup.sql leaves data that makes Bob's insert fail with a duplicate entry.
		FlowTestSupport.loadSql("export_dup.sql");
		String xmt = FlowTestSupport.flow("20_export_db.xmt");
		String log = export(xmt.replace("<errorChoice>0<", "<errorChoice>忽略导入错误<"), "导入成功(但包含错误)");
		// With the ignore choice, Ann and Cid are still inserted, the failing Bob row is skipped,
		// and the existing 9,Bob remains.
		assertEquals("1,Ann;3,Cid;9,Bob", FlowTestSupport.rows("select id, name from emp_copy order by id"));
		assertTrue(log, log.contains("表[emp_copy]记录[") && log.contains("]出错: Duplicate entry 'Bob'"));

		FlowTestSupport.loadSql("hr.sql");
		FlowTestSupport.loadSql("export_dup.sql");
		// With errorChoice 0 the export stops at Bob, so Cid is never inserted and the log records
		// the stop.
		log = export(xmt, "导入成功(但包含错误)");
		assertEquals("1,Ann;9,Bob", FlowTestSupport.rows("select id, name from emp_copy order by id"));
		assertTrue(log, log.contains("Duplicate entry 'Bob'") && log.contains("出错! 停止导入"));
	}
}

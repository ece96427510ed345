/*
 * Runs flow files over the hr.sql tables through OperationEngineXBUS. Some tests also inspect the
 * XQuery that XBusFlowParser builds, to check that filters, limits, ordering and joins end up
 * inside the SQL of a collection() call. Each test rebinds the databases and reloads hr.sql.
 */
package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.MAT;
import xdbc.trans.XBusFlowConfiguration;
import xdbc.trans.XBusFlowParser;
import xdbc.trans.utils.XMLException;

/** Flows over the sample tables of hr.sql in the test database (bound as db1). */
public class DatabaseFlowTest {
	@Before
	public void bind() throws Exception {
		// The extra h2 binding points at an in-memory H2 database. Only the database type test
		// uses it, as a product that is not recognised.
		FlowTestSupport.bind("h2.url", "jdbc:h2:mem:xbus");
		FlowTestSupport.loadSql("hr.sql");
	}

	/** The flow's result without the engine's wrappers and the blanks before '>'. */
	private static String rows(OperationEngineXBUS engine) throws Exception {
		// Removes the blanks before '>' and the allResult and result0 wrappers. For example,
		// "<allResult><result0><hr ><dept >" becomes "<hr><dept>".
		return engine.doOperation(100).replaceAll("\\s+>", ">").replaceAll("</?allResult>|</?result0>", "");
	}

	private static String run(String flow) throws Exception {
		return rows(new OperationEngineXBUS(FlowTestSupport.flow(flow)));
	}

	/** The XQuery the flow is turned into. */
	private static String xquery(String flow) throws Exception {
		// parseToXQuery gives a map, and the assertions search the string form of all its values.
		return new XBusFlowParser(FlowTestSupport.flow(flow), new XBusFlowConfiguration()).makeXBusQueryExpression()
				.parseToXQuery().values().toString();
	}

	@Test
	public void databaseInputGivesCatalogTableColumnRows() throws Exception {
		assertEquals("<hr><dept><id>10</id><dname>Sales</dname></dept><dept><id>20</id><dname>IT</dname></dept></hr>",
				run("rdb_input.xmt"));
	}

	@Test
	public void conditionFilterIsPushedIntoTheSql() throws Exception {
		// The condition becomes a where clause with backquoted column names inside the collection
		// string, so the database does the filtering.
		assertTrue(xquery("01_rdb_filter_condition.xmt").contains("collection(\"emp:emp:select * from emp where `salary`>1000 \")"));
		String rows = run("01_rdb_filter_condition.xmt");
		assertTrue(rows, rows.startsWith("<hr><emp><id>1</id><name>Ann</name>") && rows.contains("</emp><emp><id>3</id><name>Cid</name>"));
		// Splitting on "<emp>" gives one piece more than the number of matches, so 2 means only
		// Ann and Cid passed.
		assertEquals(2, rows.split("<emp>").length - 1);
	}

	/** A decimal or negative number is a number, a double quote in a constant is kept, and a lone "!" ends in an error. */
	@Test(timeout = 120000)
	public void conditionsTakeDecimalsAndQuotesAndRefuseALoneBang() throws Exception {
		String flow = FlowTestSupport.flow("01_rdb_filter_condition.xmt");
		// Adds a decimal, a negative number and a string constant that contains double quotes.
		String decimal = flow.replace("salary &gt; 1000<", "salary &gt; 1000.5 and id &gt; -1 and name != 'say \"hi\"'<");
		assertTrue(new XBusFlowParser(decimal, new XBusFlowConfiguration()).makeXBusQueryExpression().parseToXQuery().values().toString()
				.contains("where `salary`>1000.5 and `id`>-1 and `name`!='say \"\"hi\"\"' \")"));
		assertEquals("Ann,Cid", FlowTestSupport.values(rows(new OperationEngineXBUS(decimal)), "name"));
		String join = FlowTestSupport.flow("09_join_inner.xmt").replace("emp.deptid = dept.id<", "emp.deptid = dept.id and dept.dname != 'say \"hi\"' and emp.salary &gt; 1000.5<");
		assertEquals("Ann,Cid", FlowTestSupport.values(rows(new OperationEngineXBUS(join)), "name"));
		// The "!" replaces the filter's comparison in the first flow and the join's added salary
		// condition in the second. Any exception counts as a pass.
		for (String bang : new String[] { flow.replace("salary &gt; 1000<", "salary ! 1000<"), join.replace("salary &gt; 1000.5<", "salary ! 1000<") })
			try {
				rows(new OperationEngineXBUS(bang));
				fail();
			} catch (Exception e) {
			}
	}

	@Test
	public void positionFilterBecomesMySqlLimit() throws Exception {
		// The position filter becomes "limit 0 , 2", so only the first two rows remain.
		assertTrue(xquery("02_rdb_filter_position.xmt").contains("select * from emp limit 0 , 2"));
		String rows = run("02_rdb_filter_position.xmt");
		assertTrue(rows, rows.contains("<name>Ann</name>") && rows.contains("<name>Bob</name>") && !rows.contains("Cid"));
	}

	@Test
	public void orderOnTableSortsInTheSql() throws Exception {
		assertTrue(xquery("rdb_order.xmt").contains("select * from emp order by salary ASC"));
		String rows = run("rdb_order.xmt");
		int bob = rows.indexOf("Bob"), cid = rows.indexOf("Cid"), ann = rows.indexOf("Ann");
		// Salaries are Bob 900, Cid 1200 and Ann 1500, so an ascending order puts Bob first and
		// Ann last.
		assertTrue(rows, bob >= 0 && bob < cid && cid < ann);
	}

	@Test
	public void valueMappingFromTableTranslatesCodes() throws Exception {
		assertEquals("<hr><emp><name>Ann</name><gender>female</gender></emp><emp><name>Bob</name><gender>male</gender></emp>"
				+ "<emp><name>Cid</name><gender>male</gender></emp></hr>", run("17_datamapping_db.xmt"));
	}

	@Test
	public void innerJoinOnOneDatabaseIsOneSqlStatement() throws Exception {
		String q = xquery("09_join_inner.xmt");
		// The first and last index of "collection(" are equal, so both tables are read by no more
		// than one SQL statement.
		assertTrue(q, q.contains(" from emp,dept where emp.`deptid`=dept.`id` ") && q.indexOf("collection(") == q.lastIndexOf("collection("));
		String rows = run("09_join_inner.xmt");
		assertTrue(rows, rows.contains("<name>Bob</name><deptid>20</deptid><salary>900</salary><sex>1</sex><id>20</id><dname>IT</dname></emp>"));
		// One joined row per employee: three dname elements.
		assertEquals(3, rows.split("<dname>").length - 1);
	}

	@Test
	public void nestedJoinPutsTableRowsIntoXmlRecords() throws Exception {
		String rows = run("10_join_nested.xmt");
		// In the nested join, each person record keeps its own dept field and gets the matching
		// dept row as a nested element.
		assertTrue(rows, rows.contains("<name>Ann</name><dept>10</dept><salary>1500</salary><sex>0</sex><dept><id>10</id><dname>Sales</dname></dept></person>"));
		assertTrue(rows, rows.contains("<name>Bob</name><dept>20</dept><salary>900</salary><sex>1</sex><dept><id>20</id><dname>IT</dname></dept></person>"));
	}

	@Test
	public void variableTakesFlowDefaultThenSetVariables() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("01b_rdb_filter_variable.xmt"));
		// With the flow's default minimum, Bob (900) is filtered out and Cid (1200) is kept.
		String rows = rows(engine);
		assertTrue(rows, rows.contains("Ann") && rows.contains("Cid") && !rows.contains("Bob"));
		Map vars = new HashMap();
		vars.put("minSalary", "1300");
		engine.setVariables(vars);
		// The same engine is run again after setVariables. Now 1300 overrides the default and
		// leaves only Ann (1500).
		rows = rows(engine);
		assertTrue(rows, rows.contains("Ann") && !rows.contains("Cid"));
	}

	@Test
	public void dbTypeIsTwoForMySqlAndUnknownProductThrows() throws Exception {
		// db1 is bound to dbUrl(), and the type reported for it is 2.
		assertEquals(2, MAT.getDBType("db1"));
		try {
			MAT.getDBType("h2");
			fail();
		} catch (XMLException e) {
			// An unrecognised product fails with an XMLException carrying this message.
			assertEquals("the type of database can not be identified.", e.getMessage());
		}
	}
}

/*
 * Runs the mapping files of the documentmodel test flows through MappingEngine and checks their
 * results; several query-building and helper classes are also tested on their own. load reads a
 * flow with @db@ and @data@ filled in, optionally sets variables, and points the temp and output
 * paths at the per-test temporary folder. run executes a flow and flattens whitespace so the
 * result can be matched as one string, and file reads an output the run wrote into that folder.
 * bind runs before each test, and some tests add bindings, load SQL into the test database or
 * start the stub web service. Names in the results are compared through FlowTestSupport.values.
 */
package xdbc.trans.documentmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLInputFactory;
import javax.xml.xquery.XQConnection;

import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;
import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;
import xdbc.trans.documentmodel.function.MappingFileInfo;
import xdbc.trans.documentmodel.function.StaxLocation;
import xdbc.trans.documentmodel.xmloperation.Conn;
import xdbc.trans.documentmodel.xmloperation.MapFromSource;
import xdbc.trans.documentmodel.xmloperation.XMLFilter2;
import xdbc.trans.documentmodel.xmloperation.XMLJoin2;
import xdbc.trans.documentmodel.xmloperation.XMLMapping3;
import xdbc.trans.documentmodel.xmloperation.XMLMerge2;
import xdbc.trans.utils.XMLException;

/** Mapping files (operationDefinition) under src/test/resources/flows/documentmodel run by MappingEngine. */
public class MappingEngineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void bind() throws Exception {
		FlowTestSupport.bind();
	}

	/**
	 * A null vars keeps the mapping's default values. The output path ends in a slash because
	 * output file names are appended to it, where file() later looks for them.
	 */
	private MappingFileInfo load(String name, Map vars) throws Exception {
		MappingFileInfo mfi = new MappingFileInfo(FlowTestSupport.flow("documentmodel/" + name).replace("@db@", FlowTestSupport.dbName())
				.replace("@data@", new File(FlowTestSupport.FLOWS, "data").getAbsolutePath()), true);
		if (vars != null)
			mfi.setVariables(vars);
		mfi.setTempPath(tmp.getRoot().getPath());
		mfi.setOutPutFilePath(tmp.getRoot().getPath() + "/");
		return mfi;
	}

	/** The result without blanks between and inside tags. */
	private static String flat(String xml) {
		// It first removes whitespace between tags, then whitespace before any >: "<a >\n <b>"
		// becomes "<a ><b>" and then "<a><b>". Whitespace inside text, or between attributes,
		// stays.
		return xml.replaceAll(">\\s+<", "><").replaceAll("\\s+>", ">");
	}

	private String run(String name) throws Exception {
		return flat(MappingEngine.run(load(name, null)));
	}

	/**
	 * Reads, as UTF-8, a file that a run wrote into the temporary folder.
	 */
	private String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), name).toPath()), "utf-8");
	}

	@Test
	public void filterWithTheVariablesDefaultWritesTheKeptPersonsToTheOutputFile() throws Exception {
		String result = run("filter.xml");
		// The filter's result sits under temp_3, and the output file filter.xml holds the same two
		// persons.
		assertTrue(result, result.contains("<temp_3><staff"));
		assertEquals("Ann,Cid", FlowTestSupport.values(result, "name"));
		String written = flat(file("filter.xml"));
		assertTrue(written, written.contains("<person id=\"1\"><name>Ann</name><dept>10</dept><salary>1500</salary><sex>0</sex></person><person id=\"3\">"));
		assertEquals("Ann,Cid", FlowTestSupport.values(written, "name"));
	}

	/** 301 on the staff with a comparison on a field of its persons keeps only the persons that meet it. */
	@Test
	public void filterOfTheStaffOnAFieldOfItsPersonsKeepsTheMatchingPersons() throws Exception {
		assertEquals("Ann,Cid", FlowTestSupport.values(run("filter_person.xml"), "name"));
	}

	@Test
	public void variableSetThroughSetVariablesReplacesTheDefault() throws Exception {
		Map vars = new HashMap();
		// Raising minSalary from the default 1000 to 1400 leaves only Ann (1500); Cid's 1200 now
		// falls below it.
		vars.put("minSalary", "1400");
		assertEquals("Ann", FlowTestSupport.values(MappingEngine.run(load("filter.xml", vars)), "name"));
	}

	@Test
	public void xmlOutputGoesToTheStreamChosenByName() throws Exception {
		MappingFileInfo mfi = load("filter.xml", null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A stream set for the output named out receives the XML instead, so no filter.xml file is
		// written.
		mfi.setOutputStreamByName(out, "out");
		MappingEngine.run(mfi);
		assertEquals("Ann,Cid", FlowTestSupport.values(out.toString("utf-8"), "name"));
		assertFalse(new File(tmp.getRoot(), "filter.xml").exists());
	}

	@Test
	public void orderSortsBySalaryDescendingAsNumbers() throws Exception {
		// The order is descending by salary: Ann's 1500, Cid's 1200, then Bob's lower salary.
		assertEquals("Ann,Cid,Bob", FlowTestSupport.values(run("order.xml"), "name"));
	}

	/** Order paths with the prefix a mapping gave them: a text field before a number, and a number alone. */
	@Test
	public void orderOfPrefixedPathsSortsNumbersAsNumbersAndKeepsEachLevelsName() throws Exception {
		run("order_ns.xml");
		String written = flat(file("order_ns.xml"));
		assertTrue(written, written.contains("<p:company ") && written.contains("<p:persons><p:person><p:name>Dan</p:name>"));
		assertEquals("Dan,Ann,Cid,Bob", FlowTestSupport.values(written, "p:name"));
		// by_salary.xml is a second output written by the same run, and it is ordered differently
		// from order_ns.xml.
		assertEquals("Bob,Dan,Ann,Cid", FlowTestSupport.values(file("by_salary.xml"), "p:name"));
	}

	@Test
	public void groupGathersTheNamesOfEachDept() throws Exception {
		// The two spaces between the attributes survive because flat only removes whitespace next
		// to < or >.
		assertTrue(run("group.xml").contains("<staff xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"  xsi:schemaLocation=\"\">"
				+ "<dept_group><dept>10</dept><person><name>Ann</name></person><person><name>Cid</name></person></dept_group>"
				+ "<dept_group><dept>20</dept><person><name>Bob</name></person></dept_group></staff>"));
	}

	@Test
	public void ungroupGivesEachItemTheNoOfItsOrder() throws Exception {
		// The no of each order is copied into each of its items: A1 into its two items, A2 into
		// its one.
		assertTrue(run("ungroup.xml").contains("<item><no>A1</no><sku>x</sku><qty>1</qty></item><item><no>A1</no><sku>y</sku><qty>2</qty></item>"
				+ "<item><no>A2</no><sku>z</sku><qty>5</qty></item></orders>"));
	}

	@Test
	public void ungroupUnderTheRootGivesEachItemTheNo() throws Exception {
		String result = run("ungroup_root.xml");
		assertTrue(result, result.contains("<item><no>A1</no><sku>x</sku><qty>1</qty></item><item><no>A1</no><sku>y</sku><qty>2</qty></item></order>"));
	}

	@Test
	public void mappingBuildsNewRecordsWithAConstantInput() throws Exception {
		String result = run("mapping.xml");
		assertTrue(result, result.contains("<emp><fullName>Ann</fullName><company>ACME</company><note></note></emp><emp><fullName>Bob</fullName>"
				+ "<company>ACME</company><note></note></emp><emp><fullName>Cid</fullName><company>ACME</company><note></note></emp></emps>"));
	}

	@Test
	public void javaFunctionOfTwoConstantsGetsEachOfThem() throws Exception {
		assertEquals("AB,AB,AB", FlowTestSupport.values(run("java_const.xml"), "code"));
	}

	/** The attribute's own mapping is taken out of the list while its element is built; the mapping after the element still runs. */
	@Test
	public void attributeFromADocumentFunctionListedBeforeItsElement() throws Exception {
		// These bindings make the ws2 placeholders in the flow call the stub's add operation.
		FlowTestSupport.bind("ws2.endpoint", FlowTestSupport.webService().getUrl(), "ws2.namespace", StubWebService.NS, "ws2.operation", "add");
		String result = run("java_document.xml");
		assertTrue(result, result.contains("<emp sum=\"34\"><fullName>Ann</fullName></emp>"));
		assertEquals("Ann,Bob,Cid", FlowTestSupport.values(result, "fullName"));
	}

	/** A node whose name begins the name of another node is replaced only where it stands. */
	@Test
	public void expressionReplacesANodeOnlyWhereItStands() throws Exception {
		XMLMapping3 mapping = new XMLMapping3();
		String nodes = "shop,shop/item,shop/itemCount";
		// bindAllVar gives a variable for each comma-separated node path, so the expected strings
		// are built from those variables rather than fixed text.
		Map vars = mapping.bindAllVar(nodes);
		// item must not be replaced inside itemCount; each path is substituted only as a whole
		// name, giving two variables joined by +.
		assertEquals(vars.get("shop/item") + "+" + vars.get("shop/itemCount"), mapping.getExpression("item+itemCount", "shop", nodes));
		// In the attribute form, only the context node shop becomes its variable, and the child
		// names remain relative steps.
		assertEquals(vars.get("shop") + "/item+" + vars.get("shop") + "/itemCount", mapping.getAttributeExpression("item+itemCount", "shop", nodes));
	}

	/** The map of an earlier call is not handed back for content that does not parse. */
	@Test
	public void lookupMapOfContentThatDoesNotParseIsNull() throws Exception {
		MapFromSource source = new MapFromSource();
		// One k and one v give the map {1=Ann}.
		assertEquals("{1=Ann}", String.valueOf(source.getMapFromInfo("<r><k>1</k><v>Ann</v></r>", "//k", "//v")));
		// The unclosed r element does not parse, so null comes back and not the earlier {1=Ann}.
		assertEquals(null, source.getMapFromInfo("<r><k>2</k>", "//k", "//v"));
	}

	/** Conn reads field1 to field2 of a table and closes its connection; a failing query or driver ends in an IOException. */
	@Test
	public void connReadsTheMapOfATableAndReportsFailures() throws Exception {
		FlowTestSupport.loadSql("hr.sql");
		Properties p = new Properties();
		// Names and values alternate in this array, and the loop below sets them in pairs.
		String[] settings = { "driver", "com.mysql.cj.jdbc.Driver", "url", FlowTestSupport.dbUrl(), "username", "xbus", "password", "xbus",
				"dbName", FlowTestSupport.dbName(), "tablename", "codes", "field1", "code", "field2", "label" };
		for (int i = 0; i < settings.length; i += 2)
			p.setProperty(settings[i], settings[i + 1]);
		// Counts the server's connections on the test database, to show that Conn closes the one
		// it opens.
		String open = "select count(*) from information_schema.processlist where db = '" + FlowTestSupport.dbName() + "'";
		int before = Integer.parseInt(FlowTestSupport.rows(open));
		// field1 (code) gives the keys and field2 (label) gives the values.
		assertEquals("{0=female, 1=male}", String.valueOf(new Conn().Query(p)));
		// the server drops a closed connection from its list a moment after the close
		for (int i = 0; i < 50 && Integer.parseInt(FlowTestSupport.rows(open)) > before; i++)
			Thread.sleep(100);
		assertTrue(Integer.parseInt(FlowTestSupport.rows(open)) <= before);
		// Each wrong setting is added on top of the previous one, so the second case has both a
		// missing table and an unknown driver; both cases must throw IOException.
		for (String[] wrong : new String[][] { { "tablename", "nocodes" }, { "driver", "no.such.Driver" } }) {
			p.setProperty(wrong[0], wrong[1]);
			try {
				new Conn().Query(p);
				fail(wrong[1]);
			} catch (IOException e) {
			}
		}
	}

	@Test
	public void joinAndMergeOfTwoInputs() throws Exception {
		String result = run("join.xml");
		assertTrue(result, result.contains("<person><name>Ann</name><orderNo>A1</orderNo></person><person><name>Bob</name><orderNo>A2</orderNo></person></staff></temp_4>"));
		// The five names are the two joined persons under temp_4, then the three persons of the
		// merge's staff.
		assertEquals("Ann,Bob,Ann,Bob,Cid", FlowTestSupport.values(result, "name"));
		assertTrue(result, result.contains("<temp_6><MergeResult ") && result.contains("</person></staff><orders><order><no>A1</no>")
				&& result.contains("<no>A2</no><customer>Bob</customer><item><sku>z</sku><qty>5</qty></item></order></orders></MergeResult>"));
	}

	@Test
	public void mergeOfFiveInputsTakesEachLaterInputOnceWithItsOwnNode() throws Exception {
		String result = run("merge.xml");
		// There are six names, and Eve stays inside her own member element rather than being made
		// a person.
		assertEquals("Eve,Ann,Bob,Cid,Dan,Fay", FlowTestSupport.values(result, "name"));
		assertTrue(result, result.contains("<member><name>Eve</name></member>"));
	}

	/** Each CSV input keeps its own data in the run's temp folder. */
	@Test
	public void twoCsvInputsBothReachTheQuery() throws Exception {
		String result = run("csv.xml");
		assertTrue(result, result.contains("<data><record><id>1</id><name>Ann</name><salary>1500</salary></record>"));
		// Records from both CSV inputs reach the query: Ann to Dan.
		assertEquals("Ann,Bob,Cid,Dan", FlowTestSupport.values(result, "name"));
	}

	@Test
	public void databaseInputReadsTheTableFromMariaDb() throws Exception {
		// hr.sql loads the database tables that the db.xml flow reads.
		FlowTestSupport.loadSql("hr.sql");
		String result = run("db.xml");
		assertTrue(result, result.contains("<emp><id>1</id><name>Ann</name><deptid>10</deptid><salary>1500</salary><sex>0</sex></emp>"));
		assertEquals("Ann,Cid", FlowTestSupport.values(result, "name"));
	}

	@Test
	public void csvOutputWritesTheKeptRowsWithItsSeparatorsWhereSetOutputURLByNameSays() throws Exception {
		MappingFileInfo mfi = load("csvout.xml", null);
		// The file for the csvOut output is set at run time; the run itself returns only a marker
		// element under temp_3, not the rows.
		mfi.setOutputURLByName(new File(tmp.getRoot(), "rows.csv").getPath(), "csvOut");
		assertTrue(flat(MappingEngine.run(mfi)).contains("<temp_3><导入成功/></temp_3>"));
		// Values are quoted with ' and separated by ;, after a header row. Platform line
		// separators become \n before the comparison.
		assertEquals("'name';'dept';'salary';'sex'\n'Ann';'10';'1500';'0'\n'Cid';'10';'1200';'1'\n",
				file("rows.csv").replace(System.getProperty("line.separator"), "\n"));
	}

	/** The workbook is read through xdbc.jdbc.xls.XLSDriver. */
	@Test
	public void excelInputReadsTheSheetOfTheWorkbook() throws Exception {
		File folder = tmp.newFolder("xls");
		// The workbook is created in its own folder, which is bound as xls.folder for the flow to
		// read.
		FlowTestSupport.workbook(folder);
		FlowTestSupport.bind("xls.folder", folder.getPath());
		String result = run("excel.xml");
		assertTrue(result, result.contains("<book.xls") && result.contains("<sheet1><id>2</id><name>Bob</name><qty>12.5</qty></sheet1>"));
		assertEquals("Bob,Cid", FlowTestSupport.values(result, "name"));
	}

	/** calc: a from each person's salary, b the parameter's own value; rate: a const source; ping: no parameters, a file attachment. */
	@Test
	public void webServicesAreCalledForEachPersonOfTheContext() throws Exception {
		String url = FlowTestSupport.webService().getUrl();
		// Three placeholder groups point at the same stub, for add, getRate and ping.
		FlowTestSupport.bind("ws1.endpoint", url, "ws1.namespace", StubWebService.NS, "ws1.operation", "add",
				"ws2.endpoint", url, "ws2.namespace", StubWebService.NS, "ws2.operation", "getRate",
				"ws3.endpoint", url, "ws3.namespace", StubWebService.NS, "ws3.operation", "ping");
		String result = run("ws.xml");
		// There is one value per person, each salary plus 5: Ann's 1500 gives 1505 and Cid's 1200
		// gives 1205.
		assertEquals("1505,905,1205", FlowTestSupport.values(result, "return"));
		assertEquals("7.1,7.1,7.1", FlowTestSupport.values(result, "rate"));
		// The stub has no ping operation, so each call yields a SOAP fault whose faultstring is
		// kept in the result.
		assertEquals("no operation ping,no operation ping,no operation ping", FlowTestSupport.values(result, "faultstring"));
	}

	/** An output's part of the query result, as MappingEngine hands it over, whole or cut to a number of elements (also in namespaces), or streamed; an empty part of a document. */
	@Test
	public void outputCopiesItsPartOfTheResultAsWellFormedXml() throws Exception {
		// The output named out takes the part under temp_3 and stores it under key 3. Its last
		// argument is -1 here for the whole part, and 3 and 4 below match the number of persons
		// given.
		OutputComponent output = load("filter.xml", null).getOutputComponentByName("out");
		Namespace i = Namespace.getNamespace("urn:i");
		// The escaped &, " and < in the attribute, and the child in a default namespace, must come
		// back as parseable XML with the same values.
		output.getResult("<allResult><temp_3><staff><person note=\"a &amp; &quot;b&quot; &lt;c\"><info xmlns=\"urn:i\"><dept>10</dept></info>"
				+ "</person></staff></temp_3></allResult>", true, 0, -1);
		Element person = new SAXBuilder().build(new StringReader(output.getResultByKey("3"))).getRootElement().getChild("person");
		assertEquals("a & \"b\" <c", person.getAttributeValue("note"));
		assertEquals("10", person.getChild("info", i).getChildText("dept", i));

		output.getResult("<allResult><temp_3><staff>\n<person note=\"a &amp; b\"><name>Ann</name></person>\n<person><name>Bob</name></person>\n"
				+ "<person><name>Cid</name></person>\n</staff></temp_3></allResult>", true, 0, 3);
		person = new SAXBuilder().build(new StringReader(output.getResultByKey("3"))).getRootElement().getChild("person");
		assertEquals("a & b", person.getAttributeValue("note"));
		output.getResult("<allResult><temp_3><p:staff xmlns:p=\"urn:p\">\n<p:person><info xmlns=\"urn:i\"><dept>10</dept></info></p:person>\n<p:person/>\n"
				+ "<p:person/>\n<p:person/>\n</p:staff></temp_3></allResult>", true, 0, 4);
		person = new SAXBuilder().build(new StringReader(output.getResultByKey("3"))).getRootElement().getChild("person", Namespace.getNamespace("urn:p"));
		assertEquals("10", person.getChild("info", i).getChildText("dept", i));

		// The stream form writes only the temp_3 part to filter.xml and leaves out temp_4.
		output.getResult(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(
				"<allResult><temp_3><staff><name>Ann &amp; Bob</name></staff></temp_3><temp_4><x>y</x></temp_4></allResult>")));
		assertEquals("<staff><name>Ann &amp; Bob</name></staff>", file("filter.xml").trim());

		// An empty temp_3 gives an empty string for key 3.
		output.getResult(new SAXBuilder().build(new StringReader("<allResult><temp_3/></allResult>")));
		assertEquals("", output.getResultByKey("3"));
	}

	@Test
	public void staxLocationCopiesTheTagsContentEscapedAlsoPastAMillionCharacters() throws Exception {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		assertEquals("<t><a>1 &amp; 2</a></t>", StaxLocation.getContantByTag("t",
				factory.createXMLStreamReader(new StringReader("<r><t><a>1 &amp; 2</a></t><u>3</u></r>"))).toString());
		// new char[1000000] holds only \0, and each one is replaced by x, giving a
		// million-character text that must be copied whole.
		String pad = new String(new char[1000000]).replace('\0', 'x');
		assertEquals("<t><a>" + pad + "</a><b>2</b></t>", StaxLocation.getContantByTag("t",
				factory.createXMLStreamReader(new StringReader("<r><t><a>" + pad + "</a><b>2</b></t></r>"))).toString());
	}

	/** No schema owner: Oracle reads the table itself, other databases catalog.table. */
	@Test
	public void databaseInputWithoutASchemaOwnerReadsItsTable() throws Exception {
		FlowTestSupport.loadSql("hr.sql");
		XQueryJdbcConnection src = new XQueryJdbcConnection("src");
		src.setJdbcUrl(FlowTestSupport.dbUrl());
		src.setUser("xbus");
		src.setPassword("xbus");
		XBusDataSource ds = new XBusDataSource();
		ds.addJdbcConnection(src);
		InputComponent input = new InputComponent();
		input.setId("1");
		input.setName("src");
		input.setType("rdb");
		input.setCatalog(FlowTestSupport.dbName());
		input.setTable("emp");
		// Each case is a database type and a schema owner, set on the same input before its query
		// is built.
		String[][] cases = { { "Oracle", "" }, { "", null } };
		try {
			for (int c = 0; c < cases.length; c++) {
				input.setDBType(cases[c][0]);
				input.setDbo(cases[c][1]);
				XQConnection conn = ds.getConnection();
				// generateFLOWR binds the table as $temp_1, after the input id 1, and the return
				// clause appended here reads from that variable.
				assertEquals("Ann,Bob,Cid", conn.prepareExpression(input.generateFLOWR() + " return string-join($temp_1/emp/name, ',')")
						.executeQuery().getSequenceAsString(null));
				conn.close();
			}
		} finally {
			// The finally closes src's JDBC connection even when an assertion fails.
			src.getConnection().close();
		}
	}

	/** 301 over the whole staff with &&; 302 keeps the first item of each order of a namespaced copy under its e:order. */
	@Test
	public void filterOfAOneStepNodeTakesAndAndPositionFilterKeepsPrefixedMiddleSteps() throws Exception {
		String result = run("filter2.xml");
		assertTrue(result, result.contains("<temp_3><staff") && result.contains("<sex>1</sex></person></staff></temp_3>"));
		assertEquals("Ann,Bob,Cid", FlowTestSupport.values(result, "name"));
		assertTrue(result, result.contains("<e:order><e:no>A1</e:no><e:item><e:sku>x</e:sku></e:item></e:order><e:order><e:no>A2</e:no><e:item><e:sku>z</e:sku></e:item></e:order></e:orders>"));
		// after the run above the mapping's namespaces are known; e:order must not prefix orderLine, e:part keeps its prefix
		String[] queries = { new XMLFilter2().generateQueryString("6", "e:order/orderLine/e:part/e:item", "e:sku = 'z'", "301", "9", "", false),
				new XMLFilter2().generateQueryString("6", "e:order/orderLine/e:part/e:item", "1", "302", "10", "", false) };
		for (String query : queries)
			assertTrue(query, query.contains("<orderLine>{$var_1_attr}") && query.contains("<e:part>{$var_2_attr}") && query.contains("</e:item>}</e:part>}</orderLine>}</e:order>"));
	}

	/** 320 on name and dept leaves out both join columns of the second side; 321 nests dept/emp inside the renamed depts. */
	@Test
	public void joinDropsEachJoinColumnOfTheSecondSideAndKeepsItsNestedSteps() throws Exception {
		String result = run("join2.xml");
		assertTrue(result, result.contains("<person><name>Ann</name><salary2>1500</salary2></person></staff></temp_4>"));
		assertTrue(result, result.contains("<person><name>Ann</name><deptInfo><dept><emp><empId>2</empId></emp></dept></deptInfo></person>"
				+ "<person><name>Bob</name><deptInfo><dept><emp><empId>3</empId></emp></dept></deptInfo></person><person><name>Cid</name></person>"));
		String query = new XMLJoin2().generateFLOWR("321", "1", "e:order/orderLine/e:part/e:item", "", "2", "f:depts", "f:depts/f:dept/f:emp/f:id",
				"e:order/orderLine/e:part/e:item.e:sku=f:depts.f:dept/f:emp/f:sku", "9", new ArrayList(Arrays.asList("f:depts", "f:depts/f:dept/f:emp/f:id")),
				new ArrayList(Arrays.asList("itemInfo", "f:empId")), false, false);
		// The query built directly must also keep orderLine unprefixed and e:part prefixed, and it
		// builds itemInfo holding f:dept and f:emp around the renamed f:empId.
		assertTrue(query, query.contains("return <orderLine>") && query.contains("return <e:part>") && query.contains("</e:item>}</e:part>}</orderLine>}</e:order>")
				&& query.contains("return <itemInfo><f:dept><f:emp>{<f:empId>"));
	}

	/** 332: a field two steps below the order; 331 over a namespaced copy: e:dept must not prefix deptMember. */
	@Test
	public void groupReadsDeepFieldsFromTheRecordAndRestoresOnlyWholePrefixedNames() throws Exception {
		String result = run("group2.xml");
		// The sku fields two levels below each order are gathered under the customer's order.
		assertTrue(result, result.contains("<customer_group><customer>Ann</customer><order><no>A1</no><sku>x</sku><sku>y</sku></order></customer_group>"));
		assertTrue(result, result.contains("<e:dept_group><e:dept>10</e:dept><deptMember><e:name>Ann</e:name></deptMember><deptMember><e:name>Cid</e:name></deptMember></e:dept_group>"));
	}

	/** 312 of the documentation of two schemas; 311 of two staffs into the xs:element of a template schema. */
	@Test
	public void mergeKeepsThePrefixesOfItsPaths() throws Exception {
		String result = run("merge2.xml");
		assertTrue(result, result.contains("<xs:element name=\"person\" type=\"xs:string\"></xs:element><xs:annotation><xs:documentation>staff</xs:documentation>"
				+ "<xs:documentation>orders</xs:documentation></xs:annotation></xs:schema></temp_4>"));
		assertTrue(result, result.contains("<xs:element name=\"staffs\"><staff><member><name>Eve</name></member></staff><staff><person id=\"6\">"));
		// 312 on two inputs with the same path e:data/dataSet/e:row must rebuild an unprefixed
		// dataSet inside e:data.
		String query = new XMLMerge2().generateFLOWR("312", "1", "e:data/dataSet/e:row", "2", "e:data/dataSet/e:row", "3", "", "");
		assertTrue(query, query.contains("return<dataSet>") && query.contains("</dataSet>}</e:data>"));
	}

	/** The error of the lookup query stops the run; the mapping is not left out of the query. */
	@Test
	public void lookupFromATableThatDoesNotExistEndsInXMLException() throws Exception {
		try {
			run("lookup.xml");
			fail();
		} catch (XMLException e) {
			// The message must name the missing table nocodes, which shows that the lookup query
			// itself ran.
			assertTrue(e.getMessage(), e.getMessage().contains("nocodes"));
		}
	}

	@Test
	public void documentWithAnotherRootEndsInXMLException() throws Exception {
		try {
			// The XML string form rejects a flow root, with a message that ends in a full stop
			// where MappingReset's ends in an exclamation mark.
			new MappingFileInfo("<flow><inputs/></flow>", true);
			fail();
		} catch (XMLException e) {
			assertEquals("不是正确的映射文件格式.", e.getMessage());
		}
	}
}

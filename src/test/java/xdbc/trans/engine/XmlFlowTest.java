/*
 * Checks flows that OperationEngineXBUS runs over XML files and constants by searching the XML
 * text each run returns. Most tests reuse one flow for a second case through run, which swaps a
 * step's type attribute or cuts a transition in the flow text before building a fresh engine.
 * FlowTestSupport.bind runs before each test, and one test binds files.folder to its own temporary
 * folder first. The last test drives one engine through several doOperation forms and reads its
 * FlowInfomation.
 */
package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.sax.SAXResult;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import xdbc.trans.FlowTestSupport;

/** The flow steps on XML files and constants, run through OperationEngineXBUS, and its calls. */
public class XmlFlowTest {
	@Before
	public void bind() throws Exception {
		FlowTestSupport.bind();
	}

	/** Runs a test flow, after replacing each (from, to) pair of its text. */
	private static String run(String name, String... replace) throws Exception {
		String xmt = FlowTestSupport.flow(name);
		// Takes the arguments as (from, to) pairs and replaces every occurrence of from; the i + 1
		// bound skips an odd last argument. With four arguments the first pair runs at i = 0 and
		// the second at i = 2.
		for (int i = 0; i + 1 < replace.length; i += 2)
			xmt = xmt.replace(replace[i], replace[i + 1]);
		return new OperationEngineXBUS(xmt).doOperation(100);
	}

	@Test
	public void orderFlowOnXmlFileGivesRowsInDescendingSalary() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("03_xml_order.xmt"));
		String result = engine.doOperation(100);
		// indexOf gives -1 for a missing name, so ann >= 0 with the two strict comparisons proves
		// all three are present in the order Ann, Cid, Bob; changing type 352 to 351 reverses it
		// to Bob, Cid, Ann.
		int ann = result.indexOf("<name >Ann</name>"), cid = result.indexOf("<name >Cid</name>"), bob = result.indexOf("<name >Bob</name>");
		assertTrue(result, ann >= 0 && ann < cid && cid < bob);
		assertEquals("Bob,Cid,Ann", FlowTestSupport.values(run("03_xml_order.xmt", "type=\"352\"", "type=\"351\""), "name"));
	}

	/** The kept elements carry escaped text and attributes and their own default namespace. */
	@Test
	public void resultKeepsEscapedValuesAndDefaultNamespaces() throws Exception {
		File dir = Files.createTempDirectory("ns").toFile(), emp = new File(dir, "emp.xml");
		emp.deleteOnExit();
		dir.deleteOnExit();
		// The note attribute and the name hold escaped &, < and quote; tag sets the default
		// namespace urn:t and its child n undeclares it with xmlns="".
		Files.write(emp.toPath(), ("<staff><person id=\"1\" note=\"a&amp;b&lt;&quot;\"><name>A &amp; &lt;B&gt;</name><salary>9</salary>"
				+ "<tag xmlns=\"urn:t\">x<n xmlns=\"\">y</n></tag></person></staff>").getBytes(StandardCharsets.UTF_8));
		FlowTestSupport.bind("files.folder", dir.getAbsolutePath());
		String result = run("03_xml_order.xmt");
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		// Without namespace awareness getNamespaceURI gives null for every node, so the urn:t
		// check below could not pass.
		f.setNamespaceAware(true);
		Element person = (Element) f.newDocumentBuilder().parse(new InputSource(new StringReader(result))).getElementsByTagName("person").item(0);
		assertEquals("a&b<\"", person.getAttribute("note"));
		assertEquals("A & <B>", person.getElementsByTagName("name").item(0).getTextContent());
		assertEquals("urn:t", person.getElementsByTagName("tag").item(0).getNamespaceURI());
		// n lies inside tag but has no namespace, because xmlns="" undeclares the inherited
		// default.
		assertEquals(null, person.getElementsByTagName("n").item(0).getNamespaceURI());
	}

	@Test
	public void filterByConditionAndByPosition() throws Exception {
		assertEquals("Ann,Cid", FlowTestSupport.values(run("xml_filter.xmt"), "name"));
		// Replacing the condition step (type 301, salary > 1000) with a position step (type 302, 1
		// to 2) keeps the first two persons, Ann and Bob, instead of Ann and Cid.
		assertEquals("Ann,Bob", FlowTestSupport.values(run("xml_filter.xmt", "type=\"301\">salary &gt; 1000", "type=\"302\">1 to 2"), "name"));
	}

	@Test
	public void groupIntoSequenceNestsAndIntoComposedElementPairsTheKeys() throws Exception {
		String sequence = run("xml_group.xmt"), composed = run("xml_group.xmt", "type=\"331\"", "type=\"332\"");
		// Into a sequence (331): dept 10 holds sex 0 with Ann and sex 1 with Cid, dept 20 holds
		// sex 1 with Bob, giving three sex_group elements.
		assertEquals("10,0,Ann,1,Cid,20,1,Bob", FlowTestSupport.values(sequence, "dept|sex|name"));
		assertEquals(3, sequence.split("<sex_group").length - 1);
		// Into a composed element (332) each (dept, sex) pair is written flat, repeating dept 10,
		// with no sex_group.
		assertEquals("10,0,Ann,10,1,Cid,20,1,Bob", FlowTestSupport.values(composed, "dept|sex|name"));
		assertFalse(composed, composed.contains("sex_group"));
	}

	@Test
	public void groupWhoseFirstFieldIsUnlinkedGroupsByTheLinkedOnes() throws Exception {
		String unlink = "<transition id=\"902\" type=\"0\"><from>15</from><fromsource>1</fromsource><to>22</to><tosource>2</tosource></transition>";
		// Without transition 902 the first group field is unlinked, so only sex groups: 0 holds
		// Ann, 1 holds Bob and Cid, in both variants.
		assertEquals("0,Ann,1,Bob,Cid", FlowTestSupport.values(run("xml_group.xmt", unlink, ""), "sex|name"));
		assertEquals("0,Ann,1,Bob,Cid", FlowTestSupport.values(run("xml_group.xmt", unlink, "", "type=\"331\"", "type=\"332\""), "sex|name"));
	}

	@Test
	public void mappingTakesASiblingWhoseNameBeginsWithTheContextsFromTheOuterContext() throws Exception {
		assertEquals("1,2,2,2", FlowTestSupport.values(run("xml_sibling.xmt"), "no|count"));
	}

	@Test
	public void innerJoinKeepsMatchedPairsAndNestedJoinNestsMatches() throws Exception {
		// The inner join (320) drops Cid, who matches no order; the nested join (321) keeps Cid,
		// still with only two order elements.
		assertEquals("Ann,A1,Bob,A2", FlowTestSupport.values(run("xml_join.xmt"), "name|no"));
		String nested = run("xml_join.xmt", "type=\"320\"", "type=\"321\"");
		assertEquals("Ann,A1,Bob,A2,Cid", FlowTestSupport.values(nested, "name|no"));
		assertEquals(2, nested.split("<order ").length - 1);
	}

	@Test
	public void easyMergeKeepsBothSidesAndSameStructureMergeDropsDuplicates() throws Exception {
		assertEquals("Ann,Bob,Cid,Ann,Bob,Cid", FlowTestSupport.values(run("xml_merge.xmt"), "name"));
		assertEquals("Ann,Bob,Cid", FlowTestSupport.values(run("xml_merge.xmt", "type=\"311\"", "type=\"312\""), "name"));
	}

	@Test
	public void ungroupReadsTheBoundFile() throws Exception {
		assertEquals("Ann,A1,x,A1,y,Bob,A2,z", FlowTestSupport.values(run("xml_ungroup.xmt"), "customer|no|sku"));
	}

	@Test
	public void chainFiltersThenOrders() throws Exception {
		assertEquals("Cid,Ann", FlowTestSupport.values(run("xml_chain.xmt"), "name"));
	}

	@Test
	public void secondRunOfOneEngineGivesTheSameResult() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("xml_chain.xmt"));
		String first = engine.doOperation(100);
		assertEquals("Cid,Ann", FlowTestSupport.values(first, "name"));
		assertEquals(first, engine.doOperation(100));
	}

	@Test
	public void unknownInputTypeEndsInTheParsersMessage() throws Exception {
		try {
			// Type 7 is no known input type; the parser's message reaches the caller unchanged.
			run("xml_filter.xmt", "type=\"4\"", "type=\"7\"");
			fail();
		} catch (Exception e) {
			assertEquals("the type 7 can not be identified.", e.getMessage());
		}
	}

	@Test
	public void engineCallsOnXmlAndConstantInputs() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("xml_const.xmt"));
		String rows = "Ann,ACME,Bob,ACME,Cid,ACME";
		assertEquals(rows, FlowTestSupport.values(engine.doOperation(100), "name|company"));
		// A limit of 3 leaves only Ann's name and adds result_out_of_limit; the two-argument call
		// with 0 and 3 gives the same text.
		String cut = engine.doOperation(3);
		assertTrue(cut, FlowTestSupport.values(cut, "name|company").equals("Ann") && cut.contains("<result_out_of_limit>"));
		assertEquals(cut, engine.doOperation(0, 3));

		// The same engine writes its full result to a byte stream read as UTF-8, a Writer, a DOM
		// tree with three row elements, and through SAX into a ResultHandler built with -1.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		engine.doOperation(bytes, new Properties());
		assertEquals(rows, FlowTestSupport.values(bytes.toString("UTF-8"), "name|company"));
		StringWriter writer = new StringWriter();
		engine.doOperation(writer, new Properties());
		assertEquals(rows, FlowTestSupport.values(writer.toString(), "name|company"));
		DOMResult dom = new DOMResult();
		engine.doOperation(dom);
		assertEquals(3, ((org.w3c.dom.Document) dom.getNode()).getElementsByTagName("row").getLength());
		ResultHandler sax = new ResultHandler(-1);
		engine.doOperation(new SAXResult(sax));
		assertEquals(rows, FlowTestSupport.values(sax.getResultContent().toString(), "name|company"));

		FlowInfomation info = engine.getFlowInfo();
		assertEquals("xml_const", info.getFlow_name());
		assertEquals("ACME", info.getVariables().get("company"));
		assertEquals(Collections.singletonList("files"), info.getInput_uuids());
		assertEquals("staffXml", info.getInputDS("files").getComponentName());
		assertEquals("mapOut", info.getOutputDS().getComponentName());
		assertTrue(info.getOutputDS().getSchema().contains("name=\"company\""));
	}
}

package xdbc.trans.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;

public class XmlFlowTest {
	@Before
	public void bind() throws Exception {
		FlowTestSupport.bind();
	}

	@Test
	public void orderFlowOnXmlFileGivesRowsInDescendingSalary() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("03_xml_order.xmt"));
		String result = engine.doOperation(100);
		int ann = result.indexOf("<name >Ann</name>"), cid = result.indexOf("<name >Cid</name>"), bob = result.indexOf("<name >Bob</name>");
		assertTrue(result, ann >= 0 && ann < cid && cid < bob);
	}
}

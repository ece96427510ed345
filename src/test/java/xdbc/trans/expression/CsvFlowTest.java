package xdbc.trans.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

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
	public void csvInputIsFilteredThroughTempXmlWhichIsRemovedAfterwards() throws Exception {
		OperationEngineXBUS engine = new OperationEngineXBUS(FlowTestSupport.flow("04_csv_filter.xmt"));
		String result = engine.doOperation(100);
		System.out.println(result);
		assertTrue(result, result.indexOf("Ann") >= 0 && result.indexOf("Ann") < result.indexOf("Cid"));
		assertFalse(result, result.contains("Bob"));
		assertFalse(new File(System.getProperty("java.io.tmpdir"), "emp.csv.xmlTemp").exists());
	}
}

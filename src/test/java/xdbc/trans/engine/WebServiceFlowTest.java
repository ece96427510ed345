package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;

public class WebServiceFlowTest {
	@Test
	public void webServiceStepPutsTheAnswerInWebServiceResult() throws Exception {
		// Each test binds the ws1 settings again, because the operation it names differs between
		// tests.
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "getRate");
		String result = new OperationEngineXBUS(FlowTestSupport.flow("19_webservice.xmt")).doOperation(100);
		// (?s) lets . cross line breaks, and \\s* allows the space the output writes before each
		// tag's closing '>'.
		assertTrue(result, result.matches("(?s).*<WebServiceResult\\s*>.*<getRateResponse\\s*><rate\\s*>7.1</rate></getRateResponse>.*</WebServiceResult>.*"));
	}

	@Test
	public void parameterValueWithADoubleQuoteReachesTheService() throws Exception {
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "getRate");
		// &quot; puts double quotes around USD in the parameter value, so the service gets "USD"
		// with its quotes and answers 1.0 instead of the 7.1 given for plain USD.
		String result = new OperationEngineXBUS(FlowTestSupport.flow("19_webservice.xmt").replace("value=\"USD\"", "value=\"&quot;USD&quot;\"")).doOperation(100);
		assertTrue(result, result.contains("<rate >1.0</rate>"));
	}

	/**
	 * The service is called per person for t, w and c, whose contexts lie under p, p2 and p3, and once at the top
	 * level for sum; k and v read its answers relative to r, an ancestor of their context s. Its output may also
	 * follow a constant as the mapping's only source.
	 */
	@Test
	public void webServiceOutputFeedsAMapping() throws Exception {
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "add");
		String result = new OperationEngineXBUS(FlowTestSupport.flow("ws_mapping.xmt")).doOperation(100);
		assertEquals("1510,920,1210,1510,920,1210,1510,920,1210", FlowTestSupport.values(result, "t|w|sum"));
		assertTrue(result, result.contains("<q3 c=\"1510\" >") && result.contains("<q3 c=\"920\" >") && result.contains("<q3 c=\"1210\" >"));
		assertTrue(result, result.contains("<r ><s k=\"1510\" ><v >1510</v></s></r><r ><s k=\"920\" ><v >920</v></s></r><r ><s k=\"1210\" ><v >1210</v></s></r>"));
		// The same ws1 uuid is switched to getRate for the constant-source flow.
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "getRate");
		result = new OperationEngineXBUS(FlowTestSupport.flow("ws_const_mapping.xmt")).doOperation(100);
		assertEquals("ACME,7.1", FlowTestSupport.values(result, "company|rate"));
	}
}

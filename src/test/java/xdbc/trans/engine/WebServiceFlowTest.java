package xdbc.trans.engine;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;

public class WebServiceFlowTest {
	@Test
	public void webServiceStepPutsTheAnswerInWebServiceResult() throws Exception {
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "getRate");
		String result = new OperationEngineXBUS(FlowTestSupport.flow("19_webservice.xmt")).doOperation(100);
		assertTrue(result, result.matches("(?s).*<WebServiceResult\\s*>.*<getRateResponse\\s*><rate\\s*>7.1</rate></getRateResponse>.*</WebServiceResult>.*"));
	}

	@Test
	public void parameterValueWithADoubleQuoteReachesTheService() throws Exception {
		FlowTestSupport.bind("ws1.endpoint", FlowTestSupport.webService().getUrl(), "ws1.namespace", StubWebService.NS, "ws1.operation", "getRate");
		String result = new OperationEngineXBUS(FlowTestSupport.flow("19_webservice.xmt").replace("value=\"USD\"", "value=\"&quot;USD&quot;\"")).doOperation(100);
		assertTrue(result, result.contains("<rate >1.0</rate>"));
	}
}

package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import xbus.stub.StubWebService;
import xdbc.trans.FlowTestSupport;

public class WSDLParserTest {

	@Test
	public void parsesServicesOperationsAndSimpleAndComplexParameters() throws Exception {
		WSDLParser parser = new WSDLParser();
		parser.parseWSDL(FlowTestSupport.webService().getUrl());
		assertEquals(StubWebService.NS, parser.getNamespace());
		assertEquals(1, parser.getAllServices().size());
		ServiceInfo service = parser.getServiceByName("rateservice");
		assertEquals("RateService", service.getName());
		assertEquals(5, service.getOperations().size());

		OperationInfo add = service.getOperationByName("add");
		assertEquals(StubWebService.NS + "/add", add.getSoapAction());
		assertEquals("return", add.getReturnName());
		assertEquals("int", add.getReturnType());
		assertEquals(Arrays.asList("a", "b"), parser.getAllParamList("RateService", "add"));

		ParameterInfo person = (ParameterInfo) service.getOperationByName("toJson").getInputParams().get(0);
		assertEquals("Person", person.getType());
		assertTrue(person.getChild());
		ParameterInfo age = (ParameterInfo) person.getChildArrayList().get(1);
		assertEquals("age int", age.getName() + " " + age.getType());
		assertEquals(Arrays.asList("person/name", "person/age"), parser.getAllParamList("RateService", "toJson"));
	}
}

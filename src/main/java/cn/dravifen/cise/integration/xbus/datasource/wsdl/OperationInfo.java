/*
 * Holds one WSDL operation as filled in by the parser: its name, SOAP action, owning service name
 * and WSDL address, the list of input parameters, and a return list of which only the first entry
 * is ever read.
 */
package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import java.util.ArrayList;

public class OperationInfo {
	private String operationName = null; 
	
    private String soapAction;
    
	private ArrayList inputParams = new ArrayList();
	
	/**
	 * Both return accessors read only entry 0 of this list; the parser puts a single empty
	 * placeholder here when the operation has no output or no output parts.
	 */
	private ArrayList returnType = null;
 
	private String wsdlUrl;
	
	private String serviceName;

	
	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}
	
	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public ArrayList getInputParams() {
		return inputParams;
	}

	public void setInputParams(ArrayList inputParams) {
		this.inputParams = inputParams;
	}
	
	public String getReturnName(){
		ParameterInfo parameter = (ParameterInfo)returnType.get(0);
		return parameter.getName();
	}
	
	public String getReturnType() {
		ParameterInfo parameter = (ParameterInfo)returnType.get(0);
		return parameter.getType();
	}

	public void setReturnType(ArrayList returnType) {
		this.returnType = returnType;
	}	
	
	public final String getWsdlUrl() {
		return wsdlUrl;
	}

	public final void setWsdlUrl(String wsdlUrl) {
		this.wsdlUrl = wsdlUrl;
	}

	public final String getServiceName() {
		return serviceName;
	}

	public final void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}

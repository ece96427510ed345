/*
 * Groups the operations the parser found for one WSDL service, together with the service name,
 * WSDL address and the schema's qualified-element flag, and finds an operation by name ignoring
 * case.
 */
package cn.dravifen.cise.integration.xbus.datasource.wsdl;

import java.util.ArrayList;
import java.util.List;

public class ServiceInfo {
	private String serviceName;
	private String wsdlUrl;
	private boolean isQualified;
	private ArrayList operations = new ArrayList();

	public boolean isQualified() {
		return isQualified;
	}

	public void setQualified(boolean isQualified) {
		this.isQualified = isQualified;
	}

	/**
	 * An empty list is reported as null, so callers such as the parser's duplicate check must test
	 * for null before iterating.
	 */
	public List getOperations() {
		if (operations.size() == 0) {
			return null;
		} else {
			return operations;
		}
	}

	public void setOperations(ArrayList operations) {
		this.operations = operations;
	}

	public void addOperation(OperationInfo operation) {
		operations.add(operation);
	}

	public OperationInfo getOperationByName(String name) {
		OperationInfo targetOperation = null;
		// A null or empty name matches nothing and yields null; otherwise the first
		// case-insensitive match wins.
		if (name == null || name.equals("")) {
		} else {
			for (int i = 0; i < operations.size(); i++) {
				OperationInfo operation = (OperationInfo) operations.get(i);
				if (operation.getOperationName().equalsIgnoreCase(name)) {
					targetOperation = operation;
					break;
				}
			}
		}
		return targetOperation;
	}

	public String getName() {
		return serviceName;
	}

	public void setName(String name) {
		this.serviceName = name;
	}

	public final String getWsdlUrl() {
		return wsdlUrl;
	}

	public final void setWsdlUrl(String wsdlUrl) {
		this.wsdlUrl = wsdlUrl;
	}
}

/*
 * Builds the query text that orders one input. Callers set the input and output ids, the order-by
 * text, the context, the mapping nodes, the input data types and the jar-function flag, then call
 * doOperation. doOperation hands those seven values to XMLOrder3 and stores the returned text
 * through setFlowr. generateFLOWR returns getFlowr, so doOperation must run first.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.utils.XMLException;

public class OrderComponent extends OperationComponent 
{
	private String inputId;
	private String outputId;
	private String orderBy;
	private String context; 
	/**
	 * Starts as an empty list, so XMLOrder3 gets a non-null list unless setInputDataType passes
	 * null; the setter keeps the caller's list itself.
	 */
	private ArrayList inputDataType = new ArrayList();
	private String tempFile;
	private String inputFile;
	private String mappingNodes;
	/**
	 * Defaults to false until setHasJarfunction is called.
	 */
	private boolean hasJarfunction = false;

	@Override
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}

	@Override
	public final boolean doOperation() throws XMLException
	{
		xdbc.trans.documentmodel.xmloperation.XMLOrder3 xmlOrder3=new xdbc.trans.documentmodel.xmloperation.XMLOrder3();
		// Each call replaces the stored text; string fields never set go in as null.
		this.setFlowr(xmlOrder3.generateFLOWR(this.inputId, this.context,this.orderBy, this.outputId,this.mappingNodes,this.inputDataType,this.hasJarfunction));
		// Always returns false.
		return false;
	}

	public final String getInputFile() {
		return inputFile;
	}

	public final void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public final boolean isHasJarfunction() {
		return hasJarfunction;
	}

	public final void setHasJarfunction(boolean hasJarfunction) {
		this.hasJarfunction = hasJarfunction;
	}

	public final String getTempFile() {
		return tempFile;
	}

	public final void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public final String getInputId() {
		return inputId;
	}

	public final void setInputId(String inputId) {
		this.inputId = inputId;
	}

	public final String getOutputId() {
		return outputId;
	}

	public final void setOutputId(String outputId) {
		this.outputId = outputId;
	}

	public final String getOrderBy() {
		return orderBy;
	}

	public final void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	public final String getContext() {
		return context;
	}

	public final void setContext(String context) {
		this.context = context;
	}

    public String getMappingNodes() {
        return mappingNodes;
    }

    public void setMappingNodes(String mappingNodes) {
        this.mappingNodes = mappingNodes;
    }

    public ArrayList getInputDataType() {
        return inputDataType;
    }

    public void setInputDataType(ArrayList inputDataType) {
        this.inputDataType = inputDataType;
    }
}

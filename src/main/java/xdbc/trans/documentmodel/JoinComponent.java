/*
 * Builds the query text for joining two XML inputs. Callers set the two input ids, their nodes and
 * mapping nodes, the join type and condition, the output id, the input list, the modified names
 * and the two jar-function flags, then call doOperation. doOperation hands these to XMLJoin2 and
 * stores the returned text through setFlowr. generateFLOWR returns getFlowr, so doOperation must
 * run before generateFLOWR yields the join text.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.utils.XMLException;

public class JoinComponent extends OperationComponent 
{
	private ArrayList inputList;
	private ArrayList modifiedName;
	private String inputId1;
	private String node1;
	private String mappingNode1;
	private String inputId2;
	private String node2;
	private String mappingNode2;

	private String tempFile;
	private String outputId;
	private String inputFile1;
	private String inputFile2;
	private String condition;
	private String type;

	/**
	 * Both flags default to false and are passed unchanged to XMLJoin2, each alongside its own
	 * input.
	 */
	private boolean input1hasJarfunction = false;
	private boolean input2hasJarfunction = false;

	public final boolean isInput1hasJarfunction() {
		return input1hasJarfunction;
	}

	public final void setInput1hasJarfunction(boolean input1hasJarfunction) {
		this.input1hasJarfunction = input1hasJarfunction;
	}

	public final boolean isInput2hasJarfunction() {
		return input2hasJarfunction;
	}

	public final void setInput2hasJarfunction(boolean input2hasJarfunction) {
		this.input2hasJarfunction = input2hasJarfunction;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}

	@Override
	public final boolean doOperation() throws XMLException
	{
		xdbc.trans.documentmodel.xmloperation.XMLJoin2 xmlJoin2=new xdbc.trans.documentmodel.xmloperation.XMLJoin2();
		// The arguments follow the order that XMLJoin2.generateFLOWR takes. Fields never set go in
		// as null, and each call replaces any text stored before.
		this.setFlowr(xmlJoin2.generateFLOWR(this.type, this.inputId1, this.node1, this.mappingNode1,
					this.inputId2, this.node2, this.mappingNode2, this.condition, this.outputId,this.inputList,this.modifiedName,this.input1hasJarfunction,this.input2hasJarfunction));
		// Always returns false; the result of the step is the stored text, not the return value.
		return false;
	}

	public final String getCondition() {
		return condition;
	}

	public final void setCondition(String condition) {
		this.condition = condition;
	}

	public final String getInputFile1() {
		return inputFile1;
	}

	public final void setInputFile1(String inputFile1) {
		this.inputFile1 = inputFile1;
	}

	public final String getInputFile2() {
		return inputFile2;
	}

	public final void setInputFile2(String inputFile2) {
		this.inputFile2 = inputFile2;
	}

	public final String getInputId1() {
		return inputId1;
	}

	public final void setInputId1(String inputId1) {
		this.inputId1 = inputId1;
	}

	public final String getNode1() {
		return node1;
	}

	public final void setNode1(String node1) {
		this.node1 = node1;
	}

	public final String getInputId2() {
		return inputId2;
	}

	public final void setInputId2(String inputId2) {
		this.inputId2 = inputId2;
	}

	public final String getNode2() {
		return node2;
	}

	public final void setNode2(String node2) {
		this.node2 = node2;
	}

	/**
	 * Built from the two nodes on every call, apart from the condition field: node1 "a/id" and
	 * node2 "b/id" give "a/id=b/id", and an unset node shows as "null".
	 */
	public final String getCondtion() {
		return node1+"="+node2;
	}

	public final String getTempFile() {
		return tempFile;
	}

	public final void setTempFile(String tempFile) {
		this.tempFile = tempFile;
	}

	public final String getOutputId() {
		return outputId;
	}

	public final void setOutputId(String outputId) {
		this.outputId = outputId;
	}

	public String getMappingNode1() {
		return mappingNode1;
	}

	public void setMappingNode1(String mappingNode1) {
		this.mappingNode1 = mappingNode1;
	}

	public String getMappingNode2() {
		return mappingNode2;
	}

	public void setMappingNode2(String mappingNode2) {
		this.mappingNode2 = mappingNode2;
	}

	public ArrayList getInputList() {
		return inputList;
	}

	public void setInputList(ArrayList inputList) {
		this.inputList = inputList;
	}

	public ArrayList getModifiedName() {
		return modifiedName;
	}

	public void setModifiedName(ArrayList modifiedName) {
		this.modifiedName = modifiedName;
	}
}

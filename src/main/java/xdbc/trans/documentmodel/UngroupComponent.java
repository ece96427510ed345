/*
 * Holds the settings of an ungroup step and turns them into a FLWOR fragment through XMLUngroup2.
 * doOperation passes inputId, ungroupNode, otherValue, othernode and outputId to
 * XMLUngroup2.generateFLOWR and stores the text as the flowr. generateFLOWR returns that stored
 * text unchanged, so doOperation has to run first. inputNo, inputFile, tempFile and context are
 * only stored and returned here.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.documentmodel.xmloperation.XMLUngroup2;
import xdbc.trans.utils.XMLException;

public class UngroupComponent extends OperationComponent {

	private int inputNo;
	private String inputId;
	private String inputFile;
	
	private ArrayList ungroupNode;

	@Override
	public String generateFLOWR() throws XMLException {
		return this.getFlowr();
	}

	public final boolean doOperation() throws XMLException {

		XMLUngroup2 ungroup = new XMLUngroup2();

		// The fragment is rebuilt from the current field values on every call, replacing the
		// previous one.
		this.setFlowr(ungroup.generateFLOWR( inputId, ungroupNode,otherValue ,othernode
				,outputId));
		// Always returns false.
		return false;

	}

	public final int getInputNo() {
		return inputNo;
	}

	public final void setInputNo(final int inputNo) {
		this.inputNo = inputNo;
	}

	public final String getInputFile() {
		return inputFile;
	}

	public final void setInputFile(String inputFile) {
		this.inputFile = inputFile;
	}

	public final ArrayList getUngroupNode() {
		return ungroupNode;
	}

	public final void setUngroupNode(ArrayList ungroupNode) {
		this.ungroupNode = ungroupNode;
	}

	public final ArrayList getOtherValue() {
		return otherValue;
	}

	public final void setOtherValue(ArrayList otherValue) {
		this.otherValue = otherValue;
	}

	public final String getOthernode() {
		return othernode;
	}

	public final void setOthernode(String othernode) {
		this.othernode = othernode;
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

	public final String getContext() {
		return context;
	}

	public final void setContext(String context) {
		this.context = context;
	}

	private ArrayList otherValue;
	private String othernode;
	private String tempFile;
	private String outputId;
	private String context;
	public String getInputId() {
		return inputId;
	}
	public void setInputId(String inputId) {
		this.inputId = inputId;
	}
}

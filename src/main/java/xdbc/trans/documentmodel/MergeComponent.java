/*
 * Builds the query text that merges two or more XML inputs in sequence into one output.
 * doOperation uses the first two OperationData entries of the input list for one XMLMerge2 call.
 * It then merges each further entry into the output id and joins all the generated texts into one
 * string. It stores that string through setFlowr, for generateFLOWR to return.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.utils.XMLException;

public class MergeComponent extends OperationComponent 
{
	private int inputNo;
	private ArrayList input;
	private String tempFile;
	private String type;
	private String outputId;
	private String outnode;
	private String schemaFile;
	private boolean hasJarfunction = false;

	@Override
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}
	
	@Override
	public final boolean doOperation() throws XMLException
	{
		
		// Needs at least two OperationData entries in input, and inputNo must not exceed the list
		// size, or get throws IndexOutOfBoundsException.
		OperationData input1=(OperationData)this.input.get(0);
		OperationData input2=(OperationData)this.input.get(1);
		String node1=input1.getInputNode();
		String node2=input2.getInputNode();
		String inputId1=input1.getInputId();
		String inputId2=input2.getInputId();
		
		xdbc.trans.documentmodel.xmloperation.XMLMerge2 merge=new xdbc.trans.documentmodel.xmloperation.XMLMerge2();
		
		String mergeXquery= merge.generateFLOWR(this.type, inputId1,node1,inputId2,node2,this.outputId,this.outnode, this.schemaFile);
		// inputNo itself is used up as the counter: with inputNo 4 it becomes 2, inputs 2 and 3
		// are merged, and the field ends at 0. Set it again before calling doOperation a second
		// time.
		this.inputNo=this.inputNo-2;
		while(inputNo>0)
		{
			// Runs once for each input after the second, in order: input i+2 for i = 0, 1, ...
			for(int i=0;inputNo>0;i++)
			{
				OperationData input3=(OperationData)this.input.get(i+2);
				String inputId3=input3.getInputId();
				String node3=input3.getInputNode();
				// Uses outputId as the first source, so each extra input, with its own node, is merged
				// into the result so far. The text is appended to mergeXquery.
				mergeXquery+=merge.generateFLOWR(this.type, this.outputId,node1,inputId3,node3,this.outputId,this.outnode,this.schemaFile);
				inputNo--;
			}

		}
		this.setFlowr(mergeXquery);
		// Always returns false.
		return false;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}
	
	public final boolean isHasJarfunction() {
		return hasJarfunction;
	}

	public final void setHasJarfunction(boolean hasJarfunction) {
		this.hasJarfunction = hasJarfunction;
	}

	public final int getInputNo()
	{
		return inputNo;
	}

	public final void setInputNo(int inputNo)
	{
		this.inputNo = inputNo;
	}

	public final ArrayList getInput()
	{
		return input;
	}

	public final void setInput(ArrayList input)
	{
		this.input = input;
	}

	public final String getTempFile()
	{
		return tempFile;
	}

	public final void setTempFile(String tempFile)
	{
		this.tempFile = tempFile;
	}

	public final String getOutputId()
	{
		return outputId;
	}

	public final void setOutputId(String outputId)
	{
		this.outputId = outputId;
	}

	public final String getOutnode()
	{
		return outnode;
	}

	public final void setOutnode(String outnode)
	{
		this.outnode = outnode;
	}

	public final String getSchemaFile()
	{
		return schemaFile;
	}

	public final void setSchemaFile(String schemaFile)
	{
		this.schemaFile = schemaFile;
	}
}

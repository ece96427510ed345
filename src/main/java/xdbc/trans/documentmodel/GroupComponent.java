/*
 * Produces the query text for a grouping step. It passes the type, input id, the two input lists,
 * output id and jar-function flag to XMLGroup3 and stores the result as flowr. generateFLOWR only
 * returns that stored text, so doOperation must run first; before that it returns whatever flowr
 * holds, which is null by default.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.documentmodel.xmloperation.XMLGroup3;
import xdbc.trans.utils.XMLException;

public class GroupComponent extends OperationComponent
{


	//操作组件运算的输入的个数
	private int inputNo; 
	
	//操作组件运算的输入
	private ArrayList input;
	
	//操作组件运算的输入
	private ArrayList other;
	//运算类型
	private String type;
	//输入表id号
	private String inputId;
	//临时文件
	private String tempFile;
	//输出表id号
	private String outputId;	
	private String inputFile;
	
	
	//是否引用jar函数
  	private boolean hasJarfunction = false;
	
	public final boolean isHasJarfunction()
	{
		return hasJarfunction;
	}
	public final void setHasJarfunction(boolean hasJarfunction)
	{
		this.hasJarfunction = hasJarfunction;
	}
		
	public final String getType()
	{
		return type;
	}
	
	public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}
	public final void setType(String type)
	{
		this.type = type;
		
	}

	//执行计算的过程
    public final boolean doOperation() throws XMLException
    {
    	
    	// A new generator is made on each call, and the input and other lists are passed in
    	// directly, so they need to be set before this runs.
    	XMLGroup3 xmlGroup = new XMLGroup3();
    	setFlowr(xmlGroup.generateFLOWR(type,inputId,input,other,outputId,hasJarfunction));	

    	
    	// The return value is false on every path; the result reaches callers only through flowr.
    	return false;
    }
    
    public String getInputId() {
		return inputId;
	}


	public void setInputId(String inputId) {
		this.inputId = inputId;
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

    public final String getInputFile()
    {
    	return inputFile;
    }
    
    public final void setInputFile(String inputFile)
    {
    	this.inputFile = inputFile;
    }

	public final ArrayList getOther()
	{
		return other;
	}

	
	public final void setOther(ArrayList other)
	{
		this.other = other;
	}

}

/*
 * Builds the query text for a filter step. Each OperationData entry is handed to XMLFilter2, and
 * the generated string is stored as this component's flowr, which generateFLOWR then returns. Two
 * generators are used. When tag is set and filterType() has found an entry of type "301", the
 * query is built from the input query, the table and the input type; otherwise it is built from
 * the entry's input id and jar-function flag. filterType() must therefore run before doOperation()
 * for the first path to be taken.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;

import xdbc.trans.documentmodel.xmloperation.XMLFilter2;
import xdbc.trans.utils.XMLException;

public class FilterComponent extends OperationComponent
{
    //操作组件运算的输入的个数
    private int inputNo;
  
    //操作组件运算的输入
    private ArrayList operationData;
    
    private String inputXquery = "";
    
    private boolean tag = false;
    
    
    //输入组件的类型(csv,xml,db)
    private String inputType = "";
    
   
    private String table = "";
    
    //是否存在类型为301的过滤操作
    private boolean filter =false;
    
    
    public String getInputType()
    {
    	return inputType;
    }
    public void setInputType(String inputType)
    {
    	this.inputType = inputType;
    }
    public String getInputXquery()
    {
    	return inputXquery;
    }
    public void setInputXquery(String inputXquery)
    {
    	this.inputXquery = inputXquery;
    }
    public boolean isTag()
    {
    	return tag;
    }
    public void setTag(boolean tag)
    {
    	this.tag = tag;
    }
    public String generateFLOWR() throws XMLException
	{
		return getFlowr();
	}   
    
    public String getTable()
    {
    	return table;
    }
    /**
     * 设置表名
     */
    public void setTable(String table)
    {
    	this.table = table;
    }
    /**
     * Scans every entry and sets filter when any entry has type "301". The flag is never reset
     * here, so once true it stays true for this instance. Entry types must be non-null.
     */
    public boolean filterType()
    {
    	for(int i=0;i<operationData.size();i++)
		{
			OperationData data = (OperationData)operationData.get(i);
			String type = data.getType();
			if(type.equals("301")){
				filter = true;
			}
		}
    	return filter;
    }
   
    //执行计算的过程
    public final boolean doOperation()
    {
    	// Each pass replaces flowr, so after the loop only the query from the last entry remains;
    	// an empty list leaves flowr unchanged.
    	for(int i=0;i<operationData.size();i++)
    	{
    		OperationData data = (OperationData)operationData.get(i);
    		String inputnode = data.getInputNode();
    		String conditon = data.getConditon();
    		String type = data.getType();
    		String outputid = data.getOutputId();
    		String inputId = data.getInputId();
    		String mappingNodes = data.getMappingNodes();
    		boolean hasJarfunction = data.isHasJarfunction();
    		XMLFilter2 xmlfilter2= new XMLFilter2();
    		if(isTag()&&filter){	
    		    setFlowr(xmlfilter2.generatexquery(getInputXquery(),inputnode,conditon,type,outputid,mappingNodes,table,getInputType()));	
    		
    		}else{
    	
    		    setFlowr(xmlfilter2.generateQueryString(inputId,inputnode,conditon,type,outputid,mappingNodes,hasJarfunction));
    		}
    		
    	}
    	return false;
    }
  
    
    public final int getInputNo()
    {		
    	return inputNo;
    }
    public final void setInputNo(int inputNo)
    {		
    	this.inputNo = inputNo;
    }
    
    public final ArrayList getOperationData()
    {
    	return operationData;
    }

    
    public final void setOperationData(ArrayList operationdata)
    {
    	operationData = operationdata;
    }

}

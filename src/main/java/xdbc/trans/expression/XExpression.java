/*
 * Base for flow operators. Each holds a type code from the constants, a context connection point,
 * predecessor and successor operators, and incoming and outgoing connection points.
 * setNextExpression links operators across the data source between them. It follows this
 * operator's first out point to the data source it writes, then follows each of that source's out
 * points to the operators that read it, and records the link in both directions.
 * getXQueryStatement returns "" here; resultVal names the XQuery variable that later operators
 * read.
 */
package xdbc.trans.expression;

import com.actionsoft.cc.CCException;
import com.actionsoft.cc.Connector;

import java.util.ArrayList;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;

import xdbc.trans.XBusFlowExpression;

public abstract class XExpression {
	//算子
	public static final int EXPR_DATASOURCE = 0;
	public static final int EXPR_FILTER = 1;
	public static final int EXPR_SEQUENCEGROUP = 2;
	public static final int EXPR_COMPOSEGROUP = 3;
	public static final int EXPR_JOIN = 4;
	public static final int EXPR_JOIN_NESTED = 5;
	public static final int EXPR_MAPPING = 6;
	public static final int EXPR_MAPPING_FUNCTION = 7;
	public static final int EXPR_EASYMERGE = 8;
	public static final int EXPR_ISOSTRUCTUREMERGE = 9;
	public static final int EXPR_ORDER = 10;
	public static final int EXPR_UNGROUP = 11;

	public static final int EXPR_EXPORT_RDB = 12;
	public static final int EXPR_EXPORT_CSV = 13;
	
	public static final int EXPR_FUNCTION_EXPRESSION = 30;//表达式

	public static final int EXPR_FUNCTION_COUNT = 31;//函数计数
	public static final int EXPR_WEBSERVICE = 32;//WEBSERVICE
	public static final int EXPR_FUNCTION_AVERAGE = 33;//函数平均值
	public static final int EXPR_FUNCTION_MAX = 34;//函数最大值
	public static final int EXPR_FUNCTION_MIN = 35;//函数最小值
	public static final int EXPR_FUNCTION_SUM = 36;//函数SUM
	public static final int EXPR_FUNCTION_DATAMAPPINGFROMDB = 37;//数据库数据映射
	public static final int EXPR_FUNCTION_DATMAPPINGFROMCONST = 38;//常量数据映射
	public static final int EXPR_FUNCTION_JARFUNCTION = 39;//JAR函数
	
	protected XConnectionPointExpression context;

	protected ArrayList<XExpression> prev = new ArrayList<XExpression>();
	protected ArrayList<XExpression> next = new ArrayList<XExpression>();
	protected ArrayList<XConnectionPointExpression> ins = new ArrayList<XConnectionPointExpression>();
	protected ArrayList<XConnectionPointExpression> outs = new ArrayList<XConnectionPointExpression>();
	protected XBusFlowExpression flowExpression;
	protected int exprType;
	/**
	 * Null until an operator's getXQueryStatement assigns it; successors read it through
	 * getResultVal.
	 */
	protected String resultVal = null;
	
	public String getXQueryStatement() throws Exception {
		return "";
	}
	
	public int getExprType() {
		return exprType;
	}
	public void setExprType(int exprType) {
		this.exprType = exprType;
	}
	public ArrayList<XExpression> getNext(){
		return next;
	}
	
	public void addOuts(XConnectionPointExpression e) {
		this.outs.add(e);
	}
	public void addIns(XConnectionPointExpression e) {
		this.ins.add(e);
	}

	public XConnectionPointExpression getContext() {
		return context;
	}
	public void setContext(XConnectionPointExpression context) {
		this.context = context;
	}
	
	public String getResultVal() {
		return resultVal;
	}
	public void setResultVal(String resultVal) {
		this.resultVal = resultVal;
	}

	public void setNextExpression(){
		// Needs at least one out point, otherwise get(0) throws, and that point's target must be
		// an XDatasourceExpression or the cast fails.
		XConnectionPointExpression outPoint = outs.get(0);
		
		XDatasourceExpression outDatasource = (XDatasourceExpression)outPoint.getTo();
		if(outDatasource.outs == null)
			return;
		for(int i = 0;i<outDatasource.outs.size();i++){
			XConnectionPointExpression onePoint = outDatasource.outs.get(i);
			XExpression oneOperationExpression = onePoint.getTo();
			// The contains checks keep repeated calls from adding duplicate links in next or prev.
			if(!next.contains(oneOperationExpression))
				next.add(oneOperationExpression);		
			if(!oneOperationExpression.prev.contains(this))
				oneOperationExpression.prev.add(this);
			}
		}
	
	public XExpression getResultDS() {
		return null;
	}
	
	/**
	 * Binds the uuid to a VFS file object and returns only the path part of its URL;
	 * XExportDBExpression uses it to build doc() paths for XML input.
	 */
	public static String getURL(String uuid) throws CCException, FileSystemException {
		
		// 根据uuid获取虚拟URL_XML
		Connector.VFS vfs = Connector.VFS.binding(uuid);

		FileObject fo = vfs.getFileObject();

		return fo.getURL().getPath();
		
	}
	public ArrayList<XExpression> getPrev() {
		return prev;
	}
	public ArrayList<XConnectionPointExpression> getOuts(){
		return outs;
	}

}

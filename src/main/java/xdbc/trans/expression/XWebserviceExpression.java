/*
 * Turns a web-service step of a transformation graph into an XQuery fragment that calls
 * SISE:invokeWS. The setters hold the service identity and the parameter columns, and then
 * getXQueryStatement or getXQueryForMapping assembles the query. When a context connection exists,
 * the context source is bound to a variable, a for loop walks the context nodes, and parseParams
 * builds a concat(...) params document for each node. getConnectPoint ties each parameter column
 * to its incoming connection. That connection decides whether the value is a stored default, a
 * constant, or a path under the current context node.
 */
package xdbc.trans.expression;

import java.util.ArrayList;

import xdbc.trans.expression.column.XColumn;
import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XWebserviceColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;
import xdbc.trans.expression.utils.XWebserviceParam;

public class XWebserviceExpression extends XExpression {
	
	protected String schemaGetType;
	
	protected String wsuuid;
	protected String serviceName;
	protected String operationName;
	protected String resultType;
	protected String schemaPath;
	
	/**
	 * Skipped only by the no-context parseParams(), so it never becomes a constant parameter
	 * there.
	 */
	protected XWebserviceColumn in_context;		//context
	protected ArrayList<XWebserviceColumn> columns; 	//column includes params

	/**
	 * Set by getXQueryStatement or getXQueryForMapping before parameters are parsed; parseParams
	 * compares connection sources to it by reference.
	 */
	private XDatasourceExpression contextDS = null;
	/**
	 * Name of the variable bound by parseContextDS; stays empty until that method runs.
	 */
	private String DSVal = "";
	
	public String getSchemaGetType() {
		return schemaGetType;
	}

	public void setSchemaGetType(String schemaGetType) {
		this.schemaGetType = schemaGetType;
	}

	
	public String getWsuuid() {
		return wsuuid;
	}

	public void setWsuuid(String wsuuid) {
		this.wsuuid = wsuuid;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public String getSchemaPath() {
		return schemaPath;
	}

	public void setSchemaPath(String schemaPath) {
		this.schemaPath = schemaPath;
	}

	
	public XWebserviceColumn getIn_context() {
		return in_context;
	}

	public void setIn_context(XWebserviceColumn in_context) {
		this.in_context = in_context;
	}

	public ArrayList<XWebserviceColumn> getColumns() {
		return columns;
	}

	public void setColumns(ArrayList<XWebserviceColumn> columns) {
		this.columns = columns;
	}

	@Override
	public String toString(){
		return serviceName + " " + wsuuid;
	}

	@Override
	public XExpression getResultDS() {
		// Only the first outgoing connection is used; with no outputs get(0) throws
		// IndexOutOfBoundsException.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}

	/**
	 * Matches by reference, so the column must be the same instance the connection holds; returns
	 * the first match, or null when the column has no incoming connection.
	 */
	public XConnectionPointExpression getConnectPoint(XColumn oneColumn){
		for(int i = 0 ; i < ins.size() ; i++){
			XConnectionPointExpression tempPoint = ins.get(i);
			if(tempPoint.getToColumn() == oneColumn){
				return tempPoint;
			}
		}
		return null;
	}

	/**
	 * Returns the first predecessor whose result datasource is the same object as the context
	 * connection's source, or null when none matches.
	 */
	public XExpression getPreOperation(){
		XExpression pre = null;
		for(int i = 0 ; i < prev.size() ; i++){
			XExpression temp = prev.get(i);
			if(temp.getResultDS() == context.getFrom()){
				pre = temp;
				break;
			}
		}
		return pre;
	}

	/**
	 * XQuery used by mappings: iterates the context nodes of the main datasource
	 * (relative to the given source context column, if any) and invokes the web service for each.
	 * <WebServiceResult>{
	 *  for $temp in ...
	 *  let $param :=concat("<params>","<columnname>",$temp/relative-path,"</columnname>","</params>")
	 *  return SISE:invokeWS(...,$param)
	 * }</WebServiceResult>
	 */
	public String getXQueryForMapping(XDatasourceExpression mainDS,XDatasourceColumn sourceContextColumn,String contextVal)throws Exception{
		String xquery = "";
		
		// Stored so that parseParams treats connections coming from mainDS as paths relative to
		// the loop variable.
		this.contextDS = mainDS;
		XDatasourceColumn sourceWsContextColumn = (XDatasourceColumn)context.getFromColumn();
		// Without an enclosing source column the loop uses the absolute xPath of the web-service
		// context column; otherwise it uses the path relative to that column, e.g. contextVal $c
		// with relative path row gives for $temp in $c/row.
		if(sourceContextColumn == null){
			xquery = "for $temp in " + contextVal + "/" + mainDS.xPath(sourceWsContextColumn) + " ";
		}else{
			
			String relativePath = mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
			xquery = "for $temp in " + contextVal + "/" + relativePath + " ";
			
		}

		String paramXQuery = parseParams("$temp");
		xquery += "let $param :=" + paramXQuery + " ";
		
		String invokeXQuery = parseInvoke();
		xquery = xquery + "return " + invokeXQuery  ;
		
		xquery = "<WebServiceResult>{" + xquery + "}</WebServiceResult>";
		return xquery;
	}
	
	
	/**
	 * Builds "let $val :=<WebServiceResult>{ ... }</WebServiceResult>".
	 * With a context, the context datasource is bound first and the service is invoked
	 * for each context node; without one, the service is invoked once with constant parameters.
	 */
	public String getXQueryStatement() throws Exception {
		
		// A fresh variable name that later steps read through getResultVal; the whole web-service
		// result is bound to it at the end.
		resultVal = XQueryVariableManager.createVal();
		String xquery = "";
		
		
		
		xquery += "<WebServiceResult>{";
		
		
		if(context!=null){
			XExpression contextExp = context.getFrom();
			// Only a datasource can supply the nodes to iterate, because parseContextDS and the
			// path lookup need an XDatasourceExpression.
			if(!(contextExp instanceof XDatasourceExpression)){
				throw new Exception("The sourceof of webService'context must be a Datasource.");
			}
			
			contextDS = (XDatasourceExpression)contextExp;
			XDatasourceColumn contextColumn = (XDatasourceColumn)context.getFromColumn();
			
			
			// The binding of DSVal must come before the for clause, which reads that variable.
			xquery += parseContextDS() + " ";
			String currentVal = XQueryVariableManager.createVal();
			// Produces for <new variable> in <DSVal>/<context column path>, so the service is
			// invoked once per matching node.
			xquery = xquery + "for " + currentVal + " in "+ DSVal + "/" + contextColumn.getPath() + " ";
			 String params = parseParams(currentVal);
			xquery += "let $param :=" + params + " ";
		}else{
					
			// With no context there is no node variable, so only stored values and constant
			// connections can supply parameters.
			String params = parseParams();
			xquery += "let $param :=" + params + " ";
			
		}
		
		
		
		String invokeXQuery = parseInvoke();
		xquery = xquery + "return " + invokeXQuery  ;
		

		xquery = xquery + "}</WebServiceResult>";
		xquery = "let " + resultVal + ":=" + xquery;
		
		return xquery;
	}


	/**
	 * Binds the context datasource to a new variable (DSVal).
	 * 1) input datasource: database/excel, CSV or XML
	 * 2) otherwise the result of the preceding operation
	 * @return
	 * @throws Exception
	 */
	private String parseContextDS() throws Exception{
		String xquery = "";
		if(contextDS == null){
			return null;
		}
		
		// Each call creates a new variable and replaces any earlier DSVal.
		DSVal = XQueryVariableManager.createVal();
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn)context.getFromColumn();
		if(contextDS instanceof XInputDatasourceExpression){
			XInputDatasourceExpression input = (XInputDatasourceExpression)contextDS;
			if(contextDS.isLeaf(sourceContextColumn)){
				throw new Exception("The context of webservice must be connected with non-leaf node.");
			}
			
			// Database and Excel inputs are read as a whole table through collection() with a
			// select-all SQL string, wrapped in wsDS and in an element named after the catalog.
			if(input.isDatabase() || input.isExcel()){
				String SQL = "select * from " + input.getTable();
				xquery = "let " + DSVal + " := " + "<wsDS><" + input.getCatalog() + ">" + 
							  "{" + "collection(\"" + input.getName() + ":" + input.getTable() + ":" + SQL + "\")}" + "</" + input.getCatalog() + ">" +
					                       "</wsDS>";
			}else if (input.isCSV()) {
				XCSVInputExpression csvExp=(XCSVInputExpression)input;
				// The CSV input is read from its temporary file path, prefixed with three slashes,
				// through doc().
				xquery="let "+DSVal+":=doc(\"///"+csvExp.getTempFilePath()+"\")";
			}
			else if(input.isXML()){
				// The XML source is located by joining the URL looked up for the input's uuid with
				// its file path.
				String urlStr=getURL(input.getUuid());
				xquery="let "+DSVal+":= doc(\""+urlStr+"/"+input.getFilepath()+"\")";
			}else{
				throw new Exception("error: \u4e0d\u80fd\u8bc6\u522b\u6570\u636e\u6e90\u7c7b\u578b[" + input.getInputType() + "]");
			}

		}else{
			XExpression preOperation = getPreOperation();
			// If the preceding operation has no result variable yet, its statement is emitted
			// first so the variable exists before it is wrapped in preDS. Otherwise the existing
			// variable is reused and the operation is not emitted again.
			if(preOperation.getResultVal() == null){
				xquery = preOperation.getXQueryStatement(); //let :=
				String preDSVal = preOperation.getResultVal();//$val_2
				xquery += "let " + DSVal + " := " + "<preDS>{" + preDSVal + "}</preDS> ";
			}else{
				String preDSVal = preOperation.getResultVal();//$val_2
				xquery = "let " + DSVal + ":=" + "<preDS>{" + preDSVal + "}</preDS>";
			}
			
		}
		
		return xquery;
	}

	/**
	 * Builds the params document for one iteration. An unconnected column uses its stored value, a
	 * connection from contextDS becomes a path under currentVal, and a constant becomes a quoted
	 * literal. Function or other sources raise an exception.
	 */
	private String parseParams(String currentVal) throws Exception{
		ArrayList<Parameter> params = new ArrayList<Parameter>();

		XDatasourceColumn sourceContextColumn = (XDatasourceColumn)context.getFromColumn();
		for(int i = 0 ; i < columns.size() ; i++){
			XWebserviceColumn column = columns.get(i);
			XWebserviceParam param = column.getParam();
			XConnectionPointExpression point = getConnectPoint(column);
			if(point == null){
				// String.valueOf turns a null stored value into the text null before quoting.
				String paramName = param.getName();
				String paramValue = param.getValue();
				// Values are wrapped in double quotes as XQuery string literals; a quote inside the
				// value is doubled, as XQuery escapes it.
				params.add(new Parameter(paramName, "\"" + String.valueOf(paramValue).replace("\"", "\"\"") + "\""));
			}else{
				XExpression fromExp = point.getFrom();
				// A reference comparison, so only connections from the very datasource bound as
				// context count as context-relative.
				if(fromExp == contextDS){
					Parameter p = parseParams_FromContextDS(sourceContextColumn,column,currentVal);
					params.add(p);					
				}else if(fromExp instanceof XConstantExpression){
					String paramName = param.getName();
					String paramValue = ((XConstantExpression)fromExp).getValue();
					Parameter p = new Parameter(paramName, "\"" + paramValue.replace("\"", "\"\"") + "\"");
					params.add(p);					
				}else if(fromExp instanceof XFunc_Expression){
					throw new Exception("The function-expression can not provide parameter for webservice.");
				}else{
					throw new Exception("The fromExp of [" + param + "] is illegal.");
				}
			}
		}

		// Parameters a with "1" and b with $t/x give
		// concat("<params>","<a>","1","</a>","<b>",$t/x,"</b>","</params>"). Every value ends with
		// a comma, so the closing literal completes the argument list. Names go in unescaped.
		String xquery = "concat(\"<params>\",";
		for(int i = 0 ; i < params.size() ; i++){
			Parameter p = params.get(i);
			xquery+= "\"<" + p.paramName + ">\",";
			xquery += p.paramValue + ",";
			xquery += "\"</" + p.paramName + ">\",";
		}
		xquery += "\"</params>\")";

		return xquery;
	}

	/**
	 * Same output shape as the one-argument version, but the context column is skipped and only
	 * stored values or constant connections are accepted.
	 */
	private String parseParams() throws Exception{
		ArrayList<Parameter> params = new ArrayList<Parameter>();

		for(int i = 0 ; i < columns.size() ; i++){
			XWebserviceColumn column = columns.get(i);
			if(column == in_context){
				continue;
			}else{
				XWebserviceParam param = column.getParam();
				XConnectionPointExpression point = getConnectPoint(column);
				if(point == null){
					String paramName = param.getName();
					String paramValue = param.getValue();
					params.add(new Parameter(paramName, "\"" + String.valueOf(paramValue).replace("\"", "\"\"") + "\""));
				}else{
					XExpression fromExp = point.getFrom();
					if(fromExp instanceof XConstantExpression){
						String paramName = param.getName();
						String paramValue = ((XConstantExpression)fromExp).getValue();
						params.add(new Parameter(paramName, "\"" + paramValue.replace("\"", "\"\"") + "\""));					
					}else{
						throw new Exception("The fromExp of [" + param + "] is illegal with null context.");
					}
				}
			}
		}

		String xquery = "concat(\"<params>\",";
		for(int i = 0 ; i < params.size() ; i++){
			Parameter p = params.get(i);
			xquery+= "\"<" + p.paramName + ">\",";
			xquery += p.paramValue + ",";
			xquery += "\"</" + p.paramName + ">\",";
		}
		xquery += "\"</params>\")";

		return xquery;
	}
	
	/**
	 * Arguments are the result type, service uuid, service name, operation and the $param variable
	 * bound by the enclosing let, in that order; the first four are quoted without escaping.
	 */
	private String parseInvoke(){
		String xquery = "SISE:invokeWS(";
		xquery += "\"" + resultType + "\",";
		xquery += "\"" + wsuuid + "\",";
		xquery += "\"" + serviceName + "\",";
		xquery += "\"" + operationName + "\",";
		xquery += "$param";
		xquery +=")";
		
		return xquery;
	}
	
	private Parameter parseParams_FromContextDS(
			XDatasourceColumn sourceContextColumn, 
			XWebserviceColumn column, 
			String currentVal
			) throws Exception{
		String xquery = "";

		XConnectionPointExpression point = getConnectPoint(column);
		XDatasourceColumn sourceColumn = (XDatasourceColumn)point.getFromColumn();
		
		// A null relative path means the source column cannot be reached from the context column,
		// so the parameter cannot be computed per node.
		String relativePath = contextDS.relativePath(sourceContextColumn, sourceColumn);
		if(relativePath == null){
			throw new Exception("column[" + sourceColumn + "] is not visible under the context[" + sourceContextColumn + "]");
		}
		
		String paramName = column.getParam().getName();
		// The value is left unquoted so it is evaluated as a path, e.g. $temp with relative path
		// item/id gives $temp/item/id.
		String paramVal = currentVal + "/" + relativePath;
		
		return new Parameter(paramName,paramVal);
	}

}

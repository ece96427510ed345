/*
 * Turns a filter node of the expression graph into an XQuery let-statement that binds a fresh
 * result variable to the data passing a condition or position test. getXQueryStatement chooses the
 * source from the connection context. For a database input, a condition is pushed into a SQL where
 * clause when FilterConditionParser accepts it; otherwise the table is loaded whole and filtered
 * in XQuery. Excel, CSV and XML inputs are filtered in XQuery, and an upstream operation's result
 * is first wrapped in a preResult element. parseConditionXQuery and parsePositionXQuery rebuild
 * the element path level by level and apply the test at its last step.
 */
package xdbc.trans.expression;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XFilterColumn;
import xdbc.trans.expression.utils.FilterConditionParser;
import xdbc.trans.expression.utils.SQLPosition;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XFilterExpression extends XExpression {
	
	protected int filterType = 0; // 3 Condition, 4 Position
	/**
	 * Source of the filter text: getValue feeds the SQL parser and the position tests,
	 * parseConditionFilter gives the XQuery predicate, and parsePositionFilter gives the two
	 * numbers handed to SQLPosition.
	 */
	protected XConditionExpression condition;
	protected XFilterColumn filterColumn = null;
	
	public XFilterExpression(){
		super();
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterType(int filterType) {
		this.filterType = filterType;
	}

	public XConditionExpression getCondition() {
		return condition;
	}

	public void setCondition(XConditionExpression condition) {
		this.condition = condition;
	}

	public XFilterColumn getFilterColumn() {
		return filterColumn;
	}

	public void setFilterColumn(XFilterColumn filterColumn) {
		this.filterColumn = filterColumn;
	}
	
	/**
	 * Returns the first entry of prev; get(0) throws IndexOutOfBoundsException when prev is empty.
	 */
	public XExpression getPreOperation(XFilterColumn column) throws Exception{
		return prev.get(0);
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		// The identity hash keeps distinct filters apart in messages such as the source error
		// below; condition must be set or this throws.
		sb.append("{XFilterExpression:, @").append(Integer.toHexString(this.hashCode())).append(", ")
		.append(condition.toString()).append("}");
		return sb.toString();
	}
	
	@Override
	public XExpression getResultDS(){
		// The filtered result is the node at the end of the first outgoing connection, so outs
		// must not be empty.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	
	/**
	 * On any parse exception this returns false and leaves parsed untouched; on success it
	 * replaces parsed's whole contents, letting the caller fall back to XQuery filtering.
	 */
	private boolean asSQLCondition(StringBuffer parsed, int dbType){
		FilterConditionParser parser = new FilterConditionParser(condition.getValue(), dbType);
		String res = null;
		try {
			res = parser.parse();
		} catch (Exception e) {
			return false;
		}
		parsed.setLength(0);
		parsed.append(res);
		return true;
	}
	
	private String makeConditionFilter_SQL(String tablename, String condition){
		String SQL = new StringBuilder("select * from ")
				.append(tablename).append(" where ").append(condition).toString();
		return SQL;
	}
	
	@Override
	public String getXQueryStatement() throws Exception {
		// A fresh result variable is taken on each call, and the returned statement binds it with
		// let.
		resultVal = XQueryVariableManager.createVal();
		String xquery = "";
		// The cast requires the context's from column to be an XDatasourceColumn; its path gives
		// the element steps the XQuery filters walk.
		XDatasourceColumn fromColumn = (XDatasourceColumn) context.getFromColumn();
		String fromColumnPath = fromColumn.getPath();
		
		XExpression exp = context.getFrom();
		if(!(exp instanceof XDatasourceExpression)){
			throw new Exception(new StringBuilder("the source of filter[").append(this).append("] is error.").toString());
		}
		
		XDatasourceExpression input = (XDatasourceExpression) exp;
		
		if(input instanceof XInputDatasourceExpression){
			XInputDatasourceExpression DS = (XInputDatasourceExpression) input;
			
			if(DS.isDatabase()){
				if(filterType == XConditionExpression.ORDINALFILTER){ //position判断
					String SQL = null;
					int[] filter = condition.parsePositionFilter();
					// When the filtered path is the catalog element itself, the whole table is
					// selected; otherwise SQLPosition builds a statement from the database type,
					// field names, table and the two position numbers.
					if(fromColumnPath.equals(DS.getCatalog())){
						SQL = new StringBuilder(" select * from ").append(DS.getTable()).toString();
					}else{
						SQL = SQLPosition.parseSQL(DS.getInputType(), DS.getFieldNames(), DS.getTable(), filter[0], filter[1]);
					}
					String forVal = XQueryVariableManager.createVal();
					xquery += "<" + DS.getCatalog() + ">{";
					// collection takes one string joining data source name, table and SQL with
					// colons, and the result is wrapped in an element named after the catalog.
					xquery += "for "+ forVal  +" in "  + "collection(\"" + DS.getName() + ":" + DS.getTable()  + ":" + SQL  + "\") ";
					xquery += "return "+ forVal +"";
					xquery += "}</"+DS.getCatalog()+">";
					
					xquery = "let " + resultVal + ":=" + xquery;
				}else{
					StringBuffer parsedCondition = new StringBuffer();
					// When the condition translates to SQL, the database applies it and no XQuery
					// predicate is needed.
					if(asSQLCondition(parsedCondition, DS.getInputType())){
						String SQL = new StringBuilder("select * from ")
								.append(DS.getTable()).append(" where ").append(parsedCondition.toString()).toString();
						String forVal = XQueryVariableManager.createVal();
						xquery += "<" + DS.getCatalog() + ">{";
						xquery += "for "+ forVal  +" in "  + "collection(\"" + DS.getName() + ":" + DS.getTable()  + ":" + SQL  + "\") ";
						xquery += "return "+ forVal +"";
						xquery += "}</"+DS.getCatalog()+">";
						
						xquery = "let " + resultVal + ":=" + xquery;
					}else{
						// Fallback when the condition cannot become SQL: read the whole table
						// inside filterDS and catalog elements, then filter it with the XQuery
						// predicate.
						String SQL = new StringBuilder("select * from ").append(DS.getTable()).toString();
						String collection = new StringBuilder("<filterDS>")
								.append("<").append(DS.getCatalog()).append(">{")
								.append("collection(\"").append(DS.getName()).append(":").append(DS.getTable()).append(":").append(SQL).append("\")}")
								.append("</").append(DS.getCatalog()).append("></filterDS>").toString();
	
						xquery = parseConditionXQuery(fromColumnPath, collection, condition.parseConditionFilter());
						xquery = "let " + resultVal + ":=" + xquery;
					}
				}
			}else if(DS.isExcel()){
				// Excel tables are read whole, and both filter kinds run in XQuery over the
				// wrapped collection.
				String SQL = new StringBuilder("select * from ").append(DS.getTable()).toString();
				String collection = new StringBuilder("<filterDS>")
						.append("<").append(DS.getCatalog()).append(">{")
						.append("collection(\"").append(DS.getName()).append(":").append(DS.getTable()).append(":").append(SQL).append("\")}")
						.append("</").append(DS.getCatalog()).append("></filterDS>").toString();
				if(filterType == XConditionExpression.ORDINALFILTER){ //position判断
					xquery = parsePositionXQuery(fromColumnPath, collection, condition.getValue());
				}else{
					xquery = parseConditionXQuery(fromColumnPath, collection, condition.parseConditionFilter());
				}
				xquery = "let " + resultVal + ":=" + xquery;
			}else if(DS.isCSV()){
				XCSVInputExpression csvExp = (XCSVInputExpression) DS;
				// The CSV input is read from its temporary file through doc, using a file-style
				// path prefix.
				String doc = new StringBuilder("doc(\"///")
						.append(csvExp.getTempFilePath())
						.append("\")").toString();
				if(filterType == XConditionExpression.ORDINALFILTER){ //position判断
					xquery = parsePositionXQuery(fromColumnPath, doc, condition.getValue());
				}else{
					xquery = parseConditionXQuery(fromColumnPath, doc, condition.parseConditionFilter());
					
				}
				xquery = "let " + resultVal + ":=" + xquery;
			}else if(DS.isXML()) {
				// XML input is read from the URL looked up for the data source uuid, joined with
				// its file path.
				String urlStr = getURL(DS.getUuid());
				String doc = new StringBuilder("doc(\"")
						.append(urlStr).append("/").append(DS.getFilepath())
						.append("\")").toString();
				if(filterType == XConditionExpression.ORDINALFILTER){ //position判断
					xquery = parsePositionXQuery(fromColumnPath, doc, condition.getValue());
				}else{
					xquery = parseConditionXQuery(fromColumnPath, doc, condition.parseConditionFilter());
				}
				
				xquery = "let " + resultVal + ":=" + xquery;
			}else{
				throw new Exception(new StringBuilder("error: 不能识别数据源类型[").append(DS.getInputType()).append("]").toString());			
			}
		}else{
			// Any other source is an upstream operation whose output this filter consumes.
			XExpression preOperation = this.getPreOperation(filterColumn);
			if(preOperation == null){
				throw new Exception("something is wrong here.");
			}
			
			String letXQuery = "";
			String letVal = XQueryVariableManager.createVal();
			// A null result variable means the upstream statement has not been generated yet, so
			// it is generated and prepended here; otherwise only its existing variable is
			// referenced, which keeps the statement from being emitted twice.
			if(preOperation.getResultVal() == null){
				xquery = preOperation.getXQueryStatement();
				String preVal = preOperation.getResultVal();
				// Wrapping the upstream result in preResult gives the path steps a single root to
				// start below.
				letXQuery = "let "+ letVal + " := <preResult>{"+ preVal +"}</preResult>";
			}else{
				String preVal = preOperation.getResultVal();
				letXQuery = "let "+ letVal + " := <preResult>{"+ preVal +"}</preResult>";
			}
			
			xquery += letXQuery;
			
			// This test is on CONDITIONFILTER, so any other filterType value, not only
			// ORDINALFILTER, takes the position branch.
			if(filterType == XConditionExpression.CONDITIONFILTER){
				String tempXquery = parseConditionXQuery(fromColumnPath, letVal, condition.parseConditionFilter());
				xquery += "let " + resultVal + ":=" + tempXquery;
			}else{
				String tempXquery = parsePositionXQuery(fromColumnPath, letVal, condition.getValue());
				xquery += "let " + resultVal + ":=" + tempXquery;
			}
		}
		
		return xquery;
	}
	
	// Builds nested for-clauses along the path, applying the condition at the last step
	private String parseConditionXQuery(String path, String parentVal, String condition){
		String xquery = "";		
		// Only the text after the last slash is kept, e.g. 'row/@id=1' becomes '@id=1', because
		// the path supplies the steps; recursive calls pass the trimmed text, which has no slash
		// and stays unchanged.
		condition = condition.substring(condition.lastIndexOf("/") + 1);
		String[] parts = path.split("/");
		// At the last step the predicate filters the element directly, e.g. path 'row' gives for
		// $v in parent/row[@id=1] return $v, with a fresh variable from XQueryVariableManager.
		if(parts.length == 1){
			String currentVal = XQueryVariableManager.createVal();
			String filter = path + "[" + condition + "]";
			xquery += "for " + currentVal + " in " + parentVal + "/" + filter + " ";
			xquery += "return " + currentVal;
		}else{
			String currentName = parts[0];
			String childName = parts[1];
			String childPath = path.substring(path.indexOf('/') + 1);
			
			// With path 'rows/row' this emits for $v1 in parent/rows where $v1/row[cond], so a
			// rows element without a matching row is dropped.
			String filter = childPath + "[" + condition + "]";
			String currentVal = XQueryVariableManager.createVal();
			xquery += "for " + currentVal + " in " + parentVal + "/" + currentName + " ";
			xquery += "where " + currentVal + "/" + filter + " ";
			
			if(currentName.equals(path.substring(0, path.indexOf("/")))){
				// The element rebuilt at this level carries namespace attributes derived from
				// prev.
				xquery += "return <" + currentName + " " + XqueryAddNamespace.addNamespaceAttribute(prev) + ">";
			}else{
				xquery += "return <" + currentName + ">";
			}
			
			// Copies the element's attributes and every child except the next path step, which the
			// recursive call adds back filtered.
			xquery += "{" + currentVal + "/@*}";
			xquery += "{" + currentVal + "/(* except " + childName +")}";
			
			String innerXQuery = this.parseConditionXQuery(childPath, currentVal, condition);
			xquery += "{" + innerXQuery + "}";
			
			xquery += "</" + currentName + ">"; 
		}
		
		return xquery;
	}
	
	/**
	 * Same nesting as parseConditionXQuery but with no where clause: every ancestor element is
	 * kept and only the last step is cut to position()=position, e.g. path 'rows/row' with '2'
	 * keeps the second row under each rows.
	 */
	private String parsePositionXQuery(String path, String parentVal, String position){
		String xquery = "";
		
		String[] parts = path.split("/");
		if(parts.length == 1){
			String currentVal = XQueryVariableManager.createVal();
			String filter = path + "[position()=" + position + "]";
			xquery += "for " + currentVal + " in " + parentVal + "/" + filter + " ";
			xquery += "return "+ currentVal;
		}else{
			String currentName = parts[0];
			String childName = parts[1];
			String childPath = path.substring(path.indexOf('/') + 1);
			String currentVal = XQueryVariableManager.createVal();
			xquery += "for " + currentVal + " in " + parentVal + "/" + currentName + " ";
			if(currentName.equals(path.substring(0, path.indexOf("/")))){
				xquery += "return <" + currentName + " " + XqueryAddNamespace.addNamespaceAttribute(prev) + ">";
			}else{
				xquery += "return <" + currentName + ">";
			}
			xquery += "{" + currentVal + "/@*}";
			xquery += "{" + currentVal + "/(* except " + childName +")}";
			
			String innerXQuery = this.parsePositionXQuery(childPath, currentVal, position);
			xquery += "{" + innerXQuery + "}";
			
			xquery += "</" + currentName + ">"; 
		}
		
		return  xquery;
	}

}

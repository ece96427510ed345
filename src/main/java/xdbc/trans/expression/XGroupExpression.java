/*
 * Generates an XQuery statement that groups the records of a datasource, or of a preceding
 * operation's result, by one or more columns. getXQueryStatement first maps each group field to
 * the source columns connected into it and gives each one a fresh variable in
 * groupColumn_Variable. It then binds the input to a variable and walks the group node's path,
 * emitting nested for/return elements down to the last step, where the grouping clauses are built.
 * When exprType is EXPR_SEQUENCEGROUP each column adds a nested "_group" level. Otherwise a single
 * for clause iterates every distinct combination of column values.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XGroupColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XGroupExpression extends XExpression{
	XGroupColumn groupNode = null;
	/**
	 * Target columns of the grouping. It must be set and non-empty before generating XQuery,
	 * because both field builders read its first element.
	 */
	ArrayList<XGroupColumn> groupFields = null;
	/**
	 * Maps each source column wired into a group field to the XQuery variable generated for it.
	 * The field builders read it to name loop variables and filters, so getXQueryStatement fills
	 * it before they run; Hashtable also rejects null keys.
	 */
	Hashtable<XDatasourceColumn, String> groupColumn_Variable = new Hashtable<XDatasourceColumn, String>();
	public XGroupExpression(){
		super();
	}

	public XGroupColumn getGroupNode() {
		return groupNode;
	}

	public void setGroupNode(XGroupColumn groupNode) {
		this.groupNode = groupNode;
	}

	public ArrayList<XGroupColumn> getGroupFields() {
		return groupFields;
	}

	public void setGroupFields(ArrayList<XGroupColumn> groupFields) {
		this.groupFields = groupFields;
	}
	
	@Override
	public XExpression getResultDS() {
		// The result is whatever the first outgoing connection points to.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	
	/**
	 * Matches by identity with context.getFrom(), not equals, and yields null when no predecessor
	 * produces that datasource.
	 */
	private XExpression getPreOperation(){
		/*找到包含context.from的output的节点*/
		for(int i = 0; i < prev.size(); i ++){
			XExpression temp = prev.get(i);
			if(temp.getResultDS() == context.getFrom()){
				return temp;
			}
		}
		return null;
	}

	/**
	 * A field may have several incoming connections, and each one contributes its own group
	 * column.
	 */
	private ArrayList<XConnectionPointExpression> getConnectPoint(XGroupColumn oneField){
		/*得到从from关联到当前oneField的Point列表*/
		ArrayList<XConnectionPointExpression> connectPoints = new ArrayList<XConnectionPointExpression>();
		for(int i = 0; i < ins.size(); i ++){
			XConnectionPointExpression onePoint = ins.get(i);
			if(onePoint.getToColumn() == oneField){
				connectPoints.add(onePoint);
			}
		}
		return connectPoints;
	}
	
	@Override
	public String getXQueryStatement() throws Exception {
		// A new variable is made on every call, so repeated generation yields new names rather
		// than reusing old ones.
		resultVal = XQueryVariableManager.createVal();
		String xquery = "";
		String DSXQuery = "";
		
		String DSVal = XQueryVariableManager.createVal();
		//get groupColumns
		List<XDatasourceColumn> groupColumns = new ArrayList<XDatasourceColumn>();
		// Group columns follow groupFields order, then connection order. That order sets the
		// nesting levels in sequence grouping and the clause order in compose grouping.
		for(int i = 0; i < groupFields.size(); i ++){
			XGroupColumn oneField = groupFields.get(i);
			ArrayList<XConnectionPointExpression> fromPoints = getConnectPoint(oneField);
			for(int j = 0; j < fromPoints.size(); j ++){
				// Assumes every source column is an XDatasourceColumn; any other type raises
				// ClassCastException.
				XDatasourceColumn fromColumn = (XDatasourceColumn) fromPoints.get(j).getFromColumn();
				groupColumns.add(fromColumn);
				String columnVal = XQueryVariableManager.createVal();
				this.groupColumn_Variable.put(fromColumn, columnVal);
			}
		}
		
		XExpression exp = context.getFrom();
		// A raw input source is loaded inline here, so DSXQuery stays empty on this branch.
		if(exp instanceof XInputDatasourceExpression){
			XInputDatasourceExpression input = (XInputDatasourceExpression) context.getFrom();
			if(input.isDatabase() || input.isExcel()){
				// The collection URI joins the source name, table and a full-table query; for
				// table "t" the query is "select * from t".
				String SQL = "select * from " + input.getTable();
				xquery += "let " + DSVal  + " := <groupDS><" + input.getCatalog() + ">{collection(\"" + input.getName() + ":" + input.getTable() + ":" + SQL + "\")}</" + input.getCatalog() +  "></groupDS>";
			}else if(input.isCSV()){
				XCSVInputExpression csvExp = (XCSVInputExpression) input;
				xquery += "let " + DSVal + " := doc(\"///" + csvExp.getTempFilePath() + "\")";
			}else if(input.isXML()){
					String path = XExpression.getURL(input.uuid);
					xquery += "let " + DSVal + " := doc(\"" + path + "/" + input.getFilepath() + "\")";
			}else{
				throw new Exception("error: 不能识别数据源类型[" + input.getInputType() + "]");
			}
		}else{
			//get pre operation
			XExpression preOperation = this.getPreOperation();
			// A predecessor without a result variable has its statement generated and prepended,
			// so its variable is defined before this let uses it. If getPreOperation found
			// nothing, this call throws NullPointerException.
			if(preOperation.getResultVal() == null){
				//build preoperation xquery
				xquery += preOperation.getXQueryStatement();
				String preVal = preOperation.getResultVal();
				
				//building the inputDatasource XQuery
				DSXQuery = "let " + DSVal + " := " + "<GroupDS>{" + preVal + "}</GroupDS>";
			}else{
				String preVal = preOperation.getResultVal();
				DSXQuery = "let " + DSVal + " := " + "<GroupDS>{" +  preVal + "}</GroupDS>";
			}
		}
		
		// Adds nothing when the input came from a raw datasource.
		xquery += DSXQuery;

		//building the groupby XQuery
		XDatasourceColumn groupColumnNode = (XDatasourceColumn) context.getFromColumn();
		//exprType 2: group into a sequence
		if(this.exprType == EXPR_SEQUENCEGROUP){
			String xqueryReturn = this.parseSequenceGroup(DSVal, groupColumnNode.getPath(), groupColumns);
			xquery += "let " + resultVal + ":=" + xqueryReturn;
		}else{
			String xqueryReturn = this.parseComposeGroup(DSVal, groupColumnNode.getPath(), groupColumns);
			xquery += "let " + resultVal + ":=" + xqueryReturn;
		}
		return xquery;
	}

	/**
	 * Example: for path "a/b/c" under $v this emits "for $x in $v/a return <a ...>{$x/@*}{$x/(*
	 * except b)}{...}</a>". It recurses on $x with "b/c" until only "c" is left, then hands "$y/c"
	 * to parseSequenceGroupFields at position 0.
	 */
	private String parseSequenceGroup(String parentVal, String path, List<XDatasourceColumn> groupColumns){
		String xquery = "";
		String currentVal = XQueryVariableManager.createVal();
		String[] parts = path.split("/");
		if(parts.length == 1){
			//return xquery of groupcolumns
			xquery = this.parseSequenceGroupFields(0, parentVal + "/" + path, groupColumns);
			return xquery;
		}
		String currentName = parts[0];
		String childName = parts[1];
		String childPath = path.substring(path.indexOf('/') + 1);
		//build current xquery
		xquery = "for " + currentVal + " in " + parentVal + "/" + currentName + " ";
		if(currentName.equals(path.substring(0, path.indexOf("/")))){
			//是路径开始结点，添加命名空间
			xquery += "return <" + currentName + " " + 
							XqueryAddNamespace.addNamespaceAttribute(this.prev) + ">";
		}else{
			xquery += "return <" + currentName + ">";
		}
		xquery += "{" + currentVal + "/@*}";
		// Copies the attributes and every child except the next path step, which the recursion
		// rebuilds, so that step is not output twice.
		xquery += "{" + currentVal + "/(* except " + childName + ")}";
		//recursively build the child nodes
		String childXQuery = this.parseSequenceGroup(currentVal, childPath, groupColumns);
		xquery += "{" + childXQuery + "}";
		xquery += "</" + currentName + ">";
		return xquery;
	}
	
	@SuppressWarnings("null")
	private String parseSequenceGroupFields(int position, String parentVal, List<XDatasourceColumn> groupColumns){
		String xquery = "";
		ArrayList<String> nodeNames = new ArrayList<String>();
		XDatasourceColumn nodeColumn = (XDatasourceColumn) context.getFromColumn();
		
		String nodeColumnName = nodeColumn.getName();
		
		// Only the first group field's first connection is read; if that field has no connection,
		// the context's datasource is taken.
		ArrayList<XConnectionPointExpression> fromPoints = getConnectPoint(this.groupFields.get(0));
		XDatasourceExpression fromDatasource = (XDatasourceExpression) (fromPoints.isEmpty() ? context.getFrom() : fromPoints.get(0).getFrom());
		ArrayList<XDatasourceColumn> fields = fromDatasource.fields;
		XDatasourceExpression datasource = (XDatasourceExpression) context.getFrom();
		//得到子节点的总个数
		ArrayList<XDatasourceColumn> childNodes = datasource.getChildNode(nodeColumn);
		String filter = "";
		// Restricts records to those matching every outer level; at position 2 this gives
		// "[A=$a][B=$b]".
		if(position > 0){
			for(int i = 0; i < position; i ++){
				XDatasourceColumn temp = groupColumns.get(i);
				String columnname = temp.getName();
				if(temp.getNamespacePrefix() != null){
					columnname = temp.getNamespacePrefix() + ":" + columnname;
				}
				String columnVal = this.groupColumn_Variable.get(temp);
				filter += "[" + columnname + "=" + columnVal + "]";
			}
		}
		if(groupColumns.size() == position){
			// When the group columns cover all the children, the innermost level returns an empty
			// string.
			if(childNodes.size() > groupColumns.size()){
				String currentVal = XQueryVariableManager.createVal();
				String exceptNames = "";
				for(int i = 0; i < position; i ++){
					XDatasourceColumn temp = groupColumns.get(i);
					String columnname = temp.getName();
					if(temp.getNamespacePrefix() != null){
						columnname = temp.getNamespacePrefix() + ":" + columnname;
					}
					exceptNames = exceptNames + " " + columnname + ",";
				}
				// Drops the trailing comma. This relies on at least one group column, since
				// substring(0, -1) would throw.
				exceptNames = exceptNames.substring(0, exceptNames.length() - 1);
				XDatasourceColumn groupNodeColumn = (XDatasourceColumn) context.getFromColumn();
				String groupNodeColumnName = groupNodeColumn.getName();
				xquery = "for " + currentVal + " in " + parentVal + filter + " ";
				xquery += "return <" + groupNodeColumnName + ">";
				xquery += "{" + currentVal + "/@*}";
				// Each matching record is rebuilt under the group node's unprefixed name, keeping
				// its attributes and its children other than the group columns.
				xquery += "{" + currentVal + "/(* except(" + exceptNames + "))}";
				xquery += "</" + groupNodeColumnName + ">";
			}
			return xquery;
			
		}
		
		XDatasourceColumn currentGroupColumn = groupColumns.get(position);
		String currentName = currentGroupColumn.getName();
		if(currentGroupColumn.getNamespacePrefix() != null){
			currentName = currentGroupColumn.getNamespacePrefix() + ":" + currentName;
		}
		/*在<GroupDS>结点下以当前层次进行分组，首先得到同父结点下此层次结点的不同名称*/
		
		String currentVal = groupColumn_Variable.get(currentGroupColumn);
		// The variable comes from groupColumn_Variable, so deeper filters refer to the same name.
		xquery = "for " + currentVal + " in local:distinct-nodes(" + parentVal + filter + "/"+ currentName  +") ";
		// The namespace prefix is stripped from the element name, so "ns:City" becomes
		// "City_group".
		xquery += "return <" + currentName.substring(currentName.indexOf(":") + 1) + "_group>";
		xquery += "{" + currentVal + "}";
		// parentVal stays the same at every depth; only the filter grows with position.
		String groupXQuery = this.parseSequenceGroupFields(position + 1, parentVal, groupColumns);
		// An empty result from the deepest level adds no braces.
		if(!groupXQuery.equals("")){
			xquery += "{" + groupXQuery + "}";
		}
		xquery += "</"+ currentName.substring(currentName.indexOf(":") + 1)  + "_group" + ">";
		return xquery;

	}
	
	/**
	 * Descends the path the same way as parseSequenceGroup, but finishes with
	 * parseComposeGroupFields.
	 */
	private String parseComposeGroup(String parentVal, String path, List<XDatasourceColumn> groupColumns){
		String xquery = "";
		String currentVal = XQueryVariableManager.createVal();
		String[] parts = path.split("/");
		if(parts.length == 1){
			//return xquery of groupcolumns
			xquery = this.parseComposeGroupFields(parentVal + "/" + path, groupColumns);
			return xquery;
		}
		String currentName = parts[0];
		String childName = parts[1];
		String childPath = path.substring(path.indexOf('/') + 1);
		//build current xquery
		xquery = "for " + currentVal + " in " + parentVal + "/" + currentName + " ";
		if(currentName.equals(path.substring(0, path.indexOf("/")))){
			//是路径开始结点，添加命名空间
			xquery += "return <" + currentName + " " + 
							XqueryAddNamespace.addNamespaceAttribute(this.prev) + ">";
		}else{
			xquery += "return <" + currentName + ">";
		}
		xquery += "{" + currentVal + "/@*}";
		xquery += "{" + currentVal + "/(* except " + childName + ")}";
		//recursively build the child nodes
		String childXQuery = this.parseComposeGroup(currentVal, childPath, groupColumns);
		xquery += "{" + childXQuery + "}";
		xquery += "</" + currentName + ">";
		return xquery;
	}
	@SuppressWarnings("null")
	private String parseComposeGroupFields(String parentVal, List<XDatasourceColumn> groupColumns){
		String xquery = "";
		String currentVal = XQueryVariableManager.createVal();
		String filter = "";
		// This filter combines all the columns and selects the records that match the current
		// combination inside $exists.
		for(int i = 0; i < groupColumns.size(); i ++){
			XDatasourceColumn temp = groupColumns.get(i);
			String columnname = temp.getName();
			if(temp.getNamespacePrefix() != null){
				columnname = temp.getNamespacePrefix() + ":" + columnname;
			}
			String columnVal = groupColumn_Variable.get(temp);
			filter += "[" + columnname + "=" + columnVal + "]";
		}
		/*初始化let子句之中的For子句*/
		String fieldValue = "for ";
		String groupColumnNames = "";
		for(int i = 0; i < groupColumns.size(); i ++){
			XDatasourceColumn temp = groupColumns.get(i);
			String columnname = temp.getName();
			if(temp.getNamespacePrefix() != null){
				columnname = temp.getNamespacePrefix() + ":" + columnname;
			}
			String columnVal = groupColumn_Variable.get(temp);
			String currentFilter = "";
			// Column i is filtered only by the columns before it, so each later variable ranges
			// over values that occur with the earlier bindings.
			for(int j = 0; j < i; j ++){
				XDatasourceColumn t = groupColumns.get(j);
				String tname = t.getName();
				if(t.getNamespacePrefix() != null){
					tname = t.getNamespacePrefix() + ":" + tname;
				}
				String tval = groupColumn_Variable.get(t);
				currentFilter += "[" + tname + "=" + tval + "]";
			}
			fieldValue += columnVal + " in local:distinct-nodes(" + parentVal + currentFilter + "/"+ columnname +"),";
			groupColumnNames += columnname + ",";
		}
		// Removes the trailing commas from both lists; with no group columns these substrings
		// throw.
		fieldValue = fieldValue.substring(0, fieldValue.length() - 1);
		groupColumnNames = groupColumnNames.substring(0, groupColumnNames.length() - 1);
		XDatasourceColumn groupNodeColumn = (XDatasourceColumn) context.getFromColumn();
		String groupNodeColumnName = groupNodeColumn.getName();
		
		ArrayList<XConnectionPointExpression> fromPoints = getConnectPoint(this.groupFields.get(0));
		XDatasourceExpression fromDatasource = (XDatasourceExpression) (fromPoints.isEmpty() ? context.getFrom() : fromPoints.get(0).getFrom());
		ArrayList<XDatasourceColumn> fields = fromDatasource.fields;
		XDatasourceExpression datasource = (XDatasourceExpression) context.getFrom();
		//得到子节点的总个数
		ArrayList<XDatasourceColumn> childNodes = datasource.getChildNode(groupNodeColumn);
		
		// Unlike the sequence form, the wrapper element here keeps the namespace prefix.
		if(groupNodeColumn.getNamespacePrefix() != null){
			groupNodeColumnName = groupNodeColumn.getNamespacePrefix() + ":" + groupNodeColumnName;
		}
		
		XDatasourceColumn firstColumn = groupColumns.get(0);
		String firstColumnName = firstColumn.getName();
		if(firstColumn.getNamespacePrefix() != null){
			firstColumnName = firstColumn.getNamespacePrefix() + ":" + firstColumnName; 
		}
		
		String letValue = "";
		// $exists is only declared when the group node has children beyond the group columns. The
		// same test guards its use in the return clause, so it is never referenced undeclared.
		if(childNodes.size() > groupColumns.size()){
			letValue = "let $exists :=";
			letValue += "(";
			// $exists and $temp are fixed names rather than ones from XQueryVariableManager.
			letValue += "for $temp in " + parentVal + filter + " ";
			letValue += "return ";
			letValue += "<" + groupNodeColumnName  + ">";
			letValue += "{$temp/@*}";
			letValue += "{$temp/(* except(" + groupColumnNames + "))}";
			letValue += "</" + groupNodeColumnName  + ">";
			letValue += ")";
		}
		
		/*初始化Return子句之中的返回结点*/
		String resultValue = "return ";
		// The result element is named only after the first column, with its prefix kept, for
		// example "ns:A_group".
		resultValue += "<" + firstColumnName + "_group" + ">";
		for(int i = 0; i < groupColumns.size(); i ++){
			XDatasourceColumn temp = groupColumns.get(i);
			String columnVal = groupColumn_Variable.get(temp);
			resultValue += "{" + columnVal + "}";
		}
		if(childNodes.size() > groupColumns.size()){
			resultValue += "{$exists}";
		}
		resultValue += "</" + firstColumnName + "_group>";
		
		// The parts are joined in for, let, return order, so $exists is bound inside each
		// iteration of the for clause.
		xquery += fieldValue + " ";
		xquery += letValue + " ";
		xquery += resultValue + " ";
		
		return xquery;
	}
}

/*
 * Generates the query text for a join of two inputs in a data-flow graph. getXQueryStatement finds
 * the two incoming connection points named by joinFields. When both sides are tables of one
 * database and the condition parses as SQL, it pushes the whole join into one SQL select.
 * Otherwise it binds each side to an XQuery variable, taken from a table read, a CSV or XML
 * document, or the result of the upstream operation, and then pairs or nests their elements with
 * generated for/where clauses. Both paths end by binding the join result to resultVal, so later
 * operations can refer to it. joinFields must hold two columns in order: the first belongs to the
 * outer input, the second to the inner one.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XJoinColumn;
import xdbc.trans.expression.utils.JoinConditionParser;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XJoinExpression extends XExpression{
	/**
	 * A type of JOIN selects flat pairing and allows the SQL path; any other type produces nested
	 * output. Its value is the condition text, rewritten into SQL or XQuery form.
	 */
	protected XConditionExpression condition;
	Hashtable<String,String> modifiedNames = null;
	/**
	 * Index 0 is the first input's join column and index 1 the second's; each is matched by
	 * identity against the toColumn of an incoming connection point.
	 */
	protected ArrayList<XJoinColumn> joinFields = null;
	public XJoinExpression(){
		super();
	}
	public void setModifiedNames(Hashtable<String,String> modifiedNames){
		this.modifiedNames = modifiedNames;
	}
	public Hashtable<String,String> getModifiedNames(){
		return this.modifiedNames ;
	}
	public XConditionExpression getCondition() {
		return condition;
	}

	public void setCondition(XConditionExpression condition) {
		this.condition = condition;
	}
	
	public ArrayList<XJoinColumn> getJoinFields() {
		return joinFields;
	}

	public void setJoinFields(ArrayList<XJoinColumn> joinFields) {
		this.joinFields = joinFields;
	}
	/**
	 * Searches the inherited ins list for the point whose target column is this very object
	 * (reference equality, not equals); returns null when none matches.
	 */
	public XConnectionPointExpression getConnectPoint(XJoinColumn oneColumn){
		XConnectionPointExpression tempPoint = null;
		for(int i = 0;i < ins.size();i++){
			tempPoint = ins.get(i);
			if(tempPoint.getToColumn() == oneColumn)
				return tempPoint;
		}
		return null;
	}
	@Override
	public XExpression getResultDS() {
		// Assumes at least one outgoing connection; the expression at its far end is the dataset
		// this join produces.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	/**
	 * Takes the source expression of the matching connection point and returns the entry of prev
	 * whose result dataset is that same object; returns null if either lookup fails.
	 */
	public XExpression getPrevOperation(XJoinColumn field){
		XConnectionPointExpression connectPoint = getConnectPoint(field);
		if(connectPoint == null)
			return null;
		XExpression preExpression = connectPoint.getFrom();
		XExpression temp = null;
		for(int i = 0;i < prev.size();i++){
			temp = prev.get(i);
			if(temp.getResultDS() == preExpression)
				return temp;
		}
		return null;
	}
	/**
	 * Aliases used when both inputs read the same table. The fallback DS1_1/DS2_1 applies when the
	 * table itself is called DS2, so the alias and the real table name never coincide in the from
	 * list.
	 */
	private String[] getAlternativeName(String table){
		String[] aNames = new String[]{"DS1","DS2"};
		if(table.equals(aNames[1]))
			aNames = new String[]{"DS1_1","DS2_1"};
		return aNames;
	}
	/**
	 * Gives the names the condition text uses for the two inputs: the source column name of each
	 * join field. If both are "orders", the second becomes "orders_1", so the condition must refer
	 * to the second input with that suffix.
	 */
	private String[] get_MatchUnit_Name_in_Condition(){
		XConnectionPointExpression connectPoint1 = getConnectPoint(joinFields.get(0));
		XConnectionPointExpression connectPoint2 = getConnectPoint(joinFields.get(1));
		XDatasourceColumn fromColumn1 = (XDatasourceColumn)connectPoint1.getFromColumn();
		XDatasourceColumn fromColumn2 = (XDatasourceColumn)connectPoint2.getFromColumn();
		String name1 = fromColumn1.getName();
		String name2 = fromColumn2.getName();
		if(name1.equals(name2))
			name2 += "_1";
		return new String[]{name1,name2};
	}
	/**
	 * True only when both are database inputs with equal uuid values; input1's uuid is read
	 * directly and must be non-null.
	 */
	private boolean isSameDatabase(XInputDatasourceExpression input1,XInputDatasourceExpression input2){
		if(!input1.isDatabase())
			return false;
		if(!input2.isDatabase())
			return false;
		if(!input1.uuid.equals(input2.uuid))
			return false;
		return true;
		
	}
	/**
	 * check whether both inputs come from the same database and the join can be done in SQL.
	 */
	private boolean execute_in_SQL(XDatasourceExpression input1,XDatasourceExpression input2,XDatasourceColumn fromColumn1,XDatasourceColumn fromColumn2){
		// Each side must be a plain input datasource; output of another operation cannot be folded
		// into SQL.
		if(!(input1 instanceof XInputDatasourceExpression))
			return false;
		if(!(input2 instanceof XInputDatasourceExpression))
			return false;
		XInputDatasourceExpression temp1 = (XInputDatasourceExpression)input1;
		XInputDatasourceExpression temp2 = (XInputDatasourceExpression)input2;
		if(!isSameDatabase(temp1,temp2))
			return false;
		// A join field wired to the input's root column rather than a table column keeps the join
		// in XQuery.
		if(temp1.getRootColumn() == fromColumn1)
			return false;
		if(temp2.getRootColumn() == fromColumn2)
			return false;
		return true;		
	}
	/**
	 * Precondition: both inputs are XInputDatasourceExpression. Component names in the condition
	 * map to table names, or to the DS1/DS2 aliases when the tables match, the same aliases
	 * createSQL uses.
	 */
	private boolean asSQLCondition(StringBuffer parsed,XDatasourceExpression DS1,XDatasourceExpression DS2){
		HashMap<String,String> componentName_tableName = new HashMap<String,String>();
		XInputDatasourceExpression input1 = (XInputDatasourceExpression)DS1;
		XInputDatasourceExpression input2 = (XInputDatasourceExpression)DS2;
		String table1 = input1.getTable();
		String table2 = input2.getTable();
		if(table1.equals(table2)){
			String[] temp = getAlternativeName(table1); 
			table1 = temp[0];
			table2 = temp[1];
		}
		componentName_tableName.put(input1.getName(),table1);
		componentName_tableName.put(input2.getName(),table2);
		JoinConditionParser parser = new JoinConditionParser(condition.getValue(),input1.getInputType(),componentName_tableName);
		String res = null;
		// A condition the parser rejects makes the join fall back to XQuery instead of failing.
		try {
			res = parser.parse();
		} catch (Exception e) {
			return false;
		}
		// parsed is written only on success, replacing anything it held.
		parsed.setLength(0);
		parsed.append(res);
		return true;
	}
	/**
	 * Types other than these three leave the name unchanged. The Oracle form wraps the name in
	 * doubled double quotes. The SQL ends up inside a double-quoted XQuery string in
	 * getXQueryStatement, where each pair reads as one quote character.
	 */
	private String quoteFieldName(String fieldname, int dbType){
		String quotedName = fieldname;
		if(dbType == XDatasourceExpression.DATA_DB_SQLSERVER)	
			quotedName = "[" + fieldname + "]";
		else if(dbType == XDatasourceExpression.DATA_DB_MYSQL)
			quotedName = "`" + fieldname + "`";
		else if(dbType == XDatasourceExpression.DATA_DB_ORACLE)
			quotedName = "\"\"" + fieldname + "\"\"";
		return quotedName;
	}
	/**
	 * Builds an inner join as a select over both tables, with the parsed condition as the whole
	 * where clause.
	 */
	private String createSQL(XInputDatasourceExpression DS1,XInputDatasourceExpression DS2,String joinCondition,int dbType){
		String SQL = null;
		String selectList = "";
		String fromList = "";
		String whereList = "";
		String table1 = DS1.getTable();
		String table2 = DS2.getTable();
		if(table1.equals(table2)){
			String[] temp = getAlternativeName(table1); 
			table1 = temp[0];
			table2 = temp[1];
		}
		ArrayList<XDatasourceColumn> input1_Fields = DS1.getFields();
		ArrayList<XDatasourceColumn> input2_Fields = DS2.getFields();
		for(int i = 0;i < input1_Fields.size();i++){
			XDatasourceColumn oneField = input1_Fields.get(i);
			String path = oneField.getPath();
			String[] parts = path.split("/");
			// Only fields whose path has exactly three slash-separated segments, e.g. "a/b/c", are
			// selected; shorter or longer paths are skipped.
			if(parts.length == 3)
				selectList += table1 + "." + quoteFieldName(oneField.getName(),dbType)+ ",";
		}
		for(int i = 0;i < input2_Fields.size();i++){
			XDatasourceColumn oneField = input2_Fields.get(i);
			String path = oneField.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3)
				selectList += table2 + "." + quoteFieldName(oneField.getName(),dbType)+ ",";
		}
		// Drops the trailing comma. At least one field of either input must qualify; with none,
		// selectList is empty and substring(0, -1) throws StringIndexOutOfBoundsException.
		selectList = selectList.substring(0,selectList.length() - 1);
		// Example on MySQL, with both inputs reading "emp": "select DS1.`id`,DS2.`id` from emp
		// DS1,emp DS2 where ...". Different tables are listed unaliased, since table1 and table2
		// then hold the real names.
		if(DS1.getTable().equals(DS2.getTable())){
			fromList = DS1.getTable()+" "+table1+","+DS2.getTable()+" "+table2;
			whereList = joinCondition;
		}
		else{
			fromList = DS1.getTable()+","+DS2.getTable();
			whereList = joinCondition;
		}
		SQL = "select "+selectList+" from "+fromList+" where "+whereList;
		
		return SQL;
	}
	/**
	 * Builds the select list for a left join and fills anames with the output name of each
	 * selected column of both inputs. rnumName receives the row-number column name, and the
	 * returned text ends with the from keyword.
	 */
	private String create_Left_Join_SQL(XInputDatasourceExpression DS1,XInputDatasourceExpression DS2,Hashtable<XDatasourceColumn,String> anames,StringBuffer rnumName){
		anames.clear();
		String SQL = "";
		String selectSQL = "select ";
		String fromSQL = "from ";
		String innerQuery = "";
		String table1 = DS1.getTable();
		String table2 = DS2.getTable();
		if(table1.equals(table2)){
			String[] temp = getAlternativeName(table1); 
			table1 = temp[0];
			table2 = temp[1];
		}
		List<XDatasourceColumn> DS1_Columns = DS1.getFields();
		for(int i = 0;i < DS1_Columns.size();i++){
			XDatasourceColumn column = DS1_Columns.get(i);
			String path = column.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3){
				anames.put(column,column.getName());
				
				selectSQL +=  table1 + "." + column.getName()+",";
			}
			}
		List<XDatasourceColumn> DS2_Columns = DS2.getFields();
		for(int i = 0;i< DS2_Columns.size();i++){
			XDatasourceColumn column = DS2_Columns.get(i);
			String path = column.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3){
				String oldName = column.getName();
				String newName = oldName;
				// A clashing DS2 name gets an input2_ prefix, then "2" is appended until it is
				// unique. With "id" and "input2_id" already taken, DS2's id becomes "input2_id2"
				// and is aliased with as "...".
				if(anames.containsValue(oldName))
					newName = "input2_" +newName;
				while(anames.containsValue(newName))
					newName += "2";
				anames.put(column,newName);
				if(oldName.equals(newName))
					selectSQL +=  table2 + "." + oldName+",";
				else
					selectSQL +=  table2 + "." + oldName + " as \""+ newName + "\",";

			}
			}
		rnumName.delete(0, rnumName.length());
		rnumName.append("rnum");
		// Starts from "rnum" and appends "a" while a selected column already uses that name, e.g.
		// "rnuma".
		while(anames.containsValue(rnumName.toString()))
			rnumName.append("a");
		selectSQL +=  table1 + "." + rnumName +" as \""+ rnumName +"\"";
		
		innerQuery = "select "+ DS1.getTable() + ".*,rownum as " + rnumName+" from "+DS1.getTable();
		SQL = selectSQL +" "+fromSQL;
		
		return SQL;
	}
	/**
	 * Builds an XQuery over the left join rows of DS1 and DS2, grouped by the row number column.
	 */
	private String parseFormatXQuery(XInputDatasourceExpression DS1,XInputDatasourceExpression DS2,String leftJoinSQL,Hashtable<XDatasourceColumn,String> anames,String rnumName,boolean needToChangeName){
		// Reads the left-join rows once and iterates the distinct row numbers. For each group it
		// takes the first row for DS1's columns and nests one DS2 element per row that passes the
		// filter. anames and rnumName are expected as create_Left_Join_SQL filled them.
		String xquery = "";
		String table1name = DS1.getTable();
		String letVal = XQueryVariableManager.createVal();
		String rnumVal = XQueryVariableManager.createVal();
		String sameVal = XQueryVariableManager.createVal();
		String oneItemVal = XQueryVariableManager.createVal();
		xquery = "let "+ letVal +":=collection('"+DS1.getName() +":"+table1name+":"+leftJoinSQL+"') ";
		xquery += "for "+ rnumVal + " in distinct-values("+letVal+"/"+table1name+"/"+rnumName+") ";
		xquery +=  "return ";
		xquery += "let "+ sameVal + ":=" + letVal + "/"+table1name+"["+rnumName +"="+ rnumVal +"] ";
		xquery += "let "+ oneItemVal +" := subsequence("+sameVal + ",1,1) ";
		xquery +=  "return <"+table1name+">";
		String DS1ReturnXQuery = "";
		List<XDatasourceColumn> DS1_Columns = DS1.getFields();
		for(int i = 0;i < DS1_Columns.size();i++){
			XDatasourceColumn column = DS1_Columns.get(i);
			String path = column.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3)
				DS1ReturnXQuery += "{"+oneItemVal +"/"+column.getName()+"}";
		}
		String innerJoinXQuery =  "{for $temp in "+sameVal+" ";
		String innerJoinXQuery_Filter =  "[";
		String DS2ReturnXQuery = "";
		String table2Name = DS2.getName();
		// needToChangeName adds the input2_ prefix to the DS2 wrapper element as well.
		if(needToChangeName)
			table2Name = "input2_" +  table2Name;
		DS2ReturnXQuery +=  "return <"+table2Name+">";
		List<XDatasourceColumn> DS2_Columns = DS2.getFields();
		boolean firstFilter = true;
		for(int i = 0;i< DS2_Columns.size();i++){
			XDatasourceColumn column = DS2_Columns.get(i);
			String path = column.getPath();
			String[] parts = path.split("/");
			if(parts.length == 3){
				String oldName = column.getName();
				String newName = anames.get(column);
				boolean isLeaf = column.isLeaf();
				// A column kept under its own name is copied as is. A renamed column gets its
				// original element name back: a leaf by wrapping its string value, an inner
				// element by copying its attributes and children.
				if(oldName.equals(newName))
					DS2ReturnXQuery += "{$temp/"+oldName+"}";
				else if(isLeaf)
					DS2ReturnXQuery += "<"+oldName+">"+"{data($temp" + "/" + newName +")}</"+oldName+">";
				else{
					DS2ReturnXQuery += "{ for $tempVal2 in  $temp/"+newName+" return ";
					DS2ReturnXQuery +=  "<"+oldName+">"+"{$tempVal2/@*}{$tempVal2/*}</"+oldName+">"+"}";
				}
				// The filter keeps a row when any DS2 column is non-empty, e.g. [id!="" or
				// input2_name!=""]. With no qualifying DS2 column it stays "[]".
				if(!firstFilter)
					innerJoinXQuery_Filter += " or ";
				innerJoinXQuery_Filter += newName+"!=\"\"";
				firstFilter = false;
			}
			}
		innerJoinXQuery_Filter +=  "]"; 
        DS2ReturnXQuery			+=  "</"+table2Name+">";
    	innerJoinXQuery += innerJoinXQuery_Filter+" "+DS2ReturnXQuery + "}";
		xquery += DS1ReturnXQuery;
		xquery += innerJoinXQuery;
		xquery += "</" +table1name+">";
			
		return xquery;
	}
	@Override
	public String getXQueryStatement() throws Exception {	
		// Set first so that it names this join's output for the whole statement.
		resultVal = XQueryVariableManager.createVal();
		String xquery = "";

		XConnectionPointExpression connectPoint1 = getConnectPoint(this.joinFields.get(0));
		XConnectionPointExpression connectPoint2 = getConnectPoint(this.joinFields.get(1));
		XConnectionPointExpression outPoint = this.outs.get(0);
		XDatasourceColumn fromColumn1 = (XDatasourceColumn)connectPoint1.getFromColumn();
		XDatasourceColumn fromColumn2 = (XDatasourceColumn)connectPoint2.getFromColumn();
		XDatasourceExpression input1 = (XDatasourceExpression)connectPoint1.getFrom();
		XDatasourceExpression input2 = (XDatasourceExpression)connectPoint2.getFrom();
		XDatasourceExpression output = (XDatasourceExpression)outPoint.getTo();	
		StringBuffer parsed = new StringBuffer();
		// && short-circuits here. asSQLCondition casts both inputs, so it runs only after
		// execute_in_SQL has confirmed both are database inputs.
		if((this.condition.type == XConditionExpression.JOIN)&&(execute_in_SQL(input1,input2,fromColumn1,fromColumn2) && asSQLCondition(parsed,input1,input2))){
			XInputDatasourceExpression DS1 = (XInputDatasourceExpression)input1;
			XInputDatasourceExpression DS2 = (XInputDatasourceExpression)input2;
			String SQL = createSQL(DS1,DS2,parsed.toString(),DS1.getInputType());
			
			// Wraps all result rows in one element named after DS1's catalog, and the block
			// becomes a single let clause binding resultVal.
			xquery = "<"+DS1.getCatalog()+">{";
		
			xquery += "for $result in collection(\""+DS1.getName()+":"+DS1.getTable()+":"+SQL+"\") ";
			xquery += "return $result";
			xquery += "}</"+DS1.getCatalog()+">";
			xquery = "let " + resultVal +":="+xquery;
			
		}
		else{
			String input1LetXQuery = "";
			String input2LetXQuery = "";
			String letVal1 = null;
			String letVal2 = null;
			
			if(input1 instanceof XInputDatasourceExpression){	
				XInputDatasourceExpression DS1 = (XInputDatasourceExpression)input1;
				letVal1 = XQueryVariableManager.createVal();
				// Database and Excel sources read the whole table; the join itself then happens in
				// XQuery.
				if(DS1.isDatabase() || DS1.isExcel()){
					String SQL = "select * from "+DS1.getTable();
					input1LetXQuery +=  "let "+letVal1+" := <joinDS>"+"<"+DS1.getCatalog()+">{collection(\""+DS1.getName()+":"+DS1.getTable()+":"+SQL+"\")}</"+DS1.getCatalog()+">"+"</joinDS>";
				}
				else if(DS1.isCSV()){
					XCSVInputExpression csvExp = (XCSVInputExpression)DS1;
					// CSV sources are read by doc from their temporary file, with "///" placed
					// before the path.
					input1LetXQuery +=  "let "+letVal1+" := "+ "doc(\"///"+csvExp.getTempFilePath()+"\")";
				}
				else if(DS1.isXML()){
					String url = getURL(DS1.getUuid());
					input1LetXQuery +=  "let "+letVal1+" := doc(\""+url+"/"+DS1.getFilepath()+"\")";
					
				}
				else
					throw new Exception("error: 不能识别数据源类型["+DS1.getInputType()+"]");
			}
			else{		
				// The input is the output of another operation, whose resultVal variable is used.
				XExpression preOperation1 = getPrevOperation(this.joinFields.get(0));
				if(preOperation1 == null){
					System.out.println("something error, need to check in join operation.");
					throw new Exception("something error");
				}
				// A null resultVal means the upstream statement has not been generated yet.
				// Generating it, which in this class assigns resultVal, and prepending it puts its
				// let clauses before the reference to it.
				if(preOperation1.getResultVal() == null){
					xquery += preOperation1.getXQueryStatement();
					letVal1 = XQueryVariableManager.createVal();
					String preVal1 = preOperation1.getResultVal();
					input1LetXQuery += "let "+letVal1+" := " + "<preDS1>{"+preVal1+"}</preDS1>";
				}
				else{
					String preVal1 = preOperation1.getResultVal();				    
					letVal1 = XQueryVariableManager.createVal();
					input1LetXQuery +=  "let "+letVal1+":="+"<preDS1>{"+preVal1+"}</preDS1>";				
				}
			}
			if(input2 instanceof XInputDatasourceExpression){		
				   XInputDatasourceExpression DS2 = (XInputDatasourceExpression)input2;
				   letVal2 = XQueryVariableManager.createVal();
					if(DS2.isDatabase() || DS2.isExcel()){
						String SQL = "select * from "+DS2.getTable();
						input2LetXQuery +=  "let "+letVal2+" := <joinDS><"+DS2.getCatalog()+">{collection(\""+DS2.getName()+":"+DS2.getTable()+":"+SQL+"\")}</"+DS2.getCatalog()+"></joinDS>";
					}
					else if(DS2.isCSV()){
							XCSVInputExpression csvExp = (XCSVInputExpression)DS2;
							input2LetXQuery +=  "let "+letVal2+" := "+ "doc(\"///"+csvExp.getTempFilePath()+"\")";
					}
					else if(DS2.isXML()){
						String url = getURL(DS2.getUuid());
						input2LetXQuery +=  "let "+letVal2+" := doc(\""+url+"/"+DS2.getFilepath()+"\")";
						
					}
					else
					   throw new Exception("error: 不能识别数据源类型["+DS2.getInputType()+"]");
			}
			else{
				    // Same as for the first input, but the upstream result is wrapped in preDS2.
				    XExpression preOperation2 = getPrevOperation(this.joinFields.get(1));
				    if(preOperation2.getResultVal() == null){
				    	xquery += preOperation2.getXQueryStatement();
				    	letVal2 = XQueryVariableManager.createVal();
						String preVal2 = preOperation2.getResultVal();
						input2LetXQuery += "let "+letVal2+" := " + "<preDS2>{"+preVal2+"}</preDS2>";
					}
					else{
					String preVal2 = preOperation2.getResultVal();
					letVal2 = XQueryVariableManager.createVal();
					input2LetXQuery +=  "let "+letVal2+":="+"<preDS2>{"+preVal2+"}</preDS2>";
					}
			}
			// The returned text holds only let clauses, so the caller must add clauses that use
			// resultVal. JOIN pairs matching elements; any other condition type nests the second
			// input's matches inside the first input's elements.
			if(this.condition.type == XConditionExpression.JOIN){
				xquery += input1LetXQuery+" "+input2LetXQuery+" ";
				xquery = xquery + "let "+this.resultVal + ":="+parseXQuery(fromColumn1.getPath(),fromColumn2.getPath(),letVal1,letVal2) +" ";
			}	
			else{
				xquery += input1LetXQuery+" "+input2LetXQuery+" ";		
				xquery = xquery + "let "+this.resultVal + ":="+parseNestedXQuery(fromColumn1.getPath(),fromColumn2,letVal1,letVal2) +" ";
			}
		}
		return xquery;
	}
	
	/**
	 * Builds a nested XQuery: each element matched at the join column path of the first input
	 * gets the matching elements of the second input nested inside it.
	 * 
	 * @param columnPath1 the path of the join column in DS1
	 * @param column2 the join column in DS2
	 * @param parentVal the variable of the current parent element
	 * @param letVal2 the variable holding the second input
	 * @return the XQuery text
	 */
  private   String parseNestedXQuery(String columnPath1,XDatasourceColumn column2,String parentVal,String letVal2){
		// Recurses along columnPath1, one segment per call. For "a/b" the outer call emits for $v
		// in parent/a return <a ...>{$v/@*}{$v/(* except b)}{inner}</a>, rebuilding each ancestor;
		// the inner call handles "b".
		String xquery = "";
		String[] parts = columnPath1.split("/");
		// At the last segment, each element of the first input is kept even without a match. It
		// receives every matching element of the second input, with its own tag, after its own
		// children.
		if(parts.length == 1){
			String forVal1 = XQueryVariableManager.createVal();
			String forVal2 = XQueryVariableManager.createVal();
			xquery = "for " + forVal1 + " in "+parentVal+"/"+columnPath1+" ";
			xquery = xquery + "return <"+columnPath1+">";
			xquery = xquery + "{"+forVal1+"/@*}";
			xquery = xquery + "{"+forVal1+"/*}";
			
			String nestedXQuery = "";
			String columnPath2 = column2.getPath();
			nestedXQuery = "for "+forVal2+" in "+letVal2+"/"+columnPath2 + " ";
			//create where condition for nested XQuery
			String[] unit_name_in_Condition =  get_MatchUnit_Name_in_Condition();
			String whereCondition = condition.parseJoinCondition(condition.getValue(), unit_name_in_Condition[0]+".", forVal1+"/");
			whereCondition = condition.parseJoinCondition(whereCondition, unit_name_in_Condition[1]+".",forVal2+"/");
			nestedXQuery += "where "+whereCondition + " ";
			nestedXQuery += " return "+forVal2+" ";

            xquery += "{"+nestedXQuery+"}";
			
			xquery = xquery + "</"+columnPath1+">";
		}
		else{
			String currentName = parts[0];
			String childName = parts[1];
			String currentVal = XQueryVariableManager.createVal();
			String childPath = columnPath1.substring((columnPath1.indexOf('/')+1));
			
			xquery = xquery + "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			// Only ancestor elements, not the leaf, get namespace attributes from
			// XqueryAddNamespace based on prev. "(* except b)" leaves out the child being rebuilt
			// so it does not appear twice.
			xquery = xquery + "return <" + currentName + XqueryAddNamespace.addNamespaceAttribute(this.prev)+">";
			xquery = xquery + "{"+currentVal+"/@*}";
			xquery = xquery + "{"+currentVal+"/(* except "+childName+")}";
             
			String childXQuery = parseNestedXQuery(childPath,column2,currentVal,letVal2);
			xquery += "{"+childXQuery+"}";
			xquery = xquery+ "</"+currentName+">";
		}
		return xquery;
	}

/**
 * Same descent as parseNestedXQuery, but the last segment pairs elements. Each matching pair
 * yields one element with the first's attributes and children followed by the second's children;
 * first-input elements without a match yield nothing.
 */
private  String parseXQuery(String columnPath1,String columnPath2,String parentVal,String letVal2){
	String xquery = "";
	String[] parts = columnPath1.split("/");
	if(parts.length == 1){
		String forVal1 = XQueryVariableManager.createVal();
		String forVal2 = XQueryVariableManager.createVal();
		xquery = "for " + forVal1 + " in "+parentVal+"/"+columnPath1+" ";
		xquery = xquery + "for "+forVal2+" in "+letVal2+"/"+columnPath2+" ";
		//create where condition
		String[] unit_name_in_Condition =  get_MatchUnit_Name_in_Condition();
		String whereCondition = condition.parseJoinCondition(condition.getValue(), unit_name_in_Condition[0]+".", forVal1+"/");
		whereCondition = condition.parseJoinCondition(whereCondition, unit_name_in_Condition[1]+".",forVal2+"/");
		xquery += "where "+whereCondition + " ";
		xquery += "return <"+columnPath1+">";
		xquery = xquery + "{"+forVal1+"/@*}";
		xquery = xquery + "{"+forVal1+"/*}";
		xquery += "{"+forVal2+"/*}";
		xquery = xquery + "</"+columnPath1+">";
	}
	else{
		String currentName = parts[0];
		String childName = parts[1];
		String currentVal = XQueryVariableManager.createVal();
		// Drops the first segment, so "a/b/c" becomes "b/c". columnPath2 passes through unchanged,
		// since only the first input is descended.
		String childPath = columnPath1.substring((columnPath1.indexOf('/')+1));
		
		xquery = xquery + "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
		xquery = xquery + "return <" + currentName + XqueryAddNamespace.addNamespaceAttribute(this.prev)+">";
		xquery = xquery + "{"+currentVal+"/@*}";
		xquery = xquery + "{"+currentVal+"/(* except "+childName+")}";
		
		String childXQuery = parseXQuery(childPath,columnPath2,currentVal,letVal2);
		xquery += "{"+childXQuery+"}";
		xquery = xquery+ "</"+currentName+">";
	}
	return xquery;
}


}

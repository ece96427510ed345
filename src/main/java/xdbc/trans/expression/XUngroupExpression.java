/*
 * Builds the XQuery text for an ungroup step: every child element at a target level is rebuilt as
 * its own element carrying copies of the split field taken from its record. getXQueryStatement
 * binds a working variable to the input, either the data source read directly when the context
 * connection comes from an input source, or the wrapped result of the preceding operation located
 * by getPrevOperation. It then walks the context column's path with one of two parseXQuery
 * overloads, chosen by whether non-split fields are listed, and binds the outcome to resultVal.
 * The split field is the first entry of ungroupFields, resolved to source columns through the
 * incoming connections.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.List;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XUngroupColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XUngroupExpression extends XExpression{

	/**
	 * Held and returned by its accessors only; getXQueryStatement does not read it.
	 */
	XUngroupColumn ungroupNode = null;
	
	/**
	 * Only the first entry is read, by getUngroupColumns.
	 */
	ArrayList<XUngroupColumn> ungroupFields = null;
	
	/**
	 * Element paths resolved to names through getColumnByPath; an empty list selects the
	 * three-argument parseXQuery.
	 */
	ArrayList<String> unDoGroupFields = null;
	
	/**
	 * Element paths of the child levels to split out; each one adds its own for clause to the
	 * merge sequence.
	 */
	List<String> targetLevels = null;
	
	public XUngroupExpression(){
		
	}
	
	public XUngroupColumn getUngroupNode() {
		return ungroupNode;
	}

	public void setUngroupNode(XUngroupColumn ungroupNode) {
		this.ungroupNode = ungroupNode;
	}

	public ArrayList<XUngroupColumn> getUngroupFields() {
		return ungroupFields;
	}

	public void setUngroupFields(ArrayList<XUngroupColumn> ungroupFields) {
		this.ungroupFields = ungroupFields;
	}
	@Override
	public XExpression getResultDS() {
		// The first outgoing connection's target is the result, so outs must not be empty.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	
	public List<String> getTargetLevels() {
		return targetLevels;
	}

	//目标级别
	public void setTargetLevel(List<String> targetLevels) {
		this.targetLevels = targetLevels;
	}

	//非拆分字段
	public ArrayList<String> getUnDoGroupFields() {
		return unDoGroupFields;
	}

	public void setUnDoGroupFields(ArrayList<String> unDoGroupFields) {
		this.unDoGroupFields = unDoGroupFields;
	}

	private XConnectionPointExpression getConnectPoint(XUngroupColumn ungroupColumn){
		for(XConnectionPointExpression xcpe : this.ins){
			if(xcpe.getToColumn() == ungroupColumn){
				return xcpe;
			}
		}
		return null;
	}
	/**
	 * 获取拆分字段 只有一个字段 直接返回第一个
	 * @return
	 */
	private ArrayList<XDatasourceColumn> getUngroupColumns(){
		// Several incoming connections wired to the first ungroup field yield several source
		// columns, whose names parseXQuery joins with commas.
		ArrayList<XDatasourceColumn> columns = new ArrayList<XDatasourceColumn>();
		
		//因为只能分一个字段，因此直接取第一个作为分组依据
		XUngroupColumn field = this.ungroupFields.get(0);
		
		for(int i = 0;i < this.ins.size();i++){
			XConnectionPointExpression onePoint = ins.get(i);
			if(onePoint.getToColumn() == field){ 
				columns.add((XDatasourceColumn) onePoint.getFromColumn());
			}
		}
		return columns;
	}
	/**
	 * 获取上一个相连的操作
	 * @param context
	 * @return
	 */
	private XExpression getPrevOperation(XConnectionPointExpression context){
		
		// Compares each preceding operation's result data set with the connection's source by
		// identity and returns the first match.
		XExpression expression = context.getFrom();
		for(XExpression exp : this.prev){
			if(exp.getResultDS() == expression){
				return exp;
			}
		}
		//若为null,则表示，要么上一个表达式是数据源，要么是初始连接节点信息
		return null;
	}
	
	@Override
	public String getXQueryStatement() throws Exception {
		this.resultVal = XQueryVariableManager.createVal();
		
		String xquery = "";//XQuery语句
		String unGroupXQuery = "";//拆分操作语句
		
		// letVal is bound in xquery for a data source, or at the start of unGroupXQuery for a
		// preceding operation.
		String letVal = XQueryVariableManager.createVal();
		// The cast applies on both branches, so the context source must be an
		// XDatasourceExpression; DS is also handed to parseXQuery to resolve paths.
		XDatasourceExpression DS = (XDatasourceExpression) context.getFrom();
		if(DS instanceof XInputDatasourceExpression){
			XInputDatasourceExpression input = (XInputDatasourceExpression)DS;
			//根据数据源的不同类型来编写不同的XQuery语句
			//XQuery:若数据源为数据库表，或者创建的虚拟表格
			if(input.isDatabase() || input.isExcel()){
				//数据源查询字符串
				String SQL = "select * from "+input.getTable();
				//因为在分组的上一节点就是数据源,所以此时构造的XQuery语句，一定是返回的与数据源格式相同的XML
				xquery += "let "+letVal+" := <unGroupDS><"+input.getCatalog() + ">{collection(\""+input.getName()+":"+input.getTable()+":"+SQL+"\")}</"+input.getCatalog() + "></unGroupDS>";
			}//若为CSV数据文件
			else if(input.isCSV()){
				// CSV and XML sources bind letVal to a document node, so the first path segment
				// matches the root element; the database branch instead wraps rows in unGroupDS
				// and a catalog element, so that segment matches the catalog element.
				XCSVInputExpression csvExp = (XCSVInputExpression)input;
				//文档引用
				xquery += "let "+letVal+" := doc(\"///"+csvExp.getTempFilePath()+"\")";
			} //若数据源为XML文件
			else if(input.isXML()){
				// The XML document URI is getURL(uuid) followed by "/" and the file path.
				String urlString = getURL(input.uuid);
				xquery += "let "+letVal+" := doc(\""+urlString +"/"+input.getFilepath()+"\")";
			}else{
				//暂时待扩充
				throw new Exception("error: 不能识别数据源类型["+input.getInputType()+"]");
			}
		}else{
			//表示前置操作不为空
			XExpression preExpression = this.getPrevOperation(context);
			// A null result variable means the predecessor's statement has not been generated yet,
			// so its text is generated and prepended.
			if(preExpression.getResultVal() == null){
				String preXQuery = preExpression.getXQueryStatement();
				String preVal = preExpression.getResultVal();
				
				xquery += preXQuery + " ";
				// In this branch the wrapper let sits inside unGroupXQuery, so it ends up within
				// the expression bound to resultVal.
				unGroupXQuery = "let " + letVal+ ":=<unGroupDS>{"+preVal+"}</unGroupDS>";
			}else{
				String preVal = preExpression.getResultVal();
				unGroupXQuery = "let " + letVal+ ":=<unGroupDS>{"+preVal+"}</unGroupDS>";
				
			}
		}
		
		//获取上下文字段名对应的元素路径
		XDatasourceColumn contextColumn = (XDatasourceColumn) context.getFromColumn();
		// The context column's path, such as "rows/row", drives the recursion; its last segment
		// names the record element being split.
		String parentPath = contextColumn.getPath();

		//若非拆分字段为空，表示只有一个分组依据
		if(this.unDoGroupFields.size() == 0){
			unGroupXQuery += this.parseXQuery(parentPath, letVal, DS);
		}else{
			unGroupXQuery += this.parseXQuery(parentPath,letVal,DS,this.unDoGroupFields);
		}
		xquery += "let "+this.resultVal + ":=" + unGroupXQuery;
		return xquery;
	}
	/**
	 * Example with path "rows/row", split field id and target level items: the outer call rebuilds
	 * each rows element with its attributes and children other than row, then the inner call
	 * yields, for each row and each items child of it, an items element holding the row's id plus
	 * that child's own children, standing in place of the row.
	 */
	String parseXQuery(String path,String parentVal,XDatasourceExpression DS){
		String xquery = "";
		
		String[] parts = path.split("/");
		
		//若该路径再费了，则可以为分组标签的上一级子节点
		if(parts.length == 1){
			String currentName = parts[0];
			String currentVal = XQueryVariableManager.createVal();
			String ungroupNames = "";
			//获取拆分字段
			ArrayList<XDatasourceColumn> columns = this.getUngroupColumns();
			
			for(int i = 0;i < columns.size();i++){
				XDatasourceColumn oneColumn = columns.get(i);
				//因为拆分字段只能有一个，因此直接获取第一个字段名字
				String oneColumnName = oneColumn.getName();
				ungroupNames += oneColumnName + ",";
			}
			// Drops the trailing comma, so "id," becomes "id" inside the path step
			// currentVal/(id).
			ungroupNames = ungroupNames.substring(0, ungroupNames.length()-1);
			//添加for循环语句
			xquery += "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			xquery += "return ";
			String mergeXQuery = "(";
			//对于每一个拆分的目标节点添加变量查询信息
			for(int i = 0;i < this.targetLevels.size();i++){
				String targetLevel = this.targetLevels.get(i);
				XDatasourceColumn targetColumn = DS.getColumnByPath(targetLevel);
				String targetColumnName = targetColumn.getName();
				
				String tempVal = XQueryVariableManager.createVal();
				
				mergeXQuery += "for "+tempVal+" in "+currentVal+"/"+targetColumnName+" ";
				
				mergeXQuery += "return <" + targetColumnName + ">{";
				
				// The union returns the split field copies and the target's children as one node
				// sequence in document order, without duplicates.
				mergeXQuery += "(" + currentVal + "/("+ungroupNames +")|"+ tempVal + "/*" + ")";
				mergeXQuery += "}</" + targetColumnName + ">";
				mergeXQuery += ",";
			}
			// With two target levels the text becomes "(for ... return <A>{...}</A>,for ... return
			// <B>{...}</B>)" once the last comma is replaced by the closing parenthesis.
			mergeXQuery = mergeXQuery.substring(0,mergeXQuery.length()-1)+")";
			xquery += mergeXQuery;
		}else{
			//获取当前节点的名字,此时为分组字段的上上上级别的子节点
			String currentName = parts[0];
			//得到分组字段的父节点名字
			String childName = parts[1];
			// childPath drops the first segment, so "a/b/c" recurses with "b/c", and b is excluded
			// from the copied children so the recursion alone produces it.
			String childPath = path.substring(path.indexOf('/')+1);
			
			String currentVal = XQueryVariableManager.createVal();
			
			xquery += "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			//如果不是最后一个元素
			xquery += "return <" + currentName + ">";
			//对当前的所有的节点内容进行复制
			xquery += "{" + currentVal + "/@*}";
			//添加元素xquery语句
			xquery += "{"+currentVal+"/(* except "+childName +")}";
			//递归调用
			String innerXQuery = this.parseXQuery(childPath,currentVal,DS);
			xquery += "{"+innerXQuery +"}";
			//添加结束标签
			xquery += "</"+currentName + ">";
			
		}
		return xquery;
	}
	/**
	 * Same walk as the three-argument overload, but at the last segment the record element is
	 * rebuilt with its attributes, the listed non-split fields and then the target-level elements.
	 */
	String parseXQuery(String path,String parentVal,XDatasourceExpression DS,ArrayList<String> unDoGroupFields){
		String xquery = "";
		
		String[] parts = path.split("/");
		
		//若该路径再费了，则可以为分组标签的上一级子节点
		if(parts.length == 1){
			String currentName = parts[0];
			String currentVal = XQueryVariableManager.createVal();
			
			//添加for循环语句
			xquery += "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			xquery += "return <" + currentName + ">";
			
			xquery += "{" + currentVal + "/@*}";
			//获取非拆分字段
			String unDoGroupNames = "";
			for(int i = 0;i < unDoGroupFields.size();i++){
				//获取非拆分字段的具体名字
				String oneField = unDoGroupFields.get(i);
				//因为非拆分字段的路径，故必须从xml模式中来推导出来具体的名字
				XDatasourceColumn column = DS.getColumnByPath(oneField);
				// Non-split fields arrive as paths, so each is resolved to its element name
				// through the data source's column lookup.
				String name = column.getName();
				unDoGroupNames += name + ",";
			}
			//copy非拆分字段
			unDoGroupNames = unDoGroupNames.substring(0,unDoGroupNames.length() - 1);
			String ungroupNames = "";
			//获取拆分字段
			ArrayList<XDatasourceColumn> columns = this.getUngroupColumns();
			
			for(int i = 0;i < columns.size();i++){
				XDatasourceColumn oneColumn = columns.get(i);
				//因为拆分字段只能有一个，因此直接获取第一个字段名字
				String oneColumnName = oneColumn.getName();
				ungroupNames += oneColumnName + ",";
			}
			//copy拆分字段
			ungroupNames = ungroupNames.substring(0, ungroupNames.length()-1);
			
			
			// Only the named non-split fields are copied here; other children of the record appear
			// only as rebuilt target-level elements.
			xquery += "{" + currentVal + "/(" + unDoGroupNames +")}";
			
			//对于每一个拆分的目标节点添加变量查询信息
			String mergeXQuery = "(";
			for(int i = 0;i < this.targetLevels.size();i++){
				String targetLevel = this.targetLevels.get(i);
				XDatasourceColumn targetColumn = DS.getColumnByPath(targetLevel);
				String targetColumnName = targetColumn.getName();
				
				String tempVal = XQueryVariableManager.createVal();
				
				mergeXQuery += "for "+tempVal+" in "+currentVal+"/"+targetColumnName+" ";
				
				mergeXQuery += "return <" + targetColumnName + ">{";
				
				mergeXQuery += "(" + currentVal + "/("+ungroupNames +")|"+ tempVal + "/*" + ")";
				mergeXQuery += "}</" + targetColumnName + ">";
				mergeXQuery += ",";
			}
			mergeXQuery = mergeXQuery.substring(0,mergeXQuery.length()-1)+")";
			
			// The merge sequence goes inside the rebuilt record element, after its attributes and
			// non-split fields.
			xquery += "{" + mergeXQuery + "}";
			//添加结束标签
			xquery += "</"+currentName + ">";
			
		}else{
			//获取当前节点的名字,此时为分组字段的上上上级别的子节点
			String currentName = parts[0];
			//得到分组字段的父节点名字
			String childName = parts[1];
			String childPath = path.substring(path.indexOf('/')+1);
			
			String currentVal = XQueryVariableManager.createVal();
			
			xquery += "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			//如果不是最后一个元素
			xquery += "return <" + currentName + ">";
			//对当前的所有的节点内容进行复制
			xquery += "{" + currentVal + "/@*}";
			//添加元素xquery语句
			xquery += "{"+currentVal+"/(* except "+childName +")}";
			//递归调用
			String innerXQuery = this.parseXQuery(childPath,currentVal,DS,unDoGroupFields);
			xquery += "{"+innerXQuery +"}";
			//添加结束标签
			xquery += "</"+currentName + ">";
			
		}
		return xquery;
	}
}

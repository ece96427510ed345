/*
 * Builds the XQuery text for a sort step in an expression graph. getXQueryStatement first maps
 * each sort column to its source column through the incoming connection that targets it,
 * collecting name, direction, node-or-attribute flag, path and type. With no preceding operation
 * it reads the input data source from the context connection: database and Excel sources get the
 * order pushed into an SQL string, while CSV and XML documents are sorted by parseXQuery.
 * Otherwise it wraps the preceding operation's result and sorts that. The outcome is bound to
 * resultVal, which is reassigned at the start of every call.
 */
package xdbc.trans.expression;

import java.util.ArrayList;

import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XOrderColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;

public class XOrderExpression extends XExpression{

	/**
	 * Held and returned by its accessors only; getXQueryStatement does not read it.
	 */
	protected XOrderColumn sortNode = null;
	
	//排序字段列表
	protected ArrayList<XOrderColumn> sortFields = null;
	
	public XOrderExpression(){
		
	}
	
	public ArrayList<XOrderColumn> getSortFields() {
		return sortFields;
	}

	public void setSortFields(ArrayList<XOrderColumn> sortFields) {
		this.sortFields = sortFields;
	}

	public XOrderColumn getSortNode() {
		return sortNode;
	}

	public void setSortNode(XOrderColumn sortNode) {
		this.sortNode = sortNode;
	}
	
	
	@Override
	public XExpression getResultDS() {
		// The first outgoing connection's target is the result, so outs must hold at least one
		// connection or get(0) throws.
		XConnectionPointExpression outPoint = outs.get(0);
		return outPoint.getTo();
	}
	
	@Override
	public String toString(){
		return "{XOrderExpression:"+", @" + Integer.toHexString(hashCode())+"}";
	}
	/**
	 * Matches by identity (==), not equals, and returns null when no incoming connection targets
	 * the given sort column.
	 */
	private XConnectionPointExpression getConnectPoint(XOrderColumn orderField){
		for(int i = 0;i < this.ins.size();i++){
			XConnectionPointExpression tempPoint = this.ins.get(i);
			if(tempPoint.getToColumn() == orderField){
				return tempPoint;
			}
		}
		return null;
	}
	@Override
	public String getXQueryStatement() throws Exception{
		// Set first because other operations test getResultVal for null to decide whether this
		// step still has to be generated.
		this.resultVal = XQueryVariableManager.createVal();
		
		String xquery = "";
		//获取前置操作
		XExpression preOperation = null;
		// Only the first entry of prev is used as the input; any further entries are ignored here.
		if(this.prev.size() > 0){
			preOperation = this.prev.get(0);
		}
		
		//首先遍历来获取排序的字段以及排序的类型
		ArrayList<FieldName_Type> fieldName_type = new ArrayList<FieldName_Type>();
		// The direction comes from the XOrderColumn itself, while name, node flag, path and type
		// come from the source column it is wired to.
		for(int i = 0;i < this.sortFields.size();i++){
			XOrderColumn oneField = this.sortFields.get(i);
			XConnectionPointExpression connectPoint = this.getConnectPoint(oneField);
			XDatasourceColumn fromColumn = (XDatasourceColumn) connectPoint.getFromColumn();
			String fieldName = fromColumn.getName();
			boolean sortType = oneField.isAscending;
			boolean isNode = fromColumn.isNode();
			String nodePath = fromColumn.getPath();
			String type = fromColumn.getType();
			fieldName_type.add(new FieldName_Type(fieldName, sortType,isNode,nodePath,type));
		}
		
		//首先判断前置操作是否为空,若前置操作为空,肯定是接在数据源之后
		if(preOperation == null){
			// The context connection's source column supplies the element path that parseXQuery
			// walks, and its source expression is the input data source.
			XDatasourceColumn contextColumn = (XDatasourceColumn) context.getFromColumn();
			String tablePath = contextColumn.getPath();
			XInputDatasourceExpression input = (XInputDatasourceExpression)context.getFrom();
			//根据数据源的不同类型来编写不同的XQuery语句
			//XQuery:若数据源为数据库表，或者创建的虚拟表格
			if(input.isDatabase() || input.isExcel()){
				//数据源查询字符串
				String SQL = input.getName()+":"+input.getTable()+":"+"select * from " +input.getTable() + " order by ";
				// Example: name ascending and age descending give "... order by name ASC,age
				// DESC," and the substring below drops the trailing comma.
				for(int i = 0;i < fieldName_type.size();i++){
					FieldName_Type oneField = fieldName_type.get(i);
					String fieldName = oneField.fieldName;
					boolean sortType = oneField.sorttype;
					String typeStr = sortType ? "ASC" : "DESC";
					SQL += fieldName + " "+ typeStr +",";
				}
				SQL = SQL.substring(0,SQL.length()-1);
				//因为在Order的上一节点就是数据源,所以此时构造的XQuery语句，一定是返回的与数据源格式相同的XML
				xquery += "<"+input.getCatalog() + ">";
				xquery += "{for $var in collection(\""+SQL+"\")";
				xquery += " return $var}";
				xquery += "</"+input.getCatalog() + ">";
				
				xquery = "let "+resultVal+":="+xquery;
			}//若为CSV数据文件
			else if(input.isCSV()){
				XCSVInputExpression csvExp = (XCSVInputExpression)input;
				//文档引用
				String DSVal = XQueryVariableManager.createVal();
				// The CSV source is read from its temporary file path with a "///" prefix; its
				// sort is done in XQuery, not SQL.
				String DSXQuery = "let "+DSVal+":="+"doc(\"///"+csvExp.getTempFilePath()+"\")";
				
				String orderXQuery = this.parseXQuery(tablePath, DSVal, fieldName_type);
				xquery += DSXQuery;
				xquery += "let " + this.resultVal+":="+orderXQuery;
			} //若数据源为XML文件
			else if(input.isXML()){
				String fileName = input.getFilepath();
				String urlString = getURL(input.getUuid());
				//规定为每一个文件添加一个文档引用
				String DSVal = XQueryVariableManager.createVal();
				// The document URI is getURL(uuid) followed by "/" and the file name.
				String DSXQuery = "let "+DSVal+":="+"doc(\""+urlString + "/"+fileName+"\")";
				
				String orderXQuery = this.parseXQuery(tablePath, DSVal, fieldName_type);
				xquery += DSXQuery;
				xquery += "let "+this.resultVal+":="+orderXQuery;
				
			}else{
				//暂时待扩充
				throw new Exception("error: 不能识别数据源类型["+input.getInputType()+"]");
			}
		}
		else{
			//表示前置操作不为空
			String letXQuery = "";
			XQueryVariableManager.createVal();
			String letVal = XQueryVariableManager.createVal();
			// A null result variable means the predecessor's statement has not been generated yet,
			// so it is generated and prepended here; otherwise only its variable is referenced and
			// its text is not repeated.
			if(preOperation.getResultVal() == null){
				xquery = preOperation.getXQueryStatement();
				String preVal = preOperation.getResultVal();
				// Wrapping the predecessor's value in preResult gives it one parent element, so
				// the first segment of the context path selects the top-level elements of that
				// value.
				letXQuery = "let "+letVal+" := <preResult>{"+preVal+"}</preResult>"; 
			}else{
				String preVal = preOperation.getResultVal();
				letXQuery = "let "+letVal+" := <preResult>{"+preVal+"}</preResult>"; 
			}
			xquery += letXQuery;
			
			//获取上下文字段名对应的元素路径
			XDatasourceColumn contextColumn = (XDatasourceColumn) context.getFromColumn();
			String tablePath = contextColumn.getPath();
			String orderXQuery = this.parseXQuery(tablePath, letVal, fieldName_type);
			
			xquery += "let " + this.resultVal + ":=" + orderXQuery;
			
		}
		return xquery;
	}
	/**
	 * Example: path "books/book" rebuilds each books element with its attributes and every child
	 * except book, then recurses with "book", which emits a for over the book children with the
	 * order by clause. Sorted children therefore follow the other children of their parent.
	 */
	private String parseXQuery(String tablePath,String parentVal,ArrayList<FieldName_Type> fieldName_type){
		String xquery = "";
		String[] paths = tablePath.split("/");
		//若该路径再费了，则可以为排序标签的上一级子节点
		if(paths.length == 1){
			String currentName = paths[0];
			String currentVal = XQueryVariableManager.createVal();
			
			xquery = "for "+currentVal+" in "+parentVal+"/"+currentName;
			xquery += " order by ";
			for(int i = 0;i < fieldName_type.size();i++){
				FieldName_Type oneField = fieldName_type.get(i);
				String fieldName = oneField.fieldName;
				String[] pathSegments = oneField.nodePath.split("/");
				// A last path segment containing a colon is a prefixed name, so it replaces the
				// plain field name and keeps the namespace prefix in the path step.
				if(pathSegments[pathSegments.length - 1].contains(":")){
					//如果是Namespace
					fieldName = pathSegments[pathSegments.length - 1];
				}
				
				boolean sortType = oneField.sorttype;
				
				String typeStr = sortType ? "ascending" : "descending";
				
				if(oneField.isNode){
					// Casting with xs:int makes "10" sort after "9"; as strings it would sort
					// before.
					if(oneField.type != null && oneField.type.equals("xs:integer")){
						//若为子节点,且为interger类型,则需要自动转换为整型,保证排序是正常的
						//xs:int($book/price) ascending, $book/BookID descending return $book
						xquery += " xs:int(";
						xquery += currentVal+"/"+fieldName+") "+typeStr+",";
					}else{
						xquery += currentVal+"/"+fieldName+" "+typeStr+",";
					}
				}
				else{
					//若为属性值，则名字前面添加[@]
					if(oneField.type != null && oneField.type.equals("xs:integer")){
						xquery += " xs:int(";
						xquery += currentVal+"/@"+fieldName+") "+typeStr+",";
					}
					else{
						xquery += currentVal+"/@"+fieldName+" "+typeStr+",";
					}
				}
			}
			// Drops the comma left after the last sort key before the return clause is added.
			xquery = xquery.substring(0,xquery.length()-1);
			xquery += " return " +currentVal;
		}else{
			//获取当前节点的名字,此时为排序字段的上上上级别的子节点
			String currentName = paths[0];
			//得到排序字段的父节点名字
			String childName = paths[1];
			String childPath = tablePath.substring(tablePath.indexOf("/")+1);
			
			String currentVal = XQueryVariableManager.createVal();
			xquery += "for "+currentVal+" in "+parentVal+"/"+currentName+" ";
			//如果不是最后一个元素
			xquery += "return ";
			// The rebuilt element gets namespace attributes computed by XqueryAddNamespace from
			// the preceding operations.
			xquery += "<" + currentName + XqueryAddNamespace.addNamespaceAttribute(this.prev) + ">";
			//对当前的所有的节点内容进行复制
			xquery += "{ " + currentVal + "/@*}";
			//添加元素xquery语句
			xquery += "{"+currentVal+"/(* except "+childName +")}";
			//递归调用
			String innerXQuery = this.parseXQuery(childPath,currentVal,fieldName_type);
			xquery += "{"+innerXQuery +"}";
			
			//添加结束标签
			xquery += "</"+currentName + ">";
			
		}
		return xquery;
	}
}

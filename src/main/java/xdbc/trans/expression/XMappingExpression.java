/*
 * Builds one XQuery statement that produces a target XML document from a mapping whose target
 * columns are wired to source columns, constants, functions, jar methods and web-service outputs.
 * getXQueryStatement picks a main data source with getMainDS and binds it to a let variable in
 * parseMainDS. It then walks the target tree from the root through parseXQuery, which sends each
 * column to a leaf, non-leaf or attribute handler chosen by the kind of its source. The handlers
 * share several tables: column variables, each column's context, and web-service call variables
 * with their let definitions, and later columns read what earlier ones stored. For that reason the
 * main source must be bound before the walk, and a column's variable must be stored before its
 * children are parsed.
 */
package xdbc.trans.expression;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dom4j.Element;

import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.expression.column.XColumn;
import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.utils.XQueryVariableManager;
import xdbc.trans.utils.XMLUtils;

/**
 * 映射操作，根据输出列与各数据源之间的连接生成目标文档的XQuery语句
 */
public class XMappingExpression extends XOutputDatasourceExpression{
	
	/**
	 * Each entry has the form prefix = "uri". Entries are added by parseXQuery as it visits
	 * columns with a namespace prefix, and repeats are skipped.
	 */
	List<String> namespaceList=new ArrayList<String>();//存放目标Xml文档的namespace
	/**
	 * Each entry has the form "uri ../schemaLocation", built from a column's namespace URL and
	 * schema location, and repeats are skipped.
	 */
	List<String> locationList=new ArrayList<String>();//存放目标Xml文档的schemaLocation
	/**
	 * Placed in front of the final query only when containWs was set during the walk. It binds the
	 * prefix SISE to a java: namespace naming the WSCall class.
	 */
	String wsDeclare="declare namespace SISE = \"java:xdbc.trans.documentmodel.xmloperation.WSCall\";";

	/**
	 * Only stored and returned by the accessor pair below; nothing else in this class reads it.
	 */
	String inputSchemaPath=null;//保存输入schema的路径
	
	
	public String getInputSchemaPath(){
		return inputSchemaPath;
	}
	public void setInputSchemaPath(String inputSchemaPath){
		this.inputSchemaPath=inputSchemaPath;
	}
	
	@Override
	/**
	 * 根据outs向量设置下一个操作，并把当前操作加入其前驱中
	 */
	public void setNextExpression() {
		// With no outgoing connections there is nothing to link.
		if(this.outs==null){
			return;
		}
		// Each outgoing connection links the two operations both ways. The contains checks keep a
		// repeated call from adding duplicates to prev or next.
		for(int i=0;i<this.outs.size();i++){
			XConnectionPointExpression outPoint=this.outs.get(i);
			XExpression operation=outPoint.getTo();
			if(!operation.prev.contains(this)){
				operation.prev.add(this);
			}
			if(!this.next.contains(operation)){
				this.next.add(operation);
			}
		}
	}
	
	//从ins向量中找到连接到该列的第一个连接点，找不到返回null
	public XConnectionPointExpression getConnectPoint(XColumn oneColumn){
		
		// Matches the target column by identity (==), not equality, and returns only the first
		// connection. Callers that dereference the result without a null check assume the column
		// is connected.
		for(int i=0;i<this.ins.size();i++){
			XConnectionPointExpression tempPoint=this.ins.get(i);
			if(tempPoint.getToColumn()==oneColumn){
				return tempPoint;
			}
		}
		return null;//没有找到
	}
	
	//沿上下文往上找到源真正连接到的上下文列（源列为sourceContextColumn），返回它的变量；到顶端时从主数据源取
	private String getContextVal(XDatasourceColumn contextColumn, XDatasourceColumn sourceContextColumn){
		// Climbs from contextColumn through column_Context until it reaches a column whose own
		// connection reads from sourceContextColumn. For example, if child C has context B, and B
		// is connected from source column S, then getContextVal(C, S) checks C, moves to B and
		// returns B's variable.
		while(contextColumn != null && this.getConnectPoint(contextColumn).getFromColumn() != sourceContextColumn){
			contextColumn = this.column_Context.get(contextColumn);
		}
		// Running past the top of the chain falls back to an absolute path from the main source's
		// variable, such as "$m/" followed by the source column's path.
		if(contextColumn == null)
			return this.DS_Variable.get(this.mainDS)+"/"+sourceContextColumn.getPath();
		return this.column_Variable.get(contextColumn);
	}
	
	@Override
	/**
	 * 返回名字name
	 */
	public String toString(){
		return this.name;
	}
	
	@Override
	/**
	 * 返回当前MappingExpression
	 */
	public XExpression getResultDS(){
		return this;
	}
	
	/**
	 * 保存根结点
	 */
	private XDatasourceColumn rootColumn=null;
	
	/** 列对应的XQuery变量名 */
	private Hashtable<XDatasourceColumn, String> column_Variable = new Hashtable<XDatasourceColumn, String>();
	
	/** 数据源对应的XQuery变量名 */
	private Hashtable<XDatasourceExpression, String> DS_Variable = new Hashtable<XDatasourceExpression, String>();
	
	/** 列对应的上下文列 */
	private Hashtable<XDatasourceColumn, XDatasourceColumn> column_Context = new Hashtable<XDatasourceColumn, XDatasourceColumn>();
	
	private Hashtable<XDatasourceColumn, XDatasourceColumn> context_SourceColumn = new Hashtable<XDatasourceColumn, XDatasourceColumn>();

	private Hashtable<XDatasourceExpression, XExpression> DS_operation = new Hashtable<XDatasourceExpression, XExpression>();

	/** 上下文列 -> (webservice操作 -> 调用结果变量名) */
	private Hashtable<XDatasourceColumn, Hashtable<XExpression, String>> column_WsVal = new Hashtable<XDatasourceColumn, Hashtable<XExpression, String>>();

	/** 代表着null context */
	private XDatasourceColumn nullContextColumn = new XDatasourceColumn(false, "", "", "");
	
	/** 主数据源 */
	private XDatasourceExpression mainDS = null;
	
	/** 保存主数据源的XQuery语句 */
	private String mainDSXQuery = null;
	
	/**
	 * 是否出现了webservice，出现时需要加上wsDeclare声明
	 */
	private boolean containWs = false;
	
	/**
	 * 上下文列 -> 在该上下文中要输出的变量定义语句
	 */
	private Hashtable<XDatasourceColumn, ArrayList<String>> wsDefinitions=new Hashtable<XDatasourceColumn, ArrayList<String>>();
	
	/**
	 * 为某个上下文列加入一个定义
	 * @param column
	 * @param definition
	 */
	private void addDefinition(XDatasourceColumn column, String definition){
		// The list is created on first use and definitions keep their insertion order, which
		// becomes their order in the output.
		ArrayList<String> definitions=wsDefinitions.get(column);
		if(definitions==null)
			definitions=new ArrayList<String>();
		definitions.add(definition);
		wsDefinitions.put(column, definitions);
	}
	
	/**
	 * 保存某个上下文列下webservice调用结果的变量名
	 * @param mappingColumn 上下文列
	 * @param wsExp webservice操作
	 * @param wsVal 变量名
	 */
	private void putWsVal(XDatasourceColumn mappingColumn, XExpression wsExp, String wsVal){
		// A second put for the same column and operation replaces the earlier variable name.
		Hashtable<XExpression, String> temp = column_WsVal.get(mappingColumn);
		if(temp == null){
			temp = new Hashtable<XExpression, String>();
		}
		temp.put(wsExp, wsVal);
		column_WsVal.put(mappingColumn, temp);
	}
	
	private String getWsVal(XDatasourceColumn mappingColumn, XExpression wsExp){
		// Returns null both when the column has no calls and when this operation has none at that
		// column.
		Hashtable<XExpression, String> temp = column_WsVal.get(mappingColumn);
		if(temp == null)
			return null;
		return temp.get(wsExp);
	}
	

	/**
	 * 得到一个DS的父操作，输入数据源和常量没有父操作，返回null
	 */
	private XExpression getFatherOperation(XDatasourceExpression resultDS){
		// For any other data source, the producing operation is taken from the source of its first
		// incoming connection, so such a source needs at least one input connection.
		if(resultDS instanceof XInputDatasourceExpression || resultDS instanceof XConstantExpression){
			return null;
		}else{
			XConnectionPointExpression onePoint = resultDS.ins.get(0);
			return onePoint.getFrom();
		}			
	}
	
	/**
	 * Collects the distinct data sources directly connected to this mapping's fields, in field
	 * order, and returns the first one that qualifies under the rules below.
	 */
	private XDatasourceExpression getMainDS() throws Exception{
		/**
		 * 存放直接连接的数据源
		 */
		ArrayList<XDatasourceExpression> connectedDS = new ArrayList<XDatasourceExpression>();
		/**
		 * 遍历所有fields，找到连接到它的数据源，保存到connectedDS
		 */
		for(int i = 0; i < this.fields.size(); i++){
			// A field with no connection, or with a source that is not a data source (a function,
			// for example), adds nothing.
			XDatasourceColumn oneColumn = this.fields.get(i);
			XConnectionPointExpression point = this.getConnectPoint(oneColumn);
			if(point != null){
				XExpression fromExp = point.getFrom();
				if(fromExp instanceof XDatasourceExpression && !connectedDS.contains(fromExp)){
					connectedDS.add((XDatasourceExpression) fromExp);
				}
			}
		}
		XDatasourceExpression DS=null;
		XExpression preOperation=null;
		int i=0;
		for(i = 0; i < connectedDS.size(); i++){
			DS =  connectedDS.get(i);
			// A raw input source, or another mapping's output, is returned at once because nothing
			// feeds it inside this mapping.
			if(!(DS instanceof XInputDatasourceExpression || DS instanceof XMappingExpression)){
				preOperation = this.getFatherOperation(DS);
				
				// A web-service or jar output without a context is allowed only when no source
				// follows it (those before it were constants), or when the next source is a web
				// service whose context reads from it.
				if(preOperation instanceof XWebserviceExpression || preOperation instanceof XJarExpression){
					// Example: if the list is [wsOut, ws2Out] and ws2's context reads from wsOut,
					// then wsOut is returned.
					if(preOperation.getContext()==null){
						//有多个数据源的情况
						if(connectedDS.size()>i+1){
							//判断是否为WebService中的核心数据源
							XDatasourceExpression DS2 = connectedDS.get(i+1);
							XExpression preOperation2 = this.getFatherOperation(DS2);
							if(preOperation2 instanceof XWebserviceExpression){
								XConnectionPointExpression point_preOperation2 = preOperation2.getContext();
								if(point_preOperation2!=null && point_preOperation2.getFrom()==DS){
									return DS;
								}else{
									throw new Exception("error: Mapping operation["+this.name+"] has more than one datasource.");
								}
							}else{
								throw new Exception("error: Mapping operation["+this.name+"] has more than one datasource.");
							}
						}else{
							return DS;
						}
					}else{
						//操作的上下文数据源如果也直接连接到本操作，则它是主数据源
						XDatasourceExpression contextDS =  (XDatasourceExpression)preOperation.getContext().getFrom();
						if(connectedDS.contains(contextDS)){
							return contextDS;
						}else{
							return DS;
						}
					}
				}else{
					// A constant is skipped, so a list such as [constant, input] returns the
					// input.
					if(DS instanceof XConstantExpression){
						//常量不能作为主数据源，继续找下一个
					}else{
						return DS;
					}
				}
			}else{//父结点是输入数据源或Mapping操作
				return DS;
			}
		}
		// Null when no field is connected to a data source, or when every connected source is a
		// constant; getXQueryStatement then throws.
		return null;
	}
	
	/**
	 * Writes mainDSXQuery and the DS_Variable entry for mainDS. Every handler depends on that
	 * entry.
	 */
	private void parseMainDS() throws Exception{
		if(this.mainDS instanceof XInputDatasourceExpression){//输入型数据源：关系型，XML,Excel,CSV等
			XInputDatasourceExpression DS = (XInputDatasourceExpression)this.mainDS;
			// A database or Excel source is wrapped as
			// <mainDS><catalog>{collection("name:table:SQL")}</catalog></mainDS>. For table
			// orders, the SQL part is "select * from orders".
			if(DS.isDatabase() || DS.isExcel()){
				String SQL="select * from "+DS.getTable();
				mainDSXQuery="<mainDS><"+DS.getCatalog()+">{"+"collection(\""+DS.getName()+":"+DS.getTable()+":"+SQL+"\")}</"+DS.getCatalog()+"></mainDS>";
			}else if(DS.isCSV()){
				// A CSV source is read from its temporary file path through doc with a "///"
				// prefix.
				XCSVInputExpression csvExp=(XCSVInputExpression)DS;
				mainDSXQuery="doc(\"///"+csvExp.getTempFilePath()+"\")";	
			}else if(DS.isXML()){
				// An XML source is read through doc, using getURL for the source's uuid joined to
				// its file path.
				String urlStr=this.getURL(DS.uuid);
				mainDSXQuery="doc(\""+urlStr+"/"+DS.getFilepath()+"\")";
			}else{
				throw new Exception("error: 不能识别数据源类型["+DS.getInputType()+"]");
			}
	        // The text becomes a let clause, e.g. "let $v:=doc(...)", and its variable is recorded
	        // for later handlers.
	        String mainDSVal = XQueryVariableManager.createVal();//获得一个变量名
	        mainDSXQuery = "let "+ mainDSVal +":="+mainDSXQuery;
	        DS_Variable.put(mainDS, mainDSVal);//记录<DS,变量名>
		}else if(mainDS instanceof XMappingExpression){//主数据源是一个Mapping操作
			XExpression preOperation = this.mainDS;
			// If the earlier mapping has no result variable yet, its statement is generated first.
			// Its let clauses then come before the <mainDS> wrapper that refers to its result
			// variable.
			if(preOperation.getResultVal() == null){
				String xq = preOperation.getXQueryStatement();
				String mainDSVal = XQueryVariableManager.createVal();
				String preVal = preOperation.getResultVal();//父操作结果的变量名
				mainDSXQuery = xq;
				mainDSXQuery += " let "+ mainDSVal +":=<mainDS>{"+preVal+"}</mainDS>";
				DS_Variable.put(mainDS, mainDSVal);
			}else{
				// The earlier mapping already has a result variable, so only the wrapper let is
				// emitted here.
				String mainDSVal = XQueryVariableManager.createVal();
				String preVal = preOperation.getResultVal();//父操作结果的变量名
				mainDSXQuery = "let "+ mainDSVal +":=<mainDS>{"+preVal+"}</mainDS>";
				DS_Variable.put(mainDS, mainDSVal);
			}
		}else{//主数据源是其它操作的输出
			// Any other main source is the output of an operation; that operation's statement and
			// result are handled the same way as a mapping's.
			XExpression preOperation = this.getFatherOperation(this.mainDS);
			if(preOperation.getResultVal() == null){
				String xq = preOperation.getXQueryStatement();
				String mainDSVal = XQueryVariableManager.createVal();
				String preVal = preOperation.getResultVal();//父操作结果的变量名
				mainDSXQuery = xq;
				mainDSXQuery += " let "+ mainDSVal +":=<mainDS>{"+preVal+"}</mainDS>";
				DS_Variable.put(mainDS, mainDSVal);
			}else{
				String mainDSVal = XQueryVariableManager.createVal();
				String preVal = preOperation.getResultVal();//父操作结果的变量名
				mainDSXQuery = "let "+ mainDSVal +":=<mainDS>{"+preVal+"}</mainDS>";
				DS_Variable.put(mainDS, mainDSVal);
			}
		}
	}
	
	/*
	 * 找到DS上sourceColumn连接到本操作的目标列
	 */
	private XDatasourceColumn getConnectMappingColumn(XDatasourceExpression DS, XDatasourceColumn sourceColumn){
		// Scans the source's outgoing connections for one that leaves sourceColumn and lands on
		// this mapping, and returns its target column, or null.
		for(int i = 0; i < DS.outs.size(); i++){
			XConnectionPointExpression point = DS.outs.get(i);
			if(point.getFromColumn() == sourceColumn){
				if(point.getTo() == this){
					return (XDatasourceColumn) point.getToColumn();
				}
			}
		}
		return null;
	}
	
	@Override
	public String getXQueryStatement() throws Exception{			
		// The result variable is assigned before anything else, so getResultVal on this mapping is
		// non-null from the moment generation starts.
		this.resultVal = XQueryVariableManager.createVal();
		String xquery = "";
		// The root and main source are computed on every call.
		rootColumn = this.getRootColumn();
		mainDS = this.getMainDS();
		if(mainDS == null){
			throw new Exception("Can not find the mainDatasource of mappingoperation["+this+"]");
		}
				
		// Must run before parseXQuery, because each handler reads the main source's variable from
		// DS_Variable.
		this.parseMainDS();
		
		//第二个参数代表的是上下文结点
		xquery = this.parseXQuery(this.rootColumn, null);

		/**
		 * 如果有{}括号，则去掉
		 */
		if(xquery.startsWith("{") && xquery.endsWith("}")){
			xquery = xquery.substring(1, xquery.length()-1);
		}
		
		// Read only after the whole tree is parsed, since context-free web-service calls are
		// registered during the recursion.
		List<String> definitions=wsDefinitions.get(nullContextColumn);
		String defineXQuery="";
		if(definitions!=null&&definitions.size()>0){
			for(int i=0;i<definitions.size();i++){
				defineXQuery+=definitions.get(i)+" ";
			}
		}
		// The final text is ordered as: namespace declaration, main source let, definitions,
		// result let, root expression. For example, with mainDSXQuery "let $a:=doc(...)" and
		// resultVal "$b", the output is "let $a:=doc(...)<defs> let $b:=<root>". The definitions
		// are let clauses of their own, between the main source and the result let.
		xquery="let "+resultVal+":="+xquery;
		// The namespace declaration, when needed, goes in front of everything else.
		xquery=mainDSXQuery+defineXQuery+xquery;
		if(containWs){
			xquery=wsDeclare+xquery;
		}
		return xquery;
	}

	/** ************************************************
	 *  递归处理XML节点的结点名，属性，数值。
	 * ************************************************* */
	private String parseXQuery(XDatasourceColumn currentColumn, 
			XDatasourceColumn contextColumn) throws Exception{
		// Each call returns the XQuery text for one target column. A connected non-leaf column
		// yields a "{for ... return <name ...>children</name>}" block.
		String xquery = "";
		
		// Holds the element name written to the output; it gains a prefix below when the column
		// has one.
		String columnname=currentColumn.getName();
		
		/* 记录当前列的namespace声明 */
		if(currentColumn.getNamespacePrefix() != null){
			String prefix=currentColumn.getNamespacePrefix();
			String uri=currentColumn.getNamespaceURL();
			String namespace=prefix+" = \""+uri+"\"";
			if(!namespaceList.contains(namespace)){
				namespaceList.add(namespace);
			}
			columnname = currentColumn.getNamespacePrefix()+":"+columnname;
		}
		/* 记录当前列的schemaLocation */
		if(currentColumn.getSchemaLocation() != null){
			String schemaLocation=currentColumn.getSchemaLocation();
			String uri=currentColumn.getNamespaceURL();
			// For example, URL u with schema location a.xsd gives the entry "u ../a.xsd".
			String location=uri+" ../"+schemaLocation;
			if(!locationList.contains(location)){
				locationList.add(location);
			}
		}
		// The lists go to XMLUtils after every visit, so XMLUtils always has every entry gathered
		// so far.
		XMLUtils.setSchemaLocationList(locationList);
		XMLUtils.setNamespaceList(namespaceList);
		
		/* 记录当前列的上下文列 */
		if(contextColumn != null){
			this.column_Context.put(currentColumn, contextColumn);
		}
		
		// Leaves and attributes go to their own handlers; everything else is a grouping element.
		if(!this.isLeaf(currentColumn)){
			/* 当前列不是叶节点 */
			XConnectionPointExpression point = this.getConnectPoint(currentColumn);
			// An unconnected non-leaf becomes a literal element and does not open a loop. Its
			// attributes and children keep the caller's context, so they still read from the
			// enclosing loop.
			if(point==null){
				ArrayList<XDatasourceColumn> attributeList = this.getAttribute(currentColumn);
				String attributeXQuery="";
				for(int i=0;i<attributeList.size();i++){
					XDatasourceColumn attribute = attributeList.get(i);
					attributeXQuery+=" "+this.parseXQuery(attribute, contextColumn);
				}
				xquery="<"+columnname+" "+attributeXQuery+">";
				ArrayList<XDatasourceColumn> childNodeList = this.getChildNode(currentColumn);
				for(int i=0;i<childNodeList.size();i++){
					XDatasourceColumn childNode = childNodeList.get(i);
					xquery+=this.parseXQuery(childNode, contextColumn);
				}
				xquery+="</"+columnname+">";
				return xquery;
			}
			//非叶节点查询出来的是集合
			String forList=this.parseNonleafNode(currentColumn, contextColumn);
			String currentVal = XQueryVariableManager.createVal();
			this.column_Variable.put(currentColumn, currentVal);			
			
			//属性列：
			ArrayList<XDatasourceColumn> attributeList = this.getAttribute(currentColumn);
			String attributeXQuery="";
			for(int i=0;i<attributeList.size();i++){
				XDatasourceColumn attribute = attributeList.get(i);
				// Attributes and children pass currentColumn as their context, which puts it into
				// column_Context for each of them.
				attributeXQuery+=" "+this.parseXQuery(attribute, currentColumn);
			}			
			//子列：
			ArrayList<XDatasourceColumn> childNodeList = this.getChildNode(currentColumn);
			String childrenXQuery = "";
			for(int i=0;i<childNodeList.size();i++){	
				XDatasourceColumn childNode = childNodeList.get(i);
				childrenXQuery+=this.parseXQuery(childNode, currentColumn);
			}
			
			// Read only after the children are parsed, because web-service calls anchored at this
			// column are registered while its descendants are parsed.
			List<String> definitions=wsDefinitions.get(currentColumn);
			String defineXQuery="";
			if(definitions!=null&&definitions.size()>0){
				for(int i=0;i<definitions.size();i++){
					defineXQuery+=definitions.get(i)+" ";
				}
			}
						
			// For example: "{for $c in $m/orders/order let $w := ... return <order ...>children
			// </order>}".
			xquery+="{for "+currentVal+" in "+forList+" ";

			xquery+=defineXQuery+" ";
			xquery+="return ";
			//根结点上加上namespace属性
			if (columnname.substring(columnname.indexOf(":")+1).equals(rootColumn.getName())){
				
				xquery+="<"+columnname +" "+ XqueryAddNamespace.addNamespaceAttribute() + attributeXQuery+">";
			}else{
				xquery+="<"+columnname+" "+attributeXQuery+">";
			}

			xquery += childrenXQuery+" ";
			xquery += "</"+columnname+">}";
		}else{
			/* 当前列是叶节点，判断是节点还是属性 */
			if(currentColumn.isNode()){
				xquery = this.parseLeafNode(currentColumn, contextColumn);
			}else{
				xquery = this.parseAttribute(currentColumn, contextColumn);
			}
		}		
		return xquery;
	}
	
	/** ***************************************************
	 * 处理非叶结点，返回for语句中的集合部分。
	 * 非叶节点的源必须是数据源：主数据源或webservice的输出
	 * *************************************************** */
	private String parseNonleafNode(XDatasourceColumn mappingColumn, 
								 XDatasourceColumn contextColumn) throws Exception{
		String xquery = "";
		
		// Always non-null here, because parseXQuery only calls this method for connected columns.
		XConnectionPointExpression point = this.getConnectPoint(mappingColumn);
		XExpression fromExp = point.getFrom();
		// The source must be a data source, since a sequence of items is needed to loop over.
		if(!(fromExp instanceof XDatasourceExpression)){
			throw new Exception("The source of non-leaf node["+mappingColumn+"] in["+this+"] must be a datasource.");
		}
		// A direct connection from the main source goes to the path builder for the main source.
		if(fromExp==this.mainDS){//当前列与MainDS直连
			xquery = this.parseNonleafNode_FromMainDS(mappingColumn, contextColumn);
		}else{
			XDatasourceExpression fromDS = (XDatasourceExpression)fromExp;
			//获取数据源的结果来自于哪个操作
			XExpression preOperation = this.getFatherOperation(fromDS);

			// Web-service outputs get their own bound call. A jar source gives the empty sequence,
			// so the for clause stays valid and yields nothing, as leaves and attributes fed by it.
			if(preOperation instanceof XWebserviceExpression){
				this.containWs=true;
				xquery = this.parseNonleafNode_FromWebserviceExpression(mappingColumn, contextColumn, fromDS, (XWebserviceExpression)preOperation);
			}else if(preOperation instanceof XJarExpression){
				//jar操作的输出不生成集合，返回空序列
				xquery = "()";
			}else{
				throw new Exception("non-leaf node["+mappingColumn+"] connected illegal.");
			}
		}
		return xquery;
	}

		
	/** ***************************************************
	 * 处理叶结点
	 * *************************************************** */
	private String parseLeafNode(XDatasourceColumn mappingColumn, XDatasourceColumn contextColumn) throws Exception{
		String xquery = "";
		
		XConnectionPointExpression point = this.getConnectPoint(mappingColumn);
		// An unconnected leaf element becomes an empty element, e.g. <name  />. Its attributes are
		// still parsed with the caller's context.
		if(point == null){
			String attributeXQuery = "";
			//得到当前列的属性列表
			ArrayList<XDatasourceColumn> attributeList = this.getAttribute(mappingColumn);
			for(int i = 0; i < attributeList.size(); i++){
				XDatasourceColumn attribute = attributeList.get(i);
				attributeXQuery += " " + this.parseAttribute(attribute, contextColumn);
			}
			xquery = "<"+mappingColumn.getName()+" "+attributeXQuery+"/>";
			return xquery;
		}
		
		/**
		 * 叶节点的源节点,可以是数据源,也可以是函数
		 */
		XExpression fromExp = point.getFrom();
		// The main source is checked by identity first, so a main source of any kind takes this
		// branch before the type tests.
		if(fromExp==this.mainDS){
			xquery += this.parseLeafNode_FromMainDS(mappingColumn, contextColumn);
		}else if(fromExp instanceof XConstantExpression){
			// Constants are tested before the general data-source branch below, so they never fall
			// through to it.
			xquery = this.parseLeafNode_FromConstantDS(mappingColumn, contextColumn, (XConstantExpression)fromExp);
		}else if(fromExp instanceof XFunc_Expression){
			xquery = this.parseLeafNode_FromXFunc_Expression(mappingColumn, contextColumn, (XFunc_Expression)fromExp);
		}else if(fromExp instanceof XFunc_BaseExpression){
			xquery = this.parseLeafNode_FromXFunc_BaseExpression(mappingColumn, contextColumn, (XFunc_BaseExpression)fromExp);
		}
	    else if(fromExp instanceof XFunc_DataMappingFromDBExpression){
		xquery =this.parseLeafNode_FromXFunc_DataMappingFromDBExpression(mappingColumn, contextColumn, (XFunc_DataMappingFromDBExpression)fromExp);
        }
		else if(fromExp instanceof XFunc_DataMappingFromConstant){
			xquery =this.parseleafNode_FromXFunc_DataMappingFromConstant(mappingColumn, contextColumn, (XFunc_DataMappingFromConstant)fromExp);
		}else if(fromExp instanceof XJarExpression){
			xquery = this.parserLeafNode_FromJarExpression(mappingColumn, contextColumn, (XJarExpression)fromExp);
		}else if(fromExp instanceof XDatasourceExpression){
			/**
			 * 源是非主数据源，只处理webservice的输出
			 */
			XExpression preOperation = this.getFatherOperation((XDatasourceExpression)fromExp);
			if(preOperation instanceof XWebserviceExpression){
				this.containWs=true;
				xquery = this.parseLeafNode_FromWebserviceExpression(mappingColumn, contextColumn, (XDatasourceExpression)fromExp, (XWebserviceExpression)preOperation);
			}
		}else{
			throw new Exception("There is one error about the source of["+mappingColumn+"] in["+this+"]");
		}
		return xquery;
	}	
	
	
	/** ***************************************************
	 * 处理属性列
	 * *************************************************** */
	private String parseAttribute(XDatasourceColumn attribute, XDatasourceColumn contextColumn) throws Exception{
		// Returns a name="value" fragment that the caller places inside the opening tag.
		String xquery = "";
		XConnectionPointExpression point = this.getConnectPoint(attribute);
		// An unconnected attribute is emitted with an empty value, e.g. id="".
		if(point==null){
			xquery = attribute.getName()+"=\"\"";
			return xquery;
		}
		XExpression fromExp = point.getFrom();
		// The branch order matches parseLeafNode: main source, constant, function, then other data
		// sources.
		if(fromExp == this.mainDS){
			xquery += this.parseAttribute_FromMainDS(attribute, contextColumn);
		}else if(fromExp instanceof XConstantExpression){
			//父列是常量表达式
			xquery += this.parseAttribute_FromConstantDS(attribute, (XConstantExpression)fromExp);
		}else if(fromExp instanceof XFunc_Expression){
			xquery += this.parseAttribute_FromXFunc_Expression(attribute, contextColumn, (XFunc_Expression)fromExp);
		}else if(!(fromExp instanceof XDatasourceExpression)){			
			throw new Exception("There is one error about the source of["+attribute+"] in["+this+"]");
		}else{
			//判断数据源的结果来自于哪个操作
			XExpression preOperation = this.getFatherOperation((XDatasourceExpression)fromExp);
			if(preOperation instanceof XWebserviceExpression){
				this.containWs=true;
				xquery = this.parseAttribute_FromXWebserviceExpression(attribute, contextColumn, (XDatasourceExpression)fromExp, (XWebserviceExpression)preOperation);
			}else if(preOperation instanceof XJarExpression){
				// A jar source gives an empty fragment, so the attribute is left out. A data
				// source fed by any other operation also yields an empty fragment.
				xquery = this.parseAttribute_FromXJarExpression(attribute, contextColumn, (XJarExpression)preOperation);
			}
		}
		return xquery;
	}	
	
	/**
	 * 非叶节点来自主数据源，返回for语句中的集合路径。
	 * 先用上下文列求相对路径，找不到时沿上下文向上查找，都找不到则使用主数据源变量的绝对路径
	 * @param mappingColumn
	 * @param contextColumn
	 * @return
	 */
	private String parseNonleafNode_FromMainDS(XDatasourceColumn mappingColumn, 
											XDatasourceColumn contextColumn){
		// Returns only the sequence path used after "in" in the caller's for clause.
		String xquery = "";		
		//获取数据源的变量名称
		String DSVariable = this.DS_Variable.get(this.mainDS);
		
		XConnectionPointExpression point = this.getConnectPoint(mappingColumn);		
		XDatasourceColumn sourceColumn = (XDatasourceColumn) point.getFromColumn();
		// At the top level the path is absolute, e.g. "$m/" followed by the source column's path.
		if(contextColumn == null){
			xquery = DSVariable+"/"+sourceColumn.getPath();//主数据源变量到当前列的路径
			return xquery;
		}
		
		XConnectionPointExpression contextPoint = this.getConnectPoint(contextColumn);
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		// When the context column's own source contains this column's source, the path is relative
		// to the context's loop variable. For example, relativePath giving "item" produces
		// "$c/item".
		String relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
		if(relativePath != null){
			String currentVal = this.column_Variable.get(contextColumn);
			xquery = currentVal+"/"+relativePath;
			return xquery;
		}
		XDatasourceColumn temp = contextColumn;
		/*
		 * 往上找，直到找到在mainDS上的上下文，或者顶端(null)。
		 */
		while((temp = this.column_Context.get(temp)) != null){
			contextPoint = this.getConnectPoint(temp);
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
			if(contextPoint.getFrom() == this.mainDS){
				relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
				if(relativePath != null){
					break;//找出了上下文.
				}
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(temp);
			xquery = currentVal+"/"+relativePath;
		}else{
			// No context matched, so the source column's absolute path from mainDS is used.
			xquery = DSVariable+"/"+sourceColumn.getPath();
		}
		return xquery;
	}
	
	/**
	 * 非叶节点来自webservice的输出，webservice的上下文必须在mainDS上
	 * @param mappingColumn
	 * @param contextColumn
	 * @param wsDS
	 * @return
	 * @throws Exception 
	 */
	private String parseNonleafNode_FromWebserviceExpression(XDatasourceColumn mappingColumn, 
								 XDatasourceColumn contextColumn, 
								 XDatasourceExpression wsDS, XWebserviceExpression wsExp) throws Exception{
		// Resolves the path in order: relative to an enclosing loop over the service output, then
		// an existing call at the context or an ancestor, and finally a new call.
		String xquery = "";

		String mainDSVal = this.DS_Variable.get(this.mainDS);
		
		// The service's context must read from the main source, because new calls are built from
		// main-source variables.
		if(wsExp.getContext() == null || wsExp.getContext().getFrom() != this.mainDS){
			throw new Exception("There maybe more than one mainDS in["+this+"].");
		}
		
		XConnectionPointExpression point = this.getConnectPoint(mappingColumn);		
		XDatasourceColumn sourceColumn = (XDatasourceColumn) point.getFromColumn();
		// At the top level a single call per operation is made and then reused. Its definition
		// goes under nullContextColumn, which places it after the main source let in the final
		// query.
		if(contextColumn == null){
			String wsVal = this.getWsVal(this.nullContextColumn, wsExp);
			if(wsVal == null){
				String wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
				wsVal = XQueryVariableManager.createVal();
				wsXQuery = "let "+wsVal+" := "+wsXQuery;
				this.putWsVal(this.nullContextColumn, wsExp, wsVal);//保存
				this.addDefinition(this.nullContextColumn, wsXQuery);
			}			
			// For example, with call variable $w the result is "$w/" followed by the xPath of the
			// source column within the service output.
			xquery = wsVal+"/"+wsDS.xPath(sourceColumn);
			return xquery;
		}
		
		XConnectionPointExpression contextPoint = this.getConnectPoint(contextColumn);
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		// First tries to stay inside an enclosing loop that already iterates over this service's
		// output.
		String relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
		XDatasourceColumn temp = contextColumn;
		if(relativePath == null){
			/*
			 * 往上找，直到找到在wsDS上的上下文，或者顶端(null)。
			 */
			temp = this.column_Context.get(temp);
			while(temp != null){
				contextPoint = this.getConnectPoint(temp);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
				if(contextPoint.getFrom() == wsDS){
					relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
				temp = this.column_Context.get(temp);
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(temp);
			xquery = currentVal+"/"+relativePath;
			return xquery;
		}
		/* 查找上下文或其祖先中是否已有该webservice的调用结果 */
		String wsVal = this.getWsVal(contextColumn, wsExp);
		temp = contextColumn;
		if(wsVal == null){
			temp = this.column_Context.get(temp);
			while(temp != null){
				wsVal = this.getWsVal(temp, wsExp);
				if(wsVal != null){
					break;
				}
				temp = this.column_Context.get(temp);
			}
		}
		
		if(wsVal != null){
			xquery = wsVal+"/"+wsDS.xPath(sourceColumn);
			return xquery;
		}
		
		// Otherwise a new call is anchored at the nearest context column whose main-source column
		// reaches the service's context column.
		XDatasourceColumn sourceWsContextColumn = (XDatasourceColumn) wsExp.getContext().getFromColumn();
		contextPoint = this.getConnectPoint(contextColumn);
		sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
		if(relativePath == null){
			/*
			 * 往上找，直到找到在mainDS上的上下文，或者顶端(null)。
			 */
			contextColumn = this.column_Context.get(contextColumn);
			while(contextColumn != null){
				contextPoint = this.getConnectPoint(contextColumn);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
				if(contextPoint.getFrom() == this.mainDS){
					// As in the test just above, the path is measured to the service's context.
					relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
				contextColumn = this.column_Context.get(contextColumn);
			}
		}
		
		String wsXQuery = null;
		// The call is registered under the anchoring column, so parseXQuery writes its let inside
		// that column's for clause. That happens because the column's definitions are read after
		// its children are parsed.
		if(relativePath != null){
			String contextVal = this.column_Variable.get(contextColumn);
			wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, sourceContextColumn, contextVal)+"</ws-mapping>";				
			wsVal = XQueryVariableManager.createVal();
			this.putWsVal(contextColumn, wsExp, wsVal);
			wsXQuery = "let "+wsVal+" := "+wsXQuery;				
			this.addDefinition(contextColumn, wsXQuery);
			xquery = wsVal+"/"+wsDS.xPath(sourceColumn);
		}else{
			// With no anchor, the call reads from the whole main source and becomes a top-level
			// definition.
			wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
			wsVal = XQueryVariableManager.createVal();
			this.putWsVal(this.nullContextColumn, wsExp, wsVal);
			wsXQuery = "let "+wsVal+" := "+wsXQuery;				
			this.addDefinition(this.nullContextColumn, wsXQuery);
			xquery = wsVal+"/"+wsDS.xPath(sourceColumn);
		}
		
		return xquery;
	}
		
	/**
	 * 叶节点来自主数据源。
	 * 
	 * @param node 叶列
	 * @param contextColumn 上下文列
	 */
	private String parseLeafNode_FromMainDS(XDatasourceColumn node, 
											XDatasourceColumn contextColumn) throws Exception{
		String xquery = "";
		// Unlike the literal-element branches, the element name here carries the namespace prefix.
		String nodename = node.getName();
		if(node.getNamespacePrefix() != null){
			/**
			 * namespace不为空时，nodename前面加上namespace前缀
			 */
			nodename = node.getNamespacePrefix()+":"+nodename;
		}
		String DSVariable = this.DS_Variable.get(this.mainDS);
		String nodeVal = XQueryVariableManager.createVal();//新的变量名
		
		XConnectionPointExpression connectPoint = this.getConnectPoint(node);
		XDatasourceColumn sourceColumn = (XDatasourceColumn) connectPoint.getFromColumn();
	
		XConnectionPointExpression contextPoint = null;
		XDatasourceColumn sourceContextColumn = null;
		// With no context, relativePath receives null as its first argument.
		if(contextColumn != null){
			contextPoint = this.getConnectPoint(contextColumn);
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		}
		String relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
		
		XDatasourceColumn temp = contextColumn;
		/*
		 * 往上找，直到找到在mainDS上的上下文，或者顶端(null)。
		 */
		if(relativePath == null && contextColumn != null){
			temp = this.column_Context.get(temp);
			while(temp != null){
				contextPoint = this.getConnectPoint(temp);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
				if(contextPoint.getFrom() == this.mainDS){
					relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
				temp = this.column_Context.get(temp);
			}
		}
		// Example output without a match: "for $n in $m/root/item/price".
		if(relativePath == null){
			xquery += "for "+nodeVal+" in "+DSVariable+"/"+this.mainDS.xPath(sourceColumn)+" ";
		}else{
			String currentVal = this.column_Variable.get(temp);
			xquery += "for "+nodeVal+" in "+currentVal+"/"+relativePath+" ";
		}
		// Stored before the attributes are parsed, because they take the node itself as their
		// context.
		this.column_Variable.put(node, nodeVal);
				
		String attributeXQuery="";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
		for(int i=0;i<attributeList.size();i++){
			XDatasourceColumn attribute = attributeList.get(i);
			attributeXQuery+=" "+this.parseAttribute(attribute, node);
		}
		
		
		// A non-leaf source gives an empty element; a leaf source copies its value. For example:
		// {for $n in $c/price return <price >{ data($n)}</price>}.
		if(!(this.mainDS.isLeaf(sourceColumn))){
			xquery += "return <"+nodename+" "+attributeXQuery+"/>";			 
		}else{
			xquery += "return <"+nodename+" "+attributeXQuery+">{ ";
			xquery += "data("+nodeVal+")";
			xquery += "}</"+nodename+">";
		}
		
		return "{"+xquery+"}";
	}
	
	/**
	 * 叶节点来自常量，常量值直接作为节点内容
	 * @param node
	 * @param contextColumn
	 * @param constantDS
	 * @return
	 * @throws Exception
	 */
	private String parseLeafNode_FromConstantDS(XDatasourceColumn node, 
												XDatasourceColumn contextColumn, 
												XConstantExpression constantDS) throws Exception{
		// The constant's value is inserted into the element as is, and the element name carries no
		// namespace prefix.
		String xquery = "";
		String nodename = node.getName();
		
		String attributeXQuery="";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
		for(int i=0;i<attributeList.size();i++){
			XDatasourceColumn attribute = attributeList.get(i);
			// Attributes keep the caller's context, because this element opens no loop.
			attributeXQuery+=" "+this.parseAttribute(attribute, contextColumn);
		}
		xquery += "<"+nodename+" "+attributeXQuery+">"+constantDS.getValue()+"</"+nodename+">";			 		
		return xquery;
	}
	
	/**
	 * 叶节点来自函数结点，函数的上下文必须是mainDS上的非叶结点
	 * 
	 * @param node 要解析的列
	 * @param contextColumn node的上下文列
	 * @param exp 函数结点
	 */
	private String parseLeafNode_FromXFunc_Expression(XDatasourceColumn node, 
			  XDatasourceColumn contextColumn, 
			  XFunc_Expression exp) throws Exception{
		String xquery = "";
		
		// The function's context must come from the main source, and its context column must be a
		// non-leaf, so that there is a sequence to loop over.
		XExpression fromDS = exp.getContext().getFrom();
		if(fromDS != this.mainDS){
			throw new Exception("The context of exp_Function["+exp+"] must be connnected with mainDS.");
		}
		
		XDatasourceColumn sourceExpContextColumn = (XDatasourceColumn) exp.getContext().getFromColumn();
		
		if(this.mainDS.isLeaf(sourceExpContextColumn)){
			throw new Exception("The context of exp_Function["+exp+"] must be connected with non-leaf node.");
		}
		
		String nodename = node.getName();
		
		String mainDSVal = this.DS_Variable.get(this.mainDS);
		
		String nodeVal = XQueryVariableManager.createVal();
		// The node's variable is stored before its attributes are parsed, since they use the node
		// as their context.
		this.column_Variable.put(node, nodeVal);
		
		XConnectionPointExpression contextPoint = null;
		XDatasourceColumn sourceContextColumn = null;
		if(contextColumn != null){
			contextPoint = this.getConnectPoint(contextColumn);
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		}
		// Finds the path from the context's source column to the function's context column. With
		// no context the first argument is null.
		String relativePath = this.mainDS.relativePath(sourceContextColumn, sourceExpContextColumn);
		/*
		 * 沿上下文往上找，直到找到相对路径或者顶端(null)。
		 */
		if(relativePath == null && contextColumn != null){
			// contextColumn is reused as the walk cursor, so on success it names the ancestor
			// whose variable is used below.
			while((contextColumn = this.column_Context.get(contextColumn)) != null){
				contextPoint = this.getConnectPoint(contextColumn);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
				relativePath = this.mainDS.relativePath(sourceContextColumn, sourceExpContextColumn);
				if(relativePath != null){
					break;//找出了上下文.
				}
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(contextColumn);
			xquery = "for "+nodeVal+" in "+currentVal+"/"+relativePath+" ";
		}else{
			xquery = "for "+nodeVal+" in "+mainDSVal+"/"+sourceExpContextColumn.getPath()+" ";
		}
				

		// The function condition builds the element content around the loop variable, one result
		// per item.
		String nodeXQuery = exp.condition.parseFunc_Expression(this.mainDS, 
															sourceExpContextColumn,
															nodeVal);
		
		/* 处理node列的属性 */
		String attributeXQuery="";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
		for(int i=0;i<attributeList.size();i++){
			XDatasourceColumn attribute = attributeList.get(i);
			attributeXQuery+=" "+this.parseAttribute(attribute, node);
		}
		xquery+="return <"+nodename+" "+attributeXQuery+">{"+nodeXQuery+"}</"+nodename+">";
		
		
		return "{"+xquery+"}";
	}
	
	
	private String parseleafNode_FromXFunc_DataMappingFromConstant(XDatasourceColumn mappingColumn,
			XDatasourceColumn contextColumn, XFunc_DataMappingFromConstant fromExp)throws Exception{
		
		String xquery="";
		
		// Like the other function handlers, the lookup function's context has to read from the
		// main source.
		XExpression fromDs = fromExp.getContext().getFrom();
		if(fromDs != this.mainDS){
			throw new Exception("The context of exp_Function["+fromExp+"] must be connected with mainDS.");
		}
		
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) fromExp.getContext().getFromColumn();
		
		String nodeName = mappingColumn.getName();//得到映射结点的名字
		
		String mainDsVal = this.DS_Variable.get(this.mainDS);
		
		String nodeVal = XQueryVariableManager.createVal();
		this.column_Variable.put(mappingColumn, nodeVal);
		
		// The first input connection whose source is not the context column is taken as the data
		// column; any later inputs are ignored.
		XDatasourceColumn fromData = null;
		/**
		 * 找出第一个不是上下文列的输入列
		 */
		for(XConnectionPointExpression xpe : fromExp.ins){
			if(xpe.getFromColumn()!=sourceContextColumn){
				fromData = (XDatasourceColumn) xpe.getFromColumn();
				break;
			}
		}
		
		String relativePath = "";
		if(fromData != null){
			relativePath = this.mainDS.relativePath(sourceContextColumn, fromData);//找不到就为null
		}
		
		// On success the loop runs over the data column, relative to the variable of the context
		// column that reads from the function's context source.
		if(relativePath != null){
			/*
			 * 找出源真正连接到的上下文列，使用它的变量
			 */
			String currentVal = this.getContextVal(contextColumn, sourceContextColumn);
			xquery = "for "+nodeVal+" in "+currentVal+"/"+relativePath+" ";
		}else{
			xquery = "for "+nodeVal+" in "+mainDsVal+"/"+sourceContextColumn.getPath()+" ";
		}
		
		// Each item's data value is passed through Lookup:lookup. For example: {for $n in $c/code
		// return <name >{Lookup:lookup(data($n))}</name>}.
		String nodeXquery = "Lookup:lookup(data("+nodeVal+"))";
		
		String attributeXquery = "";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(mappingColumn);
		for(XDatasourceColumn attribute:attributeList){
			attributeXquery +=" "+this.parseAttribute(attribute, mappingColumn);
		}
		
		xquery += "return <"+nodeName+" "+attributeXquery+">{"+nodeXquery+"}</"+nodeName+">";
		
		return "{"+xquery+"}";
	}

	private String parseLeafNode_FromXFunc_DataMappingFromDBExpression(XDatasourceColumn mappingColumn, 
			XDatasourceColumn contextColumn, 
			XFunc_DataMappingFromDBExpression fromExp) throws Exception{
		// Looks each item of the node input up in a second data source, matching its key child and
		// returning its value child.
		String xquery = "";
		String xmlPath=mappingColumn.getPath();
		String xmlRoot = xmlPath.substring(0, xmlPath.indexOf("/"));		
		
		XExpression fromDs = fromExp.getContext().getFrom();
		if (fromDs != this.mainDS) {
			throw new Exception("The context of exp_Function[" + fromExp + "] must be connected with mainDS.");
		}

		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) fromExp.getContext().getFromColumn();

		String nodeName = mappingColumn.getName();// 得到映射结点的名字

		String mainDsVal = this.DS_Variable.get(this.mainDS);

		String nodeVal = XQueryVariableManager.createVal();
		this.column_Variable.put(mappingColumn, nodeVal);

		XDatasourceColumn fromData = null;
		// 按输入的目标列（函数的node、key、value列）取，与连接的先后无关
		XDatasourceColumn keyColumn = null, valueColumn = null;
		// Inputs are told apart by the function column they land on, so the order of the
		// connections does not matter.
		for (XConnectionPointExpression xpe : fromExp.ins) {
			if (xpe.getToColumn() == fromExp.getNode()) {
				fromData = (XDatasourceColumn) xpe.getFromColumn();
			} else if (xpe.getToColumn() == fromExp.getSourceField()) {
				keyColumn = (XDatasourceColumn) xpe.getFromColumn();
			} else if (xpe.getToColumn() == fromExp.getTargetField()) {
				valueColumn = (XDatasourceColumn) xpe.getFromColumn();
			}
		}

		String relativePath = "";
		if (fromData != null) {
			relativePath = this.mainDS.relativePath(sourceContextColumn, fromData);// 找不到就为null
		}

		if (relativePath != null) {
			/*
			 * 找出源真正连接到的上下文列，使用它的变量
			 */
			String currentVal = this.getContextVal(contextColumn, sourceContextColumn);

			xquery = "for " + nodeVal + " in " + currentVal + "/" + relativePath + " ";
		} else {
			xquery = "for " + nodeVal + " in " + mainDsVal + "/" + sourceContextColumn.getPath() + " ";
		}

		// pos为2的输入是key列，pos为3的输入是value列
		String valuePath = valueColumn.getPath();

		// The row path is the value path without its last step. For example, "lookup/row/name"
		// gives "lookup/row", with the value node "name".
		String path = valuePath.substring(0, valuePath.lastIndexOf("/"));
		String keyNode = keyColumn.getName();
		String valueNode = valueColumn.getName();

		// 取出所有的数据源datasources
		List<XInputDatasourceExpression> datasources = new ArrayList<XInputDatasourceExpression>();
		// Every input's source is cast to an input data source, and each distinct source is kept
		// once.
		for (XConnectionPointExpression exp : fromExp.ins) {
			XInputDatasourceExpression datasource = (XInputDatasourceExpression) exp.getFrom();
			if (!datasources.contains(datasource)) {
				datasources.add(datasource);
			}
		}
		// 组合数据源获取语句
		String tempVal = XQueryVariableManager.createVal();
		// Each source other than the context's own is loaded and bound to the same variable,
		// tempVal. The loading follows the same type rules as parseMainDS.
		for (XInputDatasourceExpression datasource : datasources) {
			//得到当前数据源的根节点的名字
			String datasourceRoot = datasource.getFields().get(0).getName();
			
			String filexquery = null;
			if (datasource.isDatabase() || datasource.isExcel()) {
				String sql=" select * from "+datasource.getTable();

				filexquery="<mainDS><"+datasource.getCatalog()+">{"+"collection(\""+datasource.getName()+":"+datasource.getTable()+":"+sql+"\")}</"+datasource.getCatalog()+"></mainDS>";
			}else if(datasource.isCSV()){
				XCSVInputExpression csvExp=(XCSVInputExpression)datasource;
				filexquery="doc(\"///"+csvExp.getTempFilePath()+"\")";	
			}else if(datasource.isXML()){
				String urlStr=this.getURL(datasource.getUuid());
				filexquery="doc(\""+urlStr+"/"+datasource.getFilepath()+"\")";
			}else{
				throw new Exception("error: 不能识别数据源类型["+datasource.getInputType()+"]");
			}
			
			/// 跳过上下文所在的数据源本身
			if (datasource != fromDs) {
				xquery += "let " + tempVal + " := " + filexquery;
			}
		}
		
		// For each row, the key child is compared with the current item. For example, an item "A1"
		// and a row with code A1 and name Alpha give "Alpha".
		String tempxquery = " let  $key :="+nodeVal;  
		tempxquery=tempxquery+" for $val in "+tempVal+"/"+path;  
		tempxquery=tempxquery+" let $newkey := $val/"+keyNode;
		tempxquery=tempxquery+" where $newkey=$key"; 
		tempxquery=tempxquery+" return data($val/"+valueNode+")";
		
		String nodexqueryVal = XQueryVariableManager.createVal();
		// The lookup result is bound with a let inside the loop, and its data becomes the element
		// content.
		xquery = xquery + " let " + nodexqueryVal + " := " + tempxquery;

		String attributeXquery = "";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(mappingColumn);
		for (XDatasourceColumn attribute : attributeList) {
			attributeXquery += " " + this.parseAttribute(attribute, mappingColumn);
		}

		xquery += " return <" + nodeName + " " + attributeXquery + ">{data("+nodexqueryVal+")}</" + nodeName + ">";

		return "{"+xquery+"}";
	}
	
	
	private String parseLeafNode_FromXFunc_BaseExpression( XDatasourceColumn mappingColumn,
													   XDatasourceColumn contextColumn, 
													   XFunc_BaseExpression fromExp) throws Exception{
				
		// Aggregates a sequence from the main source into one value per enclosing context.
		String xquery = "";

		//type代表聚合函数的类型
		int type = fromExp.getExprType();
		XExpression fromDs = fromExp.getContext().getFrom();
		if(fromDs != this.mainDS){
			throw new Exception("The context of exp_Function["+fromExp+"] must be connnected with mainDS.");
		}
		
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) fromExp.getContext().getFromColumn();
		
		String nodeName = mappingColumn.getName();//得到映射结点的名字
		
		String mainDsVal = this.DS_Variable.get(this.mainDS);
		
		String nodeVal = XQueryVariableManager.createVal();
		this.column_Variable.put(mappingColumn, nodeVal);
		
		XDatasourceColumn fromData = null;
		// As in the constant lookup, the data column is the first input that does not read from
		// the context column.
		for(XConnectionPointExpression xpe : fromExp.ins){
			if(xpe.getFromColumn()!=sourceContextColumn){
				fromData = (XDatasourceColumn) xpe.getFromColumn();
				break;
			}
		}
		
		String relativePath = "";
		if(fromData != null){
			relativePath = this.mainDS.relativePath(sourceContextColumn, fromData);//找不到就为null
		}
		
		// A let binds the whole sequence rather than looping over it, so the aggregate runs once
		// per enclosing item. For example, sum over all price children.
		if(relativePath != null){
			// 在源真正连接到的上下文列之下取相对路径
			xquery = "let " +nodeVal+ ":=" +this.getContextVal(contextColumn, sourceContextColumn)+ "/" +relativePath+ " ";
		} else{
			xquery = "let "+nodeVal+":="+mainDsVal+"/"+sourceContextColumn.getPath()+" ";
		}
		
		String nodeXquery = null;
		
		// The expression type selects one of five XQuery aggregate functions, each applied to the
		// bound sequence.
		if (type == EXPR_FUNCTION_COUNT) {  //count
			nodeXquery="count("+nodeVal+")";
		}else if (type == EXPR_FUNCTION_AVERAGE) { // avg
			nodeXquery="avg("+nodeVal+")";
		} else if (type == EXPR_FUNCTION_MAX) { // max
			nodeXquery="max("+nodeVal+")";
		} else if (type == EXPR_FUNCTION_MIN) {  // min
			nodeXquery="min("+nodeVal+")";
		} else if (type == EXPR_FUNCTION_SUM) { //sum
			nodeXquery="sum("+nodeVal+")";
		}
		
		String attributeXquery = "";
		ArrayList<XDatasourceColumn> attributeList = this.getAttribute(mappingColumn);
		for(XDatasourceColumn attribute:attributeList){
			attributeXquery+=" "+this.parseAttribute(attribute, mappingColumn);
		}
		
		// Example: {let $n:=$c/item/price return <total >{sum($n)}</total>}.
		xquery += "return <"+nodeName+" "+attributeXquery+">{"+nodeXquery+"}</"+nodeName+">";
		
		return "{"+xquery+"}";
		
	}
	
	private String parseLeafNode_FromWebserviceExpression(XDatasourceColumn node, 
								 XDatasourceColumn contextColumn, 
								 XDatasourceExpression wsDS, XWebserviceExpression wsExp) throws Exception{
		
		/*
		 * webservice的上下文必须在mainDS上
		 */
		if(wsExp.getContext() == null || wsExp.getContext().getFrom() != this.mainDS){
			throw new Exception("There maybe more than one mainDS in["+this+"].");
		}
		
		// Every successful path emits a for clause over the service output plus an element. The
		// element is empty for a non-leaf source and holds data() for a leaf source.
		String xquery = "";				
		//获取数据源的变量名称.
		String mainDSVal = this.DS_Variable.get(this.mainDS);
		String nodeVal = XQueryVariableManager.createVal();
		String nodename = node.getName();
		
		
		XConnectionPointExpression point = this.getConnectPoint(node);
		XDatasourceColumn sourceColumn = (XDatasourceColumn) point.getFromColumn();
		XConnectionPointExpression contextPoint = null;
		XDatasourceColumn sourceContextColumn = null;
		
		// At the top level one call per operation is shared, and the loop runs over its absolute
		// xPath.
		if(contextColumn == null){
			String wsVal = this.getWsVal(this.nullContextColumn, wsExp);
			if(wsVal == null){//第一次调用，定义变量
				String wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
				wsVal = XQueryVariableManager.createVal();
				this.putWsVal(this.nullContextColumn, wsExp, wsVal);//保存
				wsXQuery = "let "+wsVal+" := "+wsXQuery;				
				this.addDefinition(this.nullContextColumn, wsXQuery);
			}

			xquery = "for "+nodeVal+" in "+wsVal+"/"+ wsDS.xPath(sourceColumn)+" ";
			this.column_Variable.put(node, nodeVal);
			
			//属性列：
			String attributeXQuery="";
			ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
			for(int i=0;i<attributeList.size();i++){
				XDatasourceColumn attribute = attributeList.get(i);
				attributeXQuery+=" "+this.parseAttribute(attribute, node);
			}			
			
			// Definitions anchored at this node come from its attributes, which were just parsed
			// with the node as context. They must be placed inside this loop.
			if(!(this.mainDS.isLeaf(sourceColumn))){
				List<String> definitions=wsDefinitions.get(node);
				String defineXQuery="";
				if(definitions!=null&&definitions.size()>0){
					for(int i=0;i<definitions.size();i++){
						defineXQuery+=definitions.get(i)+" ";
					}
				}
				xquery+=defineXQuery+" ";	
				xquery+="return <"+nodename+" "+attributeXQuery+"/>";			 
			}else{
				xquery += "return <"+nodename+" "+attributeXQuery+">{ ";
				xquery += "data("+nodeVal+")";
				xquery += "}</"+nodename+">";
			}
			
			return "{"+xquery+"}";			
			
		}else{
			contextPoint = this.getConnectPoint(contextColumn);
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
			// With a context, the first choice is a path relative to an enclosing loop over this
			// service's output.
			String relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
			XDatasourceColumn temp = contextColumn;
			if(relativePath == null){
				/*
				 * 往上找，直到找到在wsDS上的上下文，或者顶端(null)。
				 */
				temp = this.column_Context.get(temp);
				while(temp != null){
					contextPoint = this.getConnectPoint(temp);
					sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
					if(contextPoint.getFrom() == wsDS){
						relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
						if(relativePath != null){
							break;//找出了上下文.
						}
					}
					temp = this.column_Context.get(temp);
				}
			}

			if(relativePath != null){
				String currentVal = this.column_Variable.get(temp);
				xquery = "for "+nodeVal+" in "+currentVal+"/"+relativePath+" ";
				this.column_Variable.put(node, nodeVal);
				
				//属性列：
				String attributeXQuery="";
				ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
				for(int i=0;i<attributeList.size();i++){
					XDatasourceColumn attribute = attributeList.get(i);
					attributeXQuery+=" "+this.parseAttribute(attribute, node);
				}
				
				if(!(this.mainDS.isLeaf(sourceColumn))){
					xquery+="return <"+nodename+" "+attributeXQuery+"/>";			 
				}else{
					xquery += "return <"+nodename+" "+attributeXQuery+">{ ";
					xquery += "data("+nodeVal+")";
					xquery += "}</"+nodename+">";
				}
				return "{"+xquery+"}";			
			}
			/* 查找上下文或其祖先中是否已有该webservice的调用结果 */
			String wsVal = this.getWsVal(contextColumn, wsExp);
			temp = contextColumn;
			if(wsVal == null){
				temp = this.column_Context.get(temp);
				while(temp != null){
					wsVal = this.getWsVal(temp, wsExp);
					if(wsVal!=null)
						break;
					temp = this.column_Context.get(temp);
				}
			}
			if(wsVal != null){
				xquery = "for "+nodeVal+" in "+wsVal+"/"+ wsDS.xPath(sourceColumn)+" ";
				this.column_Variable.put(node, nodeVal);
				
				//属性列：
				String attributeXQuery="";
				ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
				for(int i=0;i<attributeList.size();i++){
					XDatasourceColumn attribute = attributeList.get(i);
					attributeXQuery+=" "+this.parseAttribute(attribute, node);
				}
				
				if(!(this.mainDS.isLeaf(sourceColumn))){
					xquery+="return <"+nodename+" "+attributeXQuery+"/>";			 
				}else{
					xquery += "return <"+nodename+" "+attributeXQuery+">{ ";
					xquery += "data("+nodeVal+")";
					xquery += "}</"+nodename+">";
				}
				return "{"+xquery+"}";			
			}
			/* 还没有调用结果，需要从mainDS上的上下文定义一次webservice调用 */
			XDatasourceColumn sourceWsContextColumn = (XDatasourceColumn) wsExp.getContext().getFromColumn();
			contextPoint = this.getConnectPoint(contextColumn);
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
			relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
			if(relativePath == null){
				/*
				 * 往上找，直到找到在mainDS上的上下文，或者顶端(null)。
				 */
				contextColumn = this.column_Context.get(contextColumn);
				while(contextColumn != null){
					contextPoint = this.getConnectPoint(contextColumn);
					sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
					if(contextPoint.getFrom() == this.mainDS){
						// As in the non-leaf case, the ancestor walk measures to the service's
						// context.
						relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
						if(relativePath != null){
							break;//找出了上下文.
						}
					}
					contextColumn = this.column_Context.get(contextColumn);
				}
			}
			
			String wsXQuery = null;
			// The new call variable is registered either under the anchoring column or, when no
			// anchor is found, at the top level.
			wsVal = XQueryVariableManager.createVal();
			if(relativePath != null){
				String contextVal = this.column_Variable.get(contextColumn);
				wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, sourceContextColumn, contextVal)+"</ws-mapping>";				
				this.putWsVal(contextColumn, wsExp, wsVal);
				wsXQuery = "let "+wsVal+" := "+wsXQuery;				
				this.addDefinition(contextColumn, wsXQuery);
			}else{
				wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
				this.putWsVal(this.nullContextColumn, wsExp, wsVal);//保存
				wsXQuery = "let "+wsVal+" := "+wsXQuery;				
				this.addDefinition(this.nullContextColumn, wsXQuery);
			}
			// The loop runs over the absolute xPath within the new call's result.
			xquery = "for "+nodeVal+" in "+wsVal+"/"+ wsDS.xPath(sourceColumn)+" ";
			this.column_Variable.put(node, nodeVal);
			
			//属性列：
			String attributeXQuery="";
			ArrayList<XDatasourceColumn> attributeList = this.getAttribute(node);
			for(int i=0;i<attributeList.size();i++){
				XDatasourceColumn attribute = attributeList.get(i);
				attributeXQuery+=" "+this.parseAttribute(attribute, node);
			}
			
			if(!(this.mainDS.isLeaf(sourceColumn))){
				xquery+="return <"+nodename+" "+attributeXQuery+"/>";			 
			}else{
				xquery += "return <"+nodename+" "+attributeXQuery+">{ ";
				xquery += "data("+nodeVal+")";
				xquery += "}</"+nodename+">";
			}
			
			return "{"+xquery+"}";			
		}
		
	}
	
	/**
	 * 属性来自主数据源。
	 * 
	 * @param attribute 属性列
	 * @param contextColumn 上下文列
	 */
	private String parseAttribute_FromMainDS(XDatasourceColumn attribute, 
									XDatasourceColumn contextColumn) throws Exception{
		// Attribute values are written into the attribute as {…} expressions.
		String xquery = "";
		String DSVariable = this.DS_Variable.get(this.mainDS);
		String attributeName = attribute.getName();
		
		
		XConnectionPointExpression connectPoint = this.getConnectPoint(attribute);
		XDatasourceColumn sourceColumn = (XDatasourceColumn) connectPoint.getFromColumn();
		/**
		 * 源是非叶结点时输出空属性
		 */
		if(!(this.mainDS.isLeaf(sourceColumn))){
			xquery = attributeName+"=\"\"";
			return xquery;
		}
		if(contextColumn == null){
			// Without a context, the absolute path is embedded directly in the attribute value,
			// without data().
			xquery = attributeName+"=\"{"+DSVariable+"/"+this.mainDS.xPath(sourceColumn)+"}\"";
			return xquery;
		}
		
		/**
		 * 上下文来自函数时，使用函数的上下文
		 */
		XConnectionPointExpression contextPoint = this.getConnectPoint(contextColumn);
		// When the context element is fed by a function, that function's context connection is
		// used, so the path starts at the function's context column.
		if(contextPoint.getFrom() instanceof XFunc_Expression){
			XFunc_Expression exp = (XFunc_Expression) contextPoint.getFrom();
			contextPoint = exp.getContext();
		}	
		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		String relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
		XDatasourceColumn temp = contextColumn;
		if(relativePath == null){			
			// temp ends on the matching ancestor, whose variable is read below.
			while((temp = this.column_Context.get(temp)) != null){
				//找到上下文的上下文
				contextPoint = this.getConnectPoint(temp);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
				if(sourceContextColumn == null){
					System.out.println("my God.");
				}
				if(contextPoint.getFrom() == this.mainDS){
					relativePath = this.mainDS.relativePath(sourceContextColumn, sourceColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(temp);
			// For example: id="{data($c/@id)}", when relativePath gives "@id".
			xquery = attributeName+"=\"{data("+currentVal+"/"+relativePath+")}\"";
		}else{
			// No context matched, so the value is read as without a context.
			xquery = attributeName+"=\"{"+DSVariable+"/"+this.mainDS.xPath(sourceColumn)+"}\"";
		}
		return xquery;
	}
	
	private String parseAttribute_FromConstantDS(XDatasourceColumn attribute, 
											   XConstantExpression constantDS){
		// Example: a constant fixed gives type="fixed", with the value inserted as is.
		return attribute.getName()+"=\""+constantDS.getValue()+"\"";
	}
	
	private String parseAttribute_FromXFunc_Expression(XDatasourceColumn attribute, 
													 XDatasourceColumn contextColumn, 
													 XFunc_Expression exp) throws Exception{
		
		// Same checks as the function leaf handler, but the condition is applied to a path rather
		// than to a new loop variable.
		String xquery = "";
		XExpression fromDS = exp.getContext().getFrom();
		if(fromDS != this.mainDS){
			throw new Exception("The context of exp_Function["+exp+"] must be connnected with mainDS.");
		}
		
		XDatasourceColumn sourceExpContextColumn = (XDatasourceColumn) exp.getContext().getFromColumn();
		
		/**
		 * 函数的上下文必须是mainDS上的非叶结点
		 */
		if(this.mainDS.isLeaf(sourceExpContextColumn)){
			throw new Exception("The context of exp_Function["+exp+"] must be connected with non-leaf node.");
		}
		
		String attributeName = attribute.getName();
		
		String mainDSVal = this.DS_Variable.get(this.mainDS);
		
		XConnectionPointExpression contextPoint = null;
		XDatasourceColumn sourceContextColumn = null;
		if(contextColumn != null){
			contextPoint = this.getConnectPoint(contextColumn);
			// As for main-source attributes, a function-fed context is replaced by that function's
			// own context connection.
			if(contextPoint.getFrom() instanceof XFunc_Expression){
				XFunc_Expression temp = (XFunc_Expression) contextPoint.getFrom();
				contextPoint = temp.getContext();
			}
			sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		}
		String relativePath = this.mainDS.relativePath(sourceContextColumn, sourceExpContextColumn);
			
		if(relativePath == null && contextColumn != null){
			// The cursor ends on the ancestor whose variable starts the path, or on null when none
			// matched.
			while((contextColumn = this.column_Context.get(contextColumn)) != null){
				contextPoint = this.getConnectPoint(contextColumn);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();					
				relativePath = this.mainDS.relativePath(sourceContextColumn, sourceExpContextColumn);
				if(relativePath != null){
					break;//找出了上下文.
				}
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(contextColumn);
			// The condition receives the full path, e.g. "$c/item", and its result becomes the
			// attribute value.
			String attributeXQuery = exp.condition.parseFunc_Expression(this.mainDS,
					sourceExpContextColumn,
					currentVal+"/"+relativePath);
			xquery = attributeName+"=\"{"+attributeXQuery+"}\"";

		}else{
			String attributeXQuery = exp.condition.parseFunc_Expression(this.mainDS,
					sourceExpContextColumn,
					mainDSVal+"/"+sourceExpContextColumn.getPath());
			xquery = attributeName+"=\"{"+attributeXQuery+"}\"";
		}
		return xquery;
	}	
	
	/*
	 * 属性来自webservice的输出
	 */
	private String parseAttribute_FromXWebserviceExpression(XDatasourceColumn attribute, 
			XDatasourceColumn contextColumn, 
			XDatasourceExpression wsDS, XWebserviceExpression wsExp) throws Exception{
		/*
		 * webservice的上下文必须在mainDS上
		 */
		if(wsExp.getContext() == null || wsExp.getContext().getFrom() != this.mainDS){
			throw new Exception("There maybe more than one mainDS in["+this+"].");
		}
		
		// Follows the leaf version's order of attempts, but returns an attribute fragment and
		// never opens a loop.
		String xquery = "";				
		//获取数据源的变量名称.
		String mainDSVal = this.DS_Variable.get(this.mainDS);
		String attributeName = attribute.getName();
		
		XConnectionPointExpression point = this.getConnectPoint(attribute);
		XDatasourceColumn sourceColumn = (XDatasourceColumn) point.getFromColumn();
		XConnectionPointExpression contextPoint = null;
		XDatasourceColumn sourceContextColumn = null;
		
		// The top-level case shares the single context-free call for this operation.
		if(contextColumn == null){
			String wsVal = this.getWsVal(this.nullContextColumn, wsExp);
			if(wsVal == null){//第一次调用，定义变量
				String wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
				wsVal = XQueryVariableManager.createVal();
				this.putWsVal(this.nullContextColumn, wsExp, wsVal);//保存
				wsXQuery = "let "+wsVal+" := "+wsXQuery;				
				this.addDefinition(this.nullContextColumn, wsXQuery);
			}
			xquery = attributeName+"=\"{data("+wsVal+"/"+wsDS.xPath(sourceColumn)+")}\"";
			return xquery;
		}
		
		/**
		 * 上下文不为空，上下文来自函数时使用函数的上下文
		 */
		contextPoint = this.getConnectPoint(contextColumn);
		if(contextPoint.getFrom() instanceof XFunc_Expression){
			XFunc_Expression exp = (XFunc_Expression) contextPoint.getFrom();
			contextPoint = exp.getContext();
		}
		
		sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		String relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
		XDatasourceColumn temp = contextColumn;
		if(relativePath == null){
			// Ancestors are tested against wsDS, as the first attempt was.
			while((temp = this.column_Context.get(temp)) != null){
				contextPoint = this.getConnectPoint(temp);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
				if(sourceContextColumn == null){
					System.out.println("my God.");
				}
				if(contextPoint.getFrom() == wsDS){
					relativePath = wsDS.relativePath(sourceContextColumn, sourceColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
			}
		}
		if(relativePath != null){
			String currentVal = this.column_Variable.get(temp);
			xquery = attributeName+"=\"{data("+currentVal+"/"+relativePath+")}\"";
			return xquery;
		}
		/*
		 * 查找上下文或其祖先中是否已有该webservice的调用结果
		 */
		String wsVal = this.getWsVal(contextColumn, wsExp);
		temp = contextColumn;
		if(wsVal == null){
			temp = this.column_Context.get(temp);
			while(temp != null){
				wsVal = this.getWsVal(temp, wsExp);
				if(wsVal != null){
					break;
				}
				temp = this.column_Context.get(temp);
			}
		}
		
		if(wsVal != null){
			xquery = attributeName+"=\"{data("+wsVal+"/"+wsDS.xPath(sourceColumn)+")}\"";
			return xquery;
		}
		
		// The context connection is read again here without the function substitution, before a
		// main-source anchor for the new call is searched for.
		contextPoint = this.getConnectPoint(contextColumn);
		sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();
		XDatasourceColumn sourceWsContextColumn = (XDatasourceColumn) wsExp.getContext().getFromColumn();
		relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
		/*
		 * 往上找，直到找到在mainDS上的上下文，或者顶端(null)。
		 */
		if(relativePath == null){
			while((contextColumn = this.column_Context.get(contextColumn)) != null){
				contextPoint = this.getConnectPoint(contextColumn);
				sourceContextColumn = (XDatasourceColumn) contextPoint.getFromColumn();			
				if(sourceContextColumn == null){
					System.out.println("my God.");
				}
				if(contextPoint.getFrom() == this.mainDS){
					relativePath = this.mainDS.relativePath(sourceContextColumn, sourceWsContextColumn);
					if(relativePath != null){
						break;//找出了上下文.
					}
				}
			}
		}
		
		
		String wsXQuery = null;
		wsVal = XQueryVariableManager.createVal();
		// The new call is anchored at the matching column, or at the top level when none matched,
		// and the attribute reads its xPath.
		if(relativePath != null){
			String contextVal = this.column_Variable.get(contextColumn);
			wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, sourceContextColumn, contextVal)+"</ws-mapping>";				
			this.putWsVal(contextColumn, wsExp, wsVal);
			wsXQuery = "let "+wsVal+" := "+wsXQuery;				
			this.addDefinition(contextColumn, wsXQuery);
		}else{
			wsXQuery = "<ws-mapping>"+wsExp.getXQueryForMapping(this.mainDS, null, mainDSVal)+"</ws-mapping>";
			this.putWsVal(this.nullContextColumn, wsExp, wsVal);//保存
			wsXQuery = "let "+wsVal+" := "+wsXQuery;				
			this.addDefinition(this.nullContextColumn, wsXQuery);
		}
		xquery = attributeName+"=\"{data("+wsVal+"/"+wsDS.xPath(sourceColumn)+")}\"";
		return xquery;
	}	
	
	private String parseAttribute_FromXJarExpression(XDatasourceColumn attribute, XDatasourceColumn contextColumn, 
													 XJarExpression jarExpression){
		// A jar-fed attribute always yields an empty fragment, so the caller adds nothing for it.
		return "";
	}
	
	/*
	 * 叶节点来自jar中的外部函数，生成对外部函数的调用
	 */
	private String parserLeafNode_FromJarExpression(XDatasourceColumn mappingColumn, 
			XDatasourceColumn contextColumn, 
			XJarExpression fromExp) throws Exception{
        // For example, a method "pkg.Util.format(String,int)" becomes "format": the parameter list
        // is cut off first, then everything up to the last dot.
        String className = fromExp.getClassName();
        String method = fromExp.getMethodName();
        //去掉参数列表和包名，只保留方法名
        String methodName=method.substring(0,method.indexOf("("));
        methodName=methodName.substring(methodName.lastIndexOf(".")+1);
        List<Element> paramsEle = fromExp.getParams();
        // The prefix comes from ExternalFunctionDeclare for the class, and calls are written as
        // prefix:method(...).
        String namespace = ExternalFunctionDeclare.getNameSpace(className);
        
        String xquery = "";
        
        String nodeName = mappingColumn.getName();
        String nodeXquery = null;
        String attributeXquery = "";
        // Attributes take the mapping column as context. They are parsed before the loops below
        // store its variable.
        ArrayList<XDatasourceColumn> attributeList = this.getAttribute(mappingColumn);
        for(XDatasourceColumn attribute:attributeList){
        	attributeXquery +=" "+this.parseAttribute(attribute, mappingColumn);
        }

        /*
         * 分有context和无context两种情况处理
         */
        if(fromExp.getContext() != null){
        	
        	XExpression fromDs = fromExp.getContext().getFrom();

    		if(fromDs != this.mainDS){
    			throw new Exception("The context of exp_Function["+fromExp+"] must be connected with mainDS.");
    		}
    		
    		XDatasourceColumn sourceContextColumn = (XDatasourceColumn) fromExp.getContext().getFromColumn();
    		
			String mainDsVal = this.DS_Variable.get(this.mainDS);
	        //处理函数的参数
	        XDatasourceColumn fromData = null;
	        // Each parameter element is checked against every input connection. A column input
	        // whose path equals the parameter's value attribute gets a loop and contributes its
	        // text(), and a constant equal to it becomes a quoted argument.
	        for(Element ele:paramsEle){
	            for(XConnectionPointExpression xpe : fromExp.ins){
	            	//分配一个variable name
	            	String nodeVal = XQueryVariableManager.createVal();
	            	// A variable is allocated and stored for every parameter and connection pair,
	            	// so the last one allocated stays in column_Variable.
	            	this.column_Variable.put(mappingColumn, nodeVal);
	        		
	        		String paramColumn = ele.attributeValue("value");
	        		//参数可能来自列，也可能来自常量，先处理列
	        		if(xpe.getFromColumn()!=null){
	            		if(((XDatasourceColumn) xpe.getFromColumn()).getPath().equals(paramColumn)){
	            			fromData = (XDatasourceColumn) xpe.getFromColumn();
	            			String relativePath = "";
					        if(fromData != null){
					        	relativePath = this.mainDS.relativePath(sourceContextColumn, fromData);//找不到就为null
					        }
					        if(relativePath != null){
						        // 找出源真正连接到的上下文列，使用它的变量
					        	String currentVal = this.getContextVal(contextColumn, sourceContextColumn);
					        	xquery += "for " + nodeVal + " in " + currentVal + "/" + relativePath + " ";
					        } else{
					        	xquery += "for "+nodeVal+" in "+mainDsVal+"/"+sourceContextColumn.getPath()+" ";
					        }
					        // The first argument opens the call, e.g. ns:format($a/text(), and
					        // later ones append ", ". The trailing ", " is cut before the ")" is
					        // added.
					        if(nodeXquery==null){
					        	nodeXquery=namespace+":"+methodName+"("+nodeVal+"/text(), ";
					        }else{
					        	nodeXquery+=nodeVal+"/text(), ";
					        }
	            		}
	        		}else if(xpe.getFrom() instanceof XConstantExpression){
	        			String constantValue = ((XConstantExpression) xpe.getFrom()).getValue();
	        			if(constantValue.equals(paramColumn)){
	        				if(nodeXquery==null){
	     					   nodeXquery=namespace+":"+methodName+"(\""+((XConstantExpression) xpe.getFrom()).getValue()+"\", ";
	     				 	}else{
	     				 		nodeXquery+="\""+constantValue+"\", ";
	     				 	}
	        			}
	        		}
	            }

	        }
		    // When no parameter matched, the function is called without arguments; without a for
		    // clause (no column parameter) the element is emitted without return.
		    nodeXquery=nodeXquery==null ? namespace+":"+methodName+"()" : nodeXquery.substring(0, nodeXquery.length()-2)+")";
		    // Example: for $a in $c/x return <n >{ns:format($a/text(), "5")}</n>.
		    xquery +=(xquery.equals("") ? "" : "return ")+"<"+nodeName+" "+attributeXquery+">{"+nodeXquery+"}</"+nodeName+">";
        	
        }else{
            // Without a context only constant inputs can be arguments, and the break stops at the
            // first constant matching each parameter.
            for(Element ele:paramsEle){
                for(XConnectionPointExpression xpe : fromExp.ins){
                	//分配一个variable name
                	String nodeVal = XQueryVariableManager.createVal();
                	this.column_Variable.put(mappingColumn, nodeVal);
            		
             		// Each parameter takes the first constant of its own value, so the arguments follow
             		// the parameters' order and each appears once.
             		if(xpe.getFrom() instanceof XConstantExpression && ((XConstantExpression) xpe.getFrom()).getValue().equals(ele.attributeValue("value"))){
            			String constantValue = ((XConstantExpression) xpe.getFrom()).getValue();
	       				if(nodeXquery==null){
	    					   nodeXquery=namespace+":"+methodName+"(\""+((XConstantExpression) xpe.getFrom()).getValue()+"\", ";
	    				 	}else{
	    				 		nodeXquery+="\""+constantValue+"\", ";
	    				 	}
	        			break;
	        		}
                }
            }
            
		    // 无参数的函数直接调用
		    nodeXquery=nodeXquery==null ? namespace+":"+methodName+"()" : nodeXquery.substring(0, nodeXquery.length()-2)+")";   		        	
		    // No loop is opened, so the element is emitted once, directly.
		    xquery +="<"+nodeName+" "+attributeXquery+">{"+nodeXquery+"}</"+nodeName+">";	    
        }        
        // Wrapped in braces like the other leaf handlers, so the caller can place it as element
        // content.
        return "{"+xquery+"}";
    }

}

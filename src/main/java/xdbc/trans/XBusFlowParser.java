/*
 * Builds an in-memory graph of transformation expressions from a flow definition XML held in a
 * string. The constructor parses the text with dom4j. makeXBusQueryExpression then reads the flow
 * info and variables, turns every transition into a shared XConnectionPointExpression, and creates
 * input, output, mapping, export and operation expressions. Each parser claims its connection
 * points by numeric id and sets their from/to expressions and columns, so a later parser relies on
 * ends that earlier parsers have already filled in. traversFlow finally links successors, and the
 * expression list, info and variables are wrapped into an XBusFlowExpression.
 */
package xdbc.trans;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

import xdbc.trans.csvAdapterNew.FormParam;
import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.documentmodel.function.Lookup;
import xdbc.trans.expression.XCSVInputExpression;
import xdbc.trans.expression.XConditionExpression;
import xdbc.trans.expression.XConnectionPointExpression;
import xdbc.trans.expression.XConstantExpression;
import xdbc.trans.expression.XDatasourceExpression;
import xdbc.trans.expression.XExportDBExpression;
import xdbc.trans.expression.XExpression;
import xdbc.trans.expression.XFilterExpression;
import xdbc.trans.expression.XFunc_BaseExpression;
import xdbc.trans.expression.XFunc_DataMappingFromConstant;
import xdbc.trans.expression.XFunc_DataMappingFromDBExpression;
import xdbc.trans.expression.XFunc_Expression;
import xdbc.trans.expression.XGroupExpression;
import xdbc.trans.expression.XInputDatasourceExpression;
import xdbc.trans.expression.XJarExpression;
import xdbc.trans.expression.XJoinExpression;
import xdbc.trans.expression.XMappingExpression;
import xdbc.trans.expression.XMergeExpression;
import xdbc.trans.expression.XOrderExpression;
import xdbc.trans.expression.XOutputDatasourceExpression;
import xdbc.trans.expression.XUngroupExpression;
import xdbc.trans.expression.XWebserviceExpression;
import xdbc.trans.expression.column.XColumn;
import xdbc.trans.expression.column.XDatasourceColumn;
import xdbc.trans.expression.column.XExportDBColumn;
import xdbc.trans.expression.column.XFilterColumn;
import xdbc.trans.expression.column.XFunctionColumn;
import xdbc.trans.expression.column.XGroupColumn;
import xdbc.trans.expression.column.XJoinColumn;
import xdbc.trans.expression.column.XMergeColumn;
import xdbc.trans.expression.column.XOrderColumn;
import xdbc.trans.expression.column.XUngroupColumn;
import xdbc.trans.expression.column.XWebserviceColumn;
import xdbc.trans.expression.utils.Namespace;
import xdbc.trans.expression.utils.SchemaLocation;
import xdbc.trans.expression.utils.SchemaManager;
import xdbc.trans.expression.utils.XWebserviceParam;
import xdbc.trans.utils.XMLUtils;
import xdbc.trans.utils.xsd.XSDName;
import xdbc.trans.utils.xsd.XSDSchema;

/**
 * Parse state belongs to one instance. makeXBusQueryExpression appends to expressions,
 * connectionPoints and variables without clearing them, so calling it twice on the same parser
 * would create every connection point and expression a second time.
 */
public class XBusFlowParser {

	private XBusFlowConfiguration config = null;
	private Document flowDoc = null;
	private Element rootElement = null;
	/**
	 * Expressions in creation order: inputs, outputs, mappings, export outputs, then operations in
	 * document order. traversFlow walks this list, and it becomes the expression list of the
	 * returned XBusFlowExpression.
	 */
	private ArrayList<XExpression> expressions;

	/**
	 * Optional caller-supplied variables. When it is non-null, filter conditions receive it
	 * instead of the variables parsed from the flow file; join and function conditions are built
	 * without any variable map.
	 */
	private Map givenVariables;

	/**
	 * Holds one connection point per transition element, filled once by parseConnectionPoint.
	 * Every parser filters this list through getConnectionPoints and mutates the shared point
	 * objects.
	 */
	private ArrayList<XConnectionPointExpression> connectionPoints = new ArrayList<XConnectionPointExpression>();

	/**
	 * Set by parseFlowInfo. toString dereferences it, so calling toString before
	 * makeXBusQueryExpression throws a NullPointerException.
	 */
	private XBusFlowInfomation info = null;
	/**
	 * Maps the name of the first attribute of each variable element to its value. A later variable
	 * with the same attribute name overwrites an earlier one.
	 */
	private HashMap<String, String> variables = new HashMap<String, String>();

	private Hashtable<String, String> schemaNS = new Hashtable<String, String>();

	private Hashtable<String, String> schemaLocation = new Hashtable<String, String>();

	/**
	 * Parses the XML immediately, so malformed text fails here with a DocumentException rather
	 * than later. givenVariables stays null, so filters use the variables read from the file.
	 */
	public XBusFlowParser(String xbusFlow, XBusFlowConfiguration config)
			throws DocumentException {

		this.config = config;

		flowDoc = parseXml(xbusFlow);
		rootElement = flowDoc.getRootElement();
		expressions = new ArrayList<XExpression>();
	}

	/**
	 * Same as the two-argument constructor, but keeps the caller's variable map for filter
	 * conditions. Passing null gives the same behaviour as the other constructor.
	 */
	public XBusFlowParser(String xbusFlow, XBusFlowConfiguration config, Map givenVariables)
			throws DocumentException {

		this.config = config;

		flowDoc = parseXml(xbusFlow);
		rootElement = flowDoc.getRootElement();
		this.givenVariables = givenVariables;
		expressions = new ArrayList<XExpression>();
	}

	/**
	 * Shared by the constructors and parseDatasourceSchema so that every document is read with the
	 * same reader settings.
	 */
	private static Document parseXml(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// These features stop the reader from resolving external general and parameter
			// entities and from loading an external DTD while parsing the flow text.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		// The text is already in memory, so it is read through a StringReader and has no base URI
		// or encoding detection step.
		return reader.read(new StringReader(text));
	}

	/**
	 * Step order carries the wiring. Connection points must exist before any expression asks for
	 * them. Inputs set the from side of their outgoing points, and outputs set the to side of
	 * their incoming points, before mappings and operations read point.getFrom() and point.getTo()
	 * and cast them. The export-DB pass follows the mappings so that its incoming points already
	 * have their from expressions. traversFlow runs last, once every point is connected.
	 */
	public XBusFlowExpression makeXBusQueryExpression() throws Exception {

		// 流程文件基本信息
		this.parseFlowInfo();

		// 读取变量
		this.parseVariables();

		// 读取ConnectionPoint
		this.parseConnectionPoint();

		// 创造输入数据
		Element inputsElement = rootElement.element("inputs");
		// A flow without an inputs element reaches parseDatasource with null and fails with a
		// NullPointerException. The same holds for outputs and operations below.
		this.parseDatasource(inputsElement);

		Element outputs = rootElement.element("outputs");
		// 创造输出数据
		this.parseOutput(outputs);

		// 转换
		List<Element> mappingElements = rootElement.selectNodes("//mapping");
		// The mapping elements come from the XPath //mapping, so they are found at any depth of
		// the document, in document order, not only as direct children of the root.
		Iterator<Element> iter = mappingElements.iterator();
		while (iter.hasNext()) {
			Element oneMapping = iter.next();
			this.parseMapping(oneMapping);
		}

		// 创造导出数据库
		this.parseExportDB(outputs);

		// 创造转换操作
		Element operations = rootElement.element("operations");
		// Child elements of operations are dispatched by element name in document order. Names not
		// listed are skipped without error. Each operation expects the datasource expressions at
		// both ends of its points to have been created already, because it casts getFrom and getTo
		// to XDatasourceExpression.
		Iterator<Element> iter1 = operations.elementIterator();
		while (iter1.hasNext()) {
			Element oneOperation = iter1.next();
			String name = oneOperation.getName();
			if (name.equals("order")) {
				this.parseOrder(oneOperation);
			} else if (name.equals("join")) {
				this.parseJoin(oneOperation);
			} else if (name.equals("filter")) {
				this.parseFilter(oneOperation);
			} else if (name.equals("merge")) {
				this.parseMerge(oneOperation);
			} else if (name.equals("group")) {
				this.parseGroup(oneOperation);
			} else if (name.equals("webService")) {
				this.parseWebservice(oneOperation);
			} else if (name.equals("ungroup")) {
				this.parseUngroup(oneOperation);
			} else if (name.equals("functions") || name.equals("jarfunction")) {
				// Both a functions container and a jarfunction element go to parseFunctions, which
				// tells them apart by name again.
				this.parseFunctions(oneOperation);
			}
		}
		// 遍历整个流程
		this.traversFlow();
		// The variables passed on are always the ones parsed from the file, even when the instance
		// was given givenVariables.
		return new XBusFlowExpression(expressions, info, variables);
	}

	/*
	 * 解析流程的基本信息
	 */
	private void parseFlowInfo() {
		// A missing fileInfo element throws a NullPointerException. Missing child elements just
		// leave the matching info field null, because elementText returns null for them.
		Element fileInfo = rootElement.element("fileInfo");
		String name = fileInfo.elementText("name");
		String description = fileInfo.elementText("description");
		String modified_date = fileInfo.elementText("modified_date");
		String modified_user = fileInfo.elementText("modified_user");
		String version = fileInfo.elementText("version");
		this.info = new XBusFlowInfomation(name, description, modified_date,
				modified_user, version);
	}

	/*
	 * 解析变量
	 */
	private void parseVariables() throws Exception {
		// Each variable element must carry at least one attribute, and only the first one is used.
		// For example, a variable element whose first attribute is limit="10" stores limit -> 10.
		// An element with no attributes aborts parsing with an exception, and a missing variables
		// element gives a NullPointerException.
		List<Element> variableElements = rootElement.element("variables")
				.elements("variable");
		for (int i = 0; i < variableElements.size(); i++) {
			Element e = variableElements.get(i);
			if (e.attributeCount() > 0) {
				Attribute attrElement = e.attribute(0);
				String key = attrElement.getName();
				String value = attrElement.getValue();
				this.variables.put(key, value);
			} else {
				throw new Exception("流程文件解析错误：variable 元素存在异常.");
			}
		}
	}

	/**
	 * Every input element is built according to its numeric type attribute: CSV and constant
	 * inputs have their own parsers, and all other types become an XInputDatasourceExpression.
	 * Each input only sets the from side of its outgoing connection points, because inputs have no
	 * incoming ones.
	 */
	private void parseDatasource(Element inputsElement) throws Exception {

		List<Element> inputs = inputsElement.elements("input");

		for (int i = 0; i < inputs.size(); i++) {

			Element oneInput = inputs.get(i);

			// The type attribute is required. If it is absent or not numeric, Integer.parseInt
			// throws a NumberFormatException and parsing stops.
			int datasourceType = Integer.parseInt(oneInput.attributeValue("type"));

			// 解析CSV格式数据
			if (datasourceType == MAT.CSV) {
				this.parseCSVDatasource(oneInput);
			} else if (datasourceType == MAT.CONST) {

				this.parseConstDatasource(oneInput);
			} else {

				// 如果是导DB类型，改变datasourceType的值
				String expressionName = oneInput.attributeValue("name");
				int exprId = Integer.parseInt(oneInput.attributeValue("id"));
				String uuid = oneInput.elementText("uuid");
				String catalog = oneInput.elementText("catalog");
				String table = oneInput.elementText("table");
				List<Element> treeItems = oneInput.element("GUI").element(
						"treeItems").elements("treeItem");
				Element schema = oneInput.element("schema");


				String filepath = oneInput.elementText("filepath");
				// DB类型
				if (datasourceType == MAT.RDB) {
					// Relational inputs take their concrete datasource type from the uuid text
					// through MAT.getDBType. Other codes go through getDatasourceType, which
					// throws for any code it does not list.
					datasourceType = MAT.getDBType(uuid);
				} else {
					datasourceType = this.getDatasourceType(datasourceType);
				}

				ArrayList<XDatasourceColumn> inputColumns = new ArrayList<XDatasourceColumn>();
				for (int num = 0; num < treeItems.size(); num++) {
					Element item = treeItems.get(num);

					Integer.parseInt(item.attributeValue("arrowid"));

					String type = item.attributeValue("type");

					String name = null;
					String path = null;
					String leafNode = null;

					boolean isNode = true;
					boolean isLeaf = false;

					// A tree item names either an element or an attribute. When nodeName is
					// absent, the item is read as an attribute from attributeName and
					// attributePath, and isNode becomes false.
					name = item.attributeValue("nodeName");
					path = item.attributeValue("nodePath");
					leafNode = item.attributeValue("isLeaf");
					// The isLeaf attribute is required. A missing one throws a
					// NullPointerException, and only the exact string "true" marks a leaf.
					// parseMapping instead tests for "yes".
					if (leafNode.equals("true")) {
						isLeaf = true;
					}
					if (name == null) {
						isNode = false;
						name = item.attributeValue("attributeName");
						path = item.attributeValue("attributePath");
					}

					XDatasourceColumn oneColumn = new XDatasourceColumn(isNode,
							name, path, type, isLeaf);


					// Namespace and schema location are only attached to items that have a name.
					// SchemaManager splits each attribute string into the prefix/URL pair and the
					// location URL stored on the column.
					if (name != null) {
						String namespace = item.attributeValue("namespace");
						if (namespace != null) {
							Namespace ns = SchemaManager
									.parseNamespace(namespace);
							oneColumn.setNamespacePrefix(ns.namespacePrefix);
							oneColumn.setNamespaceURL(ns.namespaceURL);
						}


						String schemaLocation = item
								.attributeValue("schemaLocation");
						if (schemaLocation != null) {
							SchemaLocation sl = SchemaManager
									.parseSchemaLocation(schemaLocation);
							oneColumn.setSchemaLocation(sl.schemaLocationURL);
						}
					}

					inputColumns.add(oneColumn);
				}

				XInputDatasourceExpression inputExpression = new XInputDatasourceExpression();
				inputExpression.setCatalog(catalog);
				inputExpression.setExprType(XExpression.EXPR_DATASOURCE);
				inputExpression.setFields(inputColumns);
				inputExpression.setFilepath(filepath);
				inputExpression.setInputType(datasourceType);
				inputExpression.setName(expressionName);
				// The schema element is required. asXML serialises the schema element itself
				// together with its content, and that text is stored on the expression.
				inputExpression.setSchema(schema.asXML());
				inputExpression.setTable(table);
				inputExpression.setUuid(uuid);
				// Outgoing points are the transitions whose fromsourceId equals this input's id.
				// Each one is both recorded on the input and given the input as its from
				// expression, so later parsers can cast it back.
				List<XConnectionPointExpression> outPoints = this
						.getConnectionPoints(false, exprId);
				Iterator<XConnectionPointExpression> iter = outPoints.iterator();
				while (iter.hasNext()) {
					XConnectionPointExpression point = iter.next();
					inputExpression.addOuts(point);
					point.setFrom(inputExpression);
				}
				this.expressions.add(inputExpression);
			}
		}
	}

	/*
	 * 解析CSV格式数据
	 */
	private void parseCSVDatasource(Element inputElement) {

		// Builds a CSV input. Adapter settings are read from the nested adapter/adapter element
		// into a FormParam, and tree items become untyped columns. The input is then connected to
		// its outgoing points in the same way as other inputs.
		String expressionName = inputElement.attributeValue("name");
		int exprId = Integer.parseInt(inputElement.attributeValue("id"));
		String uuid = inputElement.elementText("uuid");
		String catalog = inputElement.elementText("catalog");
		String table = inputElement.elementText("table");
		List<Element> treeItems = inputElement.element("GUI").element("treeItems").elements("treeItem");

		Element schemaElement = inputElement.element("schema");

		String filePath = inputElement.elementText("filepath");

		// The adapter settings sit one level deeper, in an adapter element inside an adapter
		// element. If either level is missing, the element lookups below throw a
		// NullPointerException.
		Element adapterElement = inputElement.element("adapter").element("adapter");

		// FormParam对象
		FormParam fp = new FormParam();
		String csvuuid = adapterElement.elementText("csvUuid");
		fp.setCsvUuid(csvuuid);
		fp.setFileName(filePath);
		String encoding = adapterElement.elementText("encoding");
		fp.setEncoding(encoding);
		String rowFlag = adapterElement.elementText("rowFlag");
		fp.setRowFlag(rowFlag);
		String fieldFlag = adapterElement.elementText("fieldFlag");
		fp.setFieldFlag(fieldFlag);
		String textFlag = adapterElement.elementText("textFlag");
		fp.setTextFlag(textFlag);
		String jumpRow = adapterElement.elementText("jumpRow");
		fp.setJumpRow(jumpRow);
		String showRow = adapterElement.elementText("showRow");
		fp.setShowRow(showRow);
		String colName = adapterElement.elementText("colName");
		// Boolean.parseBoolean is true only for "true", ignoring case. A missing element gives null and
		// so false.
		fp.setColName(Boolean.parseBoolean(colName));
		String isSubrecord = adapterElement.elementText("isSubrecord");
		fp.setSubrecord(Boolean.parseBoolean(isSubrecord));
		String fullAnalysis = adapterElement.elementText("fullAnalysis");
		fp.setFullAnalysis(Boolean.parseBoolean(fullAnalysis));
		String layer = adapterElement.elementText("layer");
		// layer must be present and numeric. A missing element passes null to Integer.parseInt,
		// which throws a NumberFormatException.
		fp.setLayer(Integer.parseInt(layer));

		/*
		 * FormParam中属性赋值结束
		 */

		ArrayList<XDatasourceColumn> columns = new ArrayList<XDatasourceColumn>();
		for (int i = 0; i < treeItems.size(); i++) {
			Element item = treeItems.get(i);

			String name = null;
			String path = null;
			String leafNode = null;

			boolean isNode = true;
			boolean isLeaf = false;

			name = item.attributeValue("nodeName");
			path = item.attributeValue("nodePath");
			leafNode = item.attributeValue("isLeaf");
			if (leafNode.equals("true")) {
				isLeaf = true;
			}
			if (name == null) {
				isNode = false;
				name = item.attributeValue("attributeName");
				path = item.attributeValue("attributePath");
			}
			// CSV columns get a null type and no namespace or schema location, because only the
			// name, path and leaf flag of each tree item are read here.
			XDatasourceColumn oneColumn = new XDatasourceColumn(isNode, name,
					path, null, isLeaf);
			columns.add(oneColumn);
		}

		XCSVInputExpression csvInputExpression = new XCSVInputExpression();
		csvInputExpression.setName(expressionName);
		csvInputExpression.setUuid(uuid);
		csvInputExpression.setExprType(XExpression.EXPR_DATASOURCE);
		csvInputExpression.setCatalog(catalog);
		csvInputExpression.setTable(table);
		csvInputExpression.setFields(columns);
		// The input type is set directly to DATA_CSV instead of going through getDatasourceType.
		csvInputExpression.setInputType(XDatasourceExpression.DATA_CSV);
		csvInputExpression.setFilepath(filePath);
		csvInputExpression.setSchema(schemaElement.asXML());

		// csv适配器参数
		csvInputExpression.setAdapter(adapterElement.asXML());
		csvInputExpression.setFp(fp);

		List<XConnectionPointExpression> outPoints = this
				.getConnectionPoints(false, exprId);
		Iterator<XConnectionPointExpression> iter = outPoints.iterator();
		while (iter.hasNext()) {
			XConnectionPointExpression point = iter.next();
			csvInputExpression.addOuts(point);
			point.setFrom(csvInputExpression);
		}
		this.expressions.add(csvInputExpression);
	}

	/*
	 * 解析WebService
	 */
	private void parseWebservice(Element wsElement) throws Exception {

		// Builds a web-service operation. Left arrows define its parameter columns, the first
		// arrow being the in-context. Incoming points are matched to source datapoints by id to
		// find their from columns. Exactly one outgoing point and one target datapoint are
		// required.
		int exprId = Integer.parseInt(wsElement.attributeValue("id"));
		Integer.parseInt(wsElement.attributeValue("type"));
		wsElement.attributeValue("name");
		List<Element> leftArrows = wsElement.element("GUI").element("arrows")
				.elements("leftArrow");
		// Sources are optional and default to an empty list, while targets are mandatory. Without
		// sources, no arrow finds a datapoint and every incoming point later fails to match.
		Element sourceElement = wsElement.element("sources");
		List<Element> sources = new Vector<>();
		if (sourceElement != null) {
			sources = sourceElement.elements("datapoint");
		}
		Element targetElement = wsElement.element("targets");
		if (targetElement == null) {
			throw new Exception("The targets element of webservice["
					+ exprId + "] is null");
		}
		List<Element> targets = targetElement.elements("datapoint");

		String schemaGetType = wsElement.elementText("schemaGetType");
		String schemaPath = wsElement.elementText("schemaPath");
		String wsuuid = wsElement.elementText("wsUuid");
		String serviceName = wsElement.elementText("serviceName");
		String operationName = wsElement.elementText("operationName");
		String resultType = wsElement.elementText("resultType");

		// 解析参数

		Element paramElement = wsElement.element("params");
		if (paramElement == null) {
			throw new Exception("The \"params\" element is null.");
		}
		List<Element> params = paramElement.elements("param");
		// Parameters are keyed by their pos attribute string. A later param with the same pos
		// replaces the earlier one, and a param without pos is stored under a null key, which
		// Hashtable rejects with a NullPointerException.
		Hashtable<String, XWebserviceParam> wsParams = new Hashtable<String, XWebserviceParam>();
		Iterator<Element> iter = params.iterator();
		while (iter.hasNext()) {
			Element param = iter.next();
			String pos = param.attributeValue("pos");
			String name = param.attributeValue("name");
			String type = param.attributeValue("type");
			String value = param.attributeValue("value");
			XWebserviceParam wsp = new XWebserviceParam(name, type, value);
			wsParams.put(pos, wsp);
		}

		// end of 解析参数

		XWebserviceColumn in_context = null;
		ArrayList<XWebserviceColumn> columns = new ArrayList<XWebserviceColumn>();
		Hashtable<Integer, XWebserviceColumn> column_Id = new Hashtable<Integer, XWebserviceColumn>();

		// The arrow's index, not its arrowid, selects the parameter. For example, arrows with
		// arrowid 7, 8 and 9 take params pos "0", "1" and "2". Arrow 7 becomes the in-context,
		// while 8 and 9 are appended to columns in that order. Only arrows with a matching source
		// datapoint go into column_Id, so a point aimed at an unmatched arrow ends up with a null
		// to column.
		for (int arrowCount = 0; arrowCount < leftArrows.size(); arrowCount++) {

			Element oneArrow = leftArrows.get(arrowCount);
			int id = Integer.parseInt(oneArrow.attributeValue("arrowid"));

			Element currentSource = null;
			for (int i = 0; i < sources.size(); i++) {
				Element datapoint = sources.get(i);
				int tempId = Integer.parseInt(datapoint.attributeValue("id"));
				if (tempId == id) {
					currentSource = datapoint;
					break;
				}
			}

			if (currentSource != null) {
				// 获取数据源类型
				String datasourceType = currentSource
						.attributeValue("datasourceType");

				// 获得参数值
				XWebserviceParam param = wsParams.get(arrowCount + "");

				// 创建Column
				XWebserviceColumn column = new XWebserviceColumn(datasourceType,
						param);
				// 存入ArrayList
				if (arrowCount == 0) {
					in_context = column;
				} else {
					columns.add(column);
				}
				// 存入Hashtable
				column_Id.put(id, column);
			} else {
				// 获得参数值
				XWebserviceParam param = wsParams.get(arrowCount + "");
				// 创建Column
				XWebserviceColumn column = new XWebserviceColumn(null, param);
				// 存入ArrayList
				if (arrowCount == 0) {
					in_context = column;
				} else {
					columns.add(column);
				}
			}

		}

		// 组装XWebServiceExpression

		XWebserviceExpression wsExpression = new XWebserviceExpression();
		wsExpression.setExprType(XExpression.EXPR_WEBSERVICE);
		wsExpression.setOperationName(operationName);
		wsExpression.setResultType(resultType);
		wsExpression.setSchemaGetType(schemaGetType);
		wsExpression.setSchemaPath(schemaPath);
		wsExpression.setServiceName(serviceName);
		wsExpression.setWsuuid(wsuuid);
		wsExpression.setColumns(columns);
		wsExpression.setIn_context(in_context);

		// Each incoming point must match a source datapoint whose id equals the point's toId, or
		// parsing aborts. A datapoint with pos "0" makes that point the context.
		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);
			Element currentSource = null;
			for (int j = 0; j < sources.size(); j++) {
				Element temp = sources.get(j);
				if (onePoint.toId == Integer.parseInt(temp
						.attributeValue("id"))) {
					currentSource = temp;
					break;
				}
			}

			if (currentSource != null) {

				if ("0".equals(currentSource.attributeValue("pos"))) {
					wsExpression.setContext(onePoint);
				}
				wsExpression.addIns(onePoint);
				onePoint.setTo(wsExpression);

				// 查找对应的XWebserviceColumn
				XColumn toColumn = column_Id.get(onePoint.toId);
				onePoint.setToColumn(toColumn);

				// 设置fromColumn
				String datasourceType = currentSource
						.attributeValue("datasourceType");
				// The from column depends on the datapoint's datasourceType. A "const" source
				// reads the constant's column at the empty path, and a "datasource" source reads
				// the column at the node path. Any other value leaves the from column unset, and a
				// missing datasourceType throws a NullPointerException.
				if (datasourceType.equals("const")) {
					// 常量
					XConstantExpression constExp = (XConstantExpression) onePoint
							.getFrom();
					XDatasourceColumn fromColumn = constExp
							.getColumnByPath("");
					onePoint.setFromColumn(fromColumn);
				} else if (datasourceType.equals("datasource")) {
					// 数据源
					String path = currentSource.attributeValue("node");

					XDatasourceExpression fromDatasource = (XDatasourceExpression) onePoint
							.getFrom();

					XDatasourceColumn fromColumn = fromDatasource
							.getColumnByPath(path);

					onePoint.setFromColumn(fromColumn);
				}
			} else {
				throw new Exception(
						"can not find the sourceElement["
								+ onePoint.toId + "] connected with ConnectionPoint.");
			}

		}

		List<XConnectionPointExpression> outs = this.getConnectionPoints(false,
				exprId);
		// The result must go to exactly one place: one outgoing point and one target datapoint.
		// Any other count throws, and the expression is then never added.
		if (outs.size() == 1 && targets.size() == 1) {
			XConnectionPointExpression outPoint = outs.get(0);
			Element target = targets.get(0);
			String toPath = target.attributeValue("node");

			wsExpression.addOuts(outPoint);
			outPoint.setFrom(wsExpression);

			XDatasourceExpression toDatasource = (XDatasourceExpression) outPoint
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			outPoint.setToColumn(toColumn);

			expressions.add(wsExpression);

		} else {
			throw new Exception("The outputDS of webserviceOperation["
					+ wsExpression + "] must have only one resultDS.");
		}

	}

	/*
	 * 常量
	 */
	private void parseConstDatasource(Element constElement) throws Exception {
		// Builds a constant input whose value is the text of GUI/constItems/constItem. It has no
		// columns parsed here and only connects its outgoing points.
		int exprId = Integer.parseInt(constElement.attributeValue("id"));
		Integer.parseInt(constElement.attributeValue("type"));
		String name = constElement.attributeValue("name");

		Element constItem = null;
		// Only a missing GUI or constItems element raises the NullPointerException that is turned
		// into this message. When constItem itself is absent, element returns null without
		// throwing inside the try block.
		try {
			constItem = constElement.element("GUI")
					.element("constItems").element("constItem");
		} catch (Exception e) {
			throw new Exception(
					"can not find the \"constItem\" element in constDatasource["
							+ exprId + "]");
		}

		String constValue = constItem.getText();
		XConstantExpression constantExpression = new XConstantExpression(
				constValue);
		constantExpression
				.setExprType(XExpression.EXPR_DATASOURCE);
		constantExpression.setName(name);

		List<XConnectionPointExpression> outPoints = this
				.getConnectionPoints(false, exprId);

		Iterator<XConnectionPointExpression> iter = outPoints.iterator();
		while (iter.hasNext()) {
			XConnectionPointExpression point = iter.next();
			constantExpression.addOuts(point);
			point.setFrom(constantExpression);
		}

		this.expressions.add(constantExpression);
	}

	/*
	 * 解析过滤
	 */
	private void parseFilter(Element filterElement) throws Exception {

		// Only the first datapoint under sources and under targets, and the first condition, are
		// read. Likewise only the first incoming and first outgoing connection point are wired. If
		// any of them is missing, a NullPointerException or IndexOutOfBoundsException is thrown.
		int exprId = Integer.parseInt(filterElement.attributeValue("id"));

		// 数据源
		Element source = filterElement.element("sources").element("datapoint");

		// 目标数据源
		Element target = filterElement.element("targets").element("datapoint");

		// 筛选条件
		Element conditionElement = filterElement.element("conditions").element(
				"condition");

		// 普通节点筛选
		String datasourceType = source.attributeValue("datasourceType");
		String path = source.attributeValue("node");

		XFilterColumn filterColumn = new XFilterColumn(datasourceType);

		int conditionType = Integer.parseInt(conditionElement
				.attributeValue("type"));
		// The raw condition type is translated by getConditionType, which throws for codes it does
		// not know. The translated value is given both to the condition and to the filter.
		conditionType = this.getConditionType(conditionType);
		String conditionValue = conditionElement.getStringValue();
		// getStringValue joins all text under the condition element. The condition is evaluated
		// with the caller's variables when they were supplied, and with the file's variables
		// otherwise.
		XConditionExpression conditionExpression = new XConditionExpression(
				conditionValue, conditionType, this.givenVariables != null ? this.givenVariables : this.variables);


		XFilterExpression filterExpression = new XFilterExpression();

		filterExpression.setExprType(XExpression.EXPR_FILTER);
		filterExpression.setCondition(conditionExpression);
		filterExpression.setFilterType(conditionType);
		filterExpression.setFilterColumn(filterColumn);
		conditionExpression.setParent(filterExpression);

		List<XConnectionPointExpression> inputPoints = this
				.getConnectionPoints(true, exprId);
		// The single incoming point is also the filter's context. Its from side must already hold
		// a datasource expression, because the from column is looked up by the source node path.
		XConnectionPointExpression inputPoint = inputPoints.get(0);
		filterExpression.addIns(inputPoint);
		filterExpression.setContext(inputPoint);
		inputPoint.setTo(filterExpression);

		inputPoint.setToColumn(filterColumn);
		XDatasourceExpression inDatasource = (XDatasourceExpression) inputPoint
				.getFrom();
		XDatasourceColumn fromColumn = inDatasource.getColumnByPath(path);
		inputPoint.setFromColumn(fromColumn);

		List<XConnectionPointExpression> outputPoints = this
				.getConnectionPoints(false, exprId);
		XConnectionPointExpression outputPoint = outputPoints.get(0);
		filterExpression.addOuts(outputPoint);
		outputPoint.setFrom(filterExpression);

		XDatasourceExpression outDatasource = (XDatasourceExpression) outputPoint
				.getTo();
		// The same local variable is reused for the target path, and the to column is resolved in
		// the output datasource reached through the single outgoing point.
		path = target.attributeValue("node");
		XDatasourceColumn toColumn = outDatasource.getColumnByPath(path);
		outputPoint.setToColumn(toColumn);

		this.expressions.add(filterExpression);
	}

	/*
	 * 解析分组
	 */
	private void parseGroup(Element groupElement) throws Exception {
		// Builds a group operation. Sources are bucketed by pos: pos 0 is the group node, and
		// higher positions become group fields. Incoming points are then matched to those columns
		// by id, and the output must be a single outgoing point.
		int exprId = Integer.parseInt(groupElement.attributeValue("id"));
		int type = Integer.parseInt(groupElement.attributeValue("type"));
		groupElement.element("GUI")
				.element("arrows").elements("leftArrow");
		List<Element> sources = groupElement.element("sources").elements(
				"datapoint");
		Element target = groupElement.element("targets").element("datapoint");

		ArrayList<XGroupColumn> columns = new ArrayList<XGroupColumn>();
		Hashtable<Integer, XGroupColumn> id_Column = new Hashtable<Integer, XGroupColumn>();
		Hashtable<XGroupColumn, List<String>> column_Path = new Hashtable<XGroupColumn, List<String>>();

		XGroupColumn groupNode = null;

		// Positions 0 to n-1 are probed, where n is the number of source datapoints. For each pos,
		// every datapoint with that pos adds its path, but only the first one creates the column
		// and registers its id. For example, with pos 0 (id 5), pos 1 (id 6) and pos 1 (id 7), the
		// group node maps id 5 with paths [p5], and the field maps id 6 with paths [p6, p7].
		for (int i = 0; i < sources.size(); i++) {
			String pos = i + "";
			XGroupColumn oneColumn = null;
			List<String> columnPaths = new Vector<String>();
			// 查找该pos的所有dp
			for (int j = 0; j < sources.size(); j++) {
				Element oneSource = sources.get(j);
				if (pos.equals(oneSource.attributeValue("pos"))) {
					int id = Integer.parseInt(oneSource.attributeValue("id"));
					String path = oneSource.attributeValue("node");
					String datasourceType = oneSource
							.attributeValue("datasourceType");
					if (oneColumn == null) {
						oneColumn = new XGroupColumn(datasourceType);
						id_Column.put(id, oneColumn);
						if (pos.equals("0")) {
							groupNode = oneColumn;
						} else {
							columns.add(oneColumn);
						}
					}
					columnPaths.add(path);
				}
			}
			if (oneColumn != null) {
				column_Path.put(oneColumn, columnPaths);
			}
		}

		int exprType = this.getExpressionType(type);
		XGroupExpression groupExpression = new XGroupExpression();
		groupExpression.setGroupNode(groupNode);
		groupExpression.setGroupFields(columns);
		groupExpression.setExprType(exprType);

		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);
			groupExpression.addIns(onePoint);
			onePoint.setTo(groupExpression);

			// A point whose column is the group node becomes the context.
			XGroupColumn toColumn = id_Column.get(onePoint.toId);
			if (toColumn == groupNode) {
				groupExpression.setContext(onePoint);
			}
			onePoint.setToColumn(toColumn);

			XDatasourceExpression inDatasource = (XDatasourceExpression) onePoint
					.getFrom();
			List<String> fromPaths = column_Path.get(toColumn);

			// Paths are consumed from the front, so the k-th incoming point aimed at a column gets
			// that column's k-th source path. The point order comes from connectionPoints, which
			// follows the order of the transition elements.
			String fromPath = fromPaths.remove(0);
			XDatasourceColumn fromColumn = inDatasource
					.getColumnByPath(fromPath);
			onePoint.setFromColumn(fromColumn);
		}

		List<XConnectionPointExpression> outs = this.getConnectionPoints(false,
				exprId);
		// A group must have exactly one outgoing point. Otherwise it throws, and the expression is
		// never added to the list.
		if (outs.size() == 1) {

			XConnectionPointExpression outPoint = outs.get(0);
			outPoint.setFrom(groupExpression);

			String toPath = target.attributeValue("node");

			groupExpression.addOuts(outPoint);

			XDatasourceExpression toDatasource = (XDatasourceExpression) outPoint
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			outPoint.setToColumn(toColumn);
			expressions.add(groupExpression);
		} else {
			throw new Exception("The outputDS of groupOperation["
					+ groupExpression + "] must have only one resultDS.");
		}
	}

	/*
	 * 解析连接
	 */
	private void parseJoin(Element joinElement) throws Exception {
		// Builds a join. Every left arrow must match a source datapoint by id, or parsing aborts.
		// The matched datapoints become join columns with their source paths, which are later
		// resolved against each incoming point's datasource.
		int exprId = Integer.parseInt(joinElement.attributeValue("id"));
		int type = Integer.parseInt(joinElement.attributeValue("type"));
		List<Element> leftArrows = joinElement.element("GUI")
				.element("arrows").elements("leftArrow");

		List<Element> sources = joinElement.element("sources").elements(
				"datapoint");
		List<Element> targets = joinElement.element("targets").elements(
				"datapoint");

		Element condition = joinElement.element("conditions")
				.element("condition");

		List<Element> modifiedNamesElement = joinElement.element(
				"modifiedNames").elements("modifiedName");

		String conditionValue = condition.getStringValue();
		int conditionType = Integer
				.parseInt(condition.attributeValue("type"));
		// The join condition's type goes through getConditionType. Unlike filters, the condition
		// gets no variable map.
		conditionType = this.getConditionType(conditionType);
		XConditionExpression conditionExpression = new XConditionExpression(
				conditionValue, conditionType);

		ArrayList<XJoinColumn> columns = new ArrayList<XJoinColumn>();
		Hashtable<Integer, XJoinColumn> id_Column = new Hashtable<Integer, XJoinColumn>();
		Hashtable<XJoinColumn, String> column_Path = new Hashtable<XJoinColumn, String>();

		for (int i = 0; i < leftArrows.size(); i++) {
			Element oneArrow = leftArrows.get(i);
			int arrowid = Integer.parseInt(oneArrow.attributeValue("arrowid"));
			Element currentColumn = null;

			for (int j = 0; j < sources.size(); j++) {
				Element oneSource = sources.get(j);

				if (Integer.parseInt(oneSource.attributeValue("id")) == arrowid) {
					currentColumn = oneSource;
					break;
				}
			}

			if (currentColumn != null) {
				String datasourceType = currentColumn
						.attributeValue("datasourceType");
				String path = currentColumn.attributeValue("node");
				XJoinColumn oneJoinColumn = new XJoinColumn(datasourceType);
				columns.add(oneJoinColumn);

				id_Column.put(arrowid, oneJoinColumn);
				column_Path.put(oneJoinColumn, path);

			} else {
				throw new Exception(
						"one column of JoinOperation has not connected with datasource.");
			}
		}

		int exprType = this.getExpressionType(type);

		Hashtable<String, String> modifiedNames = new Hashtable<String, String>();

		// Stored in reverse, new name -> original name. For example, from="id" to="id_1" gives
		// modifiedNames["id_1"] = "id". When two entries share the same "to", the later one wins.
		for (int i = 0; i < modifiedNamesElement.size(); i++) {
			Element modifiedName = modifiedNamesElement.get(i);
			String from = modifiedName.attributeValue("from");
			String to = modifiedName.attributeValue("to");
			modifiedNames.put(to, from);
		}

		XJoinExpression joinExpression = new XJoinExpression();
		joinExpression.setExprType(exprType);
		joinExpression.setCondition(conditionExpression);
		conditionExpression.setParent(joinExpression);
		joinExpression.setJoinFields(columns);
		joinExpression.setModifiedNames(modifiedNames);

		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);
			joinExpression.addIns(onePoint);
			onePoint.setTo(joinExpression);

			// The point's toId selects the join column that was created for the arrow with the
			// same id. That column's stored path then selects the from column in the upstream
			// datasource.
			XJoinColumn toColumn = id_Column.get(onePoint.toId);
			String path = column_Path.get(toColumn);
			onePoint.setToColumn(toColumn);
			XDatasourceExpression datasource = (XDatasourceExpression) onePoint
					.getFrom();
			XDatasourceColumn fromColumn = datasource.getColumnByPath(path);
			onePoint.setFromColumn(fromColumn);
		}

		List<XConnectionPointExpression> outs = this.getConnectionPoints(false,
				exprId);

		// Only the first target datapoint supplies the output path, and exactly one outgoing point
		// is accepted.
		if (outs.size() == 1) {
			XConnectionPointExpression toPoint = outs.get(0);
			joinExpression.addOuts(toPoint);
			toPoint.setFrom(joinExpression);

			XDatasourceExpression datasource = (XDatasourceExpression) toPoint
					.getTo();
			String path = targets.get(0).attributeValue("node");
			XDatasourceColumn toColumn = datasource.getColumnByPath(path);
			toPoint.setToColumn(toColumn);

			this.expressions.add(joinExpression);
		} else {
			throw new Exception("The outputDS of joinOperation["
					+ joinExpression + "] must have only one resultDS.");
		}
	}

	/*
	 * 解析组装
	 */
	private void parseMapping(Element mappingElement) throws Exception {
		// Only the first destFields/field decides which output the mapping writes to: its inputid
		// must equal the id of an output element. Connection points are then looked up with that
		// output's id, so the mapping takes the output's place in the graph.
		Element destFieldsElement = mappingElement.element("destFields");

		Element fieldElement = destFieldsElement.element("field");

		if (fieldElement != null) {

			int mappingOutputId = Integer.parseInt(fieldElement
					.attributeValue("inputid"));
			Element mappingOutput = null;

			Element outputsElement = rootElement.element("outputs");

			List<Element> outputs = outputsElement.elements("output");

			for (int i = 0; i < outputs.size(); i++) {
				Element oneOutput = outputs.get(i);
				if (Integer.parseInt(oneOutput.attributeValue("id")) == mappingOutputId) {
					mappingOutput = oneOutput;
					break;
				}
			}

			if (mappingOutput != null) {
				int exprId = Integer.parseInt(mappingOutput
						.attributeValue("id"));
				int exprType = Integer.parseInt(mappingElement
						.attributeValue("type"));

				// All field elements define the mapping's columns, but only the first one's
				// inputid chose the output.
				List<Element> destFields = mappingElement.element("destFields")
						.elements("field");

				String name = mappingOutput.attributeValue("name");

				// Get the schema node of output
				Element schemaElement = mappingOutput.element("schema");
				String filePath = mappingOutput.elementText("filepath");
				String inputSchemaPath = mappingOutput.elementText("inputSchemaPath");

				List<Element> mappinginfos = mappingElement.element(
						"mappinginfos").elements("mappinginfo");

				List<Element> treeItems = mappingOutput.element("GUI")
						.element("treeItems").elements("treeItem");

				exprType = this.getExpressionType(exprType);

				ArrayList<XDatasourceColumn> mappingColumns = new ArrayList<XDatasourceColumn>();

				for (int i = 0; i < destFields.size(); i++) {
					Element field = destFields.get(i);
					String nodeOrProperty = field
							.attributeValue("nodeorproperty");
					String type = field.attributeValue("type");

					boolean isLeaf = false;
					String leafNode = field.attributeValue("isLeaf");
					// Mapping fields mark leaves with "yes". A field without isLeaf throws a
					// NullPointerException.
					if (leafNode.equals("yes")) {
						isLeaf = true;
					}

					// A field is an element column only when nodeorproperty is exactly "node". Any
					// other value is read as an attribute. Each kind requires both its name and
					// path attributes, or parsing aborts and names the output id.
					if (nodeOrProperty.equals("node")) {
						String nodeName = field.attributeValue("nodeName");
						String nodePath = field.attributeValue("nodePath");

						String namespace = field.attributeValue("namespace");
						String schemaLocation = field
								.attributeValue("schemaLocation");

						if (nodeName != null && nodePath != null) {

							XDatasourceColumn node = new XDatasourceColumn(
									true, nodeName, nodePath, type, isLeaf);
							if (namespace != null) {
								Namespace ns = SchemaManager
										.parseNamespace(namespace);
								node.setNamespacePrefix(ns.namespacePrefix);
								node.setNamespaceURL(ns.namespaceURL);
							}
							if (schemaLocation != null) {
								SchemaLocation sl = SchemaManager
										.parseSchemaLocation(schemaLocation);
								node.setSchemaLocation(sl.schemaLocationURL);
							}
							mappingColumns.add(node);
						} else {
							throw new Exception(
									"the \"nodeName\" or \"nodePath\" of mapping element["
											+ exprId + "] is null.");
						}

					} else {
						String attributeName = field
								.attributeValue("attributeName");
						String attributePath = field
								.attributeValue("attributePath");

						if (attributeName != null && attributePath != null) {
							XDatasourceColumn attribute = new XDatasourceColumn(
									false, attributeName, attributePath, type,
									isLeaf);
							mappingColumns.add(attribute);
						} else {
							throw new Exception(
									"the \"attributeName\" or \"attributePath\" of mapping element["
											+ exprId + "] is null.");
						}
					}
				}

				XMappingExpression mappingExpression = new XMappingExpression();
				mappingExpression.setName(name);
				mappingExpression.setFilePath(filePath);
				mappingExpression.setInputSchemaPath(inputSchemaPath);
				mappingExpression.setSchema(schemaElement.asXML());
				mappingExpression.setExprType(exprType);
				mappingExpression.setFields(mappingColumns);
				mappingExpression
						.setOutputType(2);

				List<XConnectionPointExpression> inPoints = this
						.getConnectionPoints(true, exprId);

				// 解析mappinginfo元素
				for (int i = 0; i < mappinginfos.size(); i++) {
					Element info = mappinginfos.get(i);
					int toId = Integer.parseInt(info.attributeValue("to"));

					// find out the inPoint
					XConnectionPointExpression inPoint = null;

					for (int j = 0; j < inPoints.size(); j++) {
						XConnectionPointExpression temp = inPoints.get(j);
						if (toId == temp.toId) {
							inPoint = temp;
							break;
						}
					}

					if (inPoint != null) {

						// find out the toColumn

						String toColumnPath = info.attributeValue("tonode");
						XDatasourceColumn toColumn = mappingExpression
								.getColumnByPath(toColumnPath);
						inPoint.setToColumn(toColumn);

						// find out the fromColumn
						String fromColumnPath = info.attributeValue("fromnode");
						XDatasourceExpression fromDatasource = (XDatasourceExpression) inPoint
								.getFrom();
						XDatasourceColumn fromColumn = fromDatasource
								.getColumnByPath(fromColumnPath);
						inPoint.setFromColumn(fromColumn);

					} else {
						throw new Exception("there is a field in mapping operation["
										+ exprId + "]not connected.");
					}
				}

				// Points are registered as ins only through tree items. A point that is described
				// by a mappinginfo but has no tree item with its arrowid gets its columns set but
				// no to expression. A tree item without a point is ignored.
				for (int i = 0; i < treeItems.size(); i++) {
					Element treeItem = treeItems.get(i);
					int toId = Integer.parseInt(treeItem
							.attributeValue("arrowid"));

					// find out the inPoint
					XConnectionPointExpression inPoint = null;

					for (int j = 0; j < inPoints.size(); j++) {
						XConnectionPointExpression temp = inPoints.get(j);
						if (toId == temp.toId) {
							inPoint = temp;
							break;
						}
					}

					if (inPoint != null) {
						mappingExpression.addIns(inPoint);

						inPoint.setTo(mappingExpression);
					}
				}

				// Every outgoing point is taken without a column, so the mapping can feed any
				// number of downstream expressions.
				List<XConnectionPointExpression> outPoints = this
						.getConnectionPoints(false, exprId);

				for (int i = 0; i < outPoints.size(); i++) {
					XConnectionPointExpression point = outPoints.get(i);
					point.setFrom(mappingExpression);
					mappingExpression.addOuts(point);
				}

				this.expressions.add(mappingExpression);
			} else {
				throw new Exception("can not find the mapping output element.");
			}

		} else {
			throw new Exception("there is no \"field\" element exists under the \"destFields\" of mapping operation element");
		}

	}

	private void parseFunctions(Element functions) throws Exception {

		// A functions element holds several functions, each dispatched by its numeric type. A type
		// not listed in the switch is skipped silently. A jarfunction element is itself a single
		// function.
		if (!functions.getName().equals("jarfunction")) {
			Iterator<Element> iter = functions.elementIterator();
			while (iter.hasNext()) {
				Element function = iter.next();
				int type = Integer.parseInt(function.attributeValue("type"));

				switch (type) {
				case MAT.AVERAGE:
					this.parseFunction_BaseExprssion(function, XExpression.EXPR_FUNCTION_AVERAGE);
					break;
				case MAT.COUNT:
					this.parseFunction_BaseExprssion(function, XExpression.EXPR_FUNCTION_COUNT);
					break;
				case MAT.MIN:
					this.parseFunction_BaseExprssion(function, XExpression.EXPR_FUNCTION_MIN);
					break;

				case MAT.MAX:
					this.parseFunction_BaseExprssion(function, XExpression.EXPR_FUNCTION_MAX);
					break;

				case MAT.SUM:
					this.parseFunction_BaseExprssion(function, XExpression.EXPR_FUNCTION_SUM);
					break;
				case MAT.EXPRESSION:
					this.parseFunction_Expression(function);
					break;
				case MAT.DATAMAPPINGFromConst:
					this.parseFunction_DataMappingFromConstant(function);
					break;
				case MAT.DATAMAPPINGFromDB:
					this.parseFunction_DataMappingFromDBExpression(function);
					break;
				}
			}
		} else {

			parseFunction_JarFunction(functions);
		}

	}

	/*
	 * 表达式
	 */
	private void parseFunction_Expression(Element expressionElement)
			throws Exception {

		// Builds an expression function. Source pos "0" is the required in-context, and pos "1" an
		// optional node. When two sources share a pos, the later one wins. Targets are bound to
		// outgoing points through their outputid.
		int exprId = Integer.parseInt(expressionElement.attributeValue("id"));
		Integer.parseInt(expressionElement.attributeValue("type"));

		List<Element> sources = expressionElement.element("sources").elements(
				"datapoint");
		List<Element> targets = expressionElement.element("targets").elements(
				"datapoint");
		Element conditionElement = expressionElement.element("condition");

		Element contextElement = null;
		Element nodeElement = null;
		XFunctionColumn contextColumn = null;
		XFunctionColumn nodeColumn = null;
		int contextId = -1;
		int nodeId = -1;
		String contextFromPath = null;
		String nodeFromPath = null;

		for (int i = 0; i < sources.size(); i++) {
			Element temp = sources.get(i);

			if ("0".equals(temp.attributeValue("pos"))) {
				contextElement = temp;

				contextId = Integer.parseInt(temp.attributeValue("id"));
				contextFromPath = temp.attributeValue("node");
			} else if ("1".equals(temp.attributeValue("pos"))) {
				nodeElement = temp;
				nodeId = Integer.parseInt(temp.attributeValue("id"));
				nodeFromPath = temp.attributeValue("node");
			}
		}

		if (contextElement != null) {
			// 设置contextColumn
			String datasourceType = contextElement
					.attributeValue("datasourceType");
			contextColumn = new XFunctionColumn(datasourceType);

		} else {
			throw new Exception("\"in-context\" of expression["
					+ exprId + "]is not connect.");
		}
		if (nodeElement != null) {
			// 设置nodeColumn
			String datasourceType = nodeElement
					.attributeValue("datasourceType");
			nodeColumn = new XFunctionColumn(datasourceType);
		}

		// 创建条件表达式
		String conditionValue = conditionElement.getText();
		XConditionExpression condition = new XConditionExpression(conditionValue, 5);

		// 创建函数表达式
		XFunc_Expression expressionFunc = new XFunc_Expression();
		expressionFunc.setExprType(XExpression.EXPR_FUNCTION_EXPRESSION);
		expressionFunc.setNode(nodeColumn);
		expressionFunc.setCondition(condition);
		condition.setParent(expressionFunc);

		// Only incoming points whose toId equals the context or node datapoint id are wired. Other
		// points aimed at this expression are left untouched.
		List<XConnectionPointExpression> inPoints = this.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression point = inPoints.get(i);

			if (contextId == point.toId) {
				// 设置In-context
				expressionFunc.addIns(point);
				expressionFunc.setContext(point);
				point.setTo(expressionFunc);
				// 设置toColumn
				point.setToColumn(contextColumn);
				// 设置fromColumn
				XDatasourceExpression fromDatasource = (XDatasourceExpression) point
						.getFrom();
				XDatasourceColumn fromColumn = fromDatasource
						.getColumnByPath(contextFromPath);
				point.setFromColumn(fromColumn);
			} else if (nodeId == point.toId) {

				// 设置node
				expressionFunc.addIns(point);
				point.setTo(expressionFunc);
				// 设置toColumn
				point.setToColumn(nodeColumn);
				// 设置fromColumn
				XDatasourceExpression fromDatasource = (XDatasourceExpression) point
						.getFrom();
				XDatasourceColumn fromColumn = fromDatasource
						.getColumnByPath(nodeFromPath);
				point.setFromColumn(fromColumn);
			}

		}

		List<XConnectionPointExpression> outPoints = this.getConnectionPoints(
				false, exprId);

		// Each target's outputid is compared with a point's tosourceId, the id of the expression
		// receiving the result. A matched point is removed from the local list, so two targets
		// with the same outputid bind to different points. For example, with points A and B both
		// going to 12, the first target takes A and the second takes B. The shared
		// connectionPoints list is not changed.
		for (int i = 0; i < targets.size(); i++) {
			Element temp = targets.get(i);
			int toId = Integer.parseInt(temp.attributeValue("outputid"));
			String toPath = temp.attributeValue("node");

			XConnectionPointExpression point = null;
			for (int j = 0; j < outPoints.size(); j++) {
				XConnectionPointExpression tempPoint = outPoints.get(j);

				// 把输出的datapoint和对用的connectionPoint连接起来
				if (tempPoint.tosourceId == toId) {
					point = tempPoint;
					outPoints.remove(j);
					break;
				}
			}

			if (point == null) {
				throw new Exception("can not find the XConnectionPointExpression connect with targetDatapoint[outputid="
								+ toId + "] in expression[" + exprId + "]");
			}

			expressionFunc.addOuts(point);
			// 设置出connectionPoint的fromExpression
			point.setFrom(expressionFunc);
			// 设置toColumn
			XDatasourceExpression toDatasource = (XDatasourceExpression) point
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			point.setToColumn(toColumn);
		}
		this.expressions.add(expressionFunc);
	}

	/*
	 * 数据映射(常量)
	 */
	private void parseFunction_DataMappingFromConstant(Element expressionElement)
			throws Exception {

		// Same context/node handling as the expression function. Unlike that parser, every
		// incoming point is added to ins and given this expression as its to side, even when it
		// matches neither datapoint. Such a point gets a null from column.
		int dmfConsId = Integer.parseInt(expressionElement
				.attributeValue("id"));
		Integer.parseInt(expressionElement.attributeValue("type"));

		List<Element> sources = expressionElement.element("sources").elements(
				"datapoint");
		List<Element> targets = expressionElement.element("targets").elements(
				"datapoint");
		List<Element> fieldValues = expressionElement.elements("fieldValue");

		Element contextEle = null;
		Element nodeEle = null;
		XFunctionColumn contextColumn = null;
		XFunctionColumn nodeColumn = null;
		String contextFromColumn = null;
		String nodeFromColumn = null;
		int contextId = -1;
		int nodeId = -1;

		for (int i = 0; i < sources.size(); i++) {
			Element temp = sources.get(i);
			// Here every source must carry a pos attribute. A missing one throws a
			// NullPointerException, whereas parseFunction_Expression tolerates it.
			if (temp.attributeValue("pos").equals("0")) {
				contextEle = temp;
				contextId = Integer.parseInt(temp.attributeValue("id"));
				contextFromColumn = temp.attributeValue("node");
			} else if (temp.attributeValue("pos").equals("1")) {
				nodeEle = temp;
				nodeId = Integer.parseInt(temp.attributeValue("id"));
				nodeFromColumn = temp.attributeValue("node");
			}
		}

		if (contextEle != null) {
			// 设置contextColumn
			String datasourceType = contextEle
					.attributeValue("datasourceType");
			contextColumn = new XFunctionColumn(datasourceType);
		} else {
			throw new Exception("\"in-context\" of expression["
					+ dmfConsId + "]is not connect.");
		}
		if (nodeEle != null) {
			// 设置nodeColumn
			String datasourceType = nodeEle.attributeValue("datasourceType");
			nodeColumn = new XFunctionColumn(datasourceType);
		}

		// 设置函数
		XFunc_DataMappingFromConstant dmfConsExpression = new XFunc_DataMappingFromConstant();
		dmfConsExpression.setExprType(XExpression.EXPR_FUNCTION_DATMAPPINGFROMCONST);
		dmfConsExpression.setNode(nodeColumn);

		List<XConnectionPointExpression> inpoints = this.getConnectionPoints(
				true, dmfConsId);

		for (int i = 0; i < inpoints.size(); i++) {
			XConnectionPointExpression point = inpoints.get(i);
			// 设置函数的in-conetxt
			dmfConsExpression.addIns(point);
			point.setTo(dmfConsExpression);
			// 设置context

			XDatasourceExpression fromDatasource = (XDatasourceExpression) point
					.getFrom();
			XDatasourceColumn fromColumn = null;
			if (point.toId == contextId) {
				dmfConsExpression.setContext(point);
				point.setToColumn(contextColumn);
				fromColumn = fromDatasource.getColumnByPath(contextFromColumn);
			} else if (point.toId == nodeId) {
				point.setToColumn(nodeColumn);
				fromColumn = fromDatasource.getColumnByPath(nodeFromColumn);
			}

			point.setFromColumn(fromColumn);
		}
		List<XConnectionPointExpression> outPoints = this.getConnectionPoints(false, dmfConsId);

		for (int i = 0; i < targets.size(); i++) {
			Element temp = targets.get(i);
			int toId = Integer.parseInt(temp.attributeValue("outputid"));
			String toPath = temp.attributeValue("node");

			XConnectionPointExpression point = null;
			for (int j = 0; j < outPoints.size(); j++) {
				XConnectionPointExpression tempPoint = outPoints.get(j);

				// 把输出的datapoint和对用的connectionPoint连接起来
				if (tempPoint.tosourceId == toId) {
					point = tempPoint;
					outPoints.remove(j);
					break;
				}
			}

			if (point == null) {
				throw new Exception("can not find the XConnectionPointExpression connect with targetDatapoint[outputid="
								+ toId + "] in expression[" + dmfConsId + "]");
			}

			dmfConsExpression.addOuts(point);
			// 设置出connectionPoint的fromExpression
			point.setFrom(dmfConsExpression);
			// 设置toColumn
			XDatasourceExpression toDatasource = (XDatasourceExpression) point
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			point.setToColumn(toColumn);
		}

		// Builds the fromValue -> toValue table. The loop stops at the first entry whose fromValue
		// is empty, so entries after it are dropped. For example, a->1, ""->x, b->2 yields {a=1}.
		// A fieldValue without fromValue throws a NullPointerException.
		HashMap valueMap = new HashMap();
		for (Element ele : fieldValues) {
			if (ele.attributeValue("fromValue").equals("")) {
				break;
			}
			String key = ele.attributeValue("fromValue");
			String value = ele.attributeValue("toValue");
			valueMap.put(key, value);

		}

		Lookup.generateMap(valueMap);

		this.expressions.add(dmfConsExpression);

	}

	/**
	 * 外部 jar
	 * @param expressionElement
	 * @throws Exception
	 */
	private void parseFunction_JarFunction(Element expressionElement) throws Exception {

		// Builds a call to an external jar method. The uuid, jarName, classname, method and
		// paramJson elements are required, since their text is read directly. Sources split into
		// the pos "0" context and parameter sources, which are index-aligned with their ids and
		// from paths.
		int jarFuncId = Integer.parseInt(expressionElement.attributeValue("id"));
		Integer.parseInt(expressionElement.attributeValue("type"));

		List<Element> sources = expressionElement.element("sources").elements(
				"datapoint");
		List<Element> targets = expressionElement.element("targets").elements(
				"datapoint");
		Element uuid = expressionElement.element("uuid");
		expressionElement.element("returnType");
		Element jarName = expressionElement.element("jarName");
		Element className = expressionElement.element("classname");
		Element method = expressionElement.element("method");
		Element paramJson = expressionElement.element("paramJson");
		List<Element> params = expressionElement.element("params").elements(
				"param");

		XJarExpression jarExpression = new XJarExpression();
		jarExpression.setJarName(jarName.getText());
		jarExpression.setParamJson(paramJson.getText());
		jarExpression.setClassName(className.getText());
		jarExpression.setMethodName(method.getText());
		jarExpression.setUuid(uuid.getText());

		// The class name is registered as soon as the element is parsed, before the datapoints are
		// wired.
		ExternalFunctionDeclare.generateDeclare(className.getText());
		// 获得参数集合

		jarExpression.setParams(params);

		Element contextEle = null;
		List<Element> paramEles = new ArrayList<Element>();
		XFunctionColumn contextColumn = null;
		ArrayList<XFunctionColumn> paramColumns = new ArrayList<XFunctionColumn>();
		String contextFromColumn = null;
		List<String> paramFromColumn = new ArrayList<String>();
		int contextId = -1;
		List<Integer> paramIds = new ArrayList<Integer>();
		// When the number of sources equals the number of params, one pass collects every
		// parameter source once, in source order. Otherwise the outer index selects the pos, so
		// parameters are collected in pos order 1, 2, 3…. A parameter source without a
		// node gets the empty path, which later means no from-column is looked up.
		for (int i = 0; i < sources.size(); i++) {
			for (int j = 0; j < sources.size(); j++) {
				Element temp = sources.get(j);
				if ("0".equals(temp.attributeValue("pos"))) {
					contextEle = temp;
					contextId = Integer.parseInt(temp.attributeValue("id"));
					contextFromColumn = temp.attributeValue("node");
				} else if (sources.size() == params.size()) {
					paramEles.add(temp);
					paramFromColumn.add(temp.attributeValue("node"));
					paramIds.add(Integer.parseInt(temp.attributeValue("id")));
				} else if (String.valueOf(i).equals(
						temp.attributeValue("pos"))) {
					paramEles.add(temp);

					if (temp.attributeValue("node") != null) {
						paramFromColumn.add(temp.attributeValue("node"));
					} else {
						paramFromColumn.add("");
					}
					paramIds.add(Integer.parseInt(temp.attributeValue("id")));
				}
			}
			if (sources.size() == params.size())
				break;

		}
		// The context is picked up again on every outer pass, with the same result. For example,
		// two sources (pos 0 id 3, pos 1 id 4) with two params finish after one pass and give
		// context 3 and param 4. Three sources with two params need all three passes to collect
		// ids 4 and 5 by pos.
		if (contextEle != null) {
			// 设置contextColumn

			String datasourceType = contextEle.attributeValue("datasourceType");
			contextColumn = new XFunctionColumn(datasourceType);
		}
		// paramColumns, paramIds and paramFromColumn share one index, so entry j of each describes
		// the same parameter source.
		for (int i = 0; i < paramIds.size(); i++) {
			if (paramEles.get(i) != null) {
				String datasourceType = paramEles.get(i).attributeValue(
						"datasourceType");

				paramColumns.add(new XFunctionColumn(datasourceType));
			}
		}

		// 设置函数
		jarExpression.setExprType(XExpression.EXPR_FUNCTION_JARFUNCTION);

		jarExpression.setParameters(paramColumns);

		List<XConnectionPointExpression> inpoints = this.getConnectionPoints(
				true, jarFuncId);
		for (int i = 0; i < inpoints.size(); i++) {
			XConnectionPointExpression point = inpoints.get(i);
			// 设置函数的in-conetxt
			jarExpression.addIns(point);
			point.setTo(jarExpression);

			// 设置context
			XDatasourceExpression fromDatasource = (XDatasourceExpression) point
					.getFrom();
			XDatasourceColumn fromColumn = null;
			// For a non-context point, each parameter with the same id is checked. Points coming
			// from a constant are skipped. The to column is set only for parameters of type
			// "datasource", and an empty path leaves the from column null. When several entries
			// match, the last one decides the from column.
			if (point.toId != contextId) {

				for (int j = 0; j < paramIds.size(); j++) {
					if (point.toId == paramIds.get(j)
							&& !(point.getFrom() instanceof XConstantExpression)) {
						if (paramColumns.get(j).getDatasourceType()
								.equals("datasource")) {
							point.setToColumn(paramColumns.get(j));
						}
						if (!paramFromColumn.get(j).equals("")) {
							fromColumn = fromDatasource
									.getColumnByPath(paramFromColumn.get(j));
						}
					}
				}
			} else {
				// The context point also takes the context column and the from column at the
				// context path.
				jarExpression.setContext(point);
				point.setToColumn(contextColumn);
				fromColumn = fromDatasource.getColumnByPath(contextFromColumn);

			}
			point.setFromColumn(fromColumn);
		}
		List<XConnectionPointExpression> outPoints = this.getConnectionPoints(
				false, jarFuncId);

		for (int i = 0; i < targets.size(); i++) {
			Element temp = targets.get(i);
			int toId = Integer.parseInt(temp.attributeValue("outputid"));
			String toPath = temp.attributeValue("node");

			XConnectionPointExpression point = null;
			for (int j = 0; j < outPoints.size(); j++) {
				XConnectionPointExpression tempPoint = outPoints.get(j);

				// 把输出的datapoint和对用的connectionPoint连接起来
				if (tempPoint.tosourceId == toId) {
					point = tempPoint;
					outPoints.remove(j);
					break;
				}
			}

			if (point == null) {
				throw new Exception("can not find the XConnectionPointExpression connect with targetDatapoint[outputid="
								+ toId + "] in expression[" + jarFuncId + "]");
			}

			jarExpression.addOuts(point);
			// 设置出connectionPoint的fromExpression
			point.setFrom(jarExpression);
			// 设置toColumn
			XDatasourceExpression toDatasource = (XDatasourceExpression) point
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			point.setToColumn(toColumn);
		}
		this.expressions.add(jarExpression);
	}

	/*
	 * 数据映射(DB)
	 */
	private void parseFunction_DataMappingFromDBExpression(
			Element expressionElement) throws Exception {
		// Builds a database data-mapping function with up to four inputs selected by pos: 0
		// context (required), 1 node, 2 source field and 3 target field. Each incoming point is
		// routed by comparing its toId with those datapoint ids, and targets are bound through
		// outputid.
		int dmfDBId = Integer.parseInt(expressionElement.attributeValue("id"));
		Integer.parseInt(expressionElement.attributeValue("type"));

		List<Element> sources = expressionElement.element("sources").elements(
				"datapoint");
		List<Element> targets = expressionElement.element("targets").elements(
				"datapoint");

		Element contextEle = null;
		Element nodeEle = null;
		Element sourceFieldEle = null;
		Element targetFieldEle = null;
		XFunctionColumn contextColumn = null;
		XFunctionColumn nodeColumn = null;
		XFunctionColumn sourceFieldColumn = null;
		XFunctionColumn targetFieldColumn = null;
		String contextFromColumn = null;
		String nodeFromColumn = null;
		String sourceFieldFromColumn = null;
		String targetFieldFromColumn = null;
		int contextId = -1;
		int nodeId = -1;
		int sourceFieldId = -1;
		int targetFieldId = -1;

		for (int i = 0; i < sources.size(); i++) {
			Element temp = sources.get(i);
			// The pos attribute is required on every source. Positions other than 0 to 3 are
			// ignored.
			if (temp.attributeValue("pos").equals("0")) {
				contextEle = temp;
				contextId = Integer.parseInt(temp.attributeValue("id"));
				contextFromColumn = temp.attributeValue("node");

			} else if (temp.attributeValue("pos").equals("1")) {
				nodeEle = temp;
				nodeId = Integer.parseInt(temp.attributeValue("id"));
				nodeFromColumn = temp.attributeValue("node");
			} else if (temp.attributeValue("pos").equals("2")) {
				sourceFieldEle = temp;
				sourceFieldId = Integer.parseInt(temp.attributeValue("id"));
				sourceFieldFromColumn = temp.attributeValue("node");
			} else if (temp.attributeValue("pos").equals("3")) {
				targetFieldEle = temp;
				targetFieldId = Integer.parseInt(temp.attributeValue("id"));
				targetFieldFromColumn = temp.attributeValue("node");
			}
		}

		if (contextEle != null) {
			// 设置contextColumn
			String datasourceType = contextEle
					.attributeValue("datasourceType");
			contextColumn = new XFunctionColumn(datasourceType);
		} else {
			throw new Exception("\"in-context\" of expression["
					+ dmfDBId + "]is not connect.");
		}
		if (nodeEle != null) {
			// 设置nodeColumn
			String datasourceType = nodeEle.attributeValue("datasourceType");
			nodeColumn = new XFunctionColumn(datasourceType);
		}
		if (sourceFieldEle != null) {
			// 设置sourceFieldColumn
			String datasourceType = sourceFieldEle
					.attributeValue("datasourceType");
			sourceFieldColumn = new XFunctionColumn(datasourceType);
		}
		if (targetFieldEle != null) {
			// 设置targetFieldColumn
			String datasourceType = targetFieldEle
					.attributeValue("datasourceType");
			targetFieldColumn = new XFunctionColumn(datasourceType);
		}

		// 设置函数
		XFunc_DataMappingFromDBExpression dmfDBExpression = new XFunc_DataMappingFromDBExpression();
		dmfDBExpression.setExprType(XExpression.EXPR_FUNCTION_DATAMAPPINGFROMDB);
		dmfDBExpression.setNode(nodeColumn);
		dmfDBExpression.setSourceField(sourceFieldColumn);
		dmfDBExpression.setTargetField(targetFieldColumn);

		List<XConnectionPointExpression> inpoints = this.getConnectionPoints(
				true, dmfDBId);
		for (int i = 0; i < inpoints.size(); i++) {
			XConnectionPointExpression point = inpoints.get(i);
			// 设置函数的in-conetxt
			dmfDBExpression.addIns(point);
			point.setTo(dmfDBExpression);
			// 设置context

			XDatasourceExpression fromDatasource = (XDatasourceExpression) point
					.getFrom();
			// A point matching none of the four ids stays in ins and keeps the expression as its
			// to side, but ends with a null from column and no to column.
			XDatasourceColumn fromColumn = null;
			if (point.toId == contextId) {
				dmfDBExpression.setContext(point);
				point.setToColumn(contextColumn);
				fromColumn = fromDatasource.getColumnByPath(contextFromColumn);

			} else if (point.toId == nodeId) {

				point.setToColumn(nodeColumn);
				fromColumn = fromDatasource.getColumnByPath(nodeFromColumn);
			} else if (point.toId == sourceFieldId) {
				point.setToColumn(sourceFieldColumn);
				fromColumn = fromDatasource
						.getColumnByPath(sourceFieldFromColumn);
			} else if (point.toId == targetFieldId) {
				point.setToColumn(targetFieldColumn);
				fromColumn = fromDatasource
						.getColumnByPath(targetFieldFromColumn);
			}

			point.setFromColumn(fromColumn);
		}

		List<XConnectionPointExpression> outPoints = this.getConnectionPoints(
				false, dmfDBId);

		for (int i = 0; i < targets.size(); i++) {
			Element temp = targets.get(i);
			int toId = Integer.parseInt(temp.attributeValue("outputid"));
			String toPath = temp.attributeValue("node");

			XConnectionPointExpression point = null;
			for (int j = 0; j < outPoints.size(); j++) {
				XConnectionPointExpression tempPoint = outPoints.get(j);

				// 把输出的datapoint和对用的connectionPoint连接起来
				if (tempPoint.tosourceId == toId) {
					point = tempPoint;
					outPoints.remove(j);
					break;
				}
			}

			if (point == null) {
				throw new Exception("can not find the XConnectionPointExpression connect with targetDatapoint[outputid="
								+ toId + "] in expression[" + dmfDBId + "]");
			}

			dmfDBExpression.addOuts(point);
			// 设置出connectionPoint的fromExpression
			point.setFrom(dmfDBExpression);
			// 设置toColumn
			XDatasourceExpression toDatasource = (XDatasourceExpression) point
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			point.setToColumn(toColumn);
		}

		this.expressions.add(dmfDBExpression);
	}

	/*
	 * 基础函数，exprType为表达式类型
	 */
	private void parseFunction_BaseExprssion(Element expressionElement,
                                           int exprType) throws Exception {
		// Shared by average, count, min, max and sum. The caller passes the XExpression type, and
		// the element's own type attribute only chose the branch. Sources pos "0" and "1" give
		// context and node, and targets are bound through outputid.
		int expreId = Integer.parseInt(expressionElement.attributeValue("id"));
		Integer.parseInt(expressionElement.attributeValue("type"));

		List<Element> sources = expressionElement.element("sources").elements(
				"datapoint");
		List<Element> targets = expressionElement.element("targets").elements(
				"datapoint");

		Element contextEle = null;
		Element nodeEle = null;
		XFunctionColumn contextColumn = null;
		XFunctionColumn nodeColumn = null;
		String contextFromColumn = null;
		String nodeFromColumn = null;
		int contextId = -1;
		int nodeId = -1;

		for (int i = 0; i < sources.size(); i++) {
			Element temp = sources.get(i);
			if (temp.attributeValue("pos").equals("0")) {
				contextEle = temp;
				contextId = Integer.parseInt(temp.attributeValue("id"));
				contextFromColumn = temp.attributeValue("node");

			} else if (temp.attributeValue("pos").equals("1")) {
				nodeEle = temp;
				nodeId = Integer.parseInt(temp.attributeValue("id"));
				nodeFromColumn = temp.attributeValue("node");
			}
		}
		if (contextEle != null) {
			// 设置contextColumn
			String datasourceType = contextEle
					.attributeValue("datasourceType");
			contextColumn = new XFunctionColumn(datasourceType);
		} else {
			throw new Exception("\"in-context\" of expression["
					+ expreId + "]is not connect.");
		}
		if (nodeEle != null) {
			// 设置nodeColumn
			String datasourceType = nodeEle.attributeValue("datasourceType");
			nodeColumn = new XFunctionColumn(datasourceType);
		}

		// 设置函数
		XFunc_BaseExpression exprExpression = new XFunc_BaseExpression();
		exprExpression.setExprType(exprType);

		exprExpression.setNode(nodeColumn);

		List<XConnectionPointExpression> inpoints = this.getConnectionPoints(
				true, expreId);

		// Only the context and node points are added and wired. Other points aimed at this
		// function keep their previous to side.
		for (int i = 0; i < inpoints.size(); i++) {
			XConnectionPointExpression point = inpoints.get(i);
			// 设置函数的in-conetxt
			if (contextId == point.toId) {
				exprExpression.addIns(point);
				exprExpression.setContext(point);
				point.setTo(exprExpression);
				// 设置context
				point.setToColumn(contextColumn);

				XDatasourceExpression fromDatasource = (XDatasourceExpression) point
						.getFrom();
				XDatasourceColumn fromColumn = fromDatasource
						.getColumnByPath(contextFromColumn);
				point.setFromColumn(fromColumn);

			} else if (point.toId == nodeId) {
				exprExpression.addIns(point);
				point.setTo(exprExpression);

				point.setToColumn(nodeColumn);
				XDatasourceExpression fromDatasource = (XDatasourceExpression) point
						.getFrom();
				XDatasourceColumn fromColumn = fromDatasource
						.getColumnByPath(nodeFromColumn);
				point.setFromColumn(fromColumn);
			}

		}
		List<XConnectionPointExpression> outpoints = this
				.getConnectionPoints(false, expreId);

		for (int i = 0; i < targets.size(); i++) {
			Element temp = targets.get(i);

			int toId = Integer.parseInt(temp.attributeValue("outputid"));
			String toPath = temp.attributeValue("node");

			XConnectionPointExpression point = null;

			for (int j = 0; j < outpoints.size(); j++) {
				XConnectionPointExpression tempPoint = outpoints.get(j);

				if (tempPoint.tosourceId == toId) {
					point = tempPoint;
					outpoints.remove(j);
					break;
				}
			}
			if (point == null) {
				throw new Exception("can not find the XConnectionPointExpression connect with targetDatapoint[outputid="
								+ toId + "] in expression[" + expreId + "]");
			}

			exprExpression.addOuts(point);
			// 出结果
			point.setFrom(exprExpression);
			XDatasourceExpression toSource = (XDatasourceExpression) point
					.getTo();

			XDatasourceColumn toColumn = toSource.getColumnByPath(toPath);
			point.setToColumn(toColumn);

		}
		this.expressions.add(exprExpression);
	}

	/*
	 * 解析合并
	 */
	private void parseMerge(Element mergeElement) throws Exception {
		// Builds a merge. Every left arrow must match a source datapoint by id, or parsing aborts.
		// Each matched datapoint becomes a merge column with its path, and the element's type is
		// translated by getExpressionType.
		int exprId = Integer.parseInt(mergeElement.attributeValue("id"));
		int type = Integer.parseInt(mergeElement.attributeValue("type"));

		List<Element> leftArrows = mergeElement.element("GUI")
				.element("arrows").elements("leftArrow");

		List<Element> sources = mergeElement.element("sources").elements(
				"datapoint");
		Element target = mergeElement.element("targets").element("datapoint");

		ArrayList<XMergeColumn> columns = new ArrayList<XMergeColumn>();
		Hashtable<Integer, XMergeColumn> id_Column = new Hashtable<Integer, XMergeColumn>();
		Hashtable<XMergeColumn, String> column_Path = new Hashtable<XMergeColumn, String>();

		for (int i = 0; i < leftArrows.size(); i++) {
			Element oneArrow = leftArrows.get(i);
			int arrowid = Integer.parseInt(oneArrow.attributeValue("arrowid"));
			Element currentColumn = null;

			for (int j = 0; j < sources.size(); j++) {
				Element oneSource = sources.get(j);

				if (Integer.parseInt(oneSource.attributeValue("id")) == arrowid) {
					currentColumn = oneSource;
					break;
				}
			}

			if (currentColumn != null) {
				String path = currentColumn.attributeValue("node");
				String datasourceType = currentColumn
						.attributeValue("datasourceType");
				XMergeColumn oneColumn = new XMergeColumn(datasourceType);
				columns.add(oneColumn);

				id_Column.put(arrowid, oneColumn);
				column_Path.put(oneColumn, path);
			} else {
				throw new Exception(
						"one column of MergeOperation has not connected with datasource.");
			}
		}

		int exprType = this.getExpressionType(type);
		XMergeExpression mergeExpression = new XMergeExpression();
		mergeExpression.setExprType(exprType);
		mergeExpression.setMergeFields(columns);

		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);
			mergeExpression.addIns(onePoint);
			onePoint.setTo(mergeExpression);

			// toId picks the merge column that was created for the arrow with that id. The
			// column's path then picks the from column in the upstream datasource.
			XMergeColumn toColumn = id_Column.get(onePoint.toId);
			onePoint.setToColumn(toColumn);

			XDatasourceExpression datasource = (XDatasourceExpression) onePoint
					.getFrom();

			String path = column_Path.get(toColumn);
			XDatasourceColumn fromColumn = datasource.getColumnByPath(path);
			onePoint.setFromColumn(fromColumn);
		}

		List<XConnectionPointExpression> outs = this
				.getConnectionPoints(false, exprId);

		// A merge must have exactly one outgoing point. The first target datapoint gives the path
		// of the result column.
		if (outs.size() == 1) {

			XConnectionPointExpression outPoint = outs.get(0);
			mergeExpression.addOuts(outPoint);
			outPoint.setFrom(mergeExpression);

			String path = target.attributeValue("node");
			XDatasourceExpression toDatasource = (XDatasourceExpression) outPoint
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(path);
			outPoint.setToColumn(toColumn);

			this.expressions.add(mergeExpression);
		} else {
			throw new Exception("The outputDS of mergeOperation["
					+ mergeExpression + "] must have only one resultDS.");
		}

	}

	/*
	 * 解析排序
	 */
	private void parseOrder(Element orderElement) throws Exception {
		// Builds an order operation. The number of left arrows bounds which positions are probed.
		// Position 0 is the sort node, and each later position k takes its direction from the
		// condition with pos k-1. The expression type is fixed to EXPR_ORDER, not derived from the
		// element's type.
		int exprId = Integer.parseInt(orderElement.attributeValue("id"));
		Integer.parseInt(orderElement.attributeValue("type"));

		List<Element> leftArrows = orderElement.element("GUI")
				.element("arrows").elements("leftArrow");
		orderElement.element("GUI")
				.element("arrows").elements("rightArrow");

		List<Element> sources = orderElement.element("sources").elements(
				"datapoint");
		List<Element> targets = orderElement.element("targets").elements(
				"datapoint");
		List<Element> conditions = orderElement.element("conditions")
				.elements("condition");

		XOrderColumn sortNode = null;
		ArrayList<XOrderColumn> sortColumns = new ArrayList<XOrderColumn>();
		Hashtable<Integer, XOrderColumn> id_Column = new Hashtable<Integer, XOrderColumn>();
		Hashtable<XOrderColumn, String> column_Path = new Hashtable<XOrderColumn, String>();

		for (int i = 0; i < leftArrows.size(); i++) {

			String pos = i + "";
			Element currentElement = null;
			// 查找该pos的sourceElement
			for (int j = 0; j < sources.size(); j++) {
				Element oneSource = sources.get(j);
				if (pos.equals(oneSource.attributeValue("pos"))) {
					currentElement = oneSource;
					break;
				}
			}

			// A position without a source datapoint is skipped. Only the first datapoint found for
			// each pos is used.
			if (currentElement != null) {
				int id = Integer.parseInt(currentElement.attributeValue("id"));
				String path = currentElement.attributeValue("node");
				if (pos.equals("0")) {
					String datasourceType = currentElement
							.attributeValue("datasourceType");
					sortNode = new XOrderColumn(datasourceType);
					id_Column.put(id, sortNode);
					column_Path.put(sortNode, path);

				} else {
					Element currentCondition = null;

					for (int j = 0; j < conditions.size(); j++) {
						Element condition = conditions.get(j);
						int conditionPos = Integer.parseInt(pos) - 1;
						if (Integer.parseInt(condition.attributeValue("pos")) == conditionPos) {
							currentCondition = condition;
							break;
						}
					}

					// The condition for the position must exist, or a NullPointerException is
					// thrown. For example, source pos 2 uses condition pos 1. Only
					// MAT.ASCENDINGSORT gives an ascending column, and every other code sorts
					// descending.
					int conditionType = Integer.parseInt(currentCondition
							.attributeValue("type"));
					boolean isAscending = (conditionType == MAT.ASCENDINGSORT);
					String datasourceType = currentElement
							.attributeValue("datasourceType");
					XOrderColumn sortColumn = new XOrderColumn(datasourceType,
							isAscending);
					sortColumns.add(sortColumn);
					id_Column.put(id, sortColumn);
					column_Path.put(sortColumn, path);
				}
			}
		}

		XOrderExpression orderExpression = new XOrderExpression();
		orderExpression.setExprType(XExpression.EXPR_ORDER);
		orderExpression.setSortFields(sortColumns);
		orderExpression.setSortNode(sortNode);

		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);
			XOrderColumn toColumn = id_Column.get(onePoint.toId);

			// The point aimed at the sort node becomes the context. Every point, including that
			// one, is also added to ins.
			if (toColumn == sortNode) {
				orderExpression.setContext(onePoint);
			}

			orderExpression.addIns(onePoint);

			onePoint.setTo(orderExpression);
			onePoint.setToColumn(toColumn);

			String fromPath = column_Path.get(toColumn);
			XDatasourceExpression fromDatasource = (XDatasourceExpression) onePoint
					.getFrom();

			XDatasourceColumn fromColumn = fromDatasource
					.getColumnByPath(fromPath);
			onePoint.setFromColumn(fromColumn);

		}

		List<XConnectionPointExpression> outs = this.getConnectionPoints(false,
				exprId);
		if (outs.size() == 1) {
			XConnectionPointExpression outPoint = outs.get(0);
			orderExpression.addOuts(outPoint);
			outPoint.setFrom(orderExpression);

			String toPath = targets.get(0).attributeValue("node");

			XDatasourceExpression toDatasource = (XDatasourceExpression) outPoint
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);
			outPoint.setToColumn(toColumn);
			this.expressions.add(orderExpression);
		} else {
			throw new Exception("The outputDS of orderOperation[" + orderExpression + "] must have only one resultDS.");
		}
	}

	/*
	 * 解析反分组
	 */
	private void parseUngroup(Element ungroupElement) throws Exception {
		// Builds an ungroup. Sources are bucketed by pos as in parseGroup, with pos 0 as the
		// ungroup node. The sameLevel and targetLevel datapoint texts are passed on as plain
		// string lists. Exactly one outgoing point is required.
		int exprId = Integer.parseInt(ungroupElement.attributeValue("id"));
		int type = Integer.parseInt(ungroupElement.attributeValue("type"));

		List<Element> sources = ungroupElement.element("sources").elements(
				"datapoint");
		List<Element> targets = ungroupElement.element("targets").elements(
				"datapoint");

		List<Element> sameLevel = ungroupElement.element("sameLevel").elements(
				"datapoint");
		List<Element> targetLevelele = ungroupElement.element("targetLevel")
				.elements("datapoint");

		List<String> targetLevels = new ArrayList<String>();
		for (Element ele : targetLevelele) {
			targetLevels.add(ele.getText());
		}

		ArrayList<XUngroupColumn> columns = new ArrayList<XUngroupColumn>();
		ArrayList<String> unColumns = new ArrayList<String>();

		Hashtable<Integer, XUngroupColumn> id_Column = new Hashtable<Integer, XUngroupColumn>();
		Hashtable<XUngroupColumn, List<String>> column_Path = new Hashtable<XUngroupColumn, List<String>>();
		XUngroupColumn ungroupNode = null;
		for (int i = 0; i < sources.size(); i++) {
			String pos = i + "";

			XUngroupColumn currentColumn = null;
			List<String> paths = new Vector<String>();
			for (int j = 0; j < sources.size(); j++) {
				Element temp = sources.get(j);
				if (pos.equals(temp.attributeValue("pos"))) {
					int id = Integer.parseInt(temp.attributeValue("id"));
					String fromPath = temp.attributeValue("node");
					String datasourceType = temp
							.attributeValue("datasourceType");
					// Only the first datapoint of each pos creates the column and maps its id.
					// Later ones with the same pos only add their paths.
					if (currentColumn == null) {
						currentColumn = new XUngroupColumn(datasourceType);
						id_Column.put(id, currentColumn);
						if (pos.equals("0")) {
							ungroupNode = currentColumn;
						} else {
							columns.add(currentColumn);
						}
					}
					paths.add(fromPath);
				}
			}
			if (currentColumn != null) {
				column_Path.put(currentColumn, paths);
			}
		}
		for (Element ele : sameLevel) {
			unColumns.add(ele.getText());
		}

		int exprType = this.getExpressionType(type);
		XUngroupExpression ungroupExpression = new XUngroupExpression();
		ungroupExpression.setExprType(exprType);
		ungroupExpression.setTargetLevel(targetLevels);
		ungroupExpression.setUngroupNode(ungroupNode);
		ungroupExpression.setUngroupFields(columns);
		ungroupExpression.setUnDoGroupFields(unColumns);

		List<XConnectionPointExpression> inPoints = this
				.getConnectionPoints(true, exprId);
		for (int i = 0; i < inPoints.size(); i++) {
			XConnectionPointExpression onePoint = inPoints.get(i);

			ungroupExpression.addIns(onePoint);
			onePoint.setTo(ungroupExpression);

			XUngroupColumn toColumn = id_Column.get(onePoint.toId);

			if (toColumn == ungroupNode) {
				ungroupExpression.setContext(onePoint);
			}
			onePoint.setToColumn(toColumn);

			// Each incoming point consumes the next path of its column, in connection-point order,
			// as in parseGroup.
			String fromPath = column_Path.get(toColumn).remove(0);
			XDatasourceExpression fromDatasource = (XDatasourceExpression) onePoint
					.getFrom();
			XDatasourceColumn fromColumn = fromDatasource
					.getColumnByPath(fromPath);
			onePoint.setFromColumn(fromColumn);
		}

		List<XConnectionPointExpression> outs = this.getConnectionPoints(false,
				exprId);
		if (outs.size() == 1) {
			XConnectionPointExpression toPoint = outs.get(0);
			Element target = targets.get(0);
			String toPath = target.attributeValue("node");

			toPoint.setFrom(ungroupExpression);
			ungroupExpression.addOuts(toPoint);

			XDatasourceExpression toDatasource = (XDatasourceExpression) toPoint
					.getTo();
			XDatasourceColumn toColumn = toDatasource.getColumnByPath(toPath);

			toPoint.setToColumn(toColumn);
			this.expressions.add(ungroupExpression);

		} else {
			throw new Exception(
					"The outputDS of ungroupOperation[" + ungroupExpression
							+ "] must have only one resultDS.");
		}

	}

	/*
	 * 解析输出数据
	 */
    private void parseOutput(Element outputs) throws Exception {
        // Iterates every child element of outputs, whatever its name, and builds plain output
        // datasources. Mapping and relational outputs are skipped, because parseMapping and
        // parseExportDB build those.
        Iterator<Element> iter = outputs.elementIterator();
        while (iter.hasNext()) {
            Element oneOutput = iter.next();
            int exprId = Integer.parseInt(oneOutput.attributeValue("id"));
            int outputType = Integer.parseInt(oneOutput.attributeValue("type"));

            // 如果为导出数据库，并不在out表里生成数据
            if (outputType == MAT.OUTPUT_MAPPING ||
                    outputType == MAT.OUTPUT_RDB) {
                continue;
            }

            String expressionName = oneOutput.attributeValue("name");

            // Get the schema node of output
            Element schema = oneOutput.element("schema");
            String filePath = oneOutput.elementText("filepath");

            List<Element> treeItems = null;

            // 获取不到treeItems时抛出异常
            try {
            	// The catch turns a missing GUI or treeItems element into an exception that names
            	// the output.
            	treeItems = oneOutput.element("GUI").element("treeItems").elements("treeItem");
            }catch (Exception e) {

                throw new Exception("can not find the element['treeItems'] in output["
                        + expressionName + "]");
			}


            // Every output built here is given output type 1, whatever its type attribute said.
            outputType = 1;

			ArrayList<XDatasourceColumn> outputColumns = new ArrayList<XDatasourceColumn>();

			for (int num = 0; num < treeItems.size(); num++) {
				Element item = treeItems.get(num);

				String type = item.attributeValue("type");

				String name = null;
				String path = null;

				boolean isNode = true;
				boolean isLeaf = false;

				String leafNode = item.attributeValue("isLeaf");
				// isLeaf is required on each tree item, and only "true" marks a leaf.
				if (leafNode.equals("true")) {
					isLeaf = true;
				}

				name = item.attributeValue("nodeName");
				path = item.attributeValue("nodePath");

				if (name == null) {
					isNode = false;
					name = item.attributeValue("attributeName");
					path = item.attributeValue("attributePath");
				}

				XDatasourceColumn oneColumn = new XDatasourceColumn(isNode, name, path, type, isLeaf);

				if (name != null) {
					String namespace = item.attributeValue("namespace");
					if (namespace != null) {
						Namespace ns = SchemaManager.parseNamespace(namespace);
						oneColumn.setNamespacePrefix(ns.namespacePrefix);
						oneColumn.setNamespaceURL(ns.namespaceURL);
					}
					String schemaLocation = item.attributeValue("schemaLocation");
					if (schemaLocation != null) {
						SchemaLocation sl = SchemaManager.parseSchemaLocation(schemaLocation);
						oneColumn.setSchemaLocation(sl.schemaLocationURL);
					}
				}

				outputColumns.add(oneColumn);
			}

			XOutputDatasourceExpression outputExpression = new XOutputDatasourceExpression();
			outputExpression.setExprType(XExpression.EXPR_DATASOURCE);
			outputExpression.setOutputType(outputType);
			outputExpression.setFields(outputColumns);
			outputExpression.setSchema(schema.asXML());
			outputExpression.setName(expressionName);
			outputExpression.setFilePath(filePath);

			// An output is wired on both sides: incoming points make it their to expression, and
			// outgoing points let it feed later expressions.
			List<XConnectionPointExpression> inPoints = this.getConnectionPoints(true, exprId);
			for (int i = 0; i < inPoints.size(); i++) {
				XConnectionPointExpression onePoint = inPoints.get(i);
				outputExpression.addIns(onePoint);
				onePoint.setTo(outputExpression);
			}

			List<XConnectionPointExpression> outPoints = this.getConnectionPoints(false,
					exprId);
			for (int i = 0; i < outPoints.size(); i++) {
				XConnectionPointExpression onePoint = outPoints.get(i);
				outputExpression.addOuts(onePoint);
				onePoint.setFrom(outputExpression);
			}

			this.expressions.add(outputExpression);
		}
	}

	/*
	 * 解析导出数据库的标签
	 */
	private void parseExportDB(Element outputs) {

		// Only output elements whose type is MAT.OUTPUT_RDB are handled. Each becomes an
		// XExportDBExpression whose columns follow the tree items and whose incoming points are
		// resolved through mappinginfo entries.
		List<Element> outputElements = outputs.elements("output");

		Iterator<Element> iter_output = outputElements.iterator();

		while (iter_output.hasNext()) {
			Element oneOutput = iter_output.next();
			int exprType = Integer.parseInt(oneOutput.attributeValue("type"));

			if (exprType == MAT.OUTPUT_RDB) {

				int exprId = Integer
						.parseInt(oneOutput.attributeValue("id"));

				String name = oneOutput.attributeValue("name");

				// Get the treeItems of output
				List<Element> treeItems = oneOutput.element("GUI")
						.element("treeItems").elements("treeItem");

				// Get the schema node of output
				Element schemaElement = oneOutput.element("schema");

				// Get the mappinginfos node of output
				List<Element> mappinginfos = oneOutput.element("mappinginfos")
						.elements("mappinginfo");

				// Get the connectionName
				String connectionName = oneOutput
						.elementText("connectionName");

				// Get the userName
				String username = oneOutput.elementText("userName");

				// Get the password
				String password = oneOutput.elementText("password");

				// Get the dbName
				String dbName = oneOutput.elementText("dbName");

				// Get the tableNames
				String tableName = oneOutput.elementText("tableNames");

				// Get the url
				String url = oneOutput.elementText("url");

				// Get the uuid
				String uuid = oneOutput.elementText("uuid");

				// Get the driveClass
				String driveClass = oneOutput.elementText("driverClass");

				// Get the errorChoice
				String errorChoice = oneOutput.elementText("errorChoice");

				// Get the outputMethod
				String outputMethod = oneOutput.elementText("outputMethod");

				// Get the outputKeyInfo
				List<Element> tableElements = oneOutput
						.element("outputKeyInfo").elements("table");

				exprType = XExpression.EXPR_EXPORT_RDB;

				ArrayList<XExportDBColumn> columns = new ArrayList<XExportDBColumn>();

				// Each tree item looks up the mappinginfo whose "to" equals its arrowid. Without a
				// match, the column is filled with "unknown" for name, type and path. With a
				// match, the name is the text after the last slash of tonode. For example,
				// "/root/row/price" gives "price", and "price" stays "price".
				for (int num = 0; num < treeItems.size(); num++) {
					Element item = treeItems.get(num);

					int arrowid = Integer.parseInt(item
							.attributeValue("arrowid"));
					Element mappinginfo = null;

					Iterator<Element> iter = mappinginfos.iterator();
					while (iter.hasNext()) {
						Element tempElement = iter.next();
						int to = Integer.parseInt(tempElement
								.attributeValue("to"));
						if (arrowid == to) {
							mappinginfo = tempElement;
							break;
						}
					}
					if (mappinginfo == null) {
						XExportDBColumn unknownColumn = new XExportDBColumn(
								"unknown", "unknown", "unknown");
						columns.add(unknownColumn);
					} else {
						String item_tonode = mappinginfo
								.attributeValue("tonode");
						String item_type = mappinginfo.attributeValue("type");
						String item_name;
						if (-1 == item_tonode.lastIndexOf('/')) {
							item_name = item_tonode;
						} else {
							item_name = item_tonode.substring(item_tonode
									.lastIndexOf('/') + 1);
						}
						XExportDBColumn oneExportColumn = new XExportDBColumn(
								item_name, item_type, item_tonode);
						columns.add(oneExportColumn);
					}
				}

				// Table names come from the tableName attributes of outputKeyInfo/table, in
				// document order. A missing outputKeyInfo element throws a NullPointerException
				// above.
				String[] array_tableName = new String[tableElements.size()];
				for (int i = 0; i < tableElements.size(); i++) {
					Element tempElement = tableElements.get(i);
					array_tableName[i] = tempElement
							.attributeValue("tableName");
				}

				// 针对Export Output
				XExportDBExpression exportExpression = new XExportDBExpression();
				exportExpression.setExprType(exprType);
				exportExpression.setName(name);
				exportExpression.setSchema(schemaElement.asXML());
				exportExpression.setFields(columns);
				exportExpression.setConnectionName(connectionName);
				exportExpression.setUsername(username);
				exportExpression.setPasswd(password);
				exportExpression.setDbName(dbName);
				exportExpression.setTableName(tableName);
				exportExpression.setUrl(url);
				exportExpression.setUuid(uuid);
				exportExpression.setDriverClass(driveClass);
				exportExpression.setErrorChoice(errorChoice);
				exportExpression.setOutputMethod(outputMethod);
				exportExpression.setArray_tableName(array_tableName);

				List<XConnectionPointExpression> inPoints = this
						.getConnectionPoints(true, exprId);
				// Each incoming point needs a mappinginfo with a matching "to". Without one,
				// reading fromnode throws a NullPointerException. The from column is resolved in
				// the upstream datasource and the to column in this export's own columns.
				for (int i = 0; i < inPoints.size(); i++) {
					XConnectionPointExpression onePoint = inPoints.get(i);

					Element currentMappinginfo = null;
					Iterator<Element> iter = mappinginfos.iterator();
					while (iter.hasNext()) {
						Element e = iter.next();
						int to = Integer.parseInt(e.attributeValue("to"));
						if (to == onePoint.toId) {
							currentMappinginfo = e;
							break;
						}
					}

					String fromPath = currentMappinginfo
							.attributeValue("fromnode");
					String toPath = currentMappinginfo
							.attributeValue("tonode");

					exportExpression.addIns(onePoint);
					onePoint.setTo(exportExpression);

					XDatasourceExpression fromDatasource = (XDatasourceExpression) onePoint
							.getFrom();

					XColumn fromColumn = fromDatasource
							.getColumnByPath(fromPath);
					onePoint.setFromColumn(fromColumn);

					XColumn toColumn = exportExpression
							.getColumnByPath(toPath);
					onePoint.setToColumn(toColumn);

				}
				// The first incoming point, in transition order, becomes the context. An export
				// with no incoming points throws an IndexOutOfBoundsException here and is not
				// added.
				exportExpression.setContext(inPoints.get(0));
				this.expressions.add(exportExpression);
			} else {
				continue;
			}

		}

	}

	/*
	 * 解析ConnectionPoint
	 */
	private void parseConnectionPoint() {
		// Transitions are collected from anywhere in the document. id, type, from, fromsource, to
		// and tosource must all be numeric, or Integer.parseInt aborts parsing. In the parsers,
		// fromsourceId and tosourceId are compared with expression ids, and toId with datapoint or
		// arrow ids on the receiving expression.
		List<Element> transition = rootElement.selectNodes("//transition");

		for (int i = 0; i < transition.size(); i++) {
			Element trans = transition.get(i);
			int exprId = Integer.parseInt(trans.attributeValue("id"));
			Integer.parseInt(trans.attributeValue("type"));

			int fromId = Integer.parseInt(trans.elementText("from"));
			int fromsourceId = Integer.parseInt(trans.elementText("fromsource"));
			int toId = Integer.parseInt(trans.elementText("to"));
			int tosourceId = Integer.parseInt(trans.elementText("tosource"));

			XConnectionPointExpression connectionPoint = new XConnectionPointExpression(
					exprId, fromId, fromsourceId, toId, tosourceId);

			this.connectionPoints.add(connectionPoint);
		}
	}

	/*
	 * 在ConnectionPointList获取对应的ConnectionPoint传入参数的效用为：在ConnectionPoint中查找dp的id
	 */
	private List<XConnectionPointExpression> getConnectionPoints(
			boolean isInput, int id) {
		// Returns a new Vector on each call, so callers may remove entries without touching the
		// shared list. isInput=true selects the points whose tosourceId equals id, and false those
		// whose fromsourceId equals id. For example, transitions 3->9 and 9->4 give [3->9] for
		// (true, 9) and [9->4] for (false, 9). No match gives an empty list.
		List<XConnectionPointExpression> points = new Vector<XConnectionPointExpression>();
		for (int i = 0; i < this.connectionPoints.size(); i++) {
			XConnectionPointExpression point = this.connectionPoints.get(i);
			if (isInput) {
				if (id == point.tosourceId) {
					points.add(point);
				}
			} else {
				if (id == point.fromsourceId) {
					points.add(point);
				}
			}
		}
		return points;
	}

	/*
	 * 获取数据源Schema路径
	 */
	private Hashtable<String, String> parseDatasourceSchema(Element schemaElement) throws Exception {
		Element outputElement = schemaElement.getParent();

		Integer.parseInt(outputElement.attributeValue("type"));

		Element xsSchemaElement = schemaElement.element("schema");

		org.jdom.Document schemaDoc = XMLUtils.getDocumentFromText(xsSchemaElement.asXML());


		// 获得一个Schema的Document
		XSDName n = new XSDName("xsi", "schema");
		XSDSchema schema = new XSDSchema(n, schemaDoc.getRootElement());

		Document emptyDoc = parseXml(schema.getEmptyXML());

		Element rootElement = emptyDoc.getRootElement();

		List<Element> allElements = rootElement.selectNodes("//*");

		Hashtable<String, String> paths = new Hashtable<String, String>();

		for (int i = 0; i < allElements.size(); i++) {
			Element e = allElements.get(i);

			String name = e.getName();

			String path = e.getPath();

			path = path.substring(0, path.length() - 1);

			paths.put(name, path);

			List<Attribute> attrs = e.attributes();

			for (int j = 0; j < attrs.size(); j++) {
				Attribute attr = attrs.get(j);

				String attrName = attr.getName();

				attr.getPath();

				paths.put(attrName, path + "/" + attrName);
			}
		}

		return paths;
	}

	/*
	 * 遍历整个流程
	 */
	private void traversFlow() {

		// Runs after all wiring, because setNextExpression relies on the ins and outs filled in by
		// the parsers. Datasource expressions are skipped, except mappings; every other expression
		// is linked.
		for (int i = 0; i < this.expressions.size(); i++) {
			XExpression oneExpression = this.expressions.get(i);
			if (oneExpression instanceof XDatasourceExpression) {

				// 数据源表达式中只有组装需要连接下一个表达式
				if (oneExpression instanceof XMappingExpression) {

					oneExpression.setNextExpression();
				}

			} else {

				oneExpression.setNextExpression();
			}
		}

	}

	/*
	 * 转换类型
	 */
	private int getExpressionType(int type) throws Exception {
		// Translates a flow-file operation code into the matching XExpression type constant. It is
		// used by group, join, merge, ungroup and mapping. An unknown code throws an exception
		// that names it, so a new operation code must be added here.
		int exprType = 0;
		switch (type) {
		case MAT.EASYMERGE:
			exprType = XExpression.EXPR_EASYMERGE;
			break;
		case MAT.ISOSTRUCTUREMERGE:
			exprType = XExpression.EXPR_ISOSTRUCTUREMERGE;
			break;
		case MAT.JOIN:
			exprType = XExpression.EXPR_JOIN;
			break;
		case MAT.JOIN_NESTED:
			exprType = XExpression.EXPR_JOIN_NESTED;
			break;
		case MAT.GROUP_SEQUENCE:
			exprType = XExpression.EXPR_SEQUENCEGROUP;
			break;
		case MAT.GROUP_COMPOSE:
			exprType = XExpression.EXPR_COMPOSEGROUP;
			break;
		case MAT.UNGROUP:
			exprType = XExpression.EXPR_UNGROUP;
			break;
		case MAT.MAPPING:
			exprType = XExpression.EXPR_MAPPING;
			break;
		case MAT.MAPPING_WITHFUNCTION:
			exprType = XExpression.EXPR_MAPPING_FUNCTION;
			break;
		case MAT.EXPRESSION:
			exprType = XExpression.EXPR_FUNCTION_EXPRESSION;
			break;
		default:
			throw new Exception("the type " + type + " can not be identified.");
		}

		return exprType;
	}

	/*
	 * 获取数据源类型
	 */
	private int getDatasourceType(int type) throws Exception {
		// Translates the codes of file-based inputs into XDatasourceExpression constants.
		// Relational inputs never reach this method, because parseDatasource resolves them through
		// MAT.getDBType.
		int datasourceType = 0;
		switch (type) {
		case MAT.CSV:
			datasourceType = XDatasourceExpression.DATA_CSV;
			break;
		case MAT.XML:
			datasourceType = XDatasourceExpression.DATA_XML;
			break;
		case MAT.EXCEL:
			datasourceType = XDatasourceExpression.DATA_EXCEL;
			break;
		case MAT.CONST:
			datasourceType = XDatasourceExpression.DATA_CONST;
			break;
		default:
			throw new Exception("the type " + type + " can not be identified.");
		}
		return datasourceType;
	}

	/*
	 * 转换筛选类型
	 */
	private int getConditionType(int type) throws Exception {
		// Converts filter and join condition codes into the integer type passed to
		// XConditionExpression. Join codes are accepted here too, because parseJoin routes its
		// condition through this method. Any other code throws.
		int conditionType = 0;
		switch (type) {
		case MAT.CONDITIONFILTER:
			conditionType = 3;
			break;
		case MAT.ORDINALFILTER:
			conditionType = 4;
			break;
		case MAT.JOIN:
			conditionType = 1;
			break;
		case MAT.JOIN_NESTED:
			conditionType = 2;
			break;
		default:
			throw new Exception("the type " + type + " can not be identified.");
		}
		return conditionType;
	}

	@Override
	public String toString() {
		// Prints the class name, the identity hash in hex, the info and the numbered expressions,
		// with each entry on its own line. info must already be set by makeXBusQueryExpression.
		StringBuffer sb = new StringBuffer();
		sb.append("{classname:");
		sb.append(this.getClass().getName());
		sb.append("\n");

		sb.append(", hashcode:");
		sb.append(Integer.toHexString(this.hashCode()));
		sb.append("\n");

		sb.append(", info:");
		sb.append(this.info.toString());
		sb.append("\n");

		sb.append(",expressions:{");

		if (this.expressions.size() > 0) {
			sb.append("0:");
			sb.append(this.expressions.get(0).toString());
		}
		sb.append("\n");
		for (int i = 1; i < this.expressions.size(); i++) {

			sb.append(", " + i + ":");

			sb.append(this.expressions.get(i).toString());
			sb.append("\n");
		}
		sb.append("}");
		sb.append("\n");

		sb.append("}");
		return sb.toString();

	}

	public static void main(String[] args) {

		// Reads a sample flow from a path relative to the working directory and prints the XQuery
		// generated from it, using a default configuration.
		StringBuffer sb = new StringBuffer();

		try {

			File file = new File("files/ws1.xmt");
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String tempString = null;

			// readLine drops the line breaks, so the lines are joined directly. Text content that
			// spans several lines loses its newlines. If reading fails, parsing still runs on
			// whatever was read.
			while ((tempString = reader.readLine()) != null) {
				sb.append(tempString);
			}
			reader.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			XBusFlowParser p = new XBusFlowParser(sb.toString(),
					new XBusFlowConfiguration());

			XBusFlowExpression exprs = p.makeXBusQueryExpression();

			System.out.println(exprs.parseToXQuery());
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}

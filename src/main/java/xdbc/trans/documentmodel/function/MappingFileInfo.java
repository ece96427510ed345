/*
 * Parses an XML mapping definition whose root is operationDefinition and turns its inputs,
 * operations, outputs and transitions into component objects for a transformation run. The
 * constructors parse the document, then build the input components and their url or content
 * properties. setTempPath then assigns per-run temporary file paths and builds the operation
 * components and the transition graph. setOutPutFilePath afterwards builds the output components,
 * which ask that graph whether each output feeds anything further. Web service parameter values
 * come from setVariables, which must run before setTempPath to take effect.
 */
package xdbc.trans.documentmodel.function;

import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

import com.actionsoft.cc.Adapter;
import com.actionsoft.cc.CCException;
import com.actionsoft.cc.Connector;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileType;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

import xdbc.jdbc.xls.store.XLSSchema;
import xdbc.trans.csvAdapterNew.FormParam;
import xdbc.trans.documentmodel.FilterComponent;
import xdbc.trans.documentmodel.GroupComponent;
import xdbc.trans.documentmodel.InputComponent;
import xdbc.trans.documentmodel.JarFunctionComponent;
import xdbc.trans.documentmodel.JarFunctionInfo;
import xdbc.trans.documentmodel.JoinComponent;
import xdbc.trans.documentmodel.MappingComponent;
import xdbc.trans.documentmodel.MergeComponent;
import xdbc.trans.documentmodel.OperationData;
import xdbc.trans.documentmodel.OrderComponent;
import xdbc.trans.documentmodel.OutputComponent;
import xdbc.trans.documentmodel.Transition;
import xdbc.trans.documentmodel.UngroupComponent;
import xdbc.trans.documentmodel.WebServiceComponent;
import xdbc.trans.utils.Debug;
import xdbc.trans.utils.XMLException;

/**
 * Holds one parsed mapping document. Operations are built only by setTempPath, so getOperationList
 * returns null until then, and outputs only by setOutPutFilePath.
 */
public class MappingFileInfo {
	/**
	 * Result file paths recorded by getOutputInfo: every csv output and every file output with no
	 * outgoing transition. getOutputPath returns this list.
	 */
	private ArrayList outputFileArrayList = new ArrayList();
	/**
	 * Base directory put in front of output file names that contain no slash. It is set by
	 * setOutPutFilePath and must end with a slash, because no separator is added when joining.
	 */
	private String outPutFilePath = null;
	private ArrayList dataSourceList = new ArrayList();
	
	/**
	 * One XQueryJdbcConnection for each rdb or excel input, created with the input's name.
	 * datamappingFromDB lookups pick their connection from here by that name.
	 */
	private ArrayList XbusSourceList = new ArrayList();
	private ArrayList DDXQSourceList = new ArrayList();
	private ArrayList driverList = new ArrayList();
	/**
	 * Web service parameter values moved here from the variables by setVariables. Keys are the
	 * operation name followed by the parameter name, matching the keys produced by getParams.
	 */
	private Map paramsMap = new HashMap();
	private Document doc;
	private Element root;
	/**
	 * Starts as the JVM temp directory. setTempPath replaces it with a unique run folder ending in
	 * "/temp$", and every temp file path is this prefix plus a component id plus ".xml".
	 */
	private String tempPath = System.getProperty("java.io.tmpdir");
	private String url;
	/**
	 * Variable name to value map. It is filled from the document's variables elements on first
	 * use, unless setVariables supplied a map, and it replaces [?name] placeholders in filter
	 * conditions.
	 */
	private Map variables;
	/**
	 * Accumulates the raw filter conditions that contain placeholders, across all filter
	 * operations built by this instance.
	 */
	private String filterCondition = "";
	private ArrayList inputList;
	private ArrayList outputList;
	private ArrayList operationList;
	/**
	 * Directed edges between input, operation and output ids. getTransitionInfo builds them and
	 * getRelationArray removes duplicates in place.
	 */
	private ArrayList transitionList = new ArrayList();
	/**
	 * Input components keyed by the input's name attribute. A later input with the same name
	 * replaces the earlier entry.
	 */
	private HashMap inputHashMap = new HashMap();
	/**
	 * Per input name, the Properties holding either the url or, for const inputs, the content.
	 */
	private HashMap inputName2Properties = new HashMap();
	/**
	 * Output components keyed by output id, filled by getOutputInfo and read by
	 * getOutputComponentById.
	 */
	private HashMap outputHashMap = new HashMap();
	/**
	 * XQuery namespace declarations collected while building operations. A contains check runs
	 * before each append, so each declaration text appears at most once.
	 */
	private String declareStr = "";
	/**
	 * Flat list of alternating entries, a jar path followed by its class name. Pairs are added for
	 * jarfunction operations and for java aggregate functions inside mapping operations.
	 */
	private ArrayList jarPath = new ArrayList();
	/**
	 * Last JDBC connection opened while reading rdb or excel inputs. The catch in getInputInfo
	 * closes it when reading fails.
	 */
	private Connection conn;


	/**
	 * Parses nothing: root, inputList and operationList stay null, so the XPath-based methods need
	 * one of the parsing constructors instead.
	 */
	public MappingFileInfo() {
		super();
	}

	public ArrayList getInputList() {
		return inputList;
	}

	public void setInputList(ArrayList inputList) {
		this.inputList = inputList;
	}

	public ArrayList getOutputList() {
		return outputList;
	}

	public void setOutputList(ArrayList outputList) {
		this.outputList = outputList;
	}

	
	public HashMap getInputHashMap() {
		return inputHashMap;
	}

	public void setInputHashMap(HashMap inputHashMap) {
		this.inputHashMap = inputHashMap;
	}

	/**
	 * Returns the name of the first attribute of each variables/variable element anywhere in the
	 * document, because the variable name lives in the attribute name: <variable min="5"/> yields
	 * "min". Each such element must carry at least one attribute.
	 */
	public final ArrayList getAllvariableName() throws JDOMException {
		ArrayList names = new ArrayList();
		List varList = XPath.selectNodes(root, ".//variables/variable");
		for (int i = 0; i < varList.size(); i++) {

			Element variableElement = (Element) varList.get(i);

			List attr = variableElement.getAttributes();
			Attribute variableName = (Attribute) attr.get(0);
			String key = variableName.getName();

			names.add(key);
		}
		return names;
	}
	
	
	
	/**
	 * Parses an in-memory mapping document from its UTF-8 bytes, checks the root name and records
	 * the fileInfo/name text as the url. It then builds the input components and their properties.
	 * Parser exceptions propagate unchanged, while input-reading failures arrive as XMLException
	 * from getInputInfo.
	 */
	public MappingFileInfo(String xmlString, boolean flag)
			throws  XMLException, JDOMException, IOException, InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException 
	{
			InputStream is = new ByteArrayInputStream(
					xmlString.getBytes("utf-8"));
			SAXBuilder sax = createSAXBuilder();
			
			this.doc = sax.build(is);
			root = doc.getRootElement();
			if (!root.getName().equalsIgnoreCase("operationDefinition")) {
				throw new XMLException("不是正确的映射文件格式.");
			}
			// The fileInfo/name text becomes the mapping file url. It is read after the root name
			// is checked, so another document ends in the format error above.
			Element operationNode = (Element) XPath.selectSingleNode(root,
					".//fileInfo/name");

			setUrl(operationNode.getTextTrim());

			// Order matters: getInputProperties walks inputList, which getInputInfo creates.
			this.getInputInfo();
			this.getInputProperties();
	}

	/**
	 * Builds the shared SAX parser with external general and parameter entities switched off and
	 * external DTD loading disabled. Entities and DTDs that point outside the document are
	 * therefore not fetched during parsing.
	 */
	private static SAXBuilder createSAXBuilder() {
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		sax.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return sax;
	}

	/**
	 * Parses a mapping file from disk and builds inputs like the string constructor. Any failure,
	 * including the wrong root name, is rethrown wrapped in XMLException. An empty path skips
	 * parsing entirely and leaves root and inputList null.
	 */
	public MappingFileInfo(String fileUrl) throws XMLException {
		if (!fileUrl.equals("")) {
			try {
				SAXBuilder sax = createSAXBuilder();
				doc = sax.build(new File(fileUrl));
				root = doc.getRootElement();
				if (!root.getName().equalsIgnoreCase("operationDefinition")) {
					throw new XMLException("不是正确的映射文件格式.");
				}
				Element operationNode = (Element) XPath.selectSingleNode(root, ".//fileInfo/name");
				setUrl(operationNode.getTextTrim());

				this.getInputInfo();
				this.getInputProperties();

			} catch (Exception e) {
				throw new XMLException(e);
			}
		}

	}


	// 如果path为空 临时目录为系统变量中的临时文件 path有值 临时文件目录为path
	public final void setTempPath(String path) throws JDOMException,
			XMLException {
			// Builds a per-run folder name from the current time and a random fraction. For
			// example, path "D:\run" gives "D:/run/temp<millis>_<random>/temp$": backslashes
			// become slashes and a trailing slash is added when absent. An empty path uses the JVM
			// temp directory as the base instead.
			double random=Math.random();
		if ("".equals(path)) {
			Debug.information(tempPath);
			if (tempPath.contains("\\")) {
				tempPath = tempPath.replace("\\", "/");
			}
			if (!tempPath.endsWith("/")) {
				tempPath += "/";
			}
			tempPath += "temp" + System.currentTimeMillis() + "_"+random;
		} else {
			long timestamp = System.currentTimeMillis();
			String tpath = path.replace("\\", "/");
			if (!tpath.endsWith("/")) {
				tpath += "/";
			}
			tempPath = tpath + "temp" + timestamp
					+ "_"+random;
		}
		// The trailing "temp$" is a file-name prefix, not a folder: input id 3 gets
		// ".../temp<millis>_<random>/temp$3.xml". getTempPath drops these five characters again.
		tempPath += "/temp$";

		// getInputInfo first gave the inputs temp files under the JVM temp directory; they are
		// reassigned here to the new prefix. inputList must exist, so a parsing constructor with a
		// non-empty source has to come first.
		for (int i = 0; i < inputList.size(); i++) {
			InputComponent inputComponent = (InputComponent) inputList.get(i);

			String id = inputComponent.getId();

			inputComponent.setTempFile(tempPath + id + ".xml");

		}

		// Operations and transitions are built only now, after tempPath is final, because every
		// operation stores temp file paths derived from it. getOperationInfo also reads variables
		// and paramsMap, so setVariables has to be called before this.
		this.getOperationInfo();
		this.getTransitionInfo();
	}

	public final String getTempPath() {
		// Strips the five-character "temp$" suffix: "/tmp/temp12_0.4/temp$" becomes
		// "/tmp/temp12_0.4/", which keeps the trailing slash. It expects setTempPath to have run.
		return tempPath.substring(0,tempPath.length()-5);
	}

	/**
	 * Reads each inputs/input element into an InputComponent, keeping document order in inputList
	 * and registering it by name in inputHashMap. Const inputs carry only content. Other inputs
	 * get a file path, the serialized adapter and schema, and CSV options; rdb and excel inputs
	 * also get a JDBC connection wrapped in an XQueryJdbcConnection. Any exception closes the last
	 * opened connection and is rethrown as XMLException carrying only the message.
	 */
	private ArrayList getInputInfo() throws XMLException {
		inputList = new ArrayList();
		try{
				List inputs = XPath.selectNodes(root, "./inputs/input");
				for (int i = 0; i < inputs.size(); i++) {
					Element input = (Element) inputs.get(i);
					String id = input.getAttributeValue("id");
					String type = null;
					String typeNo = input.getAttributeValue("type");
					// Type codes 1 to 6 become csv, fixed, rdb, xml, excel and const. Any other
					// code leaves type null.
					if (typeNo.equals("1")) {
						type = "csv";
					} else if (typeNo.equals("2")) {
						type = "fixed";
					} else if (typeNo.equals("3")) {
						type = "rdb";
					} else if (typeNo.equals("4")) {
						type = "xml";
					} else if (typeNo.equals("5")) {
						type = "excel";
					} else if (typeNo.equals("6")) {
						type = "const";
					}
		
					InputComponent inputComponent = new InputComponent();
					String name = input.getAttributeValue("name");
					inputComponent.setId(id);
					inputComponent.setName(name);
					inputComponent.setType(type);
		
					// Uses the tempPath current at construction, which is the JVM temp directory;
					// setTempPath later overwrites it.
					inputComponent.setTempFile(tempPath + id + ".xml");
		
					if (typeNo.equals("6")) {
						// A const input's value is the text of the first child under
						// GUI/constItems. Both elements and at least one child must exist, because
						// the chain has no null checks.
						Element ele = (Element) input
								.getChild("GUI").getChild("constItems")
								.getChildren().get(0);
						inputComponent.setContent(ele.getText());
					} else {
						String uuid = input.getChildText("uuid");
						String filePath = null;
						// For xml inputs the path joins the location bound to the input's uuid
						// with the filepath text. For example, location path "/data/in" and
						// filepath "a.xml" give "/data/in/a.xml".
						if (typeNo.equals("4")) {
							Connector.VFS vfs = Connector.VFS.binding(uuid);
		
							FileObject fo = vfs.getFileObject();
		
							String urlStr = fo.getURL().getPath();
							String fileStr = input.getChildTextTrim("filepath");
							filePath = urlStr + "/" + fileStr;
						} else {
							filePath = input.getChildTextTrim("filepath");
						}
		
						Element adapter = (Element) input.getChild("adapter")
								.getChildren().get(0);
		
						Document doc1 = new Document();
						// The first adapter child is cloned into its own document so it can be
						// serialized alone. Cutting at the first ">" removes the XML declaration
						// that document2String writes, leaving only the adapter markup.
						doc1.setRootElement((Element) adapter.clone());
						String adapterStr = document2String(doc1);
						adapterStr = adapterStr
								.substring(adapterStr.indexOf(">") + 1);
		
						// FormParam is filled only for csv inputs (code 1). Every other type
						// stores an empty FormParam.
						FormParam fp = new FormParam();
						if (typeNo.equals("1")) {
							fp.setCsvUuid(uuid);// 文件上传uuid
							fp.setFileName(filePath); // 文件路径
		
							Element adapterRoot = doc1.getRootElement();
							Element encoding = adapterRoot.getChild("encoding");
							fp.setEncoding(encoding.getTextTrim());
							Element rowFlag = adapterRoot.getChild("rowFlag");
							fp.setRowFlag(rowFlag.getTextTrim());
							Element fieldFlag = adapterRoot
									.getChild("fieldFlag");
							fp.setFieldFlag(fieldFlag.getTextTrim());
							Element textFlag = adapterRoot.getChild("textFlag");
							fp.setTextFlag(textFlag.getTextTrim());
							Element jumpRow = adapterRoot.getChild("jumpRow");
							fp.setJumpRow(jumpRow.getTextTrim());
							Element showRow = adapterRoot.getChild("showRow");
							fp.setShowRow(showRow.getTextTrim());
							Element colName = adapterRoot.getChild("colName");
							// new Boolean(text) is true only for "true" in any letter case. Any
							// other text, including an empty element, turns the flag off.
							Boolean colNameValue = new Boolean(colName
									.getTextTrim());
							boolean colNameFlag = colNameValue.booleanValue();
							fp.setColName(colNameFlag);
							Element isSubrecord = adapterRoot
									.getChild("isSubrecord");
							Boolean subrecordValue = new Boolean(isSubrecord
									.getTextTrim());
							boolean subrecordFlag = subrecordValue
									.booleanValue();
							fp.setSubrecord(subrecordFlag);
							Element fullAnalysis = adapterRoot
									.getChild("fullAnalysis");
							Boolean fullAnalysisValue = new Boolean(fullAnalysis
									.getTextTrim());
							boolean fullAnalysisFlag = fullAnalysisValue
									.booleanValue();
							fp.setFullAnalysis(fullAnalysisFlag);
							Element layer = adapterRoot.getChild("layer");
							// layer must be an integer. A non-numeric value raises
							// NumberFormatException, which the outer catch turns into
							// XMLException.
							fp.setLayer(Integer.parseInt(layer.getTextTrim()));
		
						}
		
						List schemaList = input.getChild("schema").getChildren();
						String schemaStr = "";
						// An empty schema element gives an empty schema string instead of failing.
						if (schemaList.size() != 0) {
							Element schema = (Element) schemaList.get(0);
		
							Document doc2 = new Document();
							doc2.setRootElement((Element) schema.clone());
							schemaStr = document2String(doc2);
							schemaStr = schemaStr.substring(schemaStr
									.indexOf(">") + 1);
						}
		
						inputComponent.setSchema(schemaStr);
						inputComponent.setFormParam(fp);
		
						String dbType = null;
						// rdb and excel inputs both get an XQueryJdbcConnection created with the
						// input's name, and it is added to XbusSourceList below.
						if (typeNo.equals("3") || typeNo.equals("5")) {
							conn = null;
							String catalog = input.getChildText("catalog");
							XQueryJdbcConnection xbusDs = new XQueryJdbcConnection(
									name);
							if (typeNo.equals("3")) {
								Adapter.DB db = Adapter.DB.binding(uuid);
								conn = db.open();
								String driverName = conn.getMetaData()
										.getDatabaseProductName();
								// The database product name reported by JDBC metadata picks the
								// dbType label. Any product other than the three listed yields an
								// empty label.
								if (driverName.equals("Microsoft SQL Server")) {
									dbType = "sqlServer";
								} else if (driverName.equals("Oracle")) {
									dbType = "Oracle";
								} else if (driverName.equals("MySQL")) {
									dbType = "mySql";
								} else {
									dbType = "";
								}
								String dbo = input.getChildText("rdbschema");
								// Without an rdbschema value, Oracle connections default the
								// schema to the connected user name and every other database to
								// "dbo".
								if (dbo == null || dbo.equals("")) {
									if (dbType.equals("Oracle")) {
										dbo = conn.getMetaData().getUserName();
		
									} else {
										dbo = "dbo";
		
									}
		
								}
		
								inputComponent.setDbo(dbo);
							}
		
							inputComponent.setCatalog(catalog);
							String table = input.getChildText("table");
							// An empty or absent table only logs a message. The component keeps no
							// table and reading continues.
							if (table != null && !table.equals("")) {
								inputComponent.setTable(table);
							} else {
								Debug
										.information("映射文件中./inputs/input/table不能为空！");
							}
		
							if (typeNo.equals("5")) {
		
								dbType = "excel";
		
								Connector.VFS vfs = Connector.VFS.binding(uuid);
		
								InputStream is = null;
								String fileName = null;
								FileObject fo = vfs.getFileObject();
								// When the binding is a folder, the first file child whose base
								// name equals the catalog is opened. A single file is opened only
								// when its own base name equals the catalog. When nothing matches,
								// the stream stays null.
								if (fo.getType() == FileType.FOLDER) {
									FileObject children[] = fo.getChildren();
									FileObject fileChildren;
									for (int foIndex = 0; foIndex < children.length; foIndex++) {
										fileChildren = children[foIndex];
		
										if (fileChildren.getType() == FileType.FILE) {
		
											fileName = fileChildren.getName()
													.getBaseName();
											if (fileName.equals(catalog)) {
												is = fileChildren.getContent()
														.getInputStream();
												break;
											}
		
										}
		
									}
		
								} else if (fo.getType() == FileType.IMAGINARY
										|| fo.getType() == FileType.FILE) {
									fileName = fo.getName().getBaseName();
		
									if (fileName.equals(catalog)) {
										is = fo.getContent().getInputStream();
									}
		
								}
		
								// The XLS driver class is loaded reflectively by name. The
								// workbook stream is handed to XLSSchema before
								// DriverManager.getConnection is called with the catalog name as a
								// property.
								Class.forName("xdbc.jdbc.xls.XLSDriver")
										.newInstance();
		
								String url = "jdbc:xdbc:xls:";
								Properties props = new Properties();
								props.put("catalogname", catalog);
								XLSSchema.setInputStream(is);
								conn = DriverManager.getConnection(url, props);
		
								conn.getMetaData().getCatalogs();
		
								xbusDs.setJdbcConnection(conn);
		
							}
							// For rdb inputs this stores the database connection; for excel inputs
							// it repeats the assignment made above.
							xbusDs.setJdbcConnection(conn);
							XbusSourceList.add(xbusDs);
		
						}
		
						inputComponent.setDBType(dbType);
		
						// Backslashes become slashes so that later string joins and the url
						// property use one separator.
						inputComponent.setFilePath(filePath.replace("\\", "/"));
						inputComponent.setAdapter(adapterStr);
					}
		
					inputList.add(inputComponent);
		
					// Keyed by name, so getInputComponentByName and the property methods find
					// inputs by name rather than by id.
					inputHashMap.put(name, inputComponent);
		
				}

		}
		catch(Exception e){
			// The close happens before rethrowing. If close itself fails, that SQLException's
			// message replaces the original one.
			try {
				if (conn != null) {
					conn.close();
				}
			} catch (SQLException e1) {
				throw new XMLException(e1.getMessage());
			}
			throw new XMLException(e.getMessage());
		}	
		return inputList;
	}

	/**
	 * Builds one OutputComponent per outputs/output element and registers it by id in
	 * outputHashMap. Type 482, which getOutputTypeByName reports as csv, carries writer
	 * properties. Type 483, reported as rdb, resolves column types through database metadata.
	 * Every other type is a file output whose role depends on the transition graph. It reads
	 * outPutFilePath and findNextIds, so it expects both to be ready.
	 */
	private final ArrayList getOutputInfo() throws JDOMException {

		outputList = new ArrayList();
		List outputs = XPath.selectNodes(root, "./outputs/output");
		for (int i = 0; i < outputs.size(); i++) {

			Element output = (Element) outputs.get(i);
			String id = output.getAttributeValue("id");
			String type = output.getAttributeValue("type");
			String name = output.getAttributeValue("name");
			OutputComponent outputComponent = new OutputComponent();
			outputComponent.setOutputType(type);
			outputComponent.setId(id);
			outputComponent.setName(name);
			if (type.equals("482")) {

				Properties p = new Properties();
				// outputUrl位输出文件路径节点，可能只写了文件名，则加上绝对路径。
				String outputUrl = output.getChildText("outputUrl");
				outputUrl = outputUrl.replace("\\", "/");
				if (!outputUrl.contains("/")) {
					// For example, "out.csv" with outPutFilePath "/tmp/run/" becomes
					// "/tmp/run/out.csv".
					outputUrl = getOutPutFilePath() + outputUrl;
				}
				p.setProperty("outputUrl", outputUrl);
				String encoding = output.getChildText("encoding");
				p.setProperty("encoding", encoding);
				String lineSeparator = output.getChildText("lineSeparator");
				p.setProperty("lineSeparator", lineSeparator);
				String csvField = output.getChildText("csvField");
				p.setProperty("csvField", csvField);
				String csvText = output.getChildText("csvText");
				p.setProperty("csvText", csvText);
				// The source input id comes from the xmlSrc element's attribute, and the element's
				// text is the node path to export.
				String inputId = output.getChild("xmlSrc").getAttributeValue(
						"inputId");

				outputComponent.setInputId(inputId);
				String xmlSrc = output.getChildText("xmlSrc");
				p.setProperty("selectedNode", xmlSrc);
				outputComponent.setProperties(p);

				outputComponent.setType("1");

				// The first child of datasrc is serialized, minus the XML declaration, as the
				// output schema.
				Element outputStru = (Element) output.getChild("datasrc")
						.getChildren().get(0);

				Document doc11 = new Document();
				doc11.setRootElement((Element) outputStru.clone());
				String outputSchema = document2String(doc11);
				outputSchema = outputSchema.substring(outputSchema
						.indexOf(">") + 1);

				outputHashMap.put(id, outputComponent);
				outputComponent.setOutSchema(outputSchema);
				// csv outputs always count as result files, whatever the transitions say.
				outputFileArrayList.add(outputUrl);
			} else if (type.equals("483")) {
				Properties p = new Properties();

				String drivername = output.getChildText("driverClass");
				String url = output.getChildText("url");
				String user = output.getChildText("userName");
				String password = output.getChildText("password");
				String dbname = output.getChildText("dbName");
				String errorChoice = output.getChildText("errorChoice");
				String outputMethod = output.getChildText("outputMethod");
				String logPath = output.getChildText("logPath");
				if(logPath == null) logPath="";
				String uuid = output.getChildText("uuid");
				p.setProperty("dbName", dbname);
				p.setProperty("driverClass", drivername);
				p.setProperty("url", url);
				p.setProperty("userName", user);
				p.setProperty("password", password);
				p.setProperty("errorChoice", errorChoice);
				p.setProperty("outputMethod", outputMethod);
				p.setProperty("logPath", logPath);
				p.setProperty("uuid", uuid);
				// Each mappinginfo maps one source node to one table column.
				List mappingNodeList = XPath.selectNodes(output, "./mappinginfos/mappinginfo");
				String inputId = "";  
				ArrayList key2ValueList = new ArrayList();
				String selectedNode = "";
				HashMap field2Type = new HashMap();
				Adapter.DB db = null;
				Connection connection = null;
				DatabaseMetaData metaData = null;
				ResultSet rs = null;
				try {
					db = Adapter.DB.binding(uuid);
					connection = db.open();
					metaData = connection.getMetaData();
					
					for (int n = 0; n < mappingNodeList.size(); n++) {
						HashMap key2Value = new HashMap();
						Element mappingElement = (Element)mappingNodeList.get(n);
						inputId = mappingElement.getAttributeValue("fromsource");						
						String fromNode = mappingElement.getAttributeValue("fromnode");
						// Paths are split at their last slashes. Fromnode "/r/row/amt" gives
						// selectedNode "/r/row". Tonode "/db/orders/amount" gives tableName
						// "orders", toNode "orders/amount" and toField "amount".
						selectedNode = fromNode.substring(0, fromNode.lastIndexOf("/"));
				        String toNode = mappingElement.getAttributeValue("tonode");
				        String tablePath = toNode.substring(0, toNode.lastIndexOf("/"));
				        String tableName = tablePath.substring(tablePath.lastIndexOf("/")+1);
				        toNode = toNode.substring(tablePath.lastIndexOf("/")+1);
				        String toField = toNode.substring(toNode.lastIndexOf("/")+1);
				        String fieldType = mappingElement.getAttributeValue("type");
				        try{
				        // The column type from JDBC metadata, matched by exact column name,
				        // replaces the type attribute. When no column matches or the lookup
				        // throws, the attribute value stays.
				        rs = metaData.getColumns(null,null, tableName,null);
					    while(rs.next()){                
				        	String columnName = new String(rs.getString("COLUMN_NAME"));
				        	String typeStr = rs.getString("TYPE_NAME");
						    if(toField.equals(columnName)){
						    	fieldType = typeStr;
						    	break;
						    }
						  }  
				        }catch(Exception e){
							e.printStackTrace();
				        }
						// field2Type and key2Value are keyed by the full fromnode. Each mapping
						// adds its own single-entry map to key2ValueList.
						field2Type.put(fromNode,fieldType);
				        key2Value.put(fromNode, toNode);
						key2ValueList.add(key2Value);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}finally {
					try {
					rs.close();
					connection.close();
					}catch (SQLException e) {
						e.printStackTrace();
					  }
				}
				// selectedNode and inputId keep the values of the last mappinginfo, so all
				// mappings are expected to share one source and one parent node.
				p.setProperty("selectedNode", selectedNode);
				outputComponent.setInputId(inputId);
				outputComponent.setType("1");//	0 中间  1输出
				// The source schema comes from the input or output element with that id. dataPaths
				// are that element's xpaths texts, and targetPaths are the output's own xpaths
				// texts.
				Element importElement = findImportElement(inputId);
				Element importSchema = importElement.getChild("schema");
				Document doc1 = new Document();
				doc1.setRootElement((Element) importSchema.clone());
				String schemaStr = document2String(doc1);
				schemaStr = schemaStr.substring(schemaStr.indexOf(">") + 1);
				List dataXpath = importElement.getChild("xpaths").getChildren();
				ArrayList dataPaths = new ArrayList();
				for(int index=0;index<dataXpath.size();index++){
					Element xpathElement = (Element)dataXpath.get(index);
					String xpathStr = xpathElement.getText();
					dataPaths.add(xpathStr);
				}		
				ArrayList targetPaths = new ArrayList();
			    List targetXpath = XPath.selectNodes(output, "./xpaths/xpath");
				for(int index=0;index<targetXpath.size();index++){
					Element targetXpathElement = (Element)targetXpath.get(index);
					String xpathStr = targetXpathElement.getText();
					targetPaths.add(xpathStr);
		       }	
				outputComponent.setInputSchema(schemaStr);
				outputComponent.setTargetPaths(targetPaths);
				outputComponent.setDataPaths(dataPaths);
				outputComponent.setXpath2Type(field2Type);
				outputComponent.setInputList(key2ValueList);
				outputComponent.setProperties(p);
				outputHashMap.put(id, outputComponent);
			} else {
				// File output: a name without any slash, after backslashes are converted, is
				// placed under outPutFilePath.
				String filepath = output.getChildTextTrim("filepath");
				Element adapter = output.getChild("schema");
				if (filepath.contains("\\")) {
					filepath = filepath.replace("\\", "/");
				}
				if (!filepath.contains("/")) {
					filepath = getOutPutFilePath() + filepath;
				}

				// An output with no outgoing transition is a final result: it is marked "1", gets
				// query tag "1" and its path is recorded as a result file. An output that feeds
				// further steps is marked "0".
				String[] nextIds = findNextIds(id);
				if (nextIds.length == 0) {
					outputComponent.setType("1");
					outputComponent.setQueryTag("1");
					outputFileArrayList.add(filepath);
				} else {
					outputComponent.setType("0");
				}
				// For file outputs the schema element is stored as the adapter, and
				// getOutputSchemaByName later serializes it.
				outputComponent.setAdapter(adapter);
				outputComponent.setResultPath(filepath.replace("\\", "/"));
				outputComponent.setUrl(filepath.replace("\\", "/"));

				outputComponent.setFilePath(filepath);

				outputHashMap.put(id, outputComponent);
			}
			outputList.add(outputComponent);
		}
		return outputList;
	}

	/**
	 * Collects the value attribute of every params child of each webService operation. Keys are
	 * the operation name plus the parameter name: operation "ws1" with parameter "city" gives
	 * "ws1city". Other operations add nothing, and an empty operations element yields an empty
	 * map.
	 */
	public final HashMap getParams() throws JDOMException {
		HashMap webParamsMap = new HashMap();
		Element operationroot = (Element) XPath.selectSingleNode(root, "./operations");

		List operations = operationroot.getChildren();
		if (operations.size() > 0) {
			for (int i = 0; i < operations.size(); i++) {
				Element operation = (Element) operations.get(i);
				String name = operation.getName();
				String wsName = operation.getAttributeValue("name");
				if (name.equals("webService")) {
					List paraList = operation.getChild("params").getChildren();
					for (int in = 0; in < paraList.size(); in++) {
						Element paraElement = (Element) paraList.get(in);
						String paraName = paraElement
								.getAttributeValue("name");
						paraName = wsName + paraName;
						String paraValue = paraElement
								.getAttributeValue("value");
						webParamsMap.put(paraName, paraValue);

					}
				}

			}
			return webParamsMap;

		} else {
			return webParamsMap;
		}

	}
	/**
	 * Keeps the given map as the variables. Every entry whose key equals a key from getParams
	 * moves into paramsMap and is removed from the caller's map. With variables {ws1city=A, min=5}
	 * and parameter key "ws1city", paramsMap gets ws1city=A and variables keeps only min=5. A null
	 * map leaves variables null, so getVariables later reloads them from the document.
	 */
	public void setVariables(Map varMap) throws JDOMException {
		variables = varMap;
		if (variables ==null||variables.size()==0){
			return;
		}
		HashMap webParams=getParams();
		if (webParams==null||webParams.size()==0){
			return;
		}
		Iterator paramsIter=webParams.keySet().iterator();
		while (paramsIter.hasNext()){			
			String entryKey=(String)paramsIter.next();			
			Iterator variablesIter=variables.entrySet().iterator();
			while (variablesIter.hasNext()){
				Map.Entry entry = (Map.Entry) variablesIter.next();
				String variableKey = (String) entry.getKey();
			    String variableValue = (String) entry.getValue();
			    if(entryKey.equals(variableKey)){
			    	paramsMap.put(variableKey, variableValue);	
			    	variablesIter.remove();
			    	continue ;
			    }			    
			}		
			
		}
		
		
		
	}
	/**
	 * Builds the variable map on first use from the first attribute of each variables/variable
	 * element, with attribute name as key and value as value, then caches it. <variable min="5"/>
	 * gives min=5. Once variables is set, including by setVariables, later calls return that map.
	 */
	public final Map getVariables() throws JDOMException {
		if (variables != null) {
			return variables;
		} else {
			variables = new HashMap();
			List varList = XPath.selectNodes(root, ".//variables/variable");
			for (int i = 0; i < varList.size(); i++) {

				Element variableElement = (Element) varList.get(i);

				List attr = variableElement.getAttributes();
				Attribute variableName = (Attribute) attr.get(0);
				String key = variableName.getName();
				String value = variableName.getValue();

				variables.put(key, value);

			}
			return variables;
		}
	}

	/**
	 * Builds operationList from the children of the operations element in two passes. The first
	 * pass handles jarfunction and webService operations and records them in jars and wss. The
	 * second pass builds merge, filter, join, order, group, ungroup and mapping components, which
	 * check those lists to flag inputs produced by a jar function or web service. Element names
	 * outside these kinds are ignored.
	 */
	private final ArrayList getOperationInfo() throws JDOMException, XMLException 
	{
		// Makes sure variables is non-null before filter conditions replace their [?name]
		// placeholders.
		getVariables();
		operationList = new ArrayList();
		Element operationroot = (Element) XPath.selectSingleNode(root,
				"./operations");
		List operations = operationroot.getChildren();
		Boolean hasJarFunction =false ;
		Boolean hasWebservice =false ;
		ArrayList<JarFunctionInfo> jars = new ArrayList<JarFunctionInfo>();
		ArrayList<WebServiceComponent> wss = new ArrayList<WebServiceComponent>();
		for (int i = 0; i < operations.size(); i++) {
			Element operation = (Element) operations.get(i);
			String id = operation.getAttributeValue("id");
			String name = operation.getName();			
			if (name.equals("jarfunction")) {	
				hasJarFunction = true;
				
				JarFunctionInfo jarInfo = new JarFunctionInfo();
				String uuid = operation.getChildText("uuid");
				String jarName = operation.getChildText("jarName");
				String className=operation.getChildText("classname");
				String method=operation.getChildText("method");
				String paramJson=operation.getChildText("paramJson");
				String returnType = operation.getChildText("returnType");
				operation.getChild("sources").getChild("datapoint");
				String inputId = "";
				String inputType = "";				
				String inputNode = "";
				List sources = XPath.selectNodes(operation, "./sources/datapoint");
				ArrayList allInputNodes=new ArrayList();
				HashMap<String,String> inputNodes=new HashMap<String,String>();
				String contextStr="";
				ArrayList<String> sourceids = new ArrayList<String>();
				// Each datapoint is packed as "value:::inputid:::type" under its arrow id. Context
				// datapoints only set contextStr. For const datapoints the first one seen for an
				// arrow id wins. A later node datapoint with the same arrow id overwrites the
				// value but keeps the first position in sourceids.
				for(int in=0;in<sources.size();in++){
					Element datapoint=(Element)sources.get(in);
					String arrowid = datapoint.getAttributeValue("id");
					String type=datapoint.getAttributeValue("datasourceType");
					if(type.equals("context")){
						contextStr=datapoint.getAttributeValue("nodePath");
					}else if(type.equals("const")){
						if(!inputNodes.containsKey(arrowid)){
							inputNodes.put(arrowid, datapoint.getAttributeValue("constValue")+":::"+datapoint.getAttributeValue("inputid")+":::"+type);
							if(!sourceids.contains(arrowid)) sourceids.add(arrowid);	
						}																				
					}else{
							inputNodes.put(arrowid, datapoint.getAttributeValue("nodePath")+":::"+datapoint.getAttributeValue("inputid")+":::"+type);	
							if(!sourceids.contains(arrowid)) sourceids.add(arrowid);							
					}
				}
				// Concatenation follows first-appearance order in sourceids. Sources
				// "/r/x:::1:::datasource" then "5:::2:::const" give inputNode " , /r/x , 5",
				// inputId ",1,2" and inputType ",datasource,const". The leading separators are cut
				// further down.
				for(int j=0;j<sourceids.size();j++){
					String value = inputNodes.get(sourceids.get(j));
					inputNode = inputNode + " , "+ value.substring(0,value.indexOf(":::"));
					inputId = inputId +","+ value.substring(value.indexOf(":::")+3,value.lastIndexOf(":::"));
					inputType = inputType + "," + value.substring(value.lastIndexOf(":::")+3);
				}
				
				// The target datapoint's outputid is the id that the other operation builders
				// compare against to recognise data produced by this jar.
				Element target=operation.getChild("targets").getChild("datapoint");
				String outputId = target.getAttributeValue("outputid");

				String outputNode = target.getAttributeValue("nodePath");

				List paraList = operation.getChild("params").getChildren();
				ArrayList parameterList = new ArrayList();
				for (int in = 0; in < paraList.size(); in++) {
					Element paraElement = (Element) paraList.get(in);
					String paraName = paraElement
							.getAttributeValue("name");
					String paraType = paraElement
							.getAttributeValue("type");
					String paraPos = paraElement
							.getAttributeValue("pos");
					String paraValue = paraElement
							.getAttributeValue("value");
					// Parameters are encoded as "name::type::value"; the encoding holds only these
					// three fields.
					parameterList.add(paraName+"::"+paraType+"::"+paraValue);

				}
				Connector.VFS vfs=null;
				try {
					// The jar's folder comes from the location bound to the operation's uuid. A
					// binding failure aborts with XMLException. A failure to read the URL is only
					// printed and leaves the path as "/" plus the jar name.
					vfs = Connector.VFS.binding(uuid);
				} catch (CCException e) {
					throw new XMLException(e);
				}
				FileObject fo=vfs.getFileObject();
				String path="";
				try {
					path = fo.getURL().getPath();
				} catch (FileSystemException e) {
					e.printStackTrace();
				}
				path=path +"/"+jarName;
				jarPath.add(path);
				jarPath.add(className);
							
				// substring(3) drops the leading " , " and substring(1) the leading comma, so at
				// least one non-context source is expected here.
				inputNode=inputNode.substring(3);
				inputId = inputId.substring(1);
				inputType = inputType.substring(1);
				// The class's declaration line is appended only if that exact text is not yet in
				// declareStr, so several operations on one class share one declaration.
				String declareLine = ExternalFunctionDeclare.generateDeclare(className);
				if(!declareStr.contains(declareLine)) declareStr += declareLine;
				
				// The same operation is kept in two forms: the JarFunctionComponent goes into
				// operationList, and the JarFunctionInfo goes into jars so the other builders can
				// match on output id.
				JarFunctionComponent jarF = new JarFunctionComponent();
				jarF.setClassName( className );
				jarF.setMethod( method );
				jarF.setType( inputType );
				jarF.setId(id);
				jarF.setJarName(jarName);
				jarF.setUuid(uuid);
				jarF.setJarPath(jarPath);
				jarF.setParameterList(parameterList);
				jarF.setOutputId(outputId);
				jarF.setInputNode(inputNode);
				jarF.setInputId(inputId);
				jarF.setParamJson(paramJson);
				jarF.setReturnType( returnType );
				
				operationList.add(jarF);
				
				jarInfo.setClassNameStr(className);
				jarInfo.setContextStr(contextStr);
				jarInfo.setFunctionTypeStr("java");
				jarInfo.setInputNodeStr(inputNode);
				jarInfo.setJarInputId(inputId);
				jarInfo.setJarComponentId(id);
				jarInfo.setJarOutputId(outputId);
				jarInfo.setJarPathStr(path);
				jarInfo.setMethodStr(method);
				jarInfo.setOutputNodeStr(outputNode);
				jarInfo.setReturnType(returnType);
				jarInfo.setInputType(inputType);
				jars.add(jarInfo);
				
				
			} 
			else if (name.equals("webService")) {
				 hasWebservice = true;
				ArrayList parameterList = new ArrayList();
				// The WSCall namespace declaration is added once, however many webService
				// operations exist.
				String declaration = "declare namespace SISE=\"java:xdbc.trans.documentmodel.xmloperation.WSCall\";";
				if(!declareStr.contains(declaration)) declareStr += declaration;
				String opeName = operation.getAttributeValue("name");

				String type = operation.getAttributeValue("type");
				String wsdlUrl = operation.getChildText("wsdlUrl");
				String serviceName = operation.getChildText("serviceName");

				String schemaPath = operation.getChildText("schemaPath");

				String operationName = operation.getChildText("operationName");

				String resultType = operation.getChildText("resultType");
				// The first targets datapoint gives the output id, which mapping operations later
				// compare with their input ids.
				Element target=operation.getChild("targets").getChild("datapoint");
				String outputId = target.getAttributeValue("outputid");	
				String wsUuid = operation.getChildText("wsUuid");
				WebServiceComponent wsComponent = new WebServiceComponent();
				wsComponent.setId(id);
				wsComponent.setName(name);
				wsComponent.setOutputId(outputId);
				wsComponent.setFuctionName(operationName);
				wsComponent.setUuid(wsUuid);
				wsComponent.setWsdl(wsdlUrl);
				wsComponent.setServiceName(serviceName);
				wsComponent.setResultType(resultType);
				// tag starts true. It turns false when the operation has no sources or when a
				// parameter value comes from paramsMap, and true again when a parameter is bound
				// to a source datapoint. The final value goes to setType.
				boolean tag = true;
				String allNode = "";
				HashMap<String,String> allNodeTypes=new HashMap<String,String>();
				int lineNo = operation.getChild("sources").getChildren().size();
				if (lineNo != 0) {
					// The datapoint at pos 0 is the context: it supplies the input id and context
					// path. Every xpath of that input is added to allNode and recorded in
					// allNodeTypes without its first character, so "/r/a" is stored as "r/a".
					Element contextElement = (Element) XPath.selectSingleNode(operation, "./sources/datapoint[@pos=0]");
					if (contextElement != null) {
						String context = contextElement.getAttributeValue("nodePath");
						String inputId = contextElement.getAttributeValue("inputid");
						wsComponent.setInputId(inputId);
						wsComponent.setContext(context);
						Element inputElement = findImportElement(inputId);
						Element xpathElement = inputElement.getChild("xpaths");
						List xpathList = xpathElement.getChildren();
						for (int xpathIndex = 0; xpathIndex < xpathList
								.size(); xpathIndex++) {
							Element xpathElement2 = (Element) xpathList
									.get(xpathIndex);
							allNode += "," + xpathElement2.getText();
							allNodeTypes.put(xpathElement2.getText().substring(1),"datasouece");

						}
					} else {
						wsComponent.setContext("");
					}
				} else {
					tag = false;
				}
				List<Element> sources = operation.getChild("sources").getChildren();
				for(Element sEle:sources){
					// Const sources add their constValue to allNode with type "const". When no
					// context datapoint exists, the input id of the const source, the last one if
					// there are several, becomes the component's input id.
					if(sEle.getAttributeValue("datasourceType").equals("const")){
						if(XPath.selectSingleNode(operation, "./sources/datapoint[@pos=0]")==null){
							String inputId = sEle.getAttributeValue("inputid");
							wsComponent.setInputId(inputId);
						}
						
						allNode += ","+ sEle.getAttributeValue("constValue");
						allNodeTypes.put(sEle.getAttributeValue("constValue"),"const");
					}
				}
				// allNode is built with a leading comma, which is removed here. If nothing was
				// added, allNode is not set at all.
				if(!allNode.equals("")){
					wsComponent.setAllNode(allNode.substring(1));
				}	
				wsComponent.setAllNodeTypes(allNodeTypes);
				List paraList = operation.getChild("params").getChildren();
				for (int in = 0; in < paraList.size(); in++) {
					 boolean paramTag = true;
					Element paraElement = (Element) paraList.get(in);
					String paraName = paraElement
							.getAttributeValue("name");
					String paraType = paraElement
							.getAttributeValue("type");
					String paraPos = paraElement
							.getAttributeValue("pos");
					String paraValue = "";
					// A value from paramsMap is used when a key starting with the operation name
					// has the parameter name as its remainder. Key "ws1city" with opeName "ws1"
					// matches paraName "city". Keys are trimmed before matching, and the value is
					// trimmed too.
					if(paramsMap.size()!=0){	
					Iterator iter = paramsMap.entrySet().iterator(); 
					while (iter.hasNext()) { 
					    Map.Entry entry = (Map.Entry) iter.next(); 
					    String entryKey = (String) entry.getKey(); 
					    entryKey=entryKey.trim();
					    if (entryKey.startsWith(opeName)){
						entryKey = entryKey.substring(opeName.length(),entryKey.length());
						if (entryKey.equals(paraName)){
							paramTag = true;
						    paraValue = (String) entry.getValue();
						    paraValue= paraValue.trim();
						    tag = false;
						    break;
						}else{
							paramTag = false;
						}
					}
					else{
						paramTag = false;
					}
					    
					}}   
					
					// Without a paramsMap match the value attribute is used, unless a source
					// datapoint sits at the parameter's pos; then that datapoint's constValue or
					// nodePath replaces it.
					if(paramsMap.size()==0 || paramTag == false){
						paraValue = paraElement
						.getAttributeValue("value");
						Element linePara = (Element) XPath.selectSingleNode(operation, "./sources/datapoint[@pos="+paraPos+"]");
						if (linePara != null) {
							tag = true;
							String datatype = linePara.getAttributeValue("datasourceType");
							if(datatype.equals("const")){
								paraValue = linePara.getAttributeValue("constValue");
							}
							else{
								paraValue = linePara.getAttributeValue("nodePath");
							}
						}}

					// Each parameter is stored as "name,value".
					parameterList.add(paraName +","+ paraValue);
				}
				wsComponent.setType(tag);
				List attachments = XPath.selectNodes(operation,
						"./attachments/attachment");
				ArrayList attachmentList = new ArrayList();
				ArrayList isFileList = new ArrayList();
				// File attachments come from attachment elements and are flagged true in
				// isFileList, in document order.
				if(attachments.size() != 0)
				{
					for (int attachmentNo = 0; attachmentNo < attachments
					.size(); attachmentNo++) {
				Element attachmentElement = (Element) attachments
						.get(attachmentNo);
				String filePath = attachmentElement
						.getAttributeValue("filePath");

				attachmentList.add(filePath);
				isFileList.add(true);
			}
				}
				String hasLineAttachment = operation.getChildText("hasLineAttachment");
				// The line attachment is flagged false, and its datapoint is expected at pos
				// parameter count plus one, for example pos 3 with two parameters.
				if (hasLineAttachment.equals("true")) {
					Element attachment = (Element) XPath.selectSingleNode(operation, "./sources/datapoint[@pos="+(paraList.size()+1)+"]");
					String attachmentContent = attachment.getAttributeValue("nodePath");
					attachmentList.add(attachmentContent);
					isFileList.add(false);
				}
				// jars holds only jar functions that appear earlier in the document, since both
				// kinds are built in the same loop. A jar whose output id equals the web service's
				// input id marks the component as reading jar output.
				if(hasJarFunction){
					for(int j=0;j<jars.size();j++){
						JarFunctionInfo jarfi = jars.get(j);
						String jarOutputId = jarfi.getJarOutputId();
						if(wsComponent.getInputId().equals(jarOutputId)){
							wsComponent.setHasJarfunction(true);
						}
					}
				}
				wsComponent.setContentList(attachmentList);
				wsComponent.setIsFileList(isFileList);
				wsComponent.setParameterList(parameterList);
				operationList.add(wsComponent);
				wss.add(wsComponent);
			} 
			}
		// Second pass over the same children, run after jars and wss are complete, so every
		// operation below sees all jar functions and web services.
		for (int i = 0; i < operations.size();i++) {
			Element operation = (Element) operations.get(i);
			String id = operation.getAttributeValue("id");
			String name = operation.getName();

			if (name.equals("merge")) {
				String type = operation.getAttributeValue("type");
				List sources = XPath.selectNodes(operation,
						"./sources/datapoint");
				int sourcesNo = sources.size();
				// The target's outputid selects the output element whose inputSchemaPath text
				// becomes the merge schema file.
				String outputId = ((Element) XPath.selectSingleNode(operation,
						"./targets/datapoint")).getAttributeValue("outputid");
				String schemaNode = ((Element) XPath.selectSingleNode(
						operation, "./targets/datapoint"))
						.getAttributeValue("nodePath");
				MergeComponent mergeComponent = new MergeComponent();
				mergeComponent.setId(id);
				mergeComponent.setName(name);
				mergeComponent.setType(type);
				mergeComponent.setInputNo(sourcesNo);
				mergeComponent.setOutputId(outputId);
				mergeComponent.setOutnode(schemaNode);
				Element outputNode = (Element) XPath.selectSingleNode(root,
						".//outputs/output[./@id=" + outputId + "]");

				String schemaFile = outputNode.getChildText("inputSchemaPath");
				mergeComponent.setSchemaFile(schemaFile);

				mergeComponent.setTempFile(tempPath + outputId + ".xml");

				ArrayList inputarray = new ArrayList(sourcesNo);
				for (int n = 0; n < sourcesNo; n++) {
					Element source = (Element) sources.get(n);
					String pos = source.getAttributeValue("pos");
					String node = source.getAttributeValue("nodePath");
					String inputId = source.getAttributeValue("inputid");

					OperationData operationData = new OperationData();
					operationData.setInputId(inputId);
					operationData.setInputNode(node);
					operationData.setInputFile(tempPath + inputId + ".xml");
					// add(index, …) places each source by its pos attribute, so sources are
					// expected in pos order 0, 1, 2. A pos beyond the current size makes ArrayList
					// throw IndexOutOfBoundsException, and a smaller pos shifts existing entries
					// right.
					inputarray.add(Integer.parseInt(pos), operationData);
				}
				mergeComponent.setInput(inputarray);
				operationList.add(mergeComponent);
			} else if (name.equals("filter")) {
				List sources = XPath.selectNodes(operation,
						"./sources/datapoint");
				int sourcesNo = sources.size();
				ArrayList operationDataArray = new ArrayList(sourcesNo);
				FilterComponent filterComponent = new FilterComponent();
				filterComponent.setId(id);
				filterComponent.setName(name);
				filterComponent.setInputNo(sourcesNo);

				for (int n = 0; n < sourcesNo; n++) {
					// The tonode values of all mappinginfos are joined with commas. The same list
					// is rebuilt for every source and attached to each OperationData.
					List mappingNode = XPath.selectNodes(operation,"./mappinginfos/mappinginfo");
					String mappingElement1 = "";
					for (int ii = 0; ii < mappingNode.size(); ii++) {
						Element mapping = (Element) mappingNode.get(ii);
						mappingElement1 += "," + mapping.getAttributeValue("tonode");
					}			
					Element source = (Element) sources.get(n);
					String pos = source.getAttributeValue("pos");
					String node = source.getAttributeValue("nodePath");
					String inputId = source.getAttributeValue("inputid");
					// The target and the condition are matched to the source by the same pos
					// value.
					Element target = (Element) XPath.selectSingleNode(operation,
							"./targets/datapoint[./@pos="
									+ Integer.parseInt(pos) + "]");
					Element condition = (Element) XPath.selectSingleNode(
							operation, "./conditions/condition[./@pos="
									+ Integer.parseInt(pos) + "]");

					String outputId = target.getAttributeValue("outputid");
					String conditionStr = condition.getTextTrim();
					// The raw condition, before substitution, is also appended to the
					// filterCondition field.
					if(conditionStr.contains("[?")){
						filterCondition +=","+ conditionStr;	
						Iterator it = variables.keySet().iterator();
						while(it.hasNext()){
							String key = (String)it.next();
							// Each [?key] placeholder is replaced with the variable's value. For
							// example, "price>[?min]" with min=5 becomes "price>5". variables must
							// already be set, which getVariables guarantees at the start of this
							// method.
							conditionStr = conditionStr.replace("[?"+key+"]", (CharSequence)variables.get(key));
						}
					}					
					if (filterCondition !="") filterCondition = filterCondition.substring(1);
				
					String type = condition.getAttributeValue("type");
					OperationData operationdata = new OperationData();
					// mappingElement1 starts with a comma when any mapping exists; the comma is
					// cut here, and the value stays empty otherwise.
					if(mappingElement1.length()<1){
						mappingElement1 = "";
					}else{
						mappingElement1 = mappingElement1.substring(1);
					}										
					operationdata.setMappingNodes(mappingElement1);	
					operationdata.setInputId(inputId);
					// The source is flagged when some jar function writes to its input id.
					if (hasJarFunction ) {
						for (int j = 0; j < jars.size(); j++) {
							JarFunctionInfo jarfi = jars.get(j);
							String jarOutputId = jarfi.getJarOutputId();
							if (inputId.equals(jarOutputId)) {
								operationdata.setHasJarfunction(true);
							}
						}
					}   
					
					operationdata.setInputNode(node);
					// Each source reads from its input's temp file and writes to the target
					// output's temp file, both named tempPath + id + ".xml".
					operationdata.setInputFile(tempPath + inputId + ".xml");
					operationdata.setConditon(conditionStr);
					operationdata.setOutputId(outputId);
					operationdata.setTempFile(tempPath + outputId + ".xml");
					operationdata.setType(type);
					operationDataArray.add(Integer.parseInt(pos),
							operationdata);
				}
				filterComponent.setOperationData(operationDataArray);

				operationList.add(filterComponent);
			} else if (name.equals("join")) {
				List sources = XPath.selectNodes(operation,
						"./sources/datapoint");
				JoinComponent joinCompnent = new JoinComponent();
				joinCompnent.setId(id);
				joinCompnent.setName(name);
				// Only the first two source datapoints are used, as the left and right inputs.
				Element source1root = (Element) sources.get(0);
				Element source2root = (Element) sources.get(1);
				String inputId1 = source1root.getAttributeValue("inputid");
				String inputId2 = source2root.getAttributeValue("inputid");
				String mappingElement1 = "";
				String mappingElement2 = "";
				// Mappings are grouped by fromsource, so each side gets its own comma list of
				// tonode paths.
				List mappingNodes1 = XPath.selectNodes(operation,
						"./mappinginfos/mappinginfo[@fromsource="+inputId1+"]");
				List mappingNodes2 = XPath.selectNodes(operation,
						"./mappinginfos/mappinginfo[@fromsource="+inputId2+"]");
				for (int i1 = 0; i1 < mappingNodes1.size(); i1++) {
					Element mapping1 = (Element) mappingNodes1.get(i1);
					mappingElement1 += "," + mapping1.getAttributeValue("tonode");
				}
				for (int i1 = 0; i1 < mappingNodes2.size(); i1++) {
					Element mapping2 = (Element) mappingNodes2.get(i1);
					mappingElement2 += "," + mapping2.getAttributeValue("tonode");
				}												
				// Strips the leading comma when at least one mapping exists for that side.
				if(mappingElement1.length()>1) mappingElement1 = mappingElement1.substring(1);
				if(mappingElement2.length()>1) mappingElement2 = mappingElement2.substring(1);
				List<Element> tree1Element = new ArrayList<Element>();
				// With no explicit mapping for the first input, its own xpaths serve as the node
				// list. The children of the first nested element named schema are also kept as
				// tree1Element for the name-clash check below.
				if(mappingElement1.equals("")){
					Element input1 = findImportElement(inputId1);
					Element schemaElement = input1.getChild("schema");
					List<Element> schemaElementList = schemaElement.getChildren();
					for(Element ele:schemaElementList){
						if(ele.getName().equals("schema")){
							tree1Element = ele.getChildren();
							
							break ;
						}
					}
					Element xpathElement = input1.getChild("xpaths");
					List xpathList = xpathElement.getChildren();
					for(int in=0;in<xpathList.size();in++){
						mappingElement1 += "," + ((Element)xpathList.get(in)).getText();
					}
					mappingElement1 = mappingElement1.substring(1);
				}			
				// The second input falls back to its xpaths the same way, without collecting
				// schema children.
				if(mappingElement2.equals("")){				 
					Element input2 =findImportElement(inputId2);
					Element xpathElement = input2.getChild("xpaths");
					List xpathList = xpathElement.getChildren();
					for(int in=0;in<xpathList.size();in++){
						mappingElement2 += "," + ((Element)xpathList.get(in)).getText();
					}
					mappingElement2 = mappingElement2.substring(1);
				}
				List modifiedName = XPath.selectNodes(operation,"./modifiedNames/modifiedName");
				ArrayList inputNameList = new ArrayList();
				ArrayList outputNameList = new ArrayList();
				for(int ij =0; ij<modifiedName.size();ij++){
					Element selectedName = (Element)modifiedName.get(ij);
					String inputName = selectedName.getAttributeValue("from");
					String outputName = selectedName.getAttributeValue("to");
					// Only the last segment of the to path is kept. If it equals the name
					// attribute of a tree1Element child, it gets the prefix "input2_": "/r/id"
					// becomes "input2_id" when the first input has a child named id. tree1Element
					// is filled only when the first input has no mappings, so the prefix applies
					// only then.
					if(outputName.contains("/")){
						outputName = outputName.substring(outputName.lastIndexOf("/")+1);
					}	
					for(Element ele:tree1Element){
						if(ele.getAttributeValue("name").equals(outputName)){
							outputName = "input2_" + outputName;
							break ;
						}
					}
					inputNameList.add(inputName);
					outputNameList.add(outputName);
				}
				joinCompnent.setMappingNode1(mappingElement1);
				joinCompnent.setMappingNode2(mappingElement2);
				joinCompnent.setInputList(inputNameList);
				joinCompnent.setModifiedName(outputNameList);
				if (hasJarFunction ) {
					for (int j = 0; j < jars.size(); j++) {
						JarFunctionInfo jarfi = jars.get(j);
						String jarOutputId = jarfi.getJarOutputId();
						if (inputId1.equals(jarOutputId)) {
							joinCompnent.setInput1hasJarfunction(true);
						}
					}
				} 
				if (hasJarFunction ) {
					for (int j = 0; j < jars.size(); j++) {
						JarFunctionInfo jarfi = jars.get(j);
						String jarOutputId = jarfi.getJarOutputId();
						if (inputId2.equals(jarOutputId)) {
							joinCompnent.setInput2hasJarfunction(true);
						}
					}
				} 
				joinCompnent.setInputId1(inputId1);
				joinCompnent.setInputId2(inputId2);
				joinCompnent.setInputFile1(tempPath + inputId1 + ".xml");
				joinCompnent.setInputFile2(tempPath + inputId2 + ".xml");
				joinCompnent.setNode1(source1root.getAttributeValue("nodePath"));
				joinCompnent.setNode2(source2root.getAttributeValue("nodePath"));
				Element target = (Element) XPath.selectSingleNode(operation,
						"./targets/datapoint");
				String outputId = target.getAttributeValue("outputid");
				joinCompnent.setOutputId(outputId);

				// Only the first condition element is read; its type and text become the join type
				// and condition.
				Element condition = (Element) XPath.selectSingleNode(operation,
						"./conditions/condition");
				String type = condition.getAttributeValue("type");
				joinCompnent.setType(type);
				String conditionText = condition.getText();
				joinCompnent.setCondition(conditionText);
				joinCompnent.setTempFile(tempPath + outputId + ".xml");
				
				
				operationList.add(joinCompnent);
			} else if (name.equals("order")) {
				ArrayList inputDataType = new ArrayList();
				List datapoints = XPath.selectNodes(operation,
						"./sources/datapoint");
				// The first datapoint is the context. Each later datapoint is a sort key paired
				// with the condition at index n-1.
				Element datapoint1 = (Element) datapoints.get(0);
				String context = datapoint1.getAttributeValue("nodePath");
				String inputId = datapoint1.getAttributeValue("inputid");
				List conditions = XPath.selectNodes(operation,
						"./conditions/condition");
				String conditionText = "";
				List mappingNodes = XPath.selectNodes(operation,
						"./mappinginfos/mappinginfo");
				String mappingStr = "";
				for(int ii =0; ii< mappingNodes.size(); ii++){
					Element mappingElement = (Element)mappingNodes.get(ii);
					mappingStr += ","+ mappingElement.getAttributeValue("tonode");
				}
				if(!mappingStr.equals("")) mappingStr = mappingStr.substring(1);
				
				for (int n = 1; n < datapoints.size(); n++) {
					Element datapoint = (Element) datapoints.get(n);
					String node = datapoint.getAttributeValue("nodePath");
					String inputID = datapoint.getAttributeValue("inputid");
					// findType looks up the key's schema type. Keys without a declared type are
					// left out, so inputDataType can be shorter than the key list.
					String dataType = findType(inputID,node);
					if(!dataType.equals("")){
						inputDataType .add(dataType);
					}

					// Keys are made relative to the context: context "/r/row" and node
					// "/r/row/price" give "price". Condition type 352 yields "price descending"
					// and any other type "price ascending". Keys are joined with commas.
					node = node.substring(context.length() + 1);
					Element condition = (Element) conditions.get(n - 1);
					String type = condition.getAttributeValue("type");
					String sortType = " ascending";
					if (type.equals("352")) {
						sortType = " descending";
					}

					conditionText += "," + node + sortType;
				}
				// At least one sort key is expected; the leading comma is removed here.
				conditionText = conditionText.substring(1);
				OrderComponent orderComponent = new OrderComponent();
				orderComponent.setInputDataType(inputDataType);
				orderComponent.setMappingNodes(mappingStr);
				orderComponent.setInputFile(tempPath + inputId + ".xml");
				orderComponent.setId(id);
				orderComponent.setName(name);
				orderComponent.setInputId(inputId);
				if (hasJarFunction ) {
					for (int j = 0; j < jars.size(); j++) {
						JarFunctionInfo jarfi = jars.get(j);
						String jarOutputId = jarfi.getJarOutputId();
						if (inputId.equals(jarOutputId)) {
							orderComponent.setHasJarfunction(true);
						}
					}
				} 
				Element output = (Element) XPath.selectSingleNode(operation,
						"./targets/datapoint");
				String outputId = output.getAttributeValue("outputid");
				orderComponent.setOutputId(outputId);
				orderComponent.setContext(context);
				orderComponent.setOrderBy(conditionText);
				orderComponent.setTempFile(tempPath + outputId + ".xml");
				operationList.add(orderComponent);
			} else if (name.equals("group")) {
				String type = operation.getAttributeValue("type");
				List sources = XPath.selectNodes(operation,
						"./sources/datapoint");
				int inputNo = sources.size();
				GroupComponent groupComponent = new GroupComponent();

				ArrayList input = new ArrayList(inputNo);
				ArrayList otherNodeList = new ArrayList();
				groupComponent.setId(id);
				groupComponent.setInputNo(inputNo);
				groupComponent.setName(name);
				String inputId = "";
				// Index 0 is skipped. The node paths of the remaining sources are the grouping
				// input, and inputId ends up as the id of the last of them.
				for (int n = 1; n < inputNo; n++) {
					Element source = (Element) sources.get(n);
					inputId = source.getAttributeValue("inputid");
					String inputNode = source.getAttributeValue("nodePath");

					input.add(inputNode);
				}
				// fields elements supply the other node paths that are carried along with the
				// groups.
				List fields = XPath.selectNodes(operation, "./fields/field");
				for (int n = 0; n < fields.size(); n++) {
					Element field = (Element) fields.get(n);
					String otherNode = field.getAttributeValue("nodePath");
					otherNodeList.add(otherNode);
				}
				Element target = (Element) XPath.selectSingleNode(operation,
						"./targets/datapoint");
				String outputId = target.getAttributeValue("outputid");

				groupComponent.setOutputId(outputId);
				if (hasJarFunction ) {
					for (int j = 0; j < jars.size(); j++) {
						JarFunctionInfo jarfi = jars.get(j);
						String jarOutputId = jarfi.getJarOutputId();
						if (inputId.equals(jarOutputId)) {
							groupComponent.setHasJarfunction(true);
						}
					}
				}
				groupComponent.setInputId(inputId);
				groupComponent.setInputFile(tempPath + inputId + ".xml");
				groupComponent.setTempFile(tempPath + outputId + ".xml");
				groupComponent.setInput(input);
				groupComponent.setType(type);
				groupComponent.setOther(otherNodeList);
				operationList.add(groupComponent);
			} else if (name.equals("ungroup")) {// 反分组
				List sources = XPath.selectNodes(operation,
						"./sources/datapoint");
				ArrayList ungroupNode = new ArrayList();
				ArrayList otherValue = new ArrayList();
				// Source 0 gives the context and input id; later sources are the nodes to ungroup.
				// sameLevel and targetLevel datapoints carry their values as element text rather
				// than attributes.
				Element contextElement = (Element) sources.get(0);
				String context = contextElement.getAttributeValue("nodePath");
				String inputId = contextElement.getAttributeValue("inputid");
				for (int n = 1; n < sources.size(); n++) {
					Element source = (Element) sources.get(n);
					String node = source.getAttributeValue("nodePath");
					ungroupNode.add(node);
				}
				List otherValues = XPath.selectNodes(operation,
						"./sameLevel/datapoint");
				for (int n = 0; n < otherValues.size(); n++) {
					Element value = (Element) otherValues.get(n);
					String oValue = value.getTextTrim();
					otherValue.add(oValue);
				}
				Element target = (Element) XPath.selectSingleNode(operation,
						"./targets/datapoint");
				String outputId = target.getAttributeValue("outputid");

				Element otherNodes = (Element) XPath.selectSingleNode(operation,
						"./targetLevel/datapoint");
				String otherNode = otherNodes.getTextTrim();
				UngroupComponent ungroupComponent = new UngroupComponent();
				ungroupComponent.setId(id);
				ungroupComponent.setName(name);
				ungroupComponent.setContext(context);
				ungroupComponent.setInputFile(tempPath + inputId + ".xml");

				ungroupComponent.setTempFile(tempPath + outputId + ".xml");
				ungroupComponent.setOthernode(otherNode);
				ungroupComponent.setOtherValue(otherValue);
				ungroupComponent.setInputId(inputId);
				ungroupComponent.setOutputId(outputId);
				ungroupComponent.setUngroupNode(ungroupNode);
				operationList.add(ungroupComponent);
			} else if (name.equals("mapping")) {// 映射类
				// mapseq maps each destination node path to its index in destFields. allNodes
				// holds one OperationData per destination in that order, and every builder below
				// writes into its slot through mapseq, so a destination written twice keeps only
				// the last writer.
				HashMap mapseq = new HashMap();
				String type = operation
						.getAttributeValue("type");
				ArrayList outputList = new ArrayList();
				LinkedHashMap<String, ArrayList<String>> outputNamespaceMap = new LinkedHashMap<String, ArrayList<String>>();
				HashMap<String, ArrayList> nodeAndType = new HashMap<String, ArrayList>();
				//获取到所有映射关系
				List mappingRelations = XPath.selectNodes(operation,
						"./mappinginfos/mappinginfo");
				//获取到所有源字段				
				List sourceFields = XPath.selectNodes(operation, "./fields/field");
				List destinationFiled = XPath.selectNodes(operation, "./destFields/field");
				
				// destNodeId, namespace and schemalocation keep the values of the last destination
				// field after the loop.
				String destNodeId  = "";
				String namespace = "";
				String schemalocation = "";
				for (int n = 0; n < destinationFiled.size(); n++) {
					Element destinationElement = (Element) destinationFiled
							.get(n);
					String destinationString = destinationElement
							.getAttributeValue("nodePath");
					//获得字段类型 property和node
					String destinationType = destinationElement
							.getAttributeValue("nodeorproperty");
					// 获得"所属父节点"是否是属性
					String isContainproperty = destinationElement
							.getAttributeValue("isContainproperty");
					// 获得该节点是否是叶子节点
					String isLeaf = destinationElement.getAttributeValue("isLeaf");
					//destNodeId 一般情况下为一个
					destNodeId = destinationElement.getAttributeValue("inputid");
					
					if (destinationElement.getAttributeValue("namespace") != null) {//命名空间
						namespace = destinationElement
								.getAttributeValue("namespace");
					} else {
						namespace = "";
					}
					if (destinationElement.getAttributeValue("schemaLocation") != null) {//schema文件（一般情况为空）
						schemalocation = destinationElement
								.getAttributeValue("schemaLocation");
					} else {
						schemalocation = "";
					}
					ArrayList<String> array = new ArrayList<String>();
					array.add(0, namespace);
					array.add(1, schemalocation);
					outputNamespaceMap.put(destinationString, array);
					mapseq.put(destinationString, n);
					outputList.add(destinationString);
					// nodeAndType stores [isContainproperty, nodeorproperty, isLeaf, namespace]
					// for each destination path. The code below relies on these index positions 0
					// to 3.
					ArrayList list = new ArrayList();
					list.add(0, isContainproperty);
					list.add(1, destinationType);
					list.add(2, isLeaf);
					list.add(3, namespace);
					nodeAndType.put(destinationString, list);
				}
				ArrayList allNodes = new ArrayList();
				String allNode = "";
				HashMap<String, String> nodetypeMap = new HashMap<String, String>();
				// Source fields are joined with a trailing comma, which setAllNode cuts off:
				// "/r/a,/r/b," becomes "/r/a,/r/b". nodetypeMap records each source path's
				// datatype.
				for (int n = 0; n < sourceFields.size(); n++) {
					Element nodeElement = (Element) sourceFields.get(n);
					String now = nodeElement.getAttributeValue("nodePath");
					String nowtype = nodeElement.getAttributeValue("datatype");
					allNode += now + ",";
					nodetypeMap.put(now, nowtype);
				}						
				// Placeholders make allNodes as long as destFields, so set(n1, …) has a valid slot
				// for every destination.
				for (int n = 0; n < destinationFiled.size(); n++) {
					OperationData operationData = new OperationData();
					allNodes.add(operationData);
				}								
				MappingComponent mappingComponent = new MappingComponent();
				mappingComponent.setId(id);
				mappingComponent.setName("mapping");
				mappingComponent.setType(type);
				mappingComponent.setOutputNamespaceMap(outputNamespaceMap);
				mappingComponent.setAllNode(allNode.substring(0, allNode.length() - 1));
				mappingComponent.setNodetypeMap(nodetypeMap);
				ArrayList<String> inputComponentId = new ArrayList<String>();
				ArrayList<String> datasourceComponentId = new ArrayList<String>();
				ArrayList<String> jarmapNode = new ArrayList<String>();
				ArrayList<String> jarmapProperty = new ArrayList<String>();
				ArrayList<String> wsmapNode = new ArrayList<String>();
				ArrayList<String> wsmapProperty = new ArrayList<String>();
				ArrayList<String> outputNodeListInMappingInfo = new ArrayList<String>();
				ArrayList<String> inputsourceIds = new ArrayList<String>();
				for (int n = 0; n < mappingRelations.size(); n++) {
					Element mappingRelation = (Element) mappingRelations.get(n);
					// mappinginfo elements without attributes are skipped.
					if (mappingRelation.getAttributes().size() > 0) {
						String inputId = mappingRelation
								.getAttributeValue("fromsource");
						if(!inputsourceIds.contains(inputId)){
							inputsourceIds.add(inputId);
						}
						String outputId = mappingRelation
								.getAttributeValue("tosource");
						String inputNode = mappingRelation
								.getAttributeValue("fromnode");
						String outputNode = mappingRelation
								.getAttributeValue("tonode");
						outputNodeListInMappingInfo.add(outputNode);
						OperationData operationData = new OperationData();
						operationData.setInputId(inputId);
						operationData.setInputNode(inputNode);
						operationData.setOutputId(outputId);
						operationData.setOutputNode(outputNode);
						ArrayList typeAndIsContain = new ArrayList();
						String nodeOrproperty = "";
						// Destination metadata is copied when the tonode is a known destination.
						// isLeaf "yes" marks a leaf, and a property destination sets
						// propertyValueNull to true.
						if(nodeAndType.containsKey(outputNode)){
							typeAndIsContain = nodeAndType.get(outputNode);
							operationData.setIsContainproperty((String) typeAndIsContain.get(0));
							operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
							nodeOrproperty = (String) typeAndIsContain.get(1);
							if(((String) typeAndIsContain.get(2)).equals("yes")){
								operationData.setLeaf(true);
							}
							else{
								operationData.setLeaf(false);
							}
							if(((String) typeAndIsContain.get(1)).equals("property")){
								operationData.setPropertyValueNull(true);
							}else{
								operationData.setPropertyValueNull(false);
							}	
							operationData.setNamespace((String) typeAndIsContain.get(3));
						}
						mappingComponent.setOutputList(outputList);
						
/********************按照outputList 的输出字段组调用顺序输出**********************************/							
						if(!inputComponentId.contains(inputId)){
							inputComponentId.add(inputId);
						}
						// Sources whose field datatype is "const" are left out of
						// datasourceComponentId, which may hold an id more than once; its first
						// entry becomes the component's input id. Every mapped fromnode must also
						// be listed under fields, because nodetypeMap is read without a null
						// check.
						if (!nodetypeMap.get(inputNode).equals("const")) {
							datasourceComponentId.add(inputId);
						}
						// For jar functions returning a Document, the first mapping from a given
						// jar into a property destination gets type "javaDocument" and later ones
						// "javaDocumentNode". Node destinations are counted separately, so they
						// also start with "javaDocument".
						for(JarFunctionInfo jar : jars){	
							if(jar.getJarOutputId().equals(inputId) && jar.getReturnType().equals("Document"))
							{
								if(nodeOrproperty.equals("property")){
									if(!jarmapProperty.contains(inputId)){
										jarmapProperty.add(inputId);
										operationData.setType("javaDocument");
									}
									else{
										operationData.setType("javaDocumentNode");
									}										
								}
								else if(nodeOrproperty.equals("node")){
									if(!jarmapNode.contains(inputId)){
										jarmapNode.add(inputId);
										operationData.setType("javaDocument");
									}
									else{
										operationData.setType("javaDocumentNode");
									}										
								}
								operationData.setHasJarfunction(true);
								operationData.setConditon(jar.getContextStr());
								operationData.setMethod(jar.getMethodStr());
								operationData.setJarInputNode(jar.getInputNodeStr());
								operationData.setDatasourceType(jar.getInputType());

							}
						}
						// Web service outputs are handled the same way with "ws" and "wsNode", but
						// only when that web service is not the first input id this mapping has
						// seen.
						for(WebServiceComponent ws : wss){	
							if(ws.getOutputId().equals(inputId)&&inputComponentId.size()>0&&!inputId.equals(inputComponentId.get(0)))
							{    
								
								if(nodeOrproperty.equals("property")){
									if(!wsmapProperty.contains(inputId)){
										wsmapProperty.add(inputId);
										operationData.setType("ws");
									}
									else{
										operationData.setType("wsNode");
									}
									
								}
								else if(nodeOrproperty.equals("node")){
									if(!wsmapNode.contains(inputId)){
										wsmapNode.add(inputId);
										operationData.setType("ws");
									}
									else{
										operationData.setType("wsNode");
									}										
								}
								operationData.setHasWs(true);
								operationData.setWsComp(ws);
							}
						}
						// The OperationData lands in its destination's slot. outputId and the
						// input and temp files are overwritten by each mapping, so the last
						// mappinginfo decides them.
						int n1 = (Integer) mapseq.get(outputNode);
						allNodes.set(n1, operationData);
						mappingComponent.setOutputId(outputId);
						mappingComponent.setInputFile(tempPath + inputId
								+ ".xml");
						mappingComponent.setTempfile(tempPath + outputId
								+ ".xml");
					}
				}
				// oneSource is true when all attributed mappinginfos share one fromsource, and
				// also when there are none.
				if(inputsourceIds.size()>1) {
					mappingComponent.setOneSource(false);
				}else {
					mappingComponent.setOneSource(true);
				}
				// Destination properties and elements with no mapping get a "无输入" placeholder.
				if(outputNodeListInMappingInfo.size() < nodeAndType.size()){					
					Set<String> s = nodeAndType.keySet();
					for (String key : s) {
						if(!outputNodeListInMappingInfo.contains(key)){
							ArrayList typeAndIsContain = nodeAndType.get(key);
							// A property placeholder also gets input node "无输入". An element
							// placeholder gets only the input id and keeps its namespace.
							if(((String) typeAndIsContain.get(1)).equals("property")){
								OperationData operationData = new OperationData();
								operationData.setOutputNode(key);	
								operationData.setIsContainproperty((String) typeAndIsContain.get(0));
								operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
								operationData.setPropertyValueNull(false);
								operationData.setInputId("无输入");
								operationData.setInputNode("无输入");
								int n1 = (Integer) mapseq.get(key);
								allNodes.set(n1, operationData);
							}
							else
							{
								OperationData operationData = new OperationData();
								operationData.setOutputNode(key);
								operationData.setIsContainproperty((String) typeAndIsContain.get(0));
								operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
								operationData.setNamespace((String) typeAndIsContain.get(3));
								operationData.setPropertyValueNull(false);
								operationData.setInputId("无输入");
								int n1 = (Integer) mapseq.get(key);
								allNodes.set(n1, operationData);
							}
						}
					}
				}
				
				  // A jar whose output this mapping reads sets hasJarfunction in two cases: it
				  // returns something other than Document, or it returns Document, is the first
				  // jar and is the only input id. Its id is then removed from inputComponentId
				  // unless it is the only entry.
				  if(hasJarFunction ) {
					  for(int j=0;j<jars.size();j++){
				    	   JarFunctionInfo jarfi = jars.get(j);	
				    	   String jarOutputId =  jarfi.getJarOutputId();
				    	   if(inputComponentId.contains(jarOutputId))
				    	   {
				    		   if(!jarfi.getReturnType().equals("Document")){
						    		  mappingComponent.setHasJarfunction(true);
						    	   }else if(inputComponentId.size()==1&& j==0){
						    		   mappingComponent.setHasJarfunction(true);
						    	   }
				    		   if(inputComponentId.size()>1){
				    			   inputComponentId.remove(jarOutputId);
				    		   }
				    	   }
				    	   // When destNodeId, the last destination's inputid, is the jar's output
				    	   // id, the jar's own output node gets a "java" OperationData in its
				    	   // slot. That node must be one of the destination paths.
				    	   if(destNodeId.equals(jarOutputId)){
				    		   String outputNode = jarfi.getOutputNodeStr();
				    		   OperationData operationData = new OperationData();
				    		   operationData.setHasJarfunction(true);
				    		   operationData.setType("java");
				    		   operationData.setConditon(jarfi.getContextStr());
				    		   operationData.setInputNode(jarfi.getInputNodeStr());
				    		   operationData.setJarInputId(jarfi.getJarInputId());
				    		   operationData.setOutputNode(outputNode);
				    		   operationData.setDatasourceType(jarfi.getInputType());
				    		   operationData.setMethod(jarfi.getMethodStr());
				    		   operationData.setInputId(jarfi.getJarComponentId());
				    			ArrayList typeAndIsContain = new ArrayList();
				    			if(nodeAndType.containsKey(outputNode)){
				    				typeAndIsContain = nodeAndType.get(outputNode);
				    				operationData.setIsContainproperty((String) typeAndIsContain.get(0));
				    				operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
				    				if(((String) typeAndIsContain.get(2)).equals("yes")){
				    					operationData.setLeaf(true);
				    				}
				    				else{
				    					operationData.setLeaf(false);
				    				}
				    				if(((String) typeAndIsContain.get(1)).equals("property")){
				    					operationData.setPropertyValueNull(true);
				    				}else{
				    					operationData.setPropertyValueNull(false);
				    				}	
				    				operationData.setNamespace((String) typeAndIsContain.get(3));
				    			}
				    			int n1 = (Integer) mapseq.get(jarfi.getOutputNodeStr());
					    		allNodes.set(n1, operationData);
				    	   }
				    	}
				  }
				  // Needs at least one mapping from a non-const source; the first such source id
				  // becomes the input id.
				  mappingComponent.setInputId(datasourceComponentId.get(0));

							// Only mapping type 362 processes functions, expressions and value
							// lookups. Each writes an OperationData into the slot of its target
							// node path.
							if (type.equals("362")) {
								List functionList = XPath.selectNodes(operation,
										".//functions/function");
								String javaPath = "";
								String className = "";
								String method = "";
								for (int n = 0; n < functionList.size(); n++) {
									Element function = (Element) functionList
											.get(n);
									String functionType = function
											.getAttributeValue("type");
									if (functionType.equals("400")) {// avg
										functionType = "avg";
									} else if (functionType.equals("401")) {// count
										functionType = "count";
									} else if (functionType.equals("402")) {// min
										functionType = "min";
									} else if (functionType.equals("403")) {// max
										functionType = "max";
									} else if (functionType.equals("404")) {// sum
										functionType = "sum";
									} else if (functionType.equals("405")) {// java函数
										functionType = "java";
										javaPath = function.getChildText("jarpath");
										className = function.getChildText("classname");
										method = function.getChildText("method");
										jarPath.add(javaPath);
										jarPath.add(className);			
									}

									List datapoint = XPath.selectNodes(function,
											".//sources/datapoint");
									String inputNode = "";
									String context = null;
									// Java functions take datapoint 0 as context and join all
									// later nodePaths with commas. Aggregates take an optional pos
									// 0 context and use the pos 1 node as input.
									if (functionType.equals("java")) {
										context = ((Element) datapoint.get(0))
												.getAttributeValue("nodePath");
										for (int in = 1; in < datapoint.size(); in++) {
											Element allInputNode = (Element)datapoint.get(in);
											inputNode = inputNode+","+allInputNode.getAttributeValue("nodePath");
										}
										inputNode = inputNode.substring(1);
									} else {
										Element contextElement = (Element) XPath
												.selectSingleNode(function,
														".//sources/datapoint[./@pos=0]");
										if (contextElement != null) {
											context = contextElement
													.getAttributeValue("nodePath");
										}
										Element input = (Element) XPath
												.selectSingleNode(function,
														".//sources/datapoint[./@pos=1]");
										inputNode = input
												.getAttributeValue("nodePath");
									}

									Element target = (Element) XPath
											.selectSingleNode(function,
													".//targets/datapoint");
									String outputNode = target
											.getAttributeValue("nodePath");

									OperationData operationData = new OperationData();
									operationData.setType(functionType);
									operationData.setConditon(context);
									if (functionType.equals("java")) {
										operationData.setMethod(method);
										operationData.setConditon(context);
									}
									operationData.setInputNode(inputNode);
									operationData.setOutputNode(outputNode);
									ArrayList typeAndIsContain = new ArrayList();
									if(nodeAndType.containsKey(outputNode)){
										typeAndIsContain = nodeAndType.get(outputNode);
										operationData.setIsContainproperty((String) typeAndIsContain.get(0));
										operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
										if(((String) typeAndIsContain.get(2)).equals("yes")){
											operationData.setLeaf(true);
										}
										else{
											operationData.setLeaf(false);
										}
										if(((String) typeAndIsContain.get(1)).equals("property")){
											operationData.setPropertyValueNull(true);
										}else{
											operationData.setPropertyValueNull(false);
										}	
										operationData.setNamespace((String) typeAndIsContain.get(3));
									}
									int n1 = (Integer) mapseq.get(outputNode);
									allNodes.set(n1, operationData);
								}
								// Expressions become type "exp", with the condition element's text
								// as the input node.
								List expression = XPath.selectNodes(operation,
										".//functions/expression");

								for (int n = 0; n < expression.size(); n++) {
									Element expNode = (Element) expression.get(n);
									String functionType = "exp";
									Element contextElement = (Element) XPath
											.selectSingleNode(expNode,
													".//sources/datapoint[./@pos=0]");
									String context = null;
									if (contextElement != null) {
										context = contextElement
												.getAttributeValue("nodePath");
									}
									Element input = (Element) XPath
											.selectSingleNode(expNode, ".//condition");
									String inputNode = input.getText();

									Element target = (Element) XPath
											.selectSingleNode(expNode,
													".//targets/datapoint");
									String outputNode = target
											.getAttributeValue("nodePath");

									OperationData operationData = new OperationData();
									operationData.setType(functionType);
									operationData.setConditon(context);
									operationData.setInputNode(inputNode);
									operationData.setOutputNode(outputNode);
									ArrayList typeAndIsContain = new ArrayList();
									if(nodeAndType.containsKey(outputNode)){
										typeAndIsContain = nodeAndType.get(outputNode);
										operationData.setIsContainproperty((String) typeAndIsContain.get(0));
										operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
										if(((String) typeAndIsContain.get(2)).equals("yes")){
											operationData.setLeaf(true);
										}
										else{
											operationData.setLeaf(false);
										}
										if(((String) typeAndIsContain.get(1)).equals("property")){
											operationData.setPropertyValueNull(true);
										}else{
											operationData.setPropertyValueNull(false);
										}	
										operationData.setNamespace((String) typeAndIsContain.get(3));
									}
									int n1 = (Integer) mapseq.get(outputNode);
									allNodes.set(n1, operationData);
								}

								List dataMapping = XPath.selectNodes(operation,
										".//functions/datamappingFromDB");
								List dataMappingConst = XPath
										.selectNodes(operation,
												".//functions/datamappingFromConst");
								// DB lookups and const lookups exclude each other: const lookups
								// are read only when no datamappingFromDB element exists. Either
								// kind adds the Lookup namespace declaration once.
								if (dataMapping.size() > 0) {
									String declaration = "declare namespace Lookup = \"java:xdbc.trans.documentmodel.function.Lookup\";";
									if(!declareStr.contains(declaration)) declareStr += declaration;
									for (int n = 0; n < dataMapping.size(); n++) {
										Properties p = new Properties();
										Element mappingNode = (Element) dataMapping
												.get(n);
										String functionType = "dmap";
										Element contextElement = (Element) XPath
												.selectSingleNode(mappingNode,
														".//sources/datapoint[./@pos=0]");
										String context = null;
										if (contextElement != null) {
											context = contextElement
													.getAttributeValue("nodePath");
										}
										Element fromField = (Element) XPath
												.selectSingleNode(
														mappingNode,
														".//sources/datapoint[./@pos=2]");
										String fromNode = fromField
												.getAttributeValue("nodePath");
										String fromInputId = fromField
												.getAttributeValue("inputid");
										Element toField = (Element) XPath
												.selectSingleNode(mappingNode,
														".//sources/datapoint[./@pos=3]");
										String toNode = toField
												.getAttributeValue("nodePath");
										// p carries what the lookup needs: field1 from the pos 2
										// node, field2 from the pos 3 node, and the source input
										// id. It also holds the InputComponent found by the
										// input's name and, when one exists, the
										// XQueryJdbcConnection with that name (the last match if
										// there are several).
										p.put("field1", fromNode);
										p.put("field2", toNode);
										p.put("inputId", fromInputId);

										Element dataSourceElement = (Element) XPath
												.selectSingleNode(
														root,
														"./inputs/input[@id=\"" + fromInputId + "\"]");
										String dataSourceName = dataSourceElement
												.getAttributeValue("name");
										InputComponent dataSourceComponent = getInputComponentByName(dataSourceName);
										p.put("input", dataSourceComponent);
										if (XbusSourceList.size() != 0) {
											for (int index = 0; index < XbusSourceList
													.size(); index++) {
												XQueryJdbcConnection mppingConn = (XQueryJdbcConnection) XbusSourceList
														.get(index);
												if (mppingConn.getName().equals(
														dataSourceName)) {
													p.put("mappingConn", mppingConn);
												}
											}
										}

										Element inputElement = (Element) XPath .selectSingleNode(mappingNode,".//sources/datapoint[./@pos=1]");
										String inputNode = inputElement .getAttributeValue("nodePath");
										// The pos 1 node is made relative to the context and
										// wrapped: context "/r/row" and node "/r/row/code" give
										// "Lookup:lookup(code)". A pos 0 context is therefore
										// required.
										inputNode = "Lookup:lookup(" + inputNode.substring(context.length() + 1) + ")";

										Element target = (Element) XPath
												.selectSingleNode(mappingNode,
														".//targets/datapoint");
										String outputNode = target
												.getAttributeValue("nodePath");

										OperationData operationData = new OperationData();
										operationData.setType(functionType);
										operationData.setConditon(context);
										operationData.setInputNode(inputNode);
										operationData.setOutputNode(outputNode);
										operationData.setProperties(p);
										ArrayList typeAndIsContain = new ArrayList();
										if(nodeAndType.containsKey(outputNode)){
											typeAndIsContain = nodeAndType.get(outputNode);
											operationData.setIsContainproperty((String) typeAndIsContain.get(0));
											operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
											if(((String) typeAndIsContain.get(2)).equals("yes")){
												operationData.setLeaf(true);
											}
											else{
												operationData.setLeaf(false);
											}
											if(((String) typeAndIsContain.get(1)).equals("property")){
												operationData.setPropertyValueNull(true);
											}else{
												operationData.setPropertyValueNull(false);
											}	
											operationData.setNamespace((String) typeAndIsContain.get(3));
										}
										int n1 = (Integer) mapseq.get(outputNode);
										allNodes.set(n1, operationData);
									}
								} else if(dataMappingConst.size()>0){
									String declaration = "declare namespace Lookup = \"java:xdbc.trans.documentmodel.function.Lookup\";";
									if(!declareStr.contains(declaration)) declareStr += declaration;
									for (int in = 0; in < dataMappingConst.size(); in++) {
									String functionType = "dmapCon";
									Element mappingNode = (Element) dataMappingConst.get(in);
									Element contextElement = (Element) XPath.selectSingleNode(mappingNode,".//sources/datapoint[./@pos=0]");
									String context = null;
									if (contextElement != null) {
										context = contextElement.getAttributeValue("nodePath");
									}
									Element inputElement = (Element) XPath.selectSingleNode(mappingNode,".//sources/datapoint[./@pos=1]");
									String inputNode = inputElement.getAttributeValue("nodePath");
									// Same relative wrapping as the DB case, so const lookups also
									// require a pos 0 context.
									inputNode = "Lookup:lookup(" + inputNode.substring(context.length() + 1) + ")"; 
								
									Element target = (Element) XPath.selectSingleNode(mappingNode,".//targets/datapoint");
									String outputNode = target.getAttributeValue("nodePath");
									// fieldValue children give fromValue-to-toValue pairs. Pairs
									// without fromValue are skipped, and the map is passed to
									// Lookup.generateMap once per mapping element.
									List mappingValue = mappingNode.getChildren("fieldValue");
									HashMap map = new HashMap();

									for(int n = 0;n<mappingValue.size();n++){
									  Element nowNode = (Element)mappingValue.get(n);
									  String from = nowNode.getAttributeValue("fromValue");
									  String to = nowNode.getAttributeValue("toValue");
									  if(from!=null){
										  map.put(from, to);
									  }									
									}
									Lookup.generateMap(map);
									OperationData operationData = new OperationData();
									operationData.setType(functionType);
									operationData.setConditon(context);
									operationData.setInputNode(inputNode);
									operationData.setOutputNode(outputNode);
									ArrayList typeAndIsContain = new ArrayList();
									if(nodeAndType.containsKey(outputNode)){
										typeAndIsContain = nodeAndType.get(outputNode);
										operationData.setIsContainproperty((String) typeAndIsContain.get(0));
										operationData.setNodeOrProperty((String) typeAndIsContain.get(1));
										if(((String) typeAndIsContain.get(2)).equals("yes")){
											operationData.setLeaf(true);
										}
										else{
											operationData.setLeaf(false);
										}
										if(((String) typeAndIsContain.get(1)).equals("property")){
											operationData.setPropertyValueNull(true);
										}else{
											operationData.setPropertyValueNull(false);
										}	
										operationData.setNamespace((String) typeAndIsContain.get(3));
									}
									int n1 = (Integer) mapseq.get(outputNode);
									allNodes.set(n1, operationData);
								}
								
							}}
				
				
				mappingComponent.setOperationData(allNodes);
				operationList.add(mappingComponent);
			}
		}
		return operationList;
	}
	
	/**
	 * Declarations gathered by getOperationInfo; empty before setTempPath has run.
	 */
	public String getDeclareStr(){
		return declareStr;
	}
	
	public ArrayList getJarPath(){
		return jarPath;
		}
	
	/**
	 * Finds the declared type of the last step of xpath in the schema stored under the input, or
	 * else the output, with the given id. The first schema child is the schema root. Its prefix,
	 * or the first additional namespace's prefix if it has none, selects the root's direct element
	 * children. The matching element's type loses its prefix: prefix "xs", xpath "/r/row/price"
	 * and type="xs:decimal" give "decimal". An empty or null xpath, or no match, returns "".
	 */
	public String findType(String inputId,String xpath) throws XMLException, JDOMException{
		String type = "";
		if(xpath != null && !xpath.equals("")){
			Element e = (Element) XPath.selectSingleNode(
					root,
					"./inputs/input[@id="+ inputId + "]/schema");
			if(e==null){
				e = (Element) XPath.selectSingleNode(
						root,
						"./outputs/output[@id="+ inputId + "]/schema");
			}
			// An id matching neither an input nor an output fails with XMLException.
			if (e == null) {
				throw new XMLException("不存在id为" + inputId + "的节点");
			}
	
			List children = e.getChildren(); 
			Element schemaRoot = (Element) children.get(0);
			String nameSpacePrefix = schemaRoot.getNamespacePrefix();
			if (nameSpacePrefix.equals("") || nameSpacePrefix == null) {
				Namespace space = (Namespace) schemaRoot.getAdditionalNamespaces().get(0);
				nameSpacePrefix = space.getPrefix();
			}
			String[] spilitNode = xpath.split("/");
			String node = spilitNode[spilitNode.length - 1];
			String currentPath = new StringBuilder("./").append(nameSpacePrefix).append(":element").toString();
	
			List selectedElements = XPath.selectNodes(schemaRoot, currentPath);
			for (int i = 0; i < selectedElements.size(); i++) {
	
				Element currentElement = (Element) selectedElements.get(i);
				if (currentElement.getAttribute("name") != null
						&& currentElement.getAttributeValue("name").equals(node)) {
					if (currentElement.getAttribute("type") != null) {
						type = currentElement.getAttributeValue("type").trim();
						break;
					}
	
				}
			}
			if (!nameSpacePrefix.equals(null) && type.startsWith(nameSpacePrefix)) {
				type = type.substring(nameSpacePrefix.length() + 1,
						type.length());
			}
		}   	
		return type;
	}

	/**
	 * Rebuilds transitionList from the transitions/transition elements, then routes data through
	 * mapping operations. For each attributed mappinginfo of mapping m, the direct
	 * fromsource-to-tosource edge is removed and edges fromsource→m and m→tosource are added.
	 * Transition 1→3 plus mapping 7 from 1 to 3 leaves 1→7 and 7→3. Repeated pairs add the same
	 * edges again, which getRelationArray later removes.
	 */
	private final ArrayList getTransitionInfo() throws JDOMException {
		transitionList = new ArrayList();
		List transitions = XPath.selectNodes(root, "./transitions/transition");
		for (int i = 0; i < transitions.size(); i++) {
			Transition transitionclass = new Transition();
			Element transition = (Element) transitions.get(i);
			String id = transition.getAttributeValue("id");
			String fromSourceId = transition.getChildTextTrim("fromsource");
			String toSourceId = transition.getChildTextTrim("tosource");
			transitionclass.setId(id);
			transitionclass.setFromSourceId(fromSourceId);
			transitionclass.setToSourceId(toSourceId);

			transitionList.add(transitionclass);
		}
		List mappings = XPath.selectNodes(root, "//operations/mapping");
		for (int n = 0; n < mappings.size(); n++) {
			Element mapping = (Element) mappings.get(n);
			String id = mapping.getAttributeValue("id");
			List mappingInfos = XPath.selectNodes(mapping, ".//mappinginfo");
			for (int m = 0; m < mappingInfos.size(); m++) {
				Element mappingInfo = (Element) mappingInfos.get(m);
				if (mappingInfo.getAttributes().size() > 0) {
					String fromSource = mappingInfo
							.getAttributeValue("fromsource");
					String toSource = mappingInfo
							.getAttributeValue("tosource");
					Transition t1 = new Transition();
					Transition t2 = new Transition();
					t1.setFromSourceId(fromSource);
					t1.setToSourceId(id);
					t2.setFromSourceId(id);
					t2.setToSourceId(toSource);

					for (int i = 0; i < transitionList.size(); i++) {
						Transition transition = (Transition) transitionList
								.get(i);
						String fromSourceId = transition.getFromSourceId();
						String toSourceId = transition.getToSourceId();
						if (fromSource.equals(fromSourceId)
								&& toSource.equals(toSourceId)) {
							transitionList.remove(transition);
							continue;
						}
					}
					transitionList.add(t1);
					transitionList.add(t2);
				}
			}
		}
		return transitionList;
	}

	/**
	 * Removes, in place, every later Transition with the same from and to ids as an earlier one,
	 * and returns the same list object.
	 */
	public final ArrayList getUnique(ArrayList transitions) {
		for (int i = 0; i < transitions.size(); i++) {
			Transition first = (Transition) transitions.get(i);
			String id = first.getFromSourceId();
			String id2 = first.getToSourceId();
			for (int n = i + 1; n < transitions.size(); n++) {
				Transition second = (Transition) transitions.get(n);
				if (second.getFromSourceId().equals(id)
						&& second.getToSourceId().equals(id2)) {
					transitions.remove(second);
					continue;
				}
			}
		}
		return transitions;
	}

	/**
	 * 根据transition节点确定所有的关系，返回长度为关系数两倍的字符串数组. 如[1,2,2,3,3,4,4,3]
	 */
	public final String[] getRelationArray() {
		// Removes duplicate edges from transitionList in place, so the field itself changes, then
		// flattens each edge into a from, to pair.
		for (int i = 0; i < transitionList.size(); i++) {
			Transition first = (Transition) transitionList.get(i);
			String id = first.getFromSourceId();
			String id2 = first.getToSourceId();
			for (int n = i + 1; n < transitionList.size(); n++) {
				Transition second = (Transition) transitionList.get(n);
				if (second.getFromSourceId().equals(id)
						&& second.getToSourceId().equals(id2)) {
					transitionList.remove(second);
					continue;
				}
			}
		}
		String[] relationArray = new String[transitionList.size() * 2];
		for (int n = 0; n < transitionList.size(); n++) {
			Transition t = (Transition) transitionList.get(n);
			relationArray[2 * n] = t.getFromSourceId();
			relationArray[2 * n + 1] = t.getToSourceId();
		}
		return relationArray;
	}

	/**
	 * 根据id查找输出的所有的id
	 */
	public final String[] findNextIds(String id) {
		// Scans the from ids at even positions and collects the paired to id: with relations
		// [1,2,2,3], id "2" yields ["3"]. An id with no outgoing edge yields an empty array, which
		// getOutputInfo and getOutputName treat as a final output.
		String[] relation = this.getRelationArray();
		ArrayList aList = new ArrayList();
		for (int i = 0; i < relation.length; i += 2) {
			if (relation[i].equals(id)) {
				aList.add(relation[i + 1]);
				continue;
			}
		}
		return (String[]) aList.toArray(new String[0]);
	}

	/**
	 * 根据id查找输入的所有的id
	 */
	public final String[] findPriorIds(String id) {
		// Mirrors findNextIds over the to ids at odd positions: with [1,2,2,3], id "2" yields
		// ["1"].
		String[] relation = this.getRelationArray();
		ArrayList aList = new ArrayList();
		for (int i = 1; i < relation.length; i += 2) {
			if (relation[i].equals(id)) {
				aList.add(relation[i - 1]);
				continue;
			}
		}
		return (String[]) aList.toArray(new String[0]);
	}
	/**
	 * 返回输入的个数
	 */
	public final int getInputNo() {
		// Counts all child elements of the first inputs element found anywhere in the document,
		// independent of inputList.
		List inputList = null;
		try {
			Element inputNode = (Element) XPath.selectSingleNode(root,
					".//inputs");
			inputList = inputNode.getChildren();
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return inputList.size();
	}

	/**
	 * 返回输出端个数
	 */
	public final int getOutputNo() {
		// Counts all child elements of the first outputs element, independent of outputList.
		List outList = null;
		try {
			Element outputNode = (Element) XPath.selectSingleNode(root,
					".//outputs");
			outList = outputNode.getChildren();
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return outList.size();
	}
	
	/**
	  * 返回所有文件结果集schema 集合
	  */
	public final ArrayList getOutPutSchema(){
		// Serializes the adapter child of each output that has no outgoing transition, dropping
		// the XML declaration. An XPath failure is printed, and the schemas gathered so far are
		// returned.
		ArrayList schemas = new ArrayList();
		try{
			Element filepathElement = (Element) XPath.selectSingleNode(root, ".//fileInfo/name");
			String filePath = filepathElement.getTextTrim();
			if(filePath.contains("\\")){
				filePath = filePath.replace("\\", "/");
			}
			filePath = filePath.substring(0,filePath.lastIndexOf("/")+1);
			List outputList = XPath.selectNodes(root, "./outputs/output");
			for (int i = 0; i < outputList.size(); i++){
				Element outPut = (Element)outputList.get(i);
				String outputID = outPut.getAttributeValue("id");
				String[] nextIDs = findNextIds(outputID);
				if(nextIDs.length<=0){
			    	Element schemaElement = outPut.getChild("adapter");
			        Document doc2 = new Document();
			        doc2.setRootElement((Element)schemaElement.clone());
			        String adapterStr = document2String(doc2);
			        adapterStr = adapterStr.substring(adapterStr.indexOf(">")+1);			      
					schemas.add(adapterStr);
				}
			}
		}catch(JDOMException e){
			e.printStackTrace();
		}
		return schemas;
	}
	
	
	/*
	 * 返回所有结果集文件路径
	 */
	public final ArrayList getOutputPath(){		
		// Paths recorded by getOutputInfo; empty until setOutPutFilePath has run.
		return outputFileArrayList;
	}
	/**
	 * 返回最终结果集的名字
	 */
	public ArrayList getOutputName() {
		// Names of the outputs with no outgoing transition, in outputList order. outputList must
		// exist, so this needs setOutPutFilePath first.
		ArrayList names = new ArrayList();
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String name = outputComponent.getName();
			String id = outputComponent.getId();
			String[] nextIDs = findNextIds(id);
			if (nextIDs.length <= 0) {
				names.add(name);
			}
		}
		return names;
	}

	/**
	 * 根据名字返回最终结果集文件路径
	 */
	public String getOutputFileByName(String name) {
		// Returns the result path of the last output whose name matches, or null when none
		// matches. Only file outputs get a result path in getOutputInfo.
		String filePath = null;
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String outputName = outputComponent.getName();
			if (outputName.equals(name)) {
				filePath = outputComponent.getResultPath();
			}
		}
		return filePath;
	}

	/**
	 * 根据名字返回最终结果集文件schema
	 */
	public String getOutputSchemaByName(String name) {
		// Serializes the stored adapter of the last matching output and cuts through the "?>" that
		// ends the XML declaration. For type 481, two further characters are dropped. An output
		// whose adapter is null gives "".
		String schemaStr = "";
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String outputName = outputComponent.getName();
			String type = outputComponent.getOutputType();
			if (outputName.equals(name)) {
				Element schema = outputComponent.getAdapter();
				if (schema != null) {
					Document doc1 = new Document();
					doc1.setRootElement((Element) schema.clone());
					schemaStr = document2String(doc1);
					if(type.equals("481")){
						schemaStr = schemaStr.substring(schemaStr.indexOf("?>") + 4);
					}else{
						schemaStr = schemaStr.substring(schemaStr.indexOf("?>") + 2);
					}
				}
			}
		}
		return schemaStr;
	}

	/**
	 * 返回算子个数
	 */
	public final int getOperationNo() {
		// Counts every child of the operations element, including kinds getOperationInfo ignores,
		// so the count can exceed the size of operationList.
		List operationList = null;
		try {
			Element operationNode = (Element) XPath.selectSingleNode(root,
					".//operations");
			operationList = operationNode.getChildren();
		} catch (JDOMException e) {
			e.printStackTrace();
		}
		return operationList.size();
	}

	/**
	 * 根据名字返回输入文件节点
	 */
	public InputComponent getInputComponentByName(String name)
			throws XMLException {
		// Returns the input registered under name. For an unknown name it returns a new empty
		// InputComponent rather than null.
		InputComponent inputComponent = new InputComponent();
		Iterator it = inputHashMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (name.equals(key)) {
				inputComponent = (InputComponent) inputHashMap.get(key);
			}
		}
		return inputComponent;
	}
	
	/**
	 * 根据ID返回输出文件节点
	 */
	public OutputComponent getOutputComponentById(String id)
			throws XMLException {
		// Returns the output registered under id. For an unknown id it returns a new empty
		// OutputComponent.
		OutputComponent outputComponent = new OutputComponent();
		Iterator it = outputHashMap.keySet().iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (id.equals(key)) {
				outputComponent = (OutputComponent) outputHashMap.get(key);
			}
		}
		return outputComponent;
	}	
	

	/**
	 * 根据输入名返回输入文件的属性
	 */
	public final Properties getInputPropertiesByName(String name) {
		// Returns null for a name without stored properties.
		return (Properties) inputName2Properties.get(name);
	}

	/**
	 * 根据名字和属性名返回该输入组件的属性值
	 */
	public String getInputPropertyValueByName(String name, String property) {
		// The name must be a known input, because the Properties for an unknown name is null.
		Properties p = getInputPropertiesByName(name);
		return p.getProperty(property);
	}

	/**
	 * 重新设置Input的属性.
	 */
	public void setInputProperties(String name, Properties properties) {
		// Stores the new properties and, when they hold a url entry, also makes it the input's
		// file path.
		inputName2Properties.put(name, properties);
		try {
			InputComponent inputComponent = getInputComponentByName(name);
			if (null != properties.getProperty("url")) {
				inputComponent.setFilePath(properties.getProperty("url"));
			}
			inputComponent.setProperties(properties);
		} catch (XMLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 根据输入文件名和属性名属性值
	 */
	public void setInputProperty(String name, String propertyName, String value) {
		// Updates one entry in the Properties already stored for the input, then syncs the file
		// path and properties as setInputProperties does. The constructors create these Properties
		// for every input.
		Properties p = getInputPropertiesByName(name);
		p.put(propertyName, value);
		inputName2Properties.put(name, p);
		try {
			InputComponent inputComponent = getInputComponentByName(name);
			if (null != p.getProperty("url")) {
				inputComponent.setFilePath(p.getProperty("url"));
			}
			inputComponent.setProperties(p);
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把每个输入组件的url（常量输入为content）写入到this.inputName2Properties中
	 */
	private HashMap getInputProperties() {
		// Gives every input a Properties object: url set to its file path, or for const inputs
		// content set to its content. It is stored both in inputName2Properties and on the
		// component.
		for (int i = 0; i < inputList.size(); i++) {
			InputComponent inputComponent = (InputComponent) inputList.get(i);
			inputComponent.getAdapter();

			String name = inputComponent.getName();
			String type = inputComponent.getType();
			Properties p = new Properties();
			
			if(!type.equals("const")){
				p.setProperty("url", inputComponent.getFilePath());		
			}else{
				p.setProperty("content",inputComponent.getContent());		
			}
			inputName2Properties.put(name, p);
			inputComponent.setProperties(p);
					}
		return inputName2Properties;
	}

	/**
	 * 映射文件路径
	 */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// Backslashes become slashes: "C:\maps\a.xml" is stored as "C:/maps/a.xml".
		this.url = url.replace("\\", "/");
	}

	/**
	 * 将xml文档对象转换为字符串.
	 */
	public final String document2String(Document doc) {
		// Serializes with JDOM's pretty format and a four-space indent. The output begins with the
		// XML declaration, which callers cut at the first ">" or at "?>". An IOException is
		// printed and whatever was written is returned.
		Format f = Format.getPrettyFormat();// 格式化
		f.setIndent("    "); // 4个空格缩进
		XMLOutputter outputter = new XMLOutputter(f);
		StringWriter out = new StringWriter();
		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	public ArrayList getOperationList() {
		return operationList;
	}

	public void setOperationList(ArrayList operationList) {
		this.operationList = operationList;
	}

	public ArrayList getInputNameType() {
		// Each entry is "name type", for example "orders csv".
		ArrayList nameTypes = new ArrayList();
		for (int i = 0; i < inputList.size(); i++) {
			InputComponent inputComponent = (InputComponent) inputList.get(i);
			String name = inputComponent.getName();
			String type = inputComponent.getType();
			nameTypes.add(name + " " + type);

		}
		return nameTypes;
	}

	// 处理结果文件输出
	public String getOutPutFilePath() {
		return outPutFilePath;
	}

	/**
	 * A null argument falls back to the run folder from getTempPath, so setTempPath should come
	 * first; the transitions it builds also decide which outputs count as final.
	 * outputFileArrayList and outputHashMap are not cleared, so each call adds to them.
	 */
	public void setOutPutFilePath(String outPutFilePath) throws JDOMException {
		if (outPutFilePath == null) {
			this.outPutFilePath = this.getTempPath();
		} else {
			this.outPutFilePath = outPutFilePath;
		}
		getOutputInfo();
	}

	public ArrayList getAllInputName() {
		ArrayList names = new ArrayList();
		for (int i = 0; i < inputList.size(); i++) {
			InputComponent inputComponent = (InputComponent) inputList.get(i);
			String name = inputComponent.getName();
			names.add(name);
		}
		return names;
	}

	public String getTypeByName(String name) {
		String type = null;
		try {
			// For an unknown name this returns the type of a fresh InputComponent.
			InputComponent inputComponent = getInputComponentByName(name);
			type = inputComponent.getType();
		} catch (XMLException e) {
			e.printStackTrace();
		}
		return type;
	}
	
//	获取数据库数据源列表
	public ArrayList getDataSourceList(){	
		return dataSourceList;
	}
	public ArrayList getDriverList(){	
		return driverList;
	}
	public ArrayList getXbusSourceList(){	
		return XbusSourceList;
	}
	public ArrayList getDDXQSourceList(){	
		return DDXQSourceList;
	}
//	根据id查找根元素下面的input元素，找不到时查找output元素
	private Element findImportElement(String id) throws JDOMException{
		// Looks up an input with the given id first and falls back to an output; returns null when
		// neither exists. Here the id is compared as a quoted string, while findType compares it
		// unquoted.
		Element importedElement = (Element) XPath.selectSingleNode(root,
				"./inputs/input[@id='" + id + "']");
		if (importedElement == null) {
		importedElement = (Element) XPath.selectSingleNode(root,
				"./outputs/output[@id='" + id + "']");
		}
		return importedElement;
	}

	/**
	 * Attaches the stream to every output with this name and sets its flag to true.
	 * setOutputURLByName sets the flag back to false.
	 */
	public void setOutputStreamByName(OutputStream os,String name){
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String outputName = outputComponent.getName();
			if (outputName.equals(name)) {
				outputComponent.setStream(os);
				outputComponent.setFlag(true);
			}
		}
	}
	/**
	 * Points the named output at url, also updating outputUrl in its properties when it has any.
	 * The name must match an output, because getOutputComponentByName returns null otherwise.
	 */
	public void setOutputURLByName(String url,String name){
		try {
			OutputComponent outputComponent = getOutputComponentByName(name);	
			
			outputComponent.setUrl(url);
			Properties properties = outputComponent.getProperties();
			if(properties!=null)
			properties.setProperty("outputUrl", url);
			outputComponent.setFlag(false);
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Replaces the content of the named input. For an unknown name the content lands on a new
	 * component that is not registered anywhere.
	 */
	public void setInputStringByName(String source,String sourceName){
		try {
			InputComponent inputComponent = getInputComponentByName(sourceName);
			inputComponent.setContent(source);
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the last output with a matching name, or null. Unlike getOutputComponentById, it
	 * creates no empty component.
	 */
	public OutputComponent  getOutputComponentByName(String name) throws XMLException {
		OutputComponent output = null;
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String outputName = outputComponent.getName();
			if (outputName.equals(name)) {
				output = outputComponent;
			}
		}
		return output;
	}
	
	public String getInputSchemaByName(String name){
		String schema="";
		try {
			InputComponent inputComponent = getInputComponentByName(name);
			schema = inputComponent.getSchema();
		} catch (XMLException e) {
			e.printStackTrace();
		}
		return schema;
	}
	/**
	 * Counts the outputs with no outgoing transition.
	 */
	public final int getFinalOutputNo(){
		return getOutputName().size();
	}
	
	/**
	 * Maps the output type code to a label: 482 csv, 484 fixed, 483 rdb, anything else xml. An
	 * unknown name gives "".
	 */
	public String getOutputTypeByName(String name){
		String type = "";
		for (int i = 0; i < outputList.size(); i++) {
			OutputComponent outputComponent = (OutputComponent) outputList
					.get(i);
			String outputName = outputComponent.getName();
			if(outputName.equals(name)){
				type = outputComponent.getOutputType();
				if(type.equals("482")){
					type = "csv";
				}else if(type.equals("484")){
					type = "fixed";
				}else if(type.equals("483")){
					type = "rdb";
				}else{
					type = "xml";
				}
			}
		}
		return type;
	}
}

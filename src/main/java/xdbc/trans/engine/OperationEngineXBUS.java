/*
 * Runs a data-transformation flow described by an XML "xmt" document: the constructor parses it
 * into a flow expression, and each doOperation overload checks that a flow exists and delegates to
 * in_doOperation. in_doOperation opens one JDBC-backed connection per declared input (built by
 * getInputInfo), runs the flow's generated XQuery, and either writes the results to the caller's
 * output target or imports them into a database and returns a message. setVariables rebuilds the
 * flow with caller-supplied parameter values, using getParams to fill the shared paramsMap first.
 * The raw xmt text is kept because both input discovery and parameter lookup re-parse it.
 */
package xdbc.trans.engine;

import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

import com.actionsoft.cc.Adapter;
import com.actionsoft.cc.Connector;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileType;
import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;

import xdbc.jdbc.xls.store.XLSSchema;
import xdbc.trans.XBusFlowConfiguration;
import xdbc.trans.XBusFlowExpression;
import xdbc.trans.XBusFlowParser;
import xdbc.trans.csvAdapterNew.FormParam;
import xdbc.trans.documentmodel.InputComponent;
import xdbc.trans.expression.XCSVInputExpression;
import xdbc.trans.expression.XExportDBExpression;
import xdbc.trans.expression.XExpression;
import xdbc.trans.utils.Debug;
import xdbc.trans.utils.XMLException;

public class OperationEngineXBUS {
	static {
		try {
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
			    public Socket createSocket(String hostname, int port) throws IOException {
			        Socket socket = new Socket(hostname, port);
			        // The timeout is in milliseconds, so 6000000 allows about 100 minutes of
			        // silence on a read before it fails.
			        socket.setSoTimeout(6000000);
			        socket.setSoLinger(false, 0);
			        return socket;
			    }
			    public ServerSocket createServerSocket(int port) throws IOException {
			        return new ServerSocket(port);
			    }
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private XBusFlowExpression flow = null;
	/**
	 * Kept alongside the parsed flow because getInputInfo and getParams parse this text again.
	 */
	private String xmtContent = null;

	long beginTime;
	long endTime;

	/**
	 * Stays null until getParams runs; setVariables then fills it with flow defaults overridden by
	 * matching caller values.
	 */
	private Map paramsMap;
	/**
	 * Holds the caller's own map rather than a copy, so entries removed in setVariables disappear
	 * from the caller's map too.
	 */
	private Map givenVariables;
	/**
	 * Default import log folder, built with the platform separator, e.g. C:\xbusLog\importLog on
	 * Windows; it can be changed with set_log_dir before running an import.
	 */
	private String import_log_dir = "C:" + System.getProperty("file.separator") + "xbusLog" +
		 System.getProperty("file.separator") + "importLog";

	
	/**
	 * <p>	
	 * 功能：通过XBusFlowParser构建流程表达式
	 * </p>
	 * @param xmt  流程文件内容
	 * @throws Exception
	 */
	public OperationEngineXBUS(String xmt)  throws Exception {
		xmtContent = xmt;
		XBusFlowParser parser = new  XBusFlowParser(xmt,new XBusFlowConfiguration());
		flow = parser.makeXBusQueryExpression();
	}
	
	public FlowInfomation getFlowInfo(){
		return new FlowInfomation(flow);
	}

	/**
	 * Shared worker for every doOperation overload: out may be an OutputStream, Writer, Result or
	 * ContentHandler; any other type runs the query without writing results. Returns a message
	 * only for database imports and null otherwise.
	 */
	private String in_doOperation(Object out, Properties props) throws Exception{
			String exportResult = null;

			// Mapping is left enabled, and each input connection from getInputInfo is registered
			// so the generated XQuery can address inputs by name.
			XBusDataSource ds = new XBusDataSource();
			ds.setMappingDisabled(false);

			ArrayList dataSource = getInputInfo(xmtContent);
			XQueryJdbcConnection[] dataCon = new XQueryJdbcConnection[dataSource.size()];


			for(int i=0; i<dataSource.size(); i++)
				dataCon[i] = (XQueryJdbcConnection) dataSource.get(i);


			for(int i=0; i<dataCon.length; i++)
			{
				ds.addJdbcConnection(dataCon[i]);
			}



			ArrayList<XCSVInputExpression> csvExpressions = null;
			XQPreparedExpression expression = null;
			XQResultSequence resultsq = null;

			try {
				XQConnection xqConn = ds.getConnection();

				// CSV inputs need their temp files created before the query runs; the finally
				// block removes them again even if the query fails.
				csvExpressions = this.flow.getCSVExpression();
				for(int index=0;index<csvExpressions.size();++index){
					XCSVInputExpression e = csvExpressions.get(index);
					e.createTempFile();
				}
				// Only the first key the iterator yields is run as the final expression; an empty
				// map makes next() throw, which the generic catch rethrows as a plain Exception.
				HashMap<XExpression,String> query_map = this.flow.parseToXQuery();
				Iterator<XExpression> iter = query_map.keySet().iterator();
				XExpression finishExp = iter.next();
				String flowrString = query_map.get(finishExp);

				expression = xqConn.prepareExpression(flowrString);
				// execute FLOWR
				resultsq = expression.executeQuery();

				// An export target takes priority over the caller's output object: results go to
				// the database, and the import log path is collected in logPath for the returned
				// message.
				if(finishExp instanceof XExportDBExpression){
					StringBuffer logPath = new StringBuffer();
					boolean containError = ((XExportDBExpression)finishExp).write2DB(resultsq,import_log_dir,logPath);

					if(containError)
						exportResult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>导入成功(但包含错误), " +
							"日志文件: " + logPath.toString() + "</result>";
					else
						exportResult = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result>导入成功, 日志文件: " +
							logPath.toString() + "</result>";
				}else if(out instanceof OutputStream){
					resultsq.writeSequence((OutputStream)out, props);
				}else if(out instanceof Writer){
					resultsq.writeSequence((Writer)out, props);
				}else if(out instanceof Result){
					resultsq.writeSequenceToResult((Result)out);
				}else if(out instanceof ContentHandler){
					resultsq.writeSequenceToSAX((ContentHandler)out);
				}
			}catch(XQException e){
				e.printStackTrace(System.out);
				throw new XQException(e.getMessage());
			}catch(IOException e){
				e.printStackTrace(System.out);
				throw new IOException(e.getMessage());
			}catch(Exception e){
				e.printStackTrace(System.out);
				throw new Exception(e.getMessage());

			}finally {
				
				if(csvExpressions != null){
					for(int index=0;index<csvExpressions.size();++index){
						XCSVInputExpression exp = csvExpressions.get(index);
						exp.removeTempFile();
					}
				}

				if(resultsq != null)
					resultsq.close();
				if(expression != null)
					expression.close();

				// Closes the JDBC connection behind every input, including those opened for
				// relational and Excel sources in getInputInfo.
				XQueryJdbcConnection dataConns;
				for(int i=0; i<dataSource.size(); i++)
				{
					dataConns = (XQueryJdbcConnection) dataSource.get(i);
					try {
						Adapter.DB.close(dataConns.getConnection());
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}

			return exportResult;


	}

	/**
	 * <p>
	 * 功能：doOperation方法，返回String
	 * </p>
	 * @return String
	 * @throws Exception
	 */
	public String doOperation(OutputStream out, Properties props) throws Exception{
		// Both fields are set by the constructor, which throws if parsing fails, so this guard
		// matters only if they were cleared later.
		if(flow == null || xmtContent == null){
			throw new XMLException("xmt内容为null, 请使用构造函数设置xmt.");
		}

		return in_doOperation(out, props);
	}

	/**
	 * <p>
	 * 功能：doOperation方法，返回String
	 * </p>
	 * @return String
	 * @throws Exception
	 */
	public String doOperation(Writer out, Properties props) throws Exception{
		if(flow == null || xmtContent == null){
			throw new XMLException("xmt内容为null, 请使用构造函数设置xmt.");
		}

		return in_doOperation(out, props);
	}

	/**
	 * <p>
	 * 功能：doOperation方法，返回String
	 * </p>
	 * @return String
	 * @throws Exception
	 */
	public String doOperation(Result out)  throws Exception{
		if(flow == null  || xmtContent == null){
			throw new XMLException("xmt内容为null, 请使用构造函数设置xmt.");
		}

		return in_doOperation(out, null);
	}

	/**
	 * <p>
	 * 功能：doOperation方法，返回String
	 * </p>
	 * @return String
	 * @throws Exception
	 */
	public final String doOperation(int limit)  throws Exception{
		if(flow == null  || xmtContent == null){
			throw new XMLException("xmt内容为null, 请使用构造函数设置xmt.");
		}

		ResultHandler rh = new ResultHandler(limit);
		String exportResult = in_doOperation(rh, null);

		if(flow.getExportExpression()!=null)
			return ResultManager.formatResult(new StringBuffer(exportResult)).toString();
		else return ResultManager.formatResult(rh.getResultContent()).toString();
	}

	/**
	 * <p>
	 * 功能：doOperation方法，返回String
	 * </p>
	 * @return String
	 * @throws Exception
	 */
	public final String doOperation(int start, int end)  throws Exception{
		// Only the window size is passed on, e.g. start 10 and end 30 give a limit of 20.
		return doOperation(end-start);
	}


	/**
	 * Pretty-prints a JDOM document with four-space indents; on an IOException it returns whatever
	 * was written so far.
	 */
	private  final String document2String(Document doc) {
		  Format f = Format.getPrettyFormat();    // 格式化xml
		  f.setIndent("    ");
		  XMLOutputter outputter = new XMLOutputter(f);

		  StringWriter out = new StringWriter();
		  try {
		   outputter.output(doc, out);
		  } catch (IOException e) {
		   e.printStackTrace();
		  }
		  return out.toString();
		}

	  /**
	   * Builds one connection per non-constant input declared under ./inputs/input and fills an
	   * InputComponent describing it; constant inputs (type 6) add nothing to the returned list.
	   * Any failure, including a missing attribute or child element, closes the last opened
	   * connection and is rethrown as an XMLException with the original message.
	   */
	  private ArrayList getInputInfo(String xmt) throws XMLException
	  {
	    ArrayList inputList = new ArrayList();

	    Connection conn = null;
	    try
	    {
	      StringReader read = new StringReader(xmt);

	      InputSource source = new InputSource(read);

	      SAXBuilder builder = new SAXBuilder();
	      // External entities are switched off so parsing the flow text never loads outside
	      // resources.
	      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      Document doc = builder.build(source);

	      Element root = doc.getRootElement();
	      List inputs = XPath.selectNodes(root, "./inputs/input");

	      for (int i = 0; i < inputs.size(); i++) {
	        Element input = (Element)inputs.get(i);

	        String id = input.getAttributeValue("id");
	        String type = null;

	        String name = null;
	        String uuid = null;
	        String filePath = null;
	        String catalog = null;
	        String typeNo = input.getAttributeValue("type");

	        // Type codes 1 to 6 map to source kinds; any other code leaves type null, and a
	        // missing type attribute throws a NullPointerException that the outer catch turns into
	        // an XMLException.
	        if (typeNo.equals("1"))
	          type = "csv";
	        else if (typeNo.equals("2"))
	          type = "fixed";
	        else if (typeNo.equals("3"))
	          type = "rdb";
	        else if (typeNo.equals("4"))
	          type = "xml";
	        else if (typeNo.equals("5"))
	          type = "excel";
	        else if(typeNo.equals("6"))
	        	type = "const";

	        InputComponent inputComponent = new InputComponent();
	        name = input.getAttributeValue("name");
	        XQueryJdbcConnection xbusDs = new XQueryJdbcConnection(name);

	        inputComponent.setId(id);

	        inputComponent.setName(name);
	        inputComponent.setType(type);


	        if(typeNo.equals("6")){
	        	// A constant input takes its value from the first child of GUI/constItems, so that
	        	// element must exist with at least one child.
	        	Element ele = (Element) input.getChild("GUI").getChild("constItems").getChildren().get(0);

	        	inputComponent.setContent(ele.getText());
	        }else{
	        	 uuid = input.getChildText("uuid");

		          // XML inputs resolve filepath relative to the path of the bound VFS location,
		          // e.g. folder path /data plus a.xml gives /data/a.xml.
		          if (typeNo.equals("4")) {
		            Connector.VFS vfs = Connector.VFS.binding(uuid);
		            FileObject fo = vfs.getFileObject();

		            String urlStr = fo.getURL().getPath();
		            String fileStr = input.getChildTextTrim("filepath");
		            filePath = urlStr + "/" + fileStr;
		          } else {
		            filePath = input.getChildTextTrim("filepath");
		          }

		          Element adapter = (Element)input.getChild("adapter").getChildren().get(0);

		          Document adapterDoc = new Document();
		          adapterDoc.setRootElement((Element)adapter.clone());
		          String adapterStr = document2String(adapterDoc);
		          // Cutting after the first ">" drops the XML declaration that the outputter
		          // writes, leaving only the serialized adapter element.
		          adapterStr = adapterStr.substring(adapterStr.indexOf(">") + 1);
		          FormParam fp = new FormParam();

		          // CSV settings are read from fixed child elements of the adapter; every one must
		          // be present, and layer must parse as an integer, or the whole input scan fails.
		          if (typeNo.equals("1"))
		          {
		            fp.setCsvUuid(uuid);
		            fp.setFileName(filePath);

		            Element adapterRoot = adapterDoc.getRootElement();
		            Element encoding = adapterRoot.getChild("encoding");
		            fp.setEncoding(encoding.getTextTrim());
		            Element rowFlag = adapterRoot.getChild("rowFlag");
		            fp.setRowFlag(rowFlag.getTextTrim());
		            Element fieldFlag = adapterRoot.getChild("fieldFlag");
		            fp.setFieldFlag(fieldFlag.getTextTrim());
		            Element textFlag = adapterRoot.getChild("textFlag");
		            fp.setTextFlag(textFlag.getTextTrim());
		            Element jumpRow = adapterRoot.getChild("jumpRow");
		            fp.setJumpRow(jumpRow.getTextTrim());
		            Element showRow = adapterRoot.getChild("showRow");
		            fp.setShowRow(showRow.getTextTrim());
		            Element colName = adapterRoot.getChild("colName");
		            fp.setColName(Boolean.parseBoolean(colName.getTextTrim()));
		            Element isSubrecord = adapterRoot.getChild("isSubrecord");
		            fp.setSubrecord(Boolean.parseBoolean(isSubrecord.getTextTrim()));
		            Element fullAnalysis = adapterRoot.getChild("fullAnalysis");
		            fp.setFullAnalysis(Boolean.parseBoolean(fullAnalysis.getTextTrim()));
		            Element layer = adapterRoot.getChild("layer");
		            fp.setLayer(Integer.parseInt(layer.getTextTrim()));
		          }

		          // An empty schema element gives an empty schema string rather than an error.
		          List schemaList = input.getChild("schema").getChildren();
		          String schemaStr = "";
		          if (schemaList.size() != 0) {
		            Element schema = (Element)schemaList.get(0);
		            Document schemaDoc = new Document();
		            schemaDoc.setRootElement((Element)schema.clone());
		            schemaStr = document2String(schemaDoc);
		            schemaStr = schemaStr.substring(schemaStr.indexOf(">") + 1);
		          }

		          inputComponent.setSchema(schemaStr);
		          inputComponent.setFormParam(fp);

		          String dbType = null;
		          if ((typeNo.equals("3")) || (typeNo.equals("5")))
		          {
		            conn = null;
		            catalog = input.getChildText("catalog");
		            if (typeNo.equals("3")) {
		             

		              Adapter.DB db = Adapter.DB.binding(uuid);
		              conn = db.open();
		              String driverName = conn.getMetaData().getDatabaseProductName();
		              // Database product names other than the three listed give an empty dbType,
		              // which also falls back to the "dbo" schema below.
		              if (driverName.equals("Microsoft SQL Server"))
		                dbType = "sqlServer";
		              else if (driverName.equals("Oracle"))
		                dbType = "Oracle";
		              else if (driverName.equals("MySQL"))
		                dbType = "mySql";
		              else {
		                dbType = "";
		              }

		              String dbo = input.getChildText("rdbschema");

		              if ((dbo == null) || (dbo.equals(""))) {
		                // When no schema is given, Oracle uses the connecting user's name and
		                // every other database uses "dbo".
		                if (dbType.equals("Oracle"))
		                  dbo = conn.getMetaData().getUserName();
		                else {
		                  dbo = "dbo";
		                }

		              }

		              inputComponent.setDbo(dbo);
		              inputComponent.setCatalog(catalog);

		              String table = input.getChildText("table");
		              // A missing table name is only reported, not treated as an error, so the
		              // input continues without a table.
		              if ((table == null) || (table.equals("")))
		                Debug.information("映射文件中./inputs/input/table不能为空！");
		              else {
		                inputComponent.setTable(table);
		              }
		              
		              xbusDs.setJdbcConnection(conn);
		            }

		           // Excel inputs locate the file whose base name equals catalog, either among the
		           // direct children of a folder or as the bound file itself; if none matches, the
		           // stream passed on stays null.
		           if (typeNo.equals("5")) {
		           
		              dbType = "excel";

		              Connector.VFS vfs = Connector.VFS.binding(uuid);
		           
		              InputStream inputStream = null;
		              String fileName = null;

		              FileObject fo = vfs.getFileObject();
		              if (fo.getType() == FileType.FOLDER) {
		                FileObject[] children = fo.getChildren();
		                for (int j = 0; j < children.length; j++) {
		                  FileObject fileChildren = children[j];
		                  if (fileChildren.getType() == FileType.FILE) {
		                    fileName = fileChildren.getName().getBaseName();
		                    if (fileName.equals(catalog))
		                    {
		                      inputStream = fileChildren.getContent().getInputStream();
		                      break;
		                    }
		                  }
		                }
		              }
		              else if ((fo.getType() == FileType.IMAGINARY) || (fo.getType() == FileType.FILE))
		              {
		                fileName = fo.getName().getBaseName();
		                if (fileName.equals(catalog))
		                  inputStream = fo.getContent().getInputStream();
		              }
		              // The XLS driver is loaded by name, and the stream is handed over through
		              // the static XLSSchema setter before the connection is opened.
		              Class.forName("xdbc.jdbc.xls.XLSDriver").newInstance();
		              String url = "jdbc:xdbc:xls:";
		              Properties props = new Properties();
		              props.put("catalogname", catalog);
		              XLSSchema.setInputStream(inputStream);
		              
		              conn = DriverManager.getConnection(url,props);
		              
		              conn.getMetaData().getCatalogs();
		              xbusDs.setJdbcConnection(conn);

		            }

		            
		            inputComponent.setDBType(dbType);
		            
		            // Backslashes are normalised to forward slashes; this line runs only for
		            // relational and Excel inputs.
		            inputComponent.setFilePath(filePath.replace("\\", "/"));
		            inputComponent.setAdapter(adapterStr);
		          }

		          inputList.add(xbusDs);
	        }	     
	      }

	      return inputList; } catch (Exception e) {
	      try {
	        if (conn != null)
	          conn.close();
	      } catch (SQLException closeError) {
	        throw new XMLException(closeError.getMessage());
	      } throw new XMLException(e.getMessage());
	    }
	  }
	/**
	 * 设置mdl变量,这里有变量3种情况：
	 * 1、变量值(或局部变量)个数小于流程中的变量数或变量名不对
	 * 2、变量值(或局部变量)个数大于流程中的变量数
	 * 3、变量个数等于流程中的变量数
	 * 需要变量和值
	 */
	public void setVariables(Map varMap) throws Exception{
		if (xmtContent == null)
			throw new org.jdom.JDOMException("Error: The content of xmt is null, you need to set it in constructor!");

		givenVariables = varMap;
		//兼容无参数情况
		if(givenVariables != null && givenVariables.size() != 0){
			//新new一个map，先取得流程中所有的参数，然后与实际的变量对照，如果相同就保持在paramsMap中
			Map<String, String> flowParams = getParams();
			// For each flow variable, every given entry is scanned; a matching value overwrites
			// the default in paramsMap, e.g. default region=north with given region=south yields
			// south.
			if(flowParams != null && flowParams.size() != 0){
				Iterator paramsIter = flowParams.keySet().iterator();
				while(paramsIter.hasNext()){
					String entryKey = (String)paramsIter.next();
					Iterator variablesIter =givenVariables.entrySet().iterator();
					while(variablesIter.hasNext()){
						java.util.Map.Entry entry = (java.util.Map.Entry)variablesIter.next();
						String variableKey = (String)entry.getKey();
						String variableValue = (String)entry.getValue();
						if(entryKey.equals(variableKey)){
							paramsMap.put(variableKey, variableValue);
							variablesIter.remove();
						}
					}
				}
			}
		}
		// When no variables are given, paramsMap may still be null, and the flow is rebuilt
		// with the flow's own defaults.
		XBusFlowParser parser = new XBusFlowParser(xmtContent, new XBusFlowConfiguration(), paramsMap);
        flow = parser.makeXBusQueryExpression();
	}

	/**
	 * 取得流程中所有的参数
	 */
	private final Map getParams() throws org.jdom.JDOMException, IOException{
		paramsMap = new HashMap<Object, Object>();
		InputStream is = new ByteArrayInputStream(xmtContent.getBytes("utf-8"));
		SAXBuilder sax = new SAXBuilder();
		sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
		sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		Document flowDoc = sax.build(is);
		Element rootElement = flowDoc.getRootElement();
		List<?> varList = XPath.selectNodes(rootElement, ".//variables/variable");
		for(int i=0; i<varList.size(); i++){
			Element variableElement = (Element)varList.get(i);
			List<?> attr = variableElement.getAttributes();
			Attribute variableName = (Attribute)attr.get(0);
			String key = variableName.getName();
			String value = variableName.getValue();
			paramsMap.put(key, value);
		}
		return paramsMap;
	}

	public void set_log_dir(String import_log_dir){
		this.import_log_dir = import_log_dir;
	}
	
	public String get_log_dir(){
		return import_log_dir;
	}
}

/*
 * Compiles a list of mapping operations into one XQuery text of the form let $temp_<outputId>:=(
 * let ... return <output tree> ). generateFLOWR first binds every input node path to a variable
 * through bindAllVar and builds a JDOM skeleton of the output tree. It then walks the operations:
 * element mappings get "{for/let ... return" text placed before their element and a "{...}" value
 * inside it, while property mappings become attributes on the parent element. Afterwards it
 * prepends a let header that binds the root, context and extra path variables, serializes the tree
 * and records the root namespaces in static fields. The map field is shared by all helpers, and
 * contextMap gathers the context paths that the header must bind.
 */
package xdbc.trans.documentmodel.xmloperation;

import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQDataSource;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQExpression;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.jdom.xpath.XPath;

import xdbc.trans.documentmodel.InputComponent;
import xdbc.trans.documentmodel.OperationData;
import xdbc.trans.documentmodel.WebServiceComponent;
import xdbc.trans.documentmodel.function.ExternalFunctionDeclare;
import xdbc.trans.documentmodel.function.FunctionParser;
import xdbc.trans.documentmodel.function.Lookup;
import xdbc.trans.engine.OperationEngineXBUS;
import xdbc.trans.utils.XMLException;

/**
 * Turns an XML-to-XML mapping into an XQuery FLWOR expression.
 */
public class XMLMapping3 {
	// input node path -> XQuery variable name
	private HashMap map = new HashMap();
	private OperationEngineXBUS operationEngineXBUS = null;
	private XQDataSource dataSource = null;
	private XQConnection connection = null;
	private XQPreparedExpression xqExpression = null;
	private XQResultSequence xqSequence = null;
	/**
	 * Delimiters used by getinputNodes, getExpression and getAttributeExpression. They are matched
	 * as plain substrings, so any "-", "/" or "," inside a node name also splits it. The text
	 * between two consecutive matches is a candidate node name.
	 */
	private String[] keyWords={"+","-","*","/","=","number(",",","(",")","\"","'","abs(","ceiling(","floor(",
	              "round","string(","compare(","concat(","substring(","string-length(","translate(",
	                "replace(","upper-case(","lower-case(","contains(","Lookup:lookup("};

	// context paths that need a let declaration in the generated query
	private HashSet contextMap = new HashSet();


	/**
	 * Builds the FLWOR expression for the mapping.
	 *
	 * @return the FLWOR expression
	 * @throws XMLException
	 */
	public final String generateFLOWR(String type, String path,
			ArrayList operations, String allNode, String outputId,
			ArrayList outputList, boolean hasJarfuntion, HashMap<String,String> nodetypeMap, boolean isOneSource, LinkedHashMap<String, ArrayList<String>> outputNamespaceMap) throws XMLException
			 {
		// bindAllVar adds to the existing map field and returns that same object, so every binding
		// made later in this method lands in the same map. New constant bindings take "$var" +
		// map.size() as their name.
		map = bindAllVar(allNode);
		// The opening parenthesis is closed by the ")" appended together with the header and body
		// at the end of the method.
		StringBuffer flowr = new StringBuffer("let $temp_" + outputId + ":=(");

		Document doc = null;
		Element rootElement;
		String firstInput = "";
		String firstpath = "";
		// the first operation whose input is not a constant defines the root
		for (int t = 0; t < operations.size(); t++) {
			OperationData operationData0 = (OperationData) operations.get(t);
			String inputNode = operationData0.getInputNode();
			// Every non-null input node must have an entry in nodetypeMap, because the lookup
			// result is dereferenced directly.
			if (inputNode != null && !nodetypeMap.get(inputNode).equals("const")) {
				firstInput = inputNode;
				firstpath = operationData0.getOutputNode();
				break;
			}

		}
		// The first step of that operation's output path names the root element, with any prefix
		// removed. For example, "p:Order/p:Item" gives "Order".
		String[] nodeSplit = firstpath.split("/");
		String firstNode = nodeSplit[0];
	    if(firstNode.contains(":")){
	    	firstNode = firstNode.substring(firstNode.indexOf(":")+1);
	    }

		Element newRoot;
			// newRoot is a cursor that moves down the skeleton while the output paths are walked.
			// rootElement stays fixed as the anchor for every XPath lookup.
			rootElement = new Element(firstNode);
			newRoot = rootElement;
			doc = new Document(rootElement);
		// build the output skeleton document
		for (int i = 0; i < outputList.size(); i++) {
			String outputNode = (String) outputList.get(i);
			String[] details = outputNode.split("/");
			// For n = 1..length, findPriorPath gives the first n steps without prefixes, and
			// replacing the root name with "." makes the path relative to the root. For
			// "Order/Item/Price" the lookups are ".", "./Item" and "./Item/Price". The n = 1 step
			// selects the root itself, which resets the cursor for every new output path. A
			// missing step is created under the cursor, and the cursor moves into it.
			for (int n = 1; n < details.length + 1; n++) {
				String xmlPath = findPriorPath(details, n);
					try {
						Element e = (Element) XPath.selectSingleNode(
								rootElement, xmlPath.replaceFirst(rootElement
										.getName(), "."));
						if (e == null) {
							String nowStr = details[n - 1];
							if(nowStr.contains(":")){
								nowStr = nowStr.substring(nowStr.indexOf(":")+1);
							}
							Element currentElement = new Element(nowStr);
							newRoot.addContent(currentElement);
							newRoot = currentElement;
						} else {
							newRoot = e;
						}
					} catch (JDOMException e) {
						throw new XMLException(e);
					}
			}
		}


		// Only doc is serialized at the end. The clone is used to look up the same nodes by path
		// and to mirror the element removals that doc receives.
		Document doc2 = (Document) doc.clone();
		Element rootElement2 = doc2.getRootElement();
		// Gathers the operations with a constant or null input. They are removed from operations
		// after the loop so that the header logic sees only real source mappings.
		ArrayList<OperationData> constDatas = new ArrayList<OperationData>();

		// The index i can be decremented inside this loop, when property operations listed before
		// the current one are folded into it and removed from the list.
		for (int i = 0; i < operations.size(); i++) {
			OperationData operationData = (OperationData) operations.get(i);
			boolean isLeaf = operationData.isLeaf();
			String outputNode = operationData.getOutputNode();
			String outputNodeType = operationData.getNodeOrProperty();
			String isContainProperty = operationData.getIsContainproperty();
			String inputNode = operationData.getInputNode();
			String inputNodeId = operationData.getInputId();
			String jarInputNode = operationData.getJarInputNode();
			String jarInputNodeId = operationData.getJarInputId();
			String jardatasourceType = operationData.getDatasourceType();
			String functionType = operationData.getType();
			String context = operationData.getConditon();
			String method1=operationData.getMethod();
			WebServiceComponent ws = operationData.getWsComp();

			// outputList holds the prefixed paths, so the original form is kept here for
			// outputList.remove.
			String oldout = outputNode;
			String tempOutput = "";
			// strip namespace prefixes from the output path
			if(outputNode.contains(":")){
				String[] nodes = outputNode.split("/");
	            for(int j = 0;j<nodes.length;j++){
	            	String node = "";
					  if(nodes[j].contains(":")){
						  node = nodes[j].substring(nodes[j].indexOf(":")+1);
					  }else{
						  node = nodes[j];
					  }
					tempOutput = tempOutput +"/"+node;
			  }
			  // For example, "a:Order/b:Item" becomes "/Order/Item" in tempOutput, and the leading
			  // slash is then dropped.
			  outputNode = tempOutput.substring(1);
			}

			// The root output and operations without input are not turned into clauses. Null
			// inputs go to the branch at the end of the loop.
			if (!outputNode.equals(firstNode) && inputNode != null) {
				try {
					// Both lookups rely on the skeleton built above, which holds every output
					// path, so mappingNode and mappingNode2 are the same node in the two
					// documents.
					Element mappingNode = (Element) XPath.selectSingleNode(
							rootElement, outputNode.replaceFirst(rootElement
									.getName(), "."));
					Element fatherNode = mappingNode.getParentElement();
					Element mappingNode2 = (Element) XPath.selectSingleNode(
							rootElement2, outputNode.replaceFirst(rootElement2
									.getName(), "."));
					Element fatherNode2 = mappingNode2.getParentElement();
					// Element outputs get a clause text before the element plus a value inside it.
					// Property outputs become an attribute on the parent, and their placeholder
					// element is removed.
					if (!outputNodeType.equals("property")) {
						int nodePosition = fatherNode2.indexOf(mappingNode2);
						String nowStr = "";
						String nowValue = "";

						// A non-null type other than the two node kinds produces a function
						// clause. A null type or a node kind takes the plain for/let branch
						// further down, which also folds in the attribute mappings.
						if (functionType != null
								&& !functionType.equals("javaDocumentNode")
								&& !functionType.equals("wsNode")) {
							if (functionType == "ws") {
								String allWsNode = ws.getAllNode();
								String[] inputs = allWsNode.split(",");
								HashMap<String,String> allWsNodeType = ws.getAllNodeTypes();
								context = ws.getContext();
								// bind constant inputs to new variables
								for (int ii = 0; ii < inputs.length; ii++) {
									// The type map is looked up with the first character of each
									// input removed. A constant input that has no variable yet
									// gets a fresh one.
									if (allWsNodeType.get(inputs[ii].substring(1)).equals("const") && !map.containsKey(inputs[ii])) {
										// A new variable is named by the current map size, so it
										// stays distinct from $var0..$var(n-1); a key already in
										// the map keeps its variable.
										map.put(inputs[ii], "$var" + map.size());
									}
								}
								// When no context is given, the parent path of the first input
								// that contains a slash becomes the context. For example,
								// "Order/Item/Id" gives "Order/Item".
								for (int ii = 0; ii < inputs.length; ii++) {
									if (inputs[ii].contains("/")) {
										if (context.equals("")) {
											context = inputs[ii].substring(0,inputs[ii].lastIndexOf("/"));
										}
									}
								}
								nowStr = nowStr + "for $wsResult in (";
								ArrayList parameterList = ws.getParameterList();
								// The parameters are sent as one XML string built by concat. Each
								// parameter contributes "<name>", its value and "</name>" between
								// an opening "<root>" and a closing "</root>".
								StringBuffer paraSb = new StringBuffer(
										"concat(\"<root>\",");
								if (parameterList.size() > 0) {
									String paraValue;
									for (int paraIndex = 0; paraIndex < parameterList
											.size(); paraIndex++) {
										paraValue = (String) parameterList
												.get(paraIndex);
										String[] tempArray = paraValue.split(",");
										// An entry that does not split into exactly name and value
										// produces an element with no value.
										if (tempArray.length == 2) {
											// With no context, or with a constant value, the value
											// text after the name is inserted as it stands.
											if (context.equals("")
													|| allWsNodeType.get(paraValue.substring(tempArray[0].length()+1,
															paraValue.length())).equals("const")) {
											} else {
												// replaceFirst treats "$" in the replacement as a
												// group reference, so the leading backslash makes
												// the variable name literal. With context "Order"
												// bound to $var3, "id,Order/Id" becomes
												// "id,$var3/Id".
												String paraValue2 = paraValue.replaceFirst(context,
																"\\"+ (String) map.get(context));
												if (paraValue.equals(paraValue2)) {
													paraValue = "\""+paraValue+ "\"";
												} else {
													paraValue = paraValue2;
												}
											}
											// Cuts the first name-length-plus-one characters. For
											// "id,$var3/Id" this leaves "$var3/Id", which is
											// appended between "\"<id>\"," and ",\"</id>\"".
											paraValue = paraValue.
											substring(tempArray[0].length()+1,
									                  paraValue.length());
										} else {
											paraValue = "";
										}
										paraSb.append("\"<" + tempArray[0] + ">\",");
										paraSb.append(paraValue);
										if(!paraValue.equals("")){
											paraSb.append(",");
										}
										paraSb.append("\"</"+ tempArray[0]+ ">\"");
									}

								}
								paraSb.append(",\"</root>\")");
								String paraXML = " let $a:=" + paraSb.toString();
								// Each attachment entry has its context rewritten to the context
								// variable and is written back into the list returned by
								// getContentList. Only the first entry becomes $b.
								ArrayList contentList = ws.getContentList();
								for (int attachIndex = 0; attachIndex < contentList
										.size(); attachIndex++) {
									String attachValue = (String) contentList
											.get(attachIndex);
									if (!context.equals("")) {
										attachValue = attachValue.replaceFirst(
												context, "\\"+ (String) map.get(context));
									}
									contentList.set(attachIndex, attachValue);
								}
								String content = "";
								String attachmentXML = ", $b := \"\" ";
								if (contentList.size() != 0) {
									content = (String) contentList.get(0);
									attachmentXML = ", $b :=  " + content;
								}
								ArrayList isFileList = ws.getIsFileList();
								String isFile = "";
								if (isFileList.size() != 0) {
									isFile = ((Boolean) isFileList.get(0)).toString();
								}
								nowStr = nowStr + paraXML;
								nowStr = nowStr + attachmentXML;
								// The call receives the result type, uuid, service name and
								// function name as string literals, plus the parameter XML $a. The
								// trailing "/." applies to the whole parenthesised sequence.
								nowStr = nowStr + " return SISE:invokeWS(\""
										+ ws.getResultType() + "\",\""
										+ ws.getUuid()
										+ "\",\""
										+ ws.getServiceName()
										+ "\",\""
										+ ws.getFuctionName()
										+ "\","
										+ "$a" + ")" + ")/.";
								// The mapped input is read relative to each service result, and a
								// leaf element takes the text of that node.
								String priorNode1 = "$wsResult/" + inputNode;
								nowStr = nowStr + " for " + map.get(inputNode)
										+ " in " + priorNode1 + " return ";
								if (isLeaf) {
									nowValue = "{" + map.get(inputNode)
											+ "/text()}";
								}
							} else if (functionType == "javaDocument") {
								String priorNode = "";
								// The inputs are split on " , " but their types on ",", and the
								// two arrays are paired by index. So inputTypes needs at least as
								// many entries as inputs.
								String[] inputs = jarInputNode.split(" , ");
								String[] inputTypes = jardatasourceType.split(",");
								String nowdeclare = "";
								// bind constant inputs to new variables
								for (int ii = 0; ii < inputs.length; ii++) {
									if (inputTypes[ii].equals("const") && !map.containsKey(inputs[ii])) {
										map.put(inputs[ii], "$var" + map.size());
									}
								}
								for (int ii = 0; ii < inputs.length; ii++) {
									if (inputs[ii].contains("/")) {
										if (context.equals("")) {
											context = inputs[ii].substring(0,inputs[ii].lastIndexOf("/"));
										}
										// Rewrites the input to start at the context variable.
										// With context "Order" bound to $var2, "Order/Qty" becomes
										// "$var2/Qty".
										priorNode = inputs[ii] .replaceFirst(context, "\\"+ (String) map.get(context));
									} else {
										priorNode = (String) map.get(inputs[ii]);
									}
									// Constant inputs are bound with let to their own text as a
									// string literal, while the other inputs are iterated with
									// for.
									if(inputTypes[ii].equals("const")){
									nowdeclare = nowdeclare + " let "+ map.get(inputs[ii])
											+":=\"" + inputs[ii]+"\"";
									}else{
										nowdeclare = nowdeclare + " for "+ map.get(inputs[ii])
										+" in "+priorNode;
									}
								}

								// Data source inputs are passed by text content, and the rest are
								// passed as the bound value.
								String values = "";
								for (int ii = 0; ii < inputs.length; ii++) {
									if(inputTypes[ii].equals("datasource")){
									values = values + "," + map.get(inputs[ii])+"/text()";
									}else{
										values = values + "," + map.get(inputs[ii]);
									}
								}
								// substring(1) drops the leading space of the first declaration,
								// giving "for $jarResult in (let|for ... return
								// ns:method(args))/.".
								nowStr = nowStr + "for $jarResult in ("
										+ nowdeclare.substring(1)
										+ " return ";
								// FunctionParser splits the method text into class and function
								// names, and ExternalFunctionDeclare supplies the namespace prefix
								// declared for that class.
								FunctionParser fp = new FunctionParser(method1);
								String method = fp.getFunctionName();
								String className = fp.getClassName();
								String namespace = ExternalFunctionDeclare.getNameSpace(className);
								String jarfunction = namespace +":"+method+"("
										+ values.substring(1) + "))/.";

								nowStr = nowStr + jarfunction;
								String priorNode1 = "$jarResult/" + inputNode;

								nowStr = nowStr + " for " + map.get(inputNode)
										+ " in " + priorNode1 + " return ";
								if (isLeaf) {
									nowValue = "{" + map.get(inputNode)
											+ "/text()}";
								}
							}  else if (functionType == "java") {
								String priorNode = "";
								String[] inputs = inputNode.split(" , ");
								String[] inputTypes = jardatasourceType.split(",");
								String nowdeclare = "";
								// bind constant inputs to new variables
								for (int ii = 0; ii < inputs.length; ii++) {
									if (inputTypes[ii].equals("const") && !map.containsKey(inputs[ii])) {
										map.put(inputs[ii], "$var" + map.size());
									}
								}
								for (int ii = 0; ii < inputs.length; ii++) {
									if (inputs[ii].contains("/")) {
										if (context.equals("")) {
											context = inputs[ii].substring(0,inputs[ii].lastIndexOf("/"));
										}
										priorNode = inputs[ii].replaceFirst(context,
														"\\"+ (String) map.get(context));
									} else {
										priorNode = (String) map.get(inputs[ii]);
									}
									if(inputTypes[ii].equals("const")){
									nowdeclare = nowdeclare + " let "+ map.get(inputs[ii])
											+":=\"" + inputs[ii]+"\"";
									}else{
										nowdeclare = nowdeclare + " for"+ map.get(inputs[ii])
										+" in " +priorNode;
									}
								}

									// Assigns rather than appends, so the declarations become the
									// whole clause for this element.
									nowStr = " "+ nowdeclare.substring(1)
											+ " return ";

								String values = "";
								for (int ii = 0; ii < inputs.length; ii++) {
									if(inputTypes[ii].equals("datasource")){
										values = values + "," + map.get(inputs[ii])+"/text()";
									}else{
									values = values + "," + map.get(inputs[ii]);
									}
								}
								values = values.substring(1);


								FunctionParser fp = new FunctionParser(method1);
								String method = fp.getFunctionName();
								String className = fp.getClassName();
								String namespace = ExternalFunctionDeclare.getNameSpace(className);
								// The element's content becomes "{ns:method(args)}", evaluated
								// inside the declared for/let bindings.
								nowValue = "{" + namespace+":"+method+"(" + values + ")}";
							} else if (functionType == "exp"
									|| functionType == "dmap"
									|| functionType == "dmapCon") {

								// For a lookup mapping, the table is loaded now, before the
								// expression that uses Lookup:lookup( is generated.
								if(functionType == "dmap")
								{
									// load the lookup table from the mapping data source
									Properties prop = operationData.getProperties();
									String inputId = (String) prop.get("inputId");
									String field1 = (String) prop.get("field1");
									String field2 = (String) prop.get("field2");
									// The mapping connection and the source component come from
									// the operation's properties and must be present there.
									XQueryJdbcConnection mappingConn = (XQueryJdbcConnection) prop.get("mappingConn");
									InputComponent inputComponent = (InputComponent) prop.get("input");
									String name = inputComponent.getName();
									String adaptStr = inputComponent.getAdapter();
									String id = inputComponent.getId();

									SAXBuilder build = new SAXBuilder();
									Document adaptDoc = build.build(new StringReader(adaptStr));
									Element adapter = adaptDoc.getRootElement();
									Element jdbcdriver = adapter.getChild("jdbcdriver");
									XBusDataSource ds = new XBusDataSource();
								ds.setMappingDisabled(true);
								ds.addJdbcConnection(mappingConn);
								XQConnection conn = ds.getConnection();

									XQExpression xqExpression = conn.createExpression();

									// Runs the source component's own query, ending with "return
									// $temp_<id>", against the mapping connection.
									String flowrStr = inputComponent.generateFLOWR();
									flowrStr = flowrStr + " return $temp_" + id;
									XQResultSequence resultsq = xqExpression.executeQuery(flowrStr);
									StringWriter sw = new StringWriter();
									// The result sequence is serialized to text, and MapFromSource
									// builds the key-to-value map from the two named fields.
									// Lookup.generateMap receives that map.
									resultsq.writeSequence(sw, null);
						            String result = sw.toString();
						            MapFromSource mapFromSource = new MapFromSource();
						            HashMap key2Map = mapFromSource.getMapFromInfo(result, field1, field2);

						    		Lookup.generateMap(key2Map);
								}
								// Expression mappings need a context, and a missing one stops
								// generation with an XMLException.
								if (context == null) {
									throw new XMLException("\u68c0\u67e5\u4e0a\u4e0b\u6587\u662f\u5426\u8fde\u63a5");
								}
								// Recording the context makes the header bind a variable for it.
								contextMap.add(context);

								// Each input found in the expression becomes "$varX in
								// $varParent/step", and the pieces are joined into one for clause.
								// With Order/Item bound to $var1, and Qty and Price below it bound
								// to $var4 and $var5, this gives " for $var4 in $var1/Qty,$var5 in
								// $var1/Price return ".
								ArrayList inputList = getinputNodes(inputNode, context,allNode);
								// When no listed node is found, there is no clause, and the
								// expression is evaluated in the enclosing scope.
								if (inputList.size() == 0) {
									nowStr = "";

								} else {
									for (int ii = 0; ii < inputList.size(); ii++) {
										String expInput = (String) inputList.get(ii);
										nowStr = nowStr
												+ ","
												+ map.get(expInput)
												+ " in "
												+ map.get(expInput.substring(0,expInput.lastIndexOf("/")))
												+ expInput
														.substring(expInput
																.lastIndexOf("/"));
									}
									nowStr = nowStr.substring(1);
									nowStr = " for " + nowStr + " return ";
								}
								// getExpression replaces each node name in the expression with its
								// variable, so the element content becomes, for example,
								// "{$var4*$var5}".
								nowValue = "{"
										+ getExpression(inputNode, context,
												allNode) + "}";
							} else {
								if (context == null) {
									throw new XMLException("\u68c0\u67e5\u4e0a\u4e0b\u6587\u662f\u5426\u8fde\u63a5");
								}
								contextMap.add(context);
								// String.replace is literal rather than a regex, so no escaping is
								// needed here. Every occurrence of the context text is swapped for
								// its variable.
								nowStr = " let " + map.get(inputNode)
										+ " := "
										+ inputNode.replace(context, (String) map.get(context))
										+ " return ";
								nowValue = "{" + functionType + "("
										+ map.get(inputNode) + ")}";
							}
						} else {
							if (nodetypeMap.get(inputNode).equals("const")) {
								// A constant input is bound by let to its own text. A leaf element
								// outputs that string, and the operation is recorded for removal
								// after the loop.
								nowStr = " let " + map.get(inputNode)
										+ ":=\"" + inputNode + "\"";
								if (isLeaf) {
									nowValue = "{" + map.get(inputNode) + "}";
								}
								constDatas.add(operationData);
							} else {
								String priorNode = "";
								// The path is rebuilt from the parent's variable, so "Order/Item"
								// with Order bound to $var1 becomes "$var1/Item". A top-level
								// input uses its own variable as the sequence.
								if (inputNode.contains("/")) {
									priorNode = map.get(inputNode.substring(0, inputNode.lastIndexOf("/")))
											+ inputNode.substring(inputNode.lastIndexOf("/"));
								} else {
									priorNode = (String) map.get(inputNode);
								}
								nowStr = " for " + map.get(inputNode)
										+ " in " + priorNode;
								if (isLeaf) {
									nowValue = "{" + map.get(inputNode)
											+ "/text()}";
								}
							}
							// fold the attribute mappings of this node into its declaration
							if (isContainProperty.equals("yes") && !isOneSource) {
									// Scans every operation for properties that sit directly under
									// this element. Matching ones are turned into attributes here
									// and removed from operations, which is why both loop indexes
									// are adjusted after a removal.
									for (int j = 0; j < operations.size(); j++) {
										OperationData oper = (OperationData) operations.get(j);
										String operOutputNode = oper.getOutputNode();
										String operfunctionType = oper.getType();
										String operInputNode = oper.getInputNode();
										String opernodeOrProperty = oper.getNodeOrProperty();
										String operContext = oper.getConditon();

										// Kept in prefixed form for removal from outputList.
										String oldoperout = operOutputNode;
										String tempoperOutput = "";
										if(operOutputNode.contains(":")){
											String[] nodes = operOutputNode.split("/");
										   for(int jj = 0;jj<nodes.length;jj++){
								         	String node = "";
									   if(nodes[jj].contains(":")){
										  node = nodes[jj].substring(nodes[jj].indexOf(":")+1);
									     }else{
										 node = nodes[jj];
									    }
									tempoperOutput = tempoperOutput +"/"+node;
									    }
									   operOutputNode = tempoperOutput.substring(1);
										}

										Element opermappingNode = (Element) XPath.selectSingleNode(rootElement, operOutputNode.replaceFirst(rootElement.getName(), "."));
										Element opermappingNode2 = (Element) XPath.selectSingleNode(rootElement2, operOutputNode.replaceFirst(rootElement2.getName(), "."));
										// Only property outputs that are direct children of this
										// element continue. For the element "Order/Item",
										// "Order/Item/id" qualifies, but "Order/Item/Sub/id" does
										// not.
										if (!operOutputNode.contains("/")
												|| !operOutputNode
														.substring(
																0,
																operOutputNode
																		.lastIndexOf('/'))
														.equals(outputNode)
												|| !opernodeOrProperty
														.equals("property")) {
											continue;
										}

										String operNowStr = "";
										// Properties with a null type, or with a type other than
										// the two pairs below, are left in operations and handled
										// by the main loop as ordinary attributes.
										if (operfunctionType != null) {
											if (operfunctionType.equals("ws")
													|| operfunctionType
															.equals("wsNode")) {
												WebServiceComponent operws = oper.getWsComp();
												String allWsNode = operws.getAllNode();
												String operwscontext = operws.getContext();
												String[] inputs = allWsNode.split(",");
												HashMap<String,String> allWsNodeType = operws.getAllNodeTypes();
												// bind constant inputs to new variables
												for (int ii = 0; ii < inputs.length; ii++) {
													// Unlike the element branch, the type map is looked
													// up here with the full input string.
													if (allWsNodeType.get(inputs[ii]).equals("const") && !map.containsKey(inputs[ii])) {
														map.put(inputs[ii],"$var" + map.size());
													}
												}
												for (int ii = 0; ii < inputs.length; ii++) {
													if (inputs[ii].contains("/")
															&& operwscontext
																	.equals("")) {
														operwscontext = inputs[ii]
																.substring(
																		0,
																		inputs[ii]
																				.lastIndexOf("/"));
													}
												}
												operNowStr = operNowStr
														+ " for $wsResult in (";
												ArrayList parameterList = operws
														.getParameterList();
												StringBuffer paraSb = new StringBuffer(
														"concat(\"<root>\",");
												if (parameterList.size() > 0) {
													String paraValue;
													for (int paraIndex = 0; paraIndex < parameterList
															.size(); paraIndex++) {
														paraValue = (String) parameterList
																.get(paraIndex);
														String[] tempArray = paraValue
																.split(",");
														if (tempArray.length == 2) {
															// This is the same rule as for the element branch:
															// only non-constant values with a context are
															// rewritten or quoted.
															if (!operwscontext
																	.equals("")
																	&& !allWsNodeType.get(paraValue.substring(tempArray[0].length()+1,
																			paraValue.length())).equals("const")) {
																String paraValue2 = paraValue.replaceFirst(operwscontext,
																								"\\"+ (String) map.get(operwscontext));
																if (paraValue
																		.equals(paraValue2)) {
																	paraValue = "\""+paraValue+ "\"";
																} else {
																	paraValue = paraValue2;
																}
															}
															paraValue = paraValue.substring(tempArray[0].length()+1,
														                  paraValue.length());
														} else {
															paraValue = "";
														}
														paraSb
																.append("\"<"
																		+ tempArray[0]
																		+ ">\",");
														paraSb
																.append(paraValue);
														if(!paraValue.equals("")){
															paraSb
															.append(",");
														}
														paraSb
																.append("\"</"
																		+ tempArray[0]
																		+ ">\"");
													}
												}
												paraSb.append(",\"</root>\")");
												String paraXML = " let $a:="
														+ paraSb.toString();
												ArrayList contentList = operws
														.getContentList();
												for (int attachIndex = 0; attachIndex < contentList
														.size(); attachIndex++) {
													String attachValue = (String) contentList
															.get(attachIndex);
													if (!operwscontext
															.equals("")) {
														attachValue = attachValue
																.replaceFirst(
																		operwscontext,
																		"\\"+(String) map
																				.get(operwscontext));
													}
													contentList.set(
															attachIndex,
															attachValue);
												}
												String content = "";
												String attachmentXML = ", $b := \"\" ";
												if (contentList.size() != 0) {
													content = (String) contentList
															.get(0);
													attachmentXML = ", $b :=  "
															+ content;
												}
												ArrayList isFileList = operws
														.getIsFileList();
												String isFile = "";
												if (isFileList.size() != 0) {
													isFile = ((Boolean) isFileList.get(0))
															.toString();
												}
												operNowStr = operNowStr
														+ paraXML;
												operNowStr = operNowStr
														+ attachmentXML;
												operNowStr = operNowStr
														+ " return SISE:invokeWS(\""
														+ operws
																.getResultType()
														+ "\",\""
														+ operws.getUuid()
														+ "\",\""
														+ operws
																.getServiceName()
														+ "\",\""
														+ operws
																.getFuctionName()
														+ "\"," + "$a" + ")"
														+ ")/.";
												String priorNode1 = "$wsResult/"
														+ operInputNode;
												// take only the first match at every step
												priorNode1 = priorNode1
														.replaceAll("/",
																"[1]/");
												// The same service call is appended only once per
												// element, even when several attributes read from
												// it, because the whole call text is searched for in
												// what has been built so far.
												if (!nowStr.contains(operNowStr)) {
													nowStr = nowStr + operNowStr;
												}
												// A let binds a single value, so the attribute gets
												// one value per element rather than multiplying the
												// element.
												String newoperNowStr = " let "
														+ map.get(operInputNode)
														+ " := " + priorNode1
														+ "[1]";
												nowStr = nowStr + newoperNowStr;

												// The attribute name is the last step of the
												// property path, and its value is the text of the
												// bound node.
												mappingNode
														.setAttribute(
																operOutputNode
																		.substring(operOutputNode
																				.lastIndexOf('/') + 1),
																"{"
																		+ map
																				.get(operInputNode)
																		+ "/text()}");

												// the attribute is handled here, drop its own operation and node
												operations.remove(oper);
												// an operation removed before this one shifts the outer index too
												if (j < i) i = i - 1;
												// The next index now holds the following operation,
												// so it is revisited.
												j = j - 1;
												// The property's placeholder element is removed from
												// both documents and from the output list, because
												// the attribute now carries its value.
												mappingNode.removeContent(opermappingNode);
												mappingNode2.removeContent(opermappingNode2);
												outputList.remove(oldoperout);
											} else if(operfunctionType.equals("javaDocument")||operfunctionType.equals("javaDocumentNode")){
												String operJarInputNode=oper.getJarInputNode();
												String operJatDatasourceType=oper.getDatasourceType();
												String operMethod=oper.getMethod();
												String priorNode = "";
												String[] inputs = operJarInputNode.split(" , ");
												String[] inputTypes=operJatDatasourceType.split(",");
												String nowdeclare="";
												// bind constant inputs to new variables
												for(int ii = 0;ii<inputs.length;ii++){
													if (inputTypes[ii].equals("const") && !map.containsKey(inputs[ii])) {
														map.put(inputs[ii],"$var" + map.size());
													}
												}
												for(int ii = 0;ii<inputs.length;ii++){
													if(inputs[ii].contains("/")){
													 // The property's own condition is the context. When
													 // it is empty, the parent of the first slashed input
													 // is used.
													 if(operContext.equals("")){
														 operContext = inputs[ii].substring(0,inputs[ii].lastIndexOf("/"));
													 }
													  priorNode = inputs[ii].replaceFirst(operContext,"\\"+
					                                            (String) map.get(operContext));
												     }
													else{
														priorNode = (String) map.get(inputs[ii]);
													}
												if(inputTypes[ii].equals("const")){
												 nowdeclare = nowdeclare
												           + " let "
												           + map.get(inputs[ii])
												           +":=\"" + inputs[ii]+"\"";
												}else{
													nowdeclare = nowdeclare
													           + " for "
													           + map.get(inputs[ii])
													           +" in " +priorNode;
												}
												}

													String values="";
												 for(int ii = 0;ii<inputs.length;ii++){
													 if(inputTypes[ii].equals("datasource")){
													  values = values + ","
														 +map.get(inputs[ii])+"/text()";
													 }else{
														values = values + ","
														 +map.get(inputs[ii]);
													 }
												 }
												 operNowStr = operNowStr
													+ " for $jarResult in ("+nowdeclare.substring(1) + " return " ;
												 FunctionParser fp = new FunctionParser(operMethod);
												String method = fp.getFunctionName();
												String className = fp.getClassName();
												String namespace = ExternalFunctionDeclare.getNameSpace(className);
												String jarfunction = namespace +":"+method+"("
												+ values.substring(1) + "))/.";

											 operNowStr = operNowStr +jarfunction;
										    String priorNode1 = "$jarResult/"+operInputNode;
											// take only the first match at every step
											priorNode1 = priorNode1.replaceAll("/","[1]/");
											if(!nowStr.contains(operNowStr)){
											 nowStr = nowStr + operNowStr;
											}
											// This uses for over the first result, unlike the let
											// used in the service branch.
											String newoperNowStr = " for "+map.get(operInputNode)+" in "
											      + priorNode1+"[1]";
											nowStr = nowStr + newoperNowStr;

										// Unlike the service branch, the value is the variable
										// itself, without /text().
										mappingNode.setAttribute(operOutputNode
				                                 .substring(operOutputNode.lastIndexOf('/') + 1),
													"{"+map.get(operInputNode)+"}");
										// the attribute is handled here, drop its own operation and node
										operations.remove(oper);
										// an operation removed before this one shifts the outer index too
										if (j < i) i = i - 1;
								        j = j - 1;
								        mappingNode.removeContent(opermappingNode);
								        mappingNode2.removeContent(opermappingNode2);
								        outputList.remove(oldoperout);
											}
										}

									}
							}
							// Ends the clause chain, so the element that follows is the return
							// value.
							nowStr = nowStr + " return ";
						}
						// The opening brace makes the clause text an enclosed expression, and the
						// matching "}" is added after the element during the rebuild below.
						nowStr = "{" + nowStr;
						// The value expression becomes the element's text content.
						mappingNode.addContent(nowValue);
						// The position is taken again in the real document, because folded
						// properties may have removed siblings.
						nodePosition = fatherNode.indexOf(mappingNode);
						// rebuild the parent's content so the node is wrapped in "{...}"
						List eles = new ArrayList();
						eles.addAll(fatherNode.getContent());
						for (int ii = nodePosition; ii < eles.size(); ii++) {
								fatherNode.removeContent(nodePosition);
						}
						fatherNode.addContent(nowStr);
						for (int ii = nodePosition; ii < eles.size(); ii++) {
							if (eles.get(ii) instanceof Element) {
								if (((Element) eles.get(ii)).getName().equals(
										mappingNode.getName())) {
									fatherNode.addContent(mappingNode);
									fatherNode.addContent("}");
								} else {
									fatherNode.addContent(((Element) ((Element) eles
											.get(ii)).clone()));
								}
							}
						}
					} else {

						// An input id equal to this fixed marker yields an empty attribute.
						if (inputNodeId!=null&&inputNodeId.equals("\u65e0\u8f93\u5165")) {
							fatherNode.setAttribute(outputNode.substring(outputNode.lastIndexOf('/') + 1),
											"");
						} else if (functionType == null) {
							// A constant becomes the literal attribute value. Otherwise the value
							// reads the node through its parent's variable, so "Order/Item/id"
							// with Order/Item bound to $var2 gives "{$var2/id/text()}".
							if (nodetypeMap.get(inputNode).equals("const")) {
								fatherNode
										.setAttribute(outputNode
														.substring(outputNode
																.lastIndexOf('/') + 1),
														inputNode);
								constDatas.add(operationData);
							} else {
								fatherNode
										.setAttribute(
												outputNode
														.substring(outputNode
																.lastIndexOf('/') + 1),
												"{"
														+ map.get(inputNode
																.substring(
																		0,
																		inputNode
																				.lastIndexOf('/')))
														+ "/"
														+ inputNode
																.substring(inputNode
																		.lastIndexOf('/') + 1)
														+ "/text()}");
							}
						} else if (functionType == "java") {
							// The input ids are split on "," and paired by index with the inputs.
							// Data source inputs are read as $parentVar/name/text(), and the other
							// inputs are passed as $temp_<inputId>.
							String[] inputIds=jarInputNodeId.split(",");
							String[] inputs = inputNode.split(" , ");
							String[] inputTypes=jardatasourceType.split(",");
							for (int ii = 0; ii < inputs.length; ii++) {
								if (inputTypes[ii].equals("const") && !map.containsKey(inputs[ii])) {
									map.put(inputs[ii], "$var" + map.size());
								}
							}
							String values = "";
							for (int ii = 0; ii < inputs.length; ii++) {
								if (inputTypes[ii].equals("datasource")) {
									values = values
											+ ","
											+map.get(inputs[ii].substring(0,inputs[ii].lastIndexOf('/')))
											+"/" + inputs[ii].substring(inputs[ii].lastIndexOf('/')+1)+"/text()";
								} else {
									values = values + ",$temp_" +inputIds[ii];
								}
							}
							values = values.substring(1);
							FunctionParser fp = new FunctionParser(method1);
							String method = fp.getFunctionName();
							String className = fp.getClassName();
							String namespace = ExternalFunctionDeclare.getNameSpace(className);
							fatherNode.setAttribute(outputNode.substring(outputNode.lastIndexOf('/')+1),
									"{"+namespace+":"+method+"(" + values
											+ ")}");
						} else if (functionType == "exp"
								|| functionType == "dmap"
								|| functionType == "dmapCon") {
							// Loads the lookup table in the same way as the element branch, before
							// the attribute expression is built.
							if(functionType == "dmap")
							{
								// load the lookup table from the mapping data source
								Properties prop = operationData.getProperties();
								String inputId = (String) prop.get("inputId");
								String field1 = (String) prop.get("field1");
								String field2 = (String) prop.get("field2");
								XQueryJdbcConnection mappingConn = (XQueryJdbcConnection) prop.get("mappingConn");
								InputComponent inputComponent = (InputComponent) prop.get("input");
								String name = inputComponent.getName();
								String adaptStr = inputComponent.getAdapter();
								String id = inputComponent.getId();

								SAXBuilder build = new SAXBuilder();
								Document adaptDoc = build.build(new StringReader(adaptStr));
								Element adapter = adaptDoc.getRootElement();
								Element jdbcdriver = adapter.getChild("jdbcdriver");
								XBusDataSource ds = new XBusDataSource();
							ds.setMappingDisabled(true);
							ds.addJdbcConnection(mappingConn);
							XQConnection conn = ds.getConnection();

								XQExpression xqExpression = conn.createExpression();

								String flowrStr = inputComponent.generateFLOWR();
								flowrStr = flowrStr + " return $temp_" + id;
								XQResultSequence resultsq = xqExpression.executeQuery(flowrStr);
								StringWriter sw = new StringWriter();
								resultsq.writeSequence(sw, null);
					            String result = sw.toString();
					            MapFromSource mapFromSource = new MapFromSource();
					            HashMap key2Map = mapFromSource.getMapFromInfo(result, field1, field2);

					    		Lookup.generateMap(key2Map);
							}
							if (context == null) {
								throw new XMLException("\u68c0\u67e5\u4e0a\u4e0b\u6587\u662f\u5426\u8fde\u63a5");
							}
							contextMap.add(context);
							// getAttributeExpression reads each node as $parentVar/name, because
							// attribute nodes are addressed through their parent.
							fatherNode.setAttribute(outputNode
											.substring(outputNode
													.lastIndexOf('/') + 1),
											"{"
													+ getAttributeExpression(
															inputNode,
															context, allNode)
													+ "}");
						} else {
							if (context == null) {
								throw new XMLException("\u68c0\u67e5\u4e0a\u4e0b\u6587\u662f\u5426\u8fde\u63a5");
							}
							contextMap.add(context);
							fatherNode.setAttribute(outputNode
											.substring(outputNode
													.lastIndexOf('/') + 1),
											"{" + functionType + "("
													+ map.get(inputNode.substring(0, inputNode.lastIndexOf('/')))
													+ "/"
													+ inputNode.substring(inputNode.lastIndexOf('/') + 1)
													+ ")}");
						}

						// The property's element is removed from both documents and from
						// outputList, because its value now sits on the parent.
						fatherNode.removeContent(mappingNode);
						fatherNode2.removeContent(mappingNode2);
						outputList.remove(oldout);
					}
				} catch (JDOMException e) {

					throw new XMLException(e);
				} catch (IOException e) {
					throw new XMLException(e);
				} catch (XQException e) {
					throw new XMLException(e);
				}
			}
			else if (inputNode == null) {
				// An operation without input gets no clause. Its element stays in the skeleton,
				// while the operation and its output path are dropped.
				constDatas.add(operationData);
				outputList.remove(oldout);
			}

		}

		String externalDec = "";
		String root = "";
		// The first step of the first real input is the source root.
		if (firstInput.contains("/")) {
			root = firstInput.substring(0, firstInput.indexOf("/"));
		} else {
			root = firstInput;
		}
		
		// With constant and input-less operations removed, index 1 below refers to the second
		// remaining mapping.
		for(OperationData constope:constDatas){
			operations.remove(constope);
		}

		// For the second operation's input, this adds a binding for each prefix below the source
		// root. With root "Order" bound to $var0 and input "Order/Item/Qty", it gives ",$varA :=
		// $var0/Item,$varB := $var0/Item/Qty", where A and B are the numbers in map.
		if (operations.size() > 1) {
			OperationData operationData1 = (OperationData) operations.get(1);
			String secondNode = operationData1.getInputNode();
			String locationPath = secondNode.replaceFirst(root + "/", "");
			String[] locationArray = locationPath.split("/");
			String nowLocation = "";
			for (int i = 0; i < locationArray.length; i++) {
				nowLocation = nowLocation + "/" + locationArray[i];
				externalDec = externalDec	+ ","
						+ map.get(root + nowLocation)
						+ " := " + (String) map.get(root) + nowLocation;
			}
		}
		
		// process the output namespaces in reverse insertion order
		Set<String> outputs = outputNamespaceMap.keySet();
		Iterator<String> it=outputs.iterator();
		ArrayList<String> sortNodes = new ArrayList<String>();
		Iterator<String> it1=outputs.iterator();
		while(it1.hasNext()){
			it1.next();
			sortNodes.add("");
		}
		// sortNodes is first filled with blanks of the right length, then filled from the end.
		// Keys [A, A/B, A/B/C] become [A/B/C, A/B, A].
		int index = outputs.size()-1;
		while(it.hasNext()){
			sortNodes.set(index,it.next());
			index--;
		}
		String location = "";
		String rootprefix = "xsi";
		String rooturi = "http://www.w3.org/2001/XMLSchema-instance";
		Namespace rootspace = Namespace.getNamespace(rootprefix,rooturi);
		// The schema-instance namespace is declared on the root, and schemaLocation is set to an
		// empty string until the locations are collected.
		rootElement.addNamespaceDeclaration(rootspace);
		rootElement.setAttribute("schemaLocation","",rootspace);
		for(int i=0;i<sortNodes.size();i++){

			String output = sortNodes.get(i);

		// Each entry holds the namespace declaration text at index 0 and the schema location
		// attribute text at index 1. An entry with an empty namespace is skipped entirely.
		ArrayList<String> array = outputNamespaceMap.get(output);
		String namespace= array.get(0);
		String schemalocation = array.get(1);
		if(!namespace.equals("")){
			Element mappingNode = null;
    		String tempOutput = "";
		     if(output.contains(":")){
			    String[] nodes = output.split("/");
			      for(int j = 0;j<nodes.length;j++){
		           	String node = "";
				if(nodes[j].contains(":")){
						  node = nodes[j].substring(nodes[j].indexOf(":")+1);
					  }else{
						  node = nodes[j];
					  }
					tempOutput = tempOutput +"/"+node;
				    }
			  output = tempOutput.substring(1);
		     	}
		if (output.equals(rootElement.getName()))
		{
			// Parses a declaration such as xmlns:po="urn:x": the prefix is the text between
			// "xmlns:" and "=", giving "po", and the URI is the text between ="" and the last
			// quote, giving "urn:x".
			String prefix = namespace.substring(namespace.indexOf("xmlns:")+6,namespace.indexOf("="));
			String uri = namespace.substring(namespace.indexOf("=")+2,namespace.lastIndexOf("\""));
			Namespace space = Namespace.getNamespace(prefix,uri);

			rootElement.addNamespaceDeclaration(space);
			rootElement.setNamespace(space);
			if(!schemalocation.equals("")){
				String[] ss = schemalocation.split("=");
				// A location such as xsi:schemaLocation="urn:x a.xsd" is split on "=", and the
				// quotes are stripped from the second part. Each value not already present as a
				// substring is appended after a space.
				String locationValue = ss[1].substring(1,ss[1].length()-1);
				if(!location.contains(locationValue))
				location = location+" "+locationValue;
			}
		}
		else{
		    try {
			String rootName="";

			// Once the root carries a prefix, its qualified name is what appears at the start of
			// the stored path, so that name is replaced with ".".
			if(!rootElement.getNamespacePrefix().equals("")){
				 rootName = rootElement.getNamespacePrefix()+":"+rootElement.getName();
			}else{
				 rootName =  rootElement.getName();
			}
			mappingNode = (Element) XPath.selectSingleNode(rootElement,
					output.replaceFirst(rootName,
							"."));

		} catch (JDOMException e) {
			e.printStackTrace();
		}
		String prefix = namespace.substring(namespace.indexOf("xmlns:")+6,namespace.indexOf("="));
		String uri = namespace.substring(namespace.indexOf("=")+2,namespace.lastIndexOf("\""));
		Namespace space = Namespace.getNamespace(prefix,uri);
		mappingNode.setNamespace(space);
		rootElement.addNamespaceDeclaration(space);
		if(!schemalocation.equals("")){
			String[] ss = schemalocation.split("=");
			String locationValue = ss[1].substring(1,ss[1].length()-1);
			if(!location.contains(locationValue))
			location = location+" "+locationValue;
		}
		}

		}
			}
		// The final value starts with a space when at least one location was found.
		rootElement.setAttribute("schemaLocation",location,rootspace);
		String firstLet = "";
		// Builds the chain from the source root down to the first input. For "Order/Item/Qty"
		// without a jar function, this gives ".,$vI := $vO/Item,$vQ := $vI/Qty", where the v names
		// are the variables map holds for those paths. With a jar function, the chain starts with
		// "Order" instead of ".".
		if (firstInput.contains("/")) {
			String[] snode = firstInput.split("/");
			if (hasJarfuntion) {
				firstLet = firstLet
						+ firstInput.substring(0, firstInput.indexOf("/"));
			} else {
				firstLet = firstLet + ".";
			}
			for (int i = 2; i < snode.length + 1; i++) {
				firstLet = firstLet + ","
						+ map.get(findPriorPath(snode, i)) + " := "
						+ map.get(findPriorPath(snode, i - 1)) + "/"
						+ snode[i - 1];
			}
			// From here firstInput is the source root, so that the header's first let binds the
			// root variable.
			firstInput = snode[0];
		} else {
			if (hasJarfuntion) {
				firstLet = firstInput;

			} else {
				firstLet = ".";
			}
		}
		// Each recorded context path gets a binding in which the first occurrence of the output
		// root's name is replaced by that name's variable. HashSet order decides the order of
		// these bindings.
		String contextLet = "";
		if (contextMap.size() != 0) {
			Iterator iterator = contextMap.iterator();
			while (iterator.hasNext()) {
				String contextStr = (String) iterator.next();
				contextLet = contextLet
						+ ","
						+ map.get(contextStr)
						+ " :="
						+ contextStr.replaceFirst(firstNode,
								"\\"+(String) map.get(firstNode));
			}
		}

		// The header reads "let $root := $temp_<path>/<chain>,<context bindings>,<extra bindings>
		// return ", and the serialized tree follows as the return value.
		String firstDeclare = "let " + map.get(firstInput) + " := $temp_" + path + "/"
				+ firstLet + contextLet + externalDec + " return  ";

		String s = document2String(doc);
		// Drops everything up to the first ">", which is the XML declaration line. What remains is
		// the element tree, whose text nodes carry the clause text.
		s = s.substring(s.indexOf(">") + 1);

		// keep the root namespaces and schema locations for the output
		setNsString(doc.getRootElement().getAdditionalNamespaces());
		setSchemaLocationString(doc.getRootElement().getAttributes());
		// The root's namespaces and attributes are passed to OperationNamespacePrefix for the
		// output.
		List<Namespace> prefixNamespace = OperationNamespacePrefix.addNsString(getNsString());
		List<Attribute> schemaLocationString = OperationNamespacePrefix.addSchemaString(getSchemaLocationString());
		OperationNamespacePrefix.setNamespace(prefixNamespace);
		OperationNamespacePrefix.setSchemaLocationList(schemaLocationString);
		
		
		   // The body is appended after the header, and ")" closes the parenthesis opened in the
		   // initial let.
		   flowr.append(firstDeclare).append(s).append(")");

		return flowr.toString();
	}

	/**
	 * This static field is shared by every instance and is overwritten by each generateFLOWR call.
	 */
	private static List<Attribute> schemaLocationString;
	public static List<Attribute> getSchemaLocationString() {
		return schemaLocationString;
	}

	public static void setSchemaLocationString(
			List<Attribute> schemaLocationString) {
		XMLMapping3.schemaLocationString = schemaLocationString;
	}

	public static List<Namespace> getNsString() {
		return nsString;
	}

	public static void setNsString(List<Namespace> nsString) {
		XMLMapping3.nsString = nsString;
	}
	private static List<Namespace> nsString;
	/**
	 * Searches the serialized text for "for <var>" or "let <var>". This is a prefix match, so
	 * "$var1" also counts as defined when only "$var12" occurs.
	 */
	public boolean isDefined(String var, Document doc) {
		String text = document2String(doc);
		if (text.contains("for " + var) || text.contains("let " + var)) {
			return true;
		} else {
			return false;
		}
	}


	/**
	 * Appends a closing brace to the parent of every output node.
	 */
	public Document addEndTag(ArrayList outputNodes, Document doc) {
		// The set removes duplicate parent paths, so each parent receives a single "}" however
		// many outputs it has. Outputs "Order/Item/A" and "Order/Item/B" add one "}" to
		// Order/Item, and top-level outputs, whose parent is null, add none.
		Set set = new HashSet();
		Element root = doc.getRootElement();
		for (int i = 0; i < outputNodes.size(); i++) {
			String outputNode = (String) outputNodes.get(i);
			String tempOutput = "";
			if(outputNode.contains(":")){
				String[] nodes = outputNode.split("/");
		  for(int j = 0;j<nodes.length;j++){
	      	String node = "";
			  if(nodes[j].contains(":")){
				  node = nodes[j].substring(nodes[j].indexOf(":")+1);
			  }else{
				  node = nodes[j];
			  }
			tempOutput = tempOutput +"/"+node;
		    }
		  outputNode = tempOutput.substring(1);
		}
			String priorPath = findPriorPath(outputNode);
			set.add(priorPath);
		}

		Iterator it = set.iterator();
		while (it.hasNext()) {
			String path = (String) it.next();
			if (path != null) {
				try {
					Element nowElement = (Element) XPath.selectSingleNode(root,
							path.replaceFirst(root.getName(), "."));
					nowElement.addContent("}");
				} catch (JDOMException e) {
					e.printStackTrace();
				}
			}
		}
		return doc;
	}

	/**
	 * Returns the parent path, or null for a top-level node.
	 */
	private String findPriorPath(String nodePath) {
		// For example, "a/b/c" gives "a/b".
		String result = null;
		if (nodePath.contains("/")) {
			result = nodePath.substring(0, nodePath.lastIndexOf("/"));
		}
		return result;
	}

	/**
	 * Finds the deepest output path, keeping the first one on a tie, and appends "}" to each of
	 * its ancestors. For "Order/Item/Qty", braces go to Order and Order/Item but not to Qty.
	 */
	private Document addTag(ArrayList operations, Document doc) {
		int max = 0;
		String maxNode = "";
		for (int i = 0; i < operations.size(); i++) {
			OperationData operationData = (OperationData) operations.get(i);
			String outputNode = operationData.getOutputNode();
			int depth = outputNode.split("/").length;
			if (depth > max) {
				max = depth;
				maxNode = outputNode;
			}
		}
		Element root = doc.getRootElement();
		String[] ss = maxNode.split("/");
		for (int i = 1; i < ss.length; i++) {
			try {
				Element nowElement = (Element) XPath.selectSingleNode(root,
						findPriorPath(ss, i).replaceFirst(root.getName(), "."));
				nowElement.addContent("}");
			} catch (JDOMException e) {
				e.printStackTrace();
			}
		}
		return doc;
	}

	/**
	 * Joins the first count path steps, without namespace prefixes.
	 */
	private String findPriorPath(String[] nodes, int count) {
		String path = "";
		for (int i = 0; i < count; i++) {

			String localName = nodes[i];
			if(nodes[i].contains(":")){
				localName = nodes[i].substring(nodes[i].indexOf(":")+1);
			}
			path = path + "/" + localName;
		}
		return path.substring(1);
	}

	/**
	 * Serializes a Document as pretty-printed text.
	 */
	public final String document2String(Document doc) {
		StringWriter out = new StringWriter();
		XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

		try {
			outputter.output(doc, out);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toString();
	}

	/**
	 * Collects the input nodes referenced by an expression.
	 */
	public final ArrayList getinputNodes(String expression, String context,String allNodes) {
		ArrayList inputNodes = new ArrayList();
		HashMap keyMap = new HashMap();
		for (int i = 0; i < keyWords.length; i++) {
			String key = keyWords[i];
			for (int m = 0; m < expression.length();) {
				int n = expression.indexOf(key, m);
				if (n >= 0) {
					m = n + 1;
					keyMap.put(new Integer(n), key);
				} else {
					break;
				}
			}
		}
		Iterator it = keyMap.keySet().iterator();
		Integer[] iarray = new Integer[keyMap.size() + 1];
		int n = 1;
		iarray[0] = new Integer(0);
		while (it.hasNext()) {
			iarray[n] = (Integer) it.next();
			n++;
		}
		Arrays.sort(iarray);
		String now = null;
		int length = 0;
		for (int i = 0; i < iarray.length - 1; i++) {
			String key = (String) keyMap.get(iarray[i]);
			if (key == null) {
				length = 0;
			} else {
				length = key.length();
			}
			int begin = iarray[i].intValue() + length;
			int end = iarray[i + 1].intValue();
			// When a keyword overlaps the next match, begin is clamped to end, so the candidate is
			// empty.
			if (begin > end) {
				begin = end;
			}
			now = expression.substring(begin, end);
			String nownode = context + "/" + now;
			if (now != null) {
				if (isNode(allNodes, nownode)) {
					inputNodes.add(nownode);
				}
			}
		}
		// The text after the last keyword is added without checking it against the list, and the
		// final filter below removes it when it is absent.
		if (iarray.length > 1) {
			length = ((String) keyMap.get(iarray[iarray.length - 1])).length();
			if (iarray[iarray.length - 1].intValue() + length < expression
					.length()) {
				String nf = expression.substring(iarray[iarray.length - 1]
						.intValue()
						+ length, expression.length());
				inputNodes.add(context+"/"+nf);
			}
		}
		// With no node found, the whole expression is tried as a node path.
		if (inputNodes.size() == 0) {
			inputNodes.add(expression);
		}
		// This filter is a substring test on the comma-joined list, which is looser than the exact
		// match done by isNode.
		for(int i=0;i<inputNodes.size();i++){
			if(!allNodes.contains((String)inputNodes.get(i))){
				inputNodes.remove(i);
				i--;
			}
		}
		return inputNodes;
	}

	/**
	 * Binds every node to a variable $var0, $var1, ...
	 */
	public final HashMap bindAllVar(String allNodes) {
		Set set = new HashSet();
		String[] nodes = allNodes.split(",");
		for (int i = 0; i < nodes.length; i++) {
			set.add(nodes[i]);
		}
		Iterator it = set.iterator();
		int i = 0;
		while (it.hasNext()) {
			map.put(it.next(), "$var" + i);
			i++;
		}
		return map;
	}

	/**
	 * Tells whether node is one of the comma-separated nodes.
	 */
	public final boolean isNode(String allNodes, String node) {
		boolean found = false;
		String[] ss = allNodes.split(",");
		for(int i=0;i<ss.length;i++){
			if(ss[i].equals(node)){
				found = true;
			}
		}
		return found;
	}

	/**
	 * Replaces the node names in an expression with their variables.
	 */
	public final String getExpression(String expression, String context,String allNodes) {
		String exp = expression;
		HashMap keyMap = new HashMap();
		for (int i = 0; i < keyWords.length; i++) {
			String key = keyWords[i];
			for (int m = 0; m < expression.length();) {
				int n = expression.indexOf(key, m);
				if (n >= 0) {
					m = n + 1;
					keyMap.put(new Integer(n), key);
				} else {
					break;
				}
			}
		}
		Iterator it = keyMap.keySet().iterator();
		Integer[] iarray = new Integer[keyMap.size() + 1];
		int n = 1;
		iarray[0] = new Integer(0);
		while (it.hasNext()) {
			iarray[n] = (Integer) it.next();
			n++;
		}
		Arrays.sort(iarray);
		String now = null;
		int length = 0;
		for (int i = 0; i < iarray.length - 1; i++) {
			String key = (String) keyMap.get(iarray[i]);
			if (key == null) {
				length = 0;
			} else {
				length = key.length();
			}
			int begin = iarray[i].intValue() + length;
			int end = iarray[i + 1].intValue();
			if (begin > end) {
				begin = end;
			}
			now = expression.substring(begin, end);
			String nownode = context + "/" + now;
			if (now != null) {
				if (isNode(allNodes, nownode)) {
					// Only this occurrence is replaced; exp has grown by the replacements before it.
					int shift = exp.length() - expression.length();
					exp = exp.substring(0, begin + shift) + map.get(nownode) + exp.substring(end + shift);
				}
			}
		}
		if (iarray.length > 1) {
			length = ((String) keyMap.get(iarray[iarray.length - 1])).length();
			if (iarray[iarray.length - 1].intValue() + length < expression
					.length()) {
				String nf = expression.substring(iarray[iarray.length - 1]
						.intValue()
						+ length, expression.length());
				String nowNode = context+"/"+nf;
				// The trailing piece is replaced only when its path has a variable, which takes
				// the place of the isNode check used for the earlier pieces.
				if(map.get(nowNode)!=null)
				exp = exp.substring(0, exp.length() - nf.length()) + map.get(nowNode);
			}
		}
		return exp;
	}

	/**
	 * Replaces the node names in an expression with the parent variable
	 * followed by the node name.
	 */
	public final String getAttributeExpression(String expression, String context,String allNodes) {
		String exp = expression;
		HashMap keyMap = new HashMap();
		for (int i = 0; i < keyWords.length; i++) {
			String key = keyWords[i];
			for (int m = 0; m < expression.length();) {
				int n = expression.indexOf(key, m);
				if (n >= 0) {
					m = n + 1;
					keyMap.put(new Integer(n), key);
				} else {
					break;
				}
			}
		}
		Iterator it = keyMap.keySet().iterator();
		Integer[] iarray = new Integer[keyMap.size() + 1];
		int n = 1;
		iarray[0] = new Integer(0);
		while (it.hasNext()) {
			iarray[n] = (Integer) it.next();
			n++;
		}
		Arrays.sort(iarray);
		String now = null;
		int length = 0;
		for (int i = 0; i < iarray.length - 1; i++) {
			String key = (String) keyMap.get(iarray[i]);
			if (key == null) {
				length = 0;
			} else {
				length = key.length();
			}
			int begin = iarray[i].intValue() + length;
			int end = iarray[i + 1].intValue();
			if (begin > end) {
				begin = end;
			}
			now = expression.substring(begin, end);
			String nownode = context + "/" + now;
			if (now != null) {
				if (isNode(allNodes, nownode)) {
					// Attributes read through the parent variable rather than a variable of their
					// own. Only this occurrence is replaced; exp has grown by the replacements
					// before it.
					int shift = exp.length() - expression.length();
					exp = exp.substring(0, begin + shift) + map.get(nownode
							.substring(0, nownode.lastIndexOf('/')))
							+ "/"
							+ nownode.substring(nownode.lastIndexOf('/') + 1) + exp.substring(end + shift);
				}
			}
		}
		if (iarray.length > 1) {
			length = ((String) keyMap.get(iarray[iarray.length - 1])).length();
			if (iarray[iarray.length - 1].intValue() + length < expression
					.length()) {
				String nf = expression.substring(iarray[iarray.length - 1]
						.intValue()
						+ length, expression.length());
				String nowNode = context+"/"+nf;
				// The attribute's own path must be bound for the trailing piece to be rewritten,
				// even though the inserted text uses the parent's variable.
				if (map.get(nowNode) != null)
					exp = exp.substring(0, exp.length() - nf.length()) + map.get(nowNode
							.substring(0, nowNode.lastIndexOf('/')))
							+ "/"
							+ nowNode.substring(nowNode.lastIndexOf('/') + 1);

			}
		}
		return exp;
	}

	/**
	 * Tells whether the node has no child elements.
	 *
	 * @throws XMLException
	 */
	public boolean isleaf(String node, Document doc) throws XMLException {
		boolean leaf = false;
		Element rootElement = doc.getRootElement();
		Element element;
		try {
			element = (Element) XPath.selectSingleNode(rootElement, node
					.replaceFirst(rootElement.getName(), "."));
		} catch (JDOMException e) {
			throw new XMLException("\u8282\u70b9" + node + "\u4e0d\u5b58\u5728\uff01");
		}

		if (element.getChildren().size() == 0) {
			leaf = true;
		}
		return leaf;
	}

}

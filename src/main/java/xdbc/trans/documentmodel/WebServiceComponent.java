/*
 * Builds the XQuery text for one web-service call and stores it as this component's FLWOR
 * expression. Setters fill in the service coordinates, the "name,value" parameter list and the
 * attachment lists. doOperation then turns them into a let-binding named $temp_<outputId> and
 * saves it with setFlowr, so it must run before generateFLOWR returns anything. A shared map from
 * input paths to variable names ($varc, $varr, $var<i>) lets paths inside parameters and
 * attachments be rewritten as references to bound variables. The type flag chooses between a FLWOR
 * loop over the context and one call carrying a literal XML string.
 */
package xdbc.trans.documentmodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import xdbc.trans.utils.XMLException;

public class WebServiceComponent extends OperationComponent {
	/**
	 * Maps input paths or node names to the XQuery variable that stands for them; setContext,
	 * bindAllVar and doOperation all write into it, and a later put for the same key replaces the
	 * earlier one.
	 */
	private HashMap map = new HashMap();

	private ArrayList parameterList = new ArrayList();

	private String resultType;

	private ArrayList contentList; // 字节流内容

	private ArrayList isFileList; // 字节流类型

	public final boolean isHasJarfunction() {
		return hasJarfunction;
	}

	public final void setHasJarfunction(boolean hasJarfunction) {
		this.hasJarfunction = hasJarfunction;
	}

	public ArrayList getContentList() {
		return contentList;
	}

	public void setContentList(ArrayList contentList) {
		this.contentList = contentList;
	}

	public ArrayList getIsFileList() {
		return isFileList;
	}

	public void setIsFileList(ArrayList isFileList) {
		this.isFileList = isFileList;
	}

	public String getResultType() {
		return resultType;
	}

	public void setResultType(String resultType) {
		this.resultType = resultType;
	}

	public boolean isType() {
		return type;
	}

	public void setType(boolean type) {
		this.type = type;
	}

	public String getContext() {
		return context;
	}

	/**
	 * A non-empty context is registered as $varc, while an empty one is stored but not mapped;
	 * context must not be null here, and the FLWOR branch of doOperation also calls equals on it.
	 */
	public void setContext(String context) {
		this.context = context;
		if (!context.equals(""))
			map.put(context, "$varc");
	}

	private boolean hasJarfunction = false;

	private String context;

	private boolean type;

	private String inputId;

	private String wsdl;

	private String uuid;

	private String serviceName;

	private String fuctionName;

	private String para;

	private String outputId;

	private String allNode = null;

	public String getInputId() {
		return inputId;
	}

	public void setInputId(String inputId) {
		this.inputId = inputId;
	}

	public String getWsdl() {
		return wsdl;
	}

	public void setWsdl(String wsdl) {
		this.wsdl = wsdl;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getFuctionName() {
		return fuctionName;
	}

	public void setFuctionName(String fuctionName) {
		this.fuctionName = fuctionName;
	}

	public String getPara() {
		return para;
	}

	public void setPara(String para) {
		this.para = para;
	}

	@Override
	public String generateFLOWR() throws XMLException {
		return getFlowr();
	}

	/**
	 * Keyed by a parameter's value path; a value whose type is "const" is never rewritten to a
	 * variable and is quoted as a literal when a context is set.
	 */
	private HashMap<String, String> allNodeTypes;

	public final HashMap<String, String> getAllNodeTypes() {
		return allNodeTypes;
	}

	public final void setAllNodeTypes(HashMap<String, String> allNodeTypes) {
		this.allNodeTypes = allNodeTypes;
	}

	@Override
	public final boolean doOperation() throws XMLException {
		boolean returnFlag = false;
		if (allNode != null) {
			// setContext has already mapped the context to $varc, so if the context path is also
			// listed in allNode its variable becomes $var<i> here; the context-root put below
			// comes later and wins.
			bindAllVar(allNode);
		}
		StringBuffer sb = new StringBuffer();
		sb.append("let $temp_").append(outputId).append(":=");
		if (type) {
			sb.append("<root>{");
			String contextRoot = "";
			if (!context.equals("")) {
				// The first path segment becomes the outer variable, e.g. "a/b/c" gives contextRoot
				// "a", bound to $varr.
				if (context.contains("/"))
					contextRoot = context.substring(0, context.indexOf("/"));
				else
					contextRoot = context;
				// When the context has no slash, contextRoot equals context, so this put also
				// changes the variable used later for the context itself.
				map.put(contextRoot, "$varr");
			}
			// With no context and parameter "x,5", this becomes
			// concat("<root>","<x>","5","</x>","</root>"), which builds the parameter XML as one
			// string at query time.
			StringBuffer paraSb = new StringBuffer("concat(\"<root>\"");
			if (parameterList.size() > 0) {

				for (int paraIndex = 0; paraIndex < parameterList.size(); paraIndex++) {
					String tempContent=(String) parameterList.get(paraIndex);

					String paramValue = "";
					// each parameter is "name,value"
					// Only entries with exactly one comma are treated as "name,value"; others emit
					// an empty element.
					String[] tempArray=tempContent.split(",");
					if (tempArray.length == 2) {

						// relation node: replace the context path with its bound variable
						if (!context.equals("") && !"const".equals(allNodeTypes.get(tempContent.substring(tempArray[0].length()+1, tempContent.length())))) {
							// With context "a/b" and entry "x,a/b/c", this gives "x,$varc/c"; the
							// backslash keeps the $ literal in the replacement, and the context is
							// matched as a regex.
							String tempConstant = tempContent.replaceFirst(context, "\\" +map.get(context));
							// If nothing was replaced, the value is quoted as a literal string.
							if (tempContent.equals(tempConstant)) {
								tempContent = tempArray[0] + ",\"" + tempArray[1] + "\"";
							} else {
								tempContent = tempConstant;
							}
						} else if (!context.equals("")) {
							tempContent = tempArray[0] + ",\"" + tempArray[1] + "\"";
						}
						// This is everything after the first comma: 5 for "x,5" with no context,
						// and otherwise either a variable path or the quoted literal built above.
						paramValue=tempContent.substring(tempArray[0].length()+1, tempContent.length());
					}

					else {
						paramValue = "";
					}

					paraSb.append(",\"<" + tempArray[0] + ">\",");
					if (!paramValue.equals("")&&context.equals("")) {
						// add quotation
						paraSb.append("\"" + paramValue + "\"");
					}
					else if (!context.equals("")) {
						paraSb.append(paramValue);
					}
					if (!paramValue.equals("")) {
						paraSb.append(",");
					}
					paraSb.append("\"</" + tempArray[0] + ">\"");
				}

			}

			paraSb.append(",\"</root>\")");

			String paraXML = " let $a:=" + paraSb.toString();

			// replace the context path in the contents with its bound variable
			for (int attachIndex = 0; attachIndex < contentList.size(); attachIndex++) {
				String content=(String) contentList.get(attachIndex);
				if (!context.equals("")) {
					// The rewritten string is written back into the list passed to setContentList,
					// so that list itself is changed.
					content=content.replaceFirst(context, "\\" +map.get(context));
				}
				contentList.set(attachIndex, content);
			}
			String firstContent = "";
			String contentBinding = ", $b := \"\" ";
			// Only the first content entry feeds $b; the rest are ignored. A file path is quoted as a
			// literal string, a line attachment stays a path of the input.
			if (getContentList().size() != 0) {
				firstContent = (String) getContentList().get(0);
				contentBinding = ", $b :=  " + (((Boolean) getIsFileList().get(0)).booleanValue() ? "\"" + firstContent + "\"" : firstContent);
			}
			String firstIsFile = "";
			if (getIsFileList().size() != 0) {
				firstIsFile = ((Boolean) getIsFileList().get(0)).toString();
			}
			// init context
			if (!contextRoot.equals("")) {
				// With a jar function the outer variable binds to $temp_<inputId>/<contextRoot>,
				// otherwise to $temp_<inputId>/. itself.
				if (hasJarfunction) {
					sb.append("let ").append(map.get(contextRoot)).append(" := ")
							.append("$temp_").append(inputId).append(
									"/" + contextRoot + " for ");
				} else {
					sb.append("let ").append(map.get(contextRoot)).append(" := ")
							.append("$temp_").append(inputId).append("/. for ");
				}

				// The context is iterated relative to $varr; for example, context "a/b" with root
				// "a" gives "for $varc in $varr/b".
				sb.append(map.get(context)).append(" in ").append(
						context.replaceFirst(contextRoot, "\\"
								+map.get(contextRoot)));
			}

			sb.append(paraXML);
			sb.append(contentBinding);
			sb.append(" return ").append("SISE:invokeWS(\"").append(resultType)
					.append("\",\"").append(uuid).append("\",\"").append(
							serviceName).append("\",\"").append(fuctionName)
					.append("\",").append("$a").append(")").append("}");

			sb.append("</root>");
		} else {
			sb.append("(");
			// Parameters become a literal XML string: "x,5" gives <x>5</x>, an entry without a
			// comma gives an empty element, and anything after a second comma is dropped.
			StringBuffer paraString = new StringBuffer("<root>");
			if (parameterList.size() > 0) {
				String tempName, parameterValue;
				String[] tempList;
				for (int i = 0; i < parameterList.size(); i++) {
					tempName = (String) parameterList.get(i);
					tempList = tempName.split(",");
					// this precondition is that the relationnode is equal to
					// 2;nodename,nodevalue
					tempName = tempList[0];
					parameterValue = "";
					if (tempList.length > 1)
						parameterValue = tempList[1];

					paraString.append("<" + tempName + ">");
					paraString.append(parameterValue);
					paraString.append("</" + tempName + ">");
				}
			}
			paraString.append("</root>");
			para = paraString.toString();
			String firstContent = "";
			String firstIsFile = "";
			if (getContentList().size() != 0) {
				firstContent = (String) getContentList().get(0);
			}
			if (getIsFileList().size() != 0) {
				firstIsFile = ((Boolean) getIsFileList().get(0)).toString();
			}
			sb.append("SISE:invokeWS(\"").append(resultType).append("\",\"")
					.append(uuid).append("\",\"").append(serviceName).append(
							"\",\"").append(fuctionName).append("\",\"").append(
							para).append("\"))");
		}
		sb.append("/*");
		setFlowr(sb.toString());
		return returnFlag;
	}

	public String getOutputId() {
		return outputId;
	}

	public void setOutputId(String outputId) {
		this.outputId = outputId;
	}

	public String getAllNode() {
		return allNode;
	}

	public void setAllNode(String allNode) {
		this.allNode = allNode;
	}

	/**
	 * Duplicates collapse in the HashSet and numbers follow its iteration order, so which name
	 * gets $var0 does not follow the order of nodeList; the shared map itself is returned.
	 */
	public final HashMap bindAllVar(String nodeList) {
		Set set = new HashSet();
		String[] nodes = nodeList.split(",");
		for (int i = 0; i < nodes.length; i++)
			set.add(nodes[i]);
		Iterator it = set.iterator();
		int i = 0;
		while (it.hasNext()) {
			map.put(it.next(), "$var" + i);
			i++;
		}
		return map;
	}

	public ArrayList getParameterList() {
		return parameterList;
	}

	public void setParameterList(ArrayList parameterList) {
		this.parameterList = parameterList;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getUuid() {
		return uuid;
	}

}

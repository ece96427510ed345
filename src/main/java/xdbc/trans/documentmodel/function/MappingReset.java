/*
 * Reads a mapping document whose root is operationDefinition and lets callers query and change the
 * data sources and variables it declares. The constructor checks the root, takes the first
 * attribute of each variable as a parameter name and value, and records each input's name, type
 * and file path. The getters read those collections, and setUrlByName writes a new path into the
 * map and back into the document's filepath and adapter URL elements.
 */
package xdbc.trans.documentmodel.function;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

import xdbc.trans.utils.XMLException;

public class MappingReset {

	private Document doc;

	private Element root;

	// 通过name来找到所有与其对应的信息
	private HashMap name2Type = new HashMap();

	/**
	 * Maps an input name to its filepath text; setUrlByName keeps it in step with the document.
	 */
	private HashMap name2Url = new HashMap();

	// 保存所有的输入名称
	private ArrayList inputNameList = new ArrayList();

	/**
	 * Holds the same names as inputNameList for membership tests; the list keeps document order
	 * and duplicates, and can hold null names, which the two maps skip.
	 */
	private HashSet inputNameSet = new HashSet();

	/**
	 * Maps each variable's attribute name to its value; a repeated name keeps the last value,
	 * while paraNameList lists it twice.
	 */
	private HashMap key2Value = new HashMap();
	
	private ArrayList paraNameList=new ArrayList();
	public MappingReset(Document doc) throws XMLException {
		if (doc == null) {
			throw new XMLException("映射文件不能为空!");
		}
		Element root = doc.getRootElement();
		if (!root.getName().equalsIgnoreCase("operationDefinition")) {
			throw new XMLException("不是正确的映射文件格式!");
		}
		this.doc = doc;
		this.root = root;
		// 找到所有的input
		Element inputsElement = this.root.getChild("inputs");
		List inputList = inputsElement.getChildren("input");

		List varList;
		try {
			// The .// step searches the whole tree from the root, so variables elements at any
			// depth count.
			varList = XPath.selectNodes(root, ".//variables/variable");
		} catch (JDOMException e) {
			throw new XMLException("映射文件中没有变量");
		}

		if (inputList.size() == 0) {
			throw new XMLException("此映射文件总没有输入!");
		}

		if (varList.size() != 0) {
			for (int i = 0; i < varList.size(); i++) {
				Element variableElement = (Element) varList.get(i);
				List attr = variableElement.getAttributes();
				// Only the first attribute is used, so <variable rate="3"/> maps rate to 3 and
				// adds rate to the ordered name list.
				Attribute variableName = (Attribute) attr.get(0);
				String key = variableName.getName();
				String value = variableName.getValue();
				key2Value.put(key, value);
				paraNameList.add(key);
			}
		}

		for (int i = 0; i < inputList.size(); i++) {
			Element inputElement = (Element) inputList.get(i);
			String id = inputElement.getAttributeValue("id");
			String inputName = inputElement.getAttributeValue("name");
			String type = inputElement.getAttributeValue("type");
			String url = inputElement.getChildText("filepath");
			
			//将obda的type转化为我自己定义的type
			
			if(type.equals("4")){
				type = "xml";
			}else if(type.equals("3")){
				type = "rdb";
				if(url.contains(":csv:")){
					type = "file";
				}
			}
			
			// An input without a name is still added to the name list but gets no type or URL
			// entry.
			if (inputName != null) {
				name2Type.put(inputName, type);
				name2Url.put(inputName, url);
			}
			// add all the inputName to check the setUrlByName('DataSource')
			inputNameList.add(inputName);
			inputNameSet.add(inputName);
		}

	}

	/**
	 * 获得所有的输入名称
	 */
	public ArrayList getInputNames() throws XMLException {
		return inputNameList;
	}

	/**
	 * 得到数据源类型
	 * 
	 * @param inputName
	 */
	public String getTypeByName(String inputName) throws XMLException {
		if (inputName == null) {
			throw new XMLException("输入名不能为空!");
		}
		String type = (String) name2Type.get(inputName);
		if (type == null) {
			throw new XMLException("没有找到所对应的数据源所对应的类型，请确认数据源的名字是否正确!");
		}
		return type;
	}

	/**
	 * 根据名字得到URL
	 * 
	 * @param inputName
	 */
	public String getUrlByName(String inputName) throws XMLException {
		if (inputName == null) {
			throw new XMLException("输入名不能为空!");
		}
		String url = (String) name2Url.get(inputName);
		if (url == null) {
			throw new XMLException("没有找到所对应的数据源所对应的URL，请确认数据源的名字是否正确!");
		}
		return url;
	}

	/**
	 * 修改根据数据源名称修改原那的URL
	 * 
	 * @param inputName
	 * @param url
	 */
	public void setUrlByName(String inputName, String url) throws XMLException {
		if (inputNameSet.size() == 0) {
			throw new XMLException("该映射文件中没有数据源!");
		}
		if (!inputNameSet.contains(inputName)) {
			throw new XMLException("此映射文件中没有名为" + inputName + "的数据源,请确认!");
		}
		// The map is updated before the XPath lookups, so even if they fail, getUrlByName returns
		// the new URL.
		name2Url.put(inputName, url);
		Element inputElement;
		String inputType = (String) name2Type.get(inputName);
		try {
			// The name is placed inside double quotes in the XPath, so it must not itself contain
			// a double quote.
			inputElement = (Element) XPath.selectSingleNode(root,
					"./inputs/input[@name=\"" + inputName + "\"]");
			Element filePath = inputElement.getChild("filepath");
			// set the input filepath
			filePath.setText(url);

			// An xml input also gets the URL in adapter/xmlAdapter/fUrl; every other type,
			// including rdb and file, gets it in adapter/adapter/jdbcurl.
			if (inputType.equals("xml")) {
				Element xmlUrl = (Element) XPath.selectSingleNode(inputElement,
						"./adapter/xmlAdapter/fUrl");
				xmlUrl.setText(url);
			} else {
				Element rdbUrl = (Element) XPath.selectSingleNode(inputElement,
						"./adapter/adapter/jdbcurl");
				rdbUrl.setText(url);
			}

		} catch (JDOMException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 得到所有的参数
	 */
	public HashMap getAllParameters() {
		return key2Value;
	}
	
	/**
	 * 得到所有的参数名称，保证参数的顺序
	 */
	public ArrayList getAllParaNames() {
		return paraNameList;
	}

	public static void main(String[] args) {
		SAXBuilder build = new SAXBuilder();
		try {
			Document doc = build.build(new File(
					"D:\\eclipse3.4\\runtime-EclipseApplication\\Mapping\\xmlMapping.xmt"));
			MappingReset mappingReset = new MappingReset(doc);
			mappingReset.getInputNames();
			mappingReset.getTypeByName("DataSource1");
			mappingReset.getUrlByName("DataSource1");
			mappingReset.setUrlByName("DataSource1", "abc");
			mappingReset.getAllParameters();
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}

}

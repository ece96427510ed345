/*
 * Turns a web service result into XML text for one of three result types, "xml", "simple" or
 * "json", matched case-insensitively. processResult reads the first element of a SOAPMessage body,
 * and finalResult wraps an already extracted return value in service and operation tags. Both
 * store the type in resultType and the output in xml, so an instance holds its last result. A null
 * type or an unknown type gives an error element string, not an exception.
 */
package cn.dravifen.cise.integration.xbus.datasource.service;

import cn.dravifen.cise.integration.xbus.datasource.wsdl.OperationInfo;

import java.util.regex.Matcher;

import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.w3c.dom.Node;

import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

/**
 * <p>
 * 类功能简介：根据服务类型对服务返回的数据进行处理。
 * </p>
 */
public class ProcessData {
	private String resultType;

	private String outputTagName;

	private String xml = null;

	/**
	 * Returns XML text for the response; operationInfo supplies the "<name>Response" wrapper tag
	 * for the simple and json types.
	 */
	public String processResult(SOAPMessage response, String serviceType, OperationInfo operationInfo) throws Exception {

		if (serviceType == null) {
			return "<error>错误，服务返回结果类型不能为空！</error>";
		}

		if (response == null) {
			return "<error>错误，SOAPMessage不能为空！</error>";
		}

		// Kept in a field so the later branches read the type set by this call.
		resultType = serviceType;
		// 从响应soap信息中提取出有用信息
		SOAPBody body = response.getSOAPBody();

		String realReturn = null;// realReturn是未经封装的返回结果

		// 从响应的SOAP中提取出封装过的返回结果
		// 跳过缩进等空白文本，取第一个元素节点
		Node node = body.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE)
			node = node.getNextSibling();
		// getChildNodes() is never null, so this test does not guard against an empty body.
		// xml 类型取整个返回节点，simple 和 json 类型取其中的返回值
		if (body.getChildNodes() != null)
			realReturn = resultType.equalsIgnoreCase("xml") ? XMLUtils.doc2Str(new DOMSource(node)) : node.getTextContent();

		// For example, with operation "getX" and text "42" the result is
		// "<getXResponse>42</getXResponse>".
		if (resultType.equalsIgnoreCase("simple")) {
			// 如果服务返回结果类型为简单类型，则将服务返回结果封装到节点中，并返回
			xml = "<" + operationInfo.getOperationName() + "Response>" + realReturn + "</"
					+ operationInfo.getOperationName() + "Response>";

		} else {

			// 服务返回结果类型为xml或json
			if (resultType.equalsIgnoreCase("json")) {
				// 将webservice的json类型数据转换成xml形式
				xml = "<" + operationInfo.getOperationName() + "Response>";
				JsonConvert json2Xml = new JsonConvert();
				// realReturn is the operation's return value, which must parse as one JSON object
				// or XMLException is thrown.
				xml += json2Xml.JSON2XML(realReturn);
				// For example, with operation "getX" and return value {"a":1} the result is
				// "<getXResponse><a>1</a></getXResponse>".
				xml += "</" + operationInfo.getOperationName() + "Response>";

			} else if (resultType.equalsIgnoreCase("xml")) {
				// For xml, the serialized first body element is returned with no extra wrapper.
				xml = realReturn;

			} else {
				return "<error>不支持的类型！</error>";
			}
		}

		return xml;
	}

	/**
	 * invokeResult is read only by the json branch; the simple and xml branches build the result
	 * from realReturn alone.
	 */
	public String finalResult(String invokeResult, String realReturn,
			String operationName, String serviceName, String serviceType)
			throws XMLException {

		if (serviceType == null) {
			return "<error>错误，服务返回结果类型不能为空！</error>";
		}

		resultType = serviceType;
		
		// For example, service "S", operation "op" and value "7" give
		// "<S><opResponse>7</opResponse></S>".
		if (resultType.equalsIgnoreCase("simple")) {
			xml = "<" + serviceName + ">";
			xml += "<" + operationName + "Response>";
			xml += realReturn;
			xml += "</" + operationName + "Response>";
			xml += "</" + serviceName + ">";

		} else {

			if (resultType.equalsIgnoreCase("json")) {
				xml = "<" + serviceName + ">";
				xml += "<" + operationName + "Response>";
				// 转义json数据中的xml特殊字符
				realReturn = realReturn.replace("&", "&amp;");
				realReturn = realReturn.replace("<", "&lt;");
				realReturn = realReturn.replace(">", "&gt;");
				xml += realReturn;
				xml += "</" + operationName + "Response>";
				xml += "</" + serviceName + ">";
				// 用封装结果替换Body中的内容（Body的前缀不限，如soap、SOAP-ENV）
				xml = invokeResult.replaceFirst("(?s)(<([\\w.-]+:|)Body\\b[^>]*>).*(</\\2Body>)",
						"$1" + Matcher.quoteReplacement(xml) + "$3");

			} else if (resultType.equalsIgnoreCase("xml")) {
				// xml 类型的返回值
				realReturn = realReturn.replace("&lt;", "<");
				realReturn = realReturn.replace("&gt;", ">");
				realReturn = realReturn.replace("&amp;", "&");
				// A second pass decodes text that was escaped twice: "&amp;lt;" becomes "&lt;" in
				// the first pass and "<" here.
				realReturn = realReturn.replace("&lt;", "<");
				realReturn = realReturn.replace("&gt;", ">");
				realReturn = realReturn.replace("&amp;", "&");
				xml = realReturn;

			} else {
				return "<error>不支持的类型！</error>";
			}
		}

		return xml;
	}

}

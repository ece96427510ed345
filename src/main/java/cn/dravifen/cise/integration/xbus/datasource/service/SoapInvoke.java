/*
 * Builds a SOAP request for one WSDL operation, sends it, and turns the reply into XML text. The
 * constructor parses the WSDL to get the namespace, the operation's details and whether parameters
 * are namespace-qualified. After that the calls must go setParameters, optionally addAttachment,
 * then createRequest and invoke, and they share soapMessage, requestEnvelope, allParams and count.
 * invoke gives the reply to ProcessData and keeps the reply's first attachment in dataHandlerList,
 * which writeToFile and writeToString read by index. getResultSchema builds an XML Schema from the
 * last serviceResult.
 */
package cn.dravifen.cise.integration.xbus.datasource.service;

import cn.dravifen.cise.integration.xbus.datasource.wsdl.OperationInfo;
import cn.dravifen.cise.integration.xbus.datasource.wsdl.ParameterInfo;
import cn.dravifen.cise.integration.xbus.datasource.wsdl.ServiceInfo;
import cn.dravifen.cise.integration.xbus.datasource.wsdl.WSDLParser;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.jdom.Element;

import xdbc.trans.utils.XMLUtils;
import xdbc.trans.utils.Xml2Xsd;

/**
 * <p>
 * 类功能简介：调用服务并获取结果。
 * </p>
 */
public class SoapInvoke {

	/**
	 * Used both as the WSDL location in the constructor and as the endpoint that invoke posts to.
	 */
	private String url;
	private String name;
	private String operation;
	private String response;
	/**
	 * Position in allParams of the next value to use; createRequest resets it and each leaf
	 * parameter moves it on by one.
	 */
	private int count = 0;
	/**
	 * Parameter values in the depth-first order of the WSDL's leaf input parameters; each value is
	 * used through toString().
	 */
	private ArrayList allParams = new ArrayList();

	private String resultType;
	/**
	 * The request being built; addAttachment may create it, createRequest fills it, and invoke
	 * sends it.
	 */
	private SOAPMessage soapMessage = null;
	private SOAPEnvelope requestEnvelope;
	private String nameSpace; // 服务的命名空间

	private boolean isQualified; // 参数元素是否使用命名空间限定
	private OperationInfo operationInfo; // 调用操作的详细信息

	/**
	 * Holds one DataHandler per invoke whose reply had an attachment, and it grows across calls.
	 */
	private ArrayList dataHandlerList = new ArrayList();// attachment的内容

	/**
	 * The last output of invoke; getResultSchema builds its schema from this value.
	 */
	public String serviceResult = "";

	/**
	 * Set by getResultSchema to serviceResult wrapped in a webservice_root element.
	 */
	public String finalResult;

	private boolean complexTypeFlag = false;

	/**
	 * Leaves operationInfo and nameSpace null, so createRequest and invoke depend on state that
	 * only the four-argument constructor sets.
	 */
	public SoapInvoke() {

	}

	/**
	 * SoapInvoke类的构造方法，其中serviceType的取值为 xml, simple, json，
	 * 其它取值时调用结果为不支持类型的错误信息
	 * 
	 * @param serviceUrl
	 * @param serviceName
	 * @param operationName
	 * @param serviceType
	 * @throws Exception
	 */
	public SoapInvoke(String serviceUrl, String serviceName,
			String operationName, String serviceType) throws Exception {
		this.url = serviceUrl;
		this.name = serviceName;
		this.operation = operationName;
		this.resultType = serviceType;

		WSDLParser parser = new WSDLParser();

		// Must run before the getters below, which read what this parse found.
		parser.parseWSDL(url);
		complexTypeFlag = parser.getComplexTypeFlag();
		nameSpace = parser.getNamespace();
		ServiceInfo serviceInfo = parser.getServiceByName(name);
		operationInfo = serviceInfo.getOperationByName(operation);
		isQualified = serviceInfo.isQualified();
	}

	/**
	 * 服务调用， 注意，在调用之前应先调用setParameters(ArrayList params) 和 createRequest()
	 * 
	 * @return String result
	 * @throws Exception
	 */
	public String invoke() throws Exception {

		// Each invoke opens its own connection and closes it once the call returns.
		SOAPConnectionFactory soapConnectionFactory = SOAPConnectionFactory
				.newInstance();
		SOAPConnection soapConnection = soapConnectionFactory
				.createConnection();

		SOAPMessage responseSOAPMessage = soapConnection
				.call(soapMessage, url);

		System.out
				.println("soapMessage的值:  "
						+ soapMessage.getSOAPPart().getEnvelope().toString());

		soapConnection.close();

		if (responseSOAPMessage == null || responseSOAPMessage.equals(""))
			return "<error>服务调用失败，返回结果为空！</error>";
		// The reply envelope's text is kept only for logging; processing uses the SOAPMessage
		// itself.
		response = responseSOAPMessage.getSOAPPart().getEnvelope().toString();
		System.out.println("SoapInvoke服务返回结果：" + response);
		ProcessData process = new ProcessData();

		serviceResult = process.processResult(responseSOAPMessage, resultType,
				operationInfo);

		// Runs after processResult and keeps only the first attachment of the reply.
		processAttachment(responseSOAPMessage);

		return serviceResult;
	}

	/**
	 * 获得服务结果的XML Schema的方法
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getResultSchema() throws Exception {

		// Needs an earlier invoke, because serviceResult starts as "" and must parse as XML.
		Element serviceResultEle = XMLUtils.string2Element(serviceResult);

		String tempResultPath = System.getProperty("java.io.tmpdir")
				+ "/service.xml";
		File tempServiceResult = new File(tempResultPath);

		// 删除缓存文件
		if (tempServiceResult.exists())
			tempServiceResult.delete();
		tempServiceResult.createNewFile();

		// Wraps a clone so that serviceResultEle keeps its own parent and the schema gets one
		// fixed root name.
		Element rootEle = new Element("webservice_root");
		rootEle.addContent((Element) serviceResultEle.clone());

		finalResult = XMLUtils.element2String(rootEle);

		Element rootElement = XMLUtils.string2Element(finalResult);
		XMLUtils.save(rootElement, tempResultPath);

		// Xml2Xsd takes a URL, so the temporary file path is turned into a file URL.
		String fileurl = "file:///" + tempResultPath;
		String xsdDocStr = Xml2Xsd.xmltoxsd(fileurl);

		// 删除缓存文件
		if (tempServiceResult.exists())
			tempServiceResult.delete();

		return xsdDocStr;
	}

	/**
	 * 服务调用请求创建，在服务调用前必先调用此方法，接着再调用invoke()，立即开始调用过程
	 * 
	 * @throws Exception
	 */
	public void createRequest() throws Exception {
		// Resetting here means every request starts again from the first value in allParams.
		count = 0; // 重置参数计数

		// request初始化
		// A message made by an earlier addAttachment is reused; once a request was built (it has a
		// SOAPAction header), a new call starts a new message so nothing of the old request stays.
		if (soapMessage == null || soapMessage.getMimeHeaders().getHeader("SOAPAction") != null) {
			MessageFactory messageFactory = MessageFactory.newInstance();
			soapMessage = messageFactory.createMessage();
		}

		MimeHeaders headers = soapMessage.getMimeHeaders();
		System.out.println("soap的值： " + operationInfo.getSoapAction());
		headers.addHeader("SOAPAction", operationInfo.getSoapAction());

		SOAPPart soapPart = soapMessage.getSOAPPart();
		requestEnvelope = soapPart.getEnvelope();

		SOAPBody body = requestEnvelope.getBody();

		// The operation element uses the tns prefix with the WSDL namespace, and every input
		// parameter is nested under it.
		SOAPElement operationNode = body.addChildElement(operation, "tns",
				nameSpace);

		ArrayList paramList = operationInfo.getInputParams();
		// 循环生成入参
		for (int i = 0; i < paramList.size(); i++) {
			ParameterInfo paramInfo = (ParameterInfo) paramList.get(i);
			createSOAPElement(operationNode, paramInfo);
		}
	}

	// 根据wsdl定义和传值创建SOAPElement
	private void createSOAPElement(SOAPElement body, ParameterInfo paramInfo)
			throws SOAPException {
		// Recurses depth-first, so for inputs a and b(c, d) the values used are a=allParams[0],
		// c=[1] and d=[2]. allParams must hold at least one value per leaf, or get(count) throws
		// IndexOutOfBoundsException.
		SOAPElement parameter;

		if (isQualified)
			parameter = body
					.addChildElement(new QName(nameSpace, paramInfo.getName()));
		else
			parameter = body.addChildElement(paramInfo.getName());

		// A parent element holds only its children and uses no value, so count moves on only at
		// leaves.
		if (paramInfo.getChild()) {
			ArrayList children = paramInfo.getChildArrayList();
			for (int j = 0; j < children.size(); j++) {
				ParameterInfo child = (ParameterInfo) children.get(j);
				createSOAPElement(parameter, child);
			}
			return;
		}

		// A base64Binary value is read as a file path and sent as a MIME attachment instead of
		// inline text.
		if (paramInfo.getType().equalsIgnoreCase("base64Binary")) {
			String value = null;
			if (allParams.size() != 0)
				value = allParams.get(count).toString(); // 取得参数列表中第count个数据的值
			DataHandler dataHandler = new DataHandler(new FileDataSource(
					new File(value)));
			AttachmentPart attachment = soapMessage
					.createAttachmentPart(dataHandler);
			soapMessage.addAttachmentPart(attachment);
			// The number is the attachment count after adding, so the first one gets
			// "<attachment1>" and the next "<attachment2>".
			attachment.setContentId("<attachment" + soapMessage.countAttachments() + ">");

			// Removing the angle brackets gives an href such as "cid:attachment1".
			parameter.addAttribute(requestEnvelope.createName("href"), "cid:"
					+ attachment.getContentId().replaceAll("[<>]", ""));
			count++;
		} else {
			String value = null;
			if (allParams.size() != 0)
				value = allParams.get(count).toString(); // 取得参数列表中第count个数据的值
			// Simple types are sent as element text.
			parameter.addTextNode(value);
			count++;
		}
	}

	/**
	 * 创建attachment的方法
	 * 
	 * @param attachment
	 *            为attachment的内容或者url
	 * @param isUrl
	 *            如果传递的是attachment的url，则此项为true，否则为false
	 * @throws Exception
	 */
	public void addAttachment(String attachment, boolean isUrl)
			throws Exception {
		// Empty or null content is rejected before any message state changes.
		if (attachment == null || attachment.equals(""))
			throw new Exception("attachment is null !");

		DataHandler dataHandler;
		// When isUrl is true the string is read as a local file path; otherwise the string itself
		// is the attachment body, with type text/xml.
		if (isUrl) {
			File file = new File(attachment);
			FileDataSource fileDataSource = new FileDataSource(file);
			dataHandler = new DataHandler(fileDataSource);
		} else
			dataHandler = new DataHandler(attachment, "text/xml");

		// Creating the message here lets createRequest reuse it, so the attachment element comes
		// before the operation element in the body.
		if (soapMessage == null) {
			MessageFactory messageFactory = MessageFactory.newInstance();
			this.soapMessage = messageFactory.createMessage();
		}

		SOAPPart soapPart = soapMessage.getSOAPPart();
		this.requestEnvelope = soapPart.getEnvelope();

		Name attachmentName = requestEnvelope.createName("attachment", "tns",
				nameSpace);

		SOAPBody body = requestEnvelope.getBody();

		SOAPBodyElement attachmentNode = body.addBodyElement(attachmentName);

		AttachmentPart attachmentPart = soapMessage
				.createAttachmentPart(dataHandler);

		soapMessage.addAttachmentPart(attachmentPart);
		// Numbered from the message's own attachment count, which keeps IDs unique alongside the
		// base64Binary attachments.
		attachmentPart.setContentId("<attachment" + soapMessage.countAttachments() + ">");

		// As for request parameters, the href points to the Content-ID with a "cid:" prefix.
		attachmentNode.addAttribute(requestEnvelope.createName("href"),
				"cid:" + attachmentPart.getContentId().replaceAll("[<>]", ""));

	}

	/**
	 * 将响应中第一个Attachment的dataHandler存入dataHandlerList
	 * 
	 * @param responseSOAPMessage
	 *            SOAPMessage 导致dataHandlerList改变
	 */
	private void processAttachment(SOAPMessage responseSOAPMessage)
			throws SOAPException {

		// Any further attachments in the reply are not stored.
		Iterator iterator = responseSOAPMessage.getAttachments();
		if (iterator.hasNext()) {
			AttachmentPart attachment = (AttachmentPart) iterator.next();
			dataHandlerList.add(attachment.getDataHandler());
		}

	}

	/**
	 * 将attachment写入到文件的方法
	 * 
	 * @param fileName
	 *            文件存储的url或名字
	 * @param index
	 *            attachment的位置
	 * @throws Exception
	 */
	public void writeToFile(String fileName, int index) throws Exception {

		// An index out of range does nothing; it does not throw.
		if (index >= dataHandlerList.size() || index < 0)
			return;

		File file = new File(fileName);
		// An existing file at fileName is overwritten.
		FileOutputStream fileOutputStream = new FileOutputStream(file);
		DataHandler dataHandler = (DataHandler) dataHandlerList.get(index);
		dataHandler.writeTo(fileOutputStream);
		fileOutputStream.flush();
		fileOutputStream.close();
	}

	/**
	 * 将attachment写入[String]的方法
	 * 
	 * @param index
	 * @return 存放此附件内容的字符串
	 * @throws Exception
	 */
	public String writeToString(int index) throws Exception {

		// The content is decoded as UTF-8 and the lines are joined with no line breaks.
		if (index >= dataHandlerList.size())
			return null;

		DataHandler dataHandler = (DataHandler) dataHandlerList.get(index);
		BufferedInputStream inputStream = new BufferedInputStream(dataHandler
				.getInputStream());

		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, "utf-8"));
		String line = null;
		StringBuffer attachmentContent = new StringBuffer();

		while ((line = reader.readLine()) != null) {
			attachmentContent.append(line);
		}

		return attachmentContent.toString();
	}

	/**
	 * 测试程序,调用webservice “获取中文字体” 服务
	 * 
	 * @param args
	 *            命令行参数
	 */
	public static void main(String[] args) {

		// Example order: construct, setParameters, createRequest, then invoke.
		String url = "http://www.webxml.com.cn/WebServices/RandomFontsWebService.asmx";
		String operation = "getChineseFonts";
		String serviceName = "RandomFontsWebService";

		SoapInvoke service = null;
		try {
			service = new SoapInvoke(url, serviceName, operation, "xml");
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		ArrayList params = new ArrayList();
		params.add("4");
		try {
			service.setParameters(params);
			service.createRequest();
			String result = service.invoke();

			System.out.println("结果： " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 传递参数的类型为一个ArrayList
	public void setParameters(ArrayList params) throws Exception {
		// The list is stored as given; createRequest reads its values by position.
		allParams = params;
	}
}

/*
 * Converts between XML and JSON text using org.json: XML2JSON reads an XML file and returns JSON,
 * and the two JSON2XML overloads take a JSON file or a JSON string and return XML. The file-based
 * methods decode with the caller's charset and join the lines with no separators. Every I/O or
 * parse failure is rethrown as XMLException.
 */
package cn.dravifen.cise.integration.xbus.datasource.service;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

import xdbc.trans.utils.XMLException;

public class JsonConvert {
	
	// 将xml文件转换成Json文件
	public String XML2JSON(String url, String encoding) throws XMLException {

		// A null path returns null instead of throwing, so callers must check the result.
		if (url == null)
			return null;

		String line = null;
		StringBuffer xmlContent = new StringBuffer();
		String jsonContent = null;

		try (BufferedReader xmlReader = new BufferedReader(new InputStreamReader(new FileInputStream(url), encoding))) {
			//添加了第二个参数代表编码方式
			while ((line = xmlReader.readLine()) != null) {
				// readLine drops line terminators, so the lines are joined directly; for example
				// "<a>\n<b/></a>" becomes "<a><b/></a>".
				xmlContent.append(line);
			}
			// Elements become keys; for example "<a>1</a>" gives {"a":1}.
			JSONObject json = XML.toJSONObject(xmlContent.toString());
			jsonContent = json.toString();
		} catch (FileNotFoundException e) {
			throw new XMLException(e);
		} catch (IOException e) {
			throw new XMLException(e);
		} catch (JSONException e) {
			throw new XMLException(e);
		}

		return jsonContent;
	}

	//将json文件转换成XML文件
	public String JSON2XML(String url, String encoding) throws XMLException {

		if (url == null)
			return null;

		String line = null;
		StringBuffer jsonContent = new StringBuffer();
		String xmlContent = null;

		try (BufferedReader jsonReader = new BufferedReader(new InputStreamReader(new FileInputStream(url), encoding))) {
			while ((line = jsonReader.readLine()) != null) {
				jsonContent.append(line);
			}

			// The whole file must parse as one JSON object, or else a JSONException is thrown and
			// wrapped.
			JSONObject jsonOb = new JSONObject(jsonContent.toString());

			// 在转换结果前加上xml声明
			xmlContent ="<?xml version=\"1.0\" encoding=\"GBK\"?> ";
			// With no tag name, XML.toString writes one element per key and no single root, so
			// {"a":1,"b":2} gives "<a>1</a><b>2</b>", in the object's key order.
			xmlContent += XML.toString(jsonOb);
		} catch (UnsupportedEncodingException e) {
			throw new XMLException(e);
		} catch (FileNotFoundException e) {
			throw new XMLException(e);
		} catch (IOException e) {
			throw new XMLException(e);
		} catch (JSONException e) {
			throw new XMLException(e);
		}
		return xmlContent;
	}

	public String JSON2XML(String jsonContent) throws XMLException {

		String xmlContent = null;

		try {
			
			// Null or "" is rejected with a message here, before parsing.
			if ((jsonContent == null) || (jsonContent.equals("")))
				throw new XMLException("服务返回应为json数据，此数据为null或空串！");
			
			JSONObject jsonOb = new JSONObject(jsonContent);
			xmlContent = XML.toString(jsonOb);
		} catch (JSONException e) {
			throw new XMLException(e);
		}
		return xmlContent;
	}
}

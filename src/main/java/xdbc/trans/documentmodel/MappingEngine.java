/*
 * Builds one XQuery from the mapping file's components and runs it through an XBusDataSource that
 * is given the file's JDBC sources. It then delivers each final output. Outputs of types 482 and
 * 483 run the query again into their own writer. The rest take their part from the single result
 * string and write it to a stream or a file. The JDBC sources are closed at the end, even on
 * failure.
 */
package xdbc.trans.documentmodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQPreparedExpression;

import com.actionsoft.cc.Adapter;

import cn.dravifen.cise.xdbquery.xqj.XBusDataSource;
import cn.dravifen.cise.xdbquery.xqj.XQueryJdbcConnection;
import xdbc.trans.documentmodel.function.ClassSequence;
import xdbc.trans.documentmodel.function.MappingFileInfo;
import xdbc.trans.documentmodel.function.String2Document;
import xdbc.trans.output.XML2CSV;

/**
 * 运行映射文件: the caller builds the MappingFileInfo, then setVariables, setTempPath,
 * setOutPutFilePath and, if it wants, setOutputStreamByName / setOutputURLByName; run builds one
 * XQuery of the components in ClassSequence order, runs it and hands each final output its part.
 * Returns the XML results joined by String2Document.finalResultStream.
 */
public class MappingEngine {

	public static String run(MappingFileInfo mfi) throws Exception {
		ClassSequence sequence = new ClassSequence();
		sequence.setMappingFileInfo(mfi);
		InterfaceComponent[] components = sequence.init();
		StringBuffer query = new StringBuffer(mfi.getDeclareStr());
		StringBuffer outputs = new StringBuffer();
		ArrayList finalOutputs = new ArrayList();
		for (int i = 0; i < components.length; i++) {
			// Empty slots in the sequence are skipped.
			if (components[i] == null) continue;
			components[i].doOperation();
			// Output components supply the body of the final return element; the others are
			// appended, one per line, after the declarations.
			if (components[i] instanceof OutputComponent) {
				outputs.append(components[i].generateFLOWR());
				// Only outputs of type "1" are delivered below; the others still add their part to
				// the result element.
				if ("1".equals(((OutputComponent) components[i]).getType())) finalOutputs.add(components[i]);
			} else {
				query.append(components[i].generateFLOWR()).append("\n");
			}
		}
		// The fragments from the outputs become the children of one allResult element, the only
		// item the query returns.
		query.append(" return <allResult>").append(outputs).append("</allResult>");

		XBusDataSource ds = new XBusDataSource();
		ArrayList sources = mfi.getXbusSourceList();
		for (int i = 0; i < sources.size(); i++)
			ds.addJdbcConnection((XQueryJdbcConnection) sources.get(i));
		HashMap results = new HashMap();
		try {
			XQConnection conn = ds.getConnection();
			XQPreparedExpression expression = conn.prepareExpression(query.toString());
			// The whole result is serialized once; outputs other than 482 and 483 read their part
			// from this string.
			String resultStr = expression.executeQuery().getSequenceAsString(null);
			conn.close();
			for (int i = 0; i < finalOutputs.size(); i++) {
				OutputComponent output = (OutputComponent) finalOutputs.get(i);
				String type = output.getOutputType();
				if (type.equals("482") || type.equals("483")) {
					// XML2CSV and write2File close what they are given, so each gets its own run.
					conn = ds.getConnection();
					expression = conn.prepareExpression(query.toString());
					if (type.equals("482"))
						new XML2CSV().writeToCSV(expression.executeQuery(), expression, conn, output.getOutSchema(), output.getProperties());
					else
						output.write2File(expression.executeQuery(), conn, expression);
					// Stored under the input id with a null value, while the other outputs are
					// stored under their own id with their text.
					results.put(output.getInputId(), null);
				} else {
					output.getResult(resultStr, true, 0, -1);
					String result = output.getResultByKey(output.getId());
					results.put(output.getId(), result);
					if (output.isFlag()) {
						output.getStream().write(result.getBytes("utf-8"));
						output.getStream().flush();
					} else {
						// Creates the missing parent directories of the target path before the
						// file is opened.
						new File(output.getUrl()).getAbsoluteFile().getParentFile().mkdirs();
						OutputStream os = new FileOutputStream(output.getUrl());
						os.write(result.getBytes("utf-8"));
						os.close();
					}
				}
			}
		} finally {
			for (int i = 0; i < sources.size(); i++)
				Adapter.DB.close(((XQueryJdbcConnection) sources.get(i)).getConnection());
		}
		return new String2Document().finalResultStream(results);
	}
}

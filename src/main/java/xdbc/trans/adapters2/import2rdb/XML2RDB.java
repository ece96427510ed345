/*
 * import2Database wraps the serialized result in one root element and orders the tables from
 * shallow to deep record paths. For each table it checks the table, collects record values through
 * getValue, and runs the resulting insert and update rows through execute, committing after each
 * table. open chooses the target connection. Whatever happens, the connection is closed and the
 * collected text is written to a timestamped log file.
 */
package xdbc.trans.adapters2.import2rdb;

import com.actionsoft.cc.Adapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import javax.xml.xquery.XQResultSequence;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * 将查询结果中的记录写入关系数据库的各个表
 *    mappingFields: 表名 -> (字段名 -> 来源结点路径)
 *    xpath2Type:    来源结点路径 -> 目标字段类型
 *    tablePath:     表名 -> 记录结点路径
 * 每个表的记录结点经TableRecord生成insert/update的参数值, 用PreparedStatement执行;
 * 出错的记录写入日志文件, errorChoice决定继续还是停止导入, outputMethod决定主键冲突时略过还是更新。
 */
public class XML2RDB {
	private XQResultSequence data;
	private Properties properties;
	private HashMap mappingFields;
	private HashMap xpath2Type;
	private HashMap tablePath;

	public XML2RDB(XQResultSequence data, Properties properties, HashMap mappingFields, HashMap xpath2Type, HashMap tablePath) {
		this.data = data;
		this.properties = properties;
		this.mappingFields = mappingFields;
		this.xpath2Type = xpath2Type;
		this.tablePath = tablePath;
	}

	/**
	 * 导入数据库: log中追加日志文件的路径, flag[0]为true表示导入中有出错的记录
	 */
	public void import2Database(StringBuffer log, Boolean[] flag) throws Exception {
		// Reset first; a failed table check or any failed row sets it back to TRUE.
		flag[0] = Boolean.FALSE;
		String errorChoice = properties.getProperty("errorChoice");
		String outputMethod = properties.getProperty("outputMethod");
		boolean isContinue = ErrorHandler.isContinue(errorChoice);

		// Placed under logPath, or the working directory when unset, and named import_ plus a
		// 17-digit timestamp down to milliseconds.
		File logFile = new File(new File(properties.getProperty("logPath", "")).getAbsolutePath(), "import_"
				+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".log");
		log.append(logFile.getPath());
		StringBuffer text = new StringBuffer("导入数据库[" + properties.getProperty("dbName") + "]\r\n");

		// 查询结果包在一个根结点中, 记录结点按路径在其中查找
		Properties serialize = new Properties();
		serialize.setProperty("omit-xml-declaration", "yes");
		// A result of several top-level items is not one XML document; the added root makes it
		// parseable as one.
		Element root = new SAXBuilder().build(new StringReader("<xml2rdb>"
				+ data.getSequenceAsString(serialize) + "</xml2rdb>")).getRootElement();

		// 父表(记录路径较短)先导入, 子表的外键才能引用到父表的记录
		ArrayList tables = new ArrayList(mappingFields.keySet());
		Collections.sort(tables, new Comparator() {
			public int compare(Object table1, Object table2) {
				// Depth counts path steps, e.g. /a/b gives 2 and a/b/c gives 3, so shallower
				// record paths come first; equal depths keep keySet order because Collections.sort
				// is stable.
				return depth((String) tablePath.get(table1)) - depth((String) tablePath.get(table2));
			}
		});

		Connection connection = open();
		boolean stop = false;
		try {
			for (int t = 0; t < tables.size() && !stop; t++) {
				String tableName = (String) tables.get(t);
				String recordPath = trim((String) tablePath.get(tableName));
				HashMap fields = (HashMap) mappingFields.get(tableName);

				TableRecord tableRecord = new TableRecord(connection, tableName, recordPath,
						ErrorHandler.isSkip(outputMethod), ErrorHandler.isUpdate(outputMethod),
						ErrorHandler.isAbort(errorChoice), isContinue);
				tableRecord.setMappingFields(fields);
				tableRecord.setFlag_position(t);
				Iterator iter = fields.keySet().iterator();
				while (iter.hasNext())
					tableRecord.addTargetField((String) iter.next());
				try {
					tableRecord.checkTable();
				} catch (Exception e) {
					flag[0] = Boolean.TRUE;
					text.append("表[" + tableName + "]不能导入: " + e.getMessage() + "\r\n");
					// A table that fails its check is skipped; later tables run only if
					// errorChoice allows continuing.
					stop = !isContinue;
					continue;
				}

				// 每个记录结点取出各字段的值, 放入buffer前先解决buffer中的主键重复
				ArrayList record_Buffers = new ArrayList();
				// The descendant search finds record nodes at any depth under the wrapper root,
				// not only at the exact path.
				List records = XPath.selectNodes(root, "//" + recordPath);
				for (int r = 0; r < records.size(); r++) {
					Record_Buffer record = new Record_Buffer(recordPath, tables.size());
					iter = fields.values().iterator();
					while (iter.hasNext()) {
						String sourcePath = (String) iter.next();
						String path = trim(sourcePath);
						// The first argument is the last step of the source path, e.g. a/b/name
						// gives name.
						record.addNode_value(path.substring(path.lastIndexOf('/') + 1),
								getValue((Element) records.get(r), recordPath, path, (String) xpath2Type.get(sourcePath)));
					}
					tableRecord.solve_conflictInBuffers(record_Buffers, record);
					record_Buffers.add(record);
				}
				tableRecord.parseSQL(record_Buffers);

				int[] inserted = { 0, 0 };
				if (!tableRecord.getSqls_insert().isEmpty())
					inserted = execute(connection, tableName, tableRecord.get_insert_prepareSQL(), tableRecord.getSqls_insert(), isContinue, text);
				int[] updated = { 0, 0 };
				// Updates are skipped when some inserts failed and the import does not continue.
				if (!tableRecord.getSqls_update().isEmpty() && (inserted[1] == 0 || isContinue))
					updated = execute(connection, tableName, tableRecord.get_update_prepareSQL(), tableRecord.getSqls_update(), isContinue, text);
				// Commits even when some rows failed, so the rows that succeeded stay written.
				connection.commit();
				text.append("表[" + tableName + "]: 记录" + records.size() + "条, 插入" + inserted[0] + "条, 更新"
						+ updated[0] + "条, 出错" + (inserted[1] + updated[1]) + "条\r\n");
				if (inserted[1] + updated[1] > 0) {
					flag[0] = Boolean.TRUE;
					stop = !isContinue;
				}
			}
			if (stop)
				text.append("出错! 停止导入\r\n");
		} catch (Exception e) {
			text.append("导入失败: " + e.getMessage() + "\r\n");
			// Rethrown after its message is added, so the caller still sees the failure once the
			// finally block has written the log.
			throw e;
		} finally {
			Adapter.DB.close(connection);
			logFile.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(logFile);
			out.write(text.toString().getBytes("UTF-8"));
			out.close();
		}
	}

	/**
	 * 逐条执行参数化的SQL, 返回{成功条数, 出错条数}; 出错的记录写入日志, 不继续时在第一个错误处停止
	 */
	private int[] execute(Connection connection, String tableName, String sql, ArrayList rows, boolean isContinue, StringBuffer text) throws SQLException {
		// Rows run one at a time, not in a batch, so a bad row fails only itself and is counted.
		int[] count = { 0, 0 };
		PreparedStatement statement = connection.prepareStatement(sql);
		try {
			for (int i = 0; i < rows.size(); i++) {
				Object[] values = (Object[]) rows.get(i);
				try {
					for (int j = 0; j < values.length; j++)
						statement.setString(j + 1, (String) values[j]);
					statement.executeUpdate();
					count[0]++;
				} catch (SQLException e) {
					count[1]++;
					text.append("表[" + tableName + "]记录" + Arrays.asList(values) + "出错: " + e.getMessage() + "\r\n");
					// Without continuing, the first error ends the loop; the rows after it are
					// neither run nor counted.
					if (!isContinue)
						break;
				}
			}
		} finally {
			statement.close();
		}
		return count;
	}

	/**
	 * 字段的值: 来源路径与记录路径共同的部分以上的结点是记录的祖先(如父表的主键), 从该祖先按余下的路径查找;
	 * 找不到元素时按同名属性查找, 都没有时为null。非字符类型的空值为null, 位类型的true/false为1/0
	 */
	private String getValue(Element record, String recordPath, String path, String type) throws Exception {
		String[] recordSteps = recordPath.split("/");
		String[] steps = path.split("/");
		// common counts the leading steps shared with the record path, e.g. record a/b/c and path
		// a/b/id give 2.
		int common = 0;
		while (common < recordSteps.length && common < steps.length && recordSteps[common].equals(steps[common]))
			common++;
		Element context = record;
		// Moves up one parent for each record step that is not shared: in that example, from c up
		// to b, where id is then looked for.
		for (int i = common; i < recordSteps.length; i++)
			context = context.getParentElement();
		String value = null;
		// The path names the context node itself, as when it equals the record path, so the node's
		// own text is the value.
		if (common == steps.length) {
			value = context.getText();
		} else {
			String relative = steps[common];
			for (int i = common + 1; i < steps.length; i++)
				relative += "/" + steps[i];
			Object node = XPath.selectSingleNode(context, relative);
			// Falls back to an attribute named after the last step on the same parent, e.g. x/id
			// becomes x/@id, and id alone becomes @id.
			if (node == null)
				node = XPath.selectSingleNode(context, relative.substring(0, relative.lastIndexOf('/') + 1) + "@" + steps[steps.length - 1]);
			if (node instanceof Element)
				value = ((Element) node).getText();
			else if (node instanceof Attribute)
				value = ((Attribute) node).getValue();
		}
		// Bit targets take true or false in any case as 1 or 0; other text is left unchanged.
		if (value != null && type != null && RDBField.isBit(type)) {
			if (value.equalsIgnoreCase("true"))
				value = "1";
			else if (value.equalsIgnoreCase("false"))
				value = "0";
		}
		// An empty string becomes null for a non-character column; with no type given, it stays
		// empty.
		if (value != null && value.length() == 0 && type != null && type.length() > 0 && !RDBField.isCharType(type))
			value = null;
		return value;
	}

	private static String trim(String path) {
		return path.startsWith("/") ? path.substring(1) : path;
	}

	private static int depth(String path) {
		return trim(path).split("/").length;
	}

	/**
	 * 连接目标数据库: 有uuid时用平台绑定的数据库, 否则用driverClass, url, userName, password
	 */
	private Connection open() throws Exception {
		String uuid = properties.getProperty("uuid");
		// A non-empty uuid takes precedence, and the JDBC properties are then not read.
		if (uuid != null && uuid.length() > 0)
			return Adapter.DB.binding(uuid).open();
		Class.forName(properties.getProperty("driverClass"));
		return DriverManager.getConnection(properties.getProperty("url"), properties.getProperty("userName"),
				properties.getProperty("password"));
	}
}

/*
 * Turns delimited text rows into the indented element text that goes inside a data XML document,
 * using per-layer field names and types from a schema loaded by ParseSchemaNew and the reading
 * options held in FormParam. Rows arrive either one at a time as a list of strings or as a block
 * that ParseFile reads from an InputStream. Each call resets the records buffer and returns only
 * the text built during that call. In nested mode the first field of each row is its layer number,
 * and preLayer carries the open depth from row to row and across calls, so rows must be fed in
 * file order.
 */
package xdbc.trans.csvAdapterNew;

import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;

import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class CreateDataPart {
	private String fileSchema; // schema文件路径
	private FormParam fp = new FormParam();
	/**
	 * Refilled from the parsed schema on every createDataXml call; entry layer-1 is the ArrayList
	 * of Record field definitions for that layer, so entry 0 describes top-level records.
	 */
	private ArrayList allSchema = new ArrayList(); // 所有字段类型，<subrecord>
	private StringBuffer records; // 记录内容，保存数据xml中<record>部分内容。
	/**
	 * Depth of the element the last nested row left open; its closing tags are written only when a
	 * later row arrives at the same or a shallower layer.
	 */
	private int preLayer = 0; // 前一条记录的层数
	private ParseSchemaNew parseSchema = new ParseSchemaNew();
	// 制表符使用空格代替
	private static final int WHITESPACE1 = 3;
	/**
	 * In flat mode, record tags are indented 3 spaces and field tags 6; in nested mode
	 * addSubrecord uses multiples of WHITESPACE1 instead, which gives the same 3 and 6 for layer
	 * 1.
	 */
	private static final int WHITESPACE2 = 6;
	// 记录最大嵌套层数
	private int maxLayer = 0;
	// schema的层级数
	private int schemaLayer = 0;

	/**
	 * 构造方法
	 * 
	 * @param fileUrl
	 *            :文件路径
	 * @param formParam
	 *            :表单参数
	 * @param schema
	 *            :schema文件路径
	 * @throws XMLException
	 */
	public CreateDataPart(String fileUrl, FormParam formParam, String schema)
			throws XMLException {
		// The caller's FormParam replaces the default one and receives the file name, so the
		// options come from the caller and not from the loaded schema.
		this.fileSchema = schema;
		parseSchema.loadSchema(this.fileSchema);
		this.fp = formParam;
		this.fp.setFileName(fileUrl);
	}
	
	/**
	 * 构造方法
	 * @param schema schema文件路径
	 * @throws XMLException
	 */
	public CreateDataPart(String schema) throws XMLException{
		parseSchema.loadSchema(schema);
		// Here the options come from the schema itself, and this constructor sets no file name on
		// them.
		this.fp = parseSchema.getFormParam();
	}

	/**
	 * 作用：数据流实时添加，appendRecord方法调用此方法。输出内容为数据xml中<record>xxx</record>部分内容，描述一条记录。
	 * 
	 * @param fieldValue
	 *            :一条记录内容，每个字段值存在其中。
	 * @return 以字符串形式返回<record></record>中的值。注意：非<record>标签。
	 * @throws XMLException
	 */
	public final String createDataXml(ArrayList fieldValue) throws XMLException {
		// The schema and layer count are re-read and the buffer replaced on each call, so the
		// returned string holds this row only.
		allSchema = parseSchema.getAllSchema();
		this.schemaLayer = allSchema.size();
		this.records = new StringBuffer();
		int fieldCount;

		// 如果不是含有子记录的模式，只显示一层，一组记录最外层
		if (fp.hasSubrecord() == false) {
			// 取出第一层的所有field对象
			ArrayList mainSchema = (ArrayList) allSchema.get(0);
			// 记录开始标签
			addSpaces(WHITESPACE1);
			records.append("<record>").append(Const.CR);
			for (fieldCount = 0; fieldCount < fieldValue.size(); fieldCount++) {
				// A row with more values than schema fields fails; a row with fewer values simply
				// omits the trailing schema fields.
				if (fieldCount >= mainSchema.size()) {
					throw new XMLException("模式不匹配，模式中字段个数少于记录字段个数！");
				}
				// 取出字段类型
				String recordType = ((Record) mainSchema.get(fieldCount))
						.getType();
				String value = (String) fieldValue.get(fieldCount);
				value=XMLUtils.removeAMPfromContent(value);
				
				// 保存float型数据
				if (recordType.equals("float")) {
					// Thousands separators are dropped before parsing, so "1,234.5" becomes
					// "1234.5" and is written as the Float 1234.5; non-numeric text throws
					// NumberFormatException.
					if(value.contains(",")==true){		//有千分符号的去掉
						value=value.replace(",", "");
					}
					Float float_val = Float.valueOf(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(float_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存decimal型数据
				else if (recordType.equals("decimal")) {
					if(value.contains(",")==true){		//有千分符号的去掉
						value=value.replace(",", "");
					}
					BigDecimal decimal_val = new BigDecimal(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(decimal_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存integer型数据
				else if (recordType.equals("integer")) {
					if(value.contains(",")==true){		//有千分符号的去掉
						value=value.replace(",", "");
					}
					int int_val = Integer.parseInt(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(int_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存boolean型数据
				else if (recordType.equals("boolean")) {
					// Boolean.valueOf gives true only for "true" in any letter case; every other
					// value is written as false.
					boolean boolean_val = Boolean.valueOf(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(boolean_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存date型数据
				else if (recordType.equals("date")) {
					// Date.valueOf needs the yyyy-[m]m-[d]d form and throws
					// IllegalArgumentException otherwise; the written text is its normalised
					// yyyy-mm-dd form.
					Date date_val = Date.valueOf(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(date_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}

				// 保存time型数据
				else if (recordType.equals("time")) {
					Time time_val = Time.valueOf(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(time_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存datetime型数据
				else if (recordType.equals("datetime")) {
					// Timestamp.valueOf needs a date, a space and hh:mm:ss with optional
					// fractional seconds, and throws IllegalArgumentException for any other
					// layout.
					Timestamp timestamp_val = Timestamp.valueOf(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(timestamp_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存currency型数据
				else if (recordType.equals("currency")) {
					String currencyStr = value;
					String currencyType = ((Record) mainSchema
							.get(fieldCount)).getCurrency();
					// The schema's currency symbol is removed before the commas, so with symbol
					// "$" the value "$1,200.50" becomes 1200.50, and BigDecimal keeps both decimal
					// places.
					if (currencyStr.contains(currencyType) == true) {
						currencyStr = currencyStr
								.replace(currencyType, "");
					}
					if(currencyStr.contains(",")==true){		//有千分符号的去掉
						currencyStr=currencyStr.replace(",", "");
					}
					BigDecimal currency_val = new BigDecimal(currencyStr);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(currency_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存long型数据
				else if (recordType.equals("long")) {
					if(value.contains(",")==true){		//有千分符号的去掉
						value=value.replace(",", "");
					}
					long long_val = Long.parseLong(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(long_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}
				// 保存double型数据
				else if (recordType.equals("double")) {
					if(value.contains(",")==true){		//有千分符号的去掉
						value=value.replace(",", "");
					}
					double double_val = Double.parseDouble(value);
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(double_val).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				} else {
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(value).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);
				}

			}
			// 记录结束标签
			addSpaces(WHITESPACE1);
			records.append("</record>").append(Const.CR);
		} else {
			// 如果是含子记录的schema
			// 取出数据当前记录层级,得到的是以1作为首层表示的层数
			String firstField = (String) fieldValue.get(0);
			// The first field of a nested record is its layer, counted from 1; a blank line (empty
			// first field) gives nothing, any other non-numeric value throws NumberFormatException.
			if (firstField.equals("")) {
				return this.records.toString();
			}
			// A non-numeric layer throws NumberFormatException; maxLayer tracks the deepest layer
			// seen, even one the schema lacks.
			int layer = Integer.parseInt(firstField);
			if (layer > maxLayer) {
				maxLayer = layer;
			}

			// 判断当前记录层级是否在schema的层级范围内，因为记录中可能有一些错误嵌套，请忽略它
			if (layer - 1 < allSchema.size()) {
				addSubrecord(layer, fieldValue);
			}

		}
		return this.records.toString();
	}

	/**
	 * 作用：读取文件输入流，逐条创建记录，输出内容为数据xml中<record>xxx</record>部分内容。
	 * 
	 * @param is
	 *            :文件输入流
	 * @param isFirstBlock
	 *            :是否是第一块，第一块需跳过指定的行和字段名行
	 * @throws XMLException
	 */
	public final String createDataXml(InputStream is, boolean isFirstBlock)
			throws XMLException {
		allSchema = parseSchema.getAllSchema();
		this.schemaLayer = allSchema.size();
		int fieldCount;
		ArrayList fieldValue = new ArrayList();
		this.records = new StringBuffer();

		// 类型为InputStream
		ParseFile parseFile = new ParseFile(this.fp, is);
		// 判断文件是否是第一块，因为可能要忽略文件的第一条记录
		if (isFirstBlock == true) {
			// 跳过指定的行数
			int jumprow = this.fp.getJumpRow();
			// Leading rows counted by jumpRow are discarded only in the first block; later blocks
			// start straight at data.
			while (jumprow != 0) {
				parseFile.readLine();
				jumprow--;
			}
			// 判断是否有字段名，有的话多读取一行
			if (this.fp.hasColName() == true) {
				if (this.fp.hasSubrecord() == true) {
					fieldValue = parseFile.readLine();
					// 如果层级标记不是数字型则忽略该行
					while (fieldValue != null && XMLUtils.isInteger((String) fieldValue.get(0)) == false) {
						fieldValue = parseFile.readLine();
					}
				} else {
					parseFile.readLine();
				}
			}
		}
		// 如果不是含有子记录的模式
		if (this.fp.hasSubrecord() == false) {
			// 取出第一层的所有field对象
			ArrayList mainSchema = (ArrayList) allSchema.get(0);
			// Rows read from the stream are written as raw strings, without the type conversion
			// done by the list overload.
			while ((fieldValue = parseFile.readLine()) != null) {
				// 记录开始标签
				addSpaces(WHITESPACE1);
				records.append("<record>").append(Const.CR);
				for (fieldCount = 0; fieldCount < fieldValue.size(); fieldCount++) {
					if (fieldCount >= mainSchema.size()) {
						throw new XMLException("模式不匹配，模式中字段个数少于记录字段个数！");
					}
					String value = (String) fieldValue.get(fieldCount);
					value=XMLUtils.removeAMPfromContent(value);
					// 保存数据
					addSpaces(WHITESPACE2);
					records.append("<").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(value).append("</").append(
							((Record) mainSchema.get(fieldCount)).getName()
									.trim()).append(">");
					records.append(Const.CR);

				}
				// 记录结束标签
				addSpaces(WHITESPACE1);
				records.append("</record>").append(Const.CR);
			}
		} else {
			// 尚未读取数据行时，先读取第一行
			if (fieldValue != null && fieldValue.isEmpty()) {
				fieldValue = parseFile.readLine();
			}
			while (fieldValue != null) {
				// 取出数据当前记录层级,得到的是以1作为首层表示的层数
				String firstField = (String) fieldValue.get(0);
				// A blank line has no layer and is skipped.
				if (firstField.equals("")) {
					// A blank row is skipped without changing preLayer.
					fieldValue = parseFile.readLine();
					continue;
				}
				int layer = Integer.parseInt(firstField);
				if (layer > maxLayer) {
					maxLayer = layer;
				}

				// 判断当前记录是否比schema中的最大层级少1，因为记录中可能有一些错误嵌套，请忽略它
				if (layer - 1 < allSchema.size()) {
					addSubrecord(layer, fieldValue);
				}

				// 读取下一行
				fieldValue = parseFile.readLine();
			}
		}

		return this.records.toString();

	}

	/**
	 * 作用：给StringBuffer填充空格。
	 * 
	 * @param count
	 *            :需要填充的空格数量
	 */
	private void addSpaces(int count) {
		for (int j = 0; j < count; j++) {
			this.records.append(" ");
		}
	}

	/**
	 * 用于处理记录含有嵌套情况，
	 * 
	 * @param layer
	 * @param fieldValue
	 * @throws XMLException
	 */
	private void addSubrecord(int layer, ArrayList fieldValue)
			throws XMLException {
		// 取出当前记录字段
		ArrayList subSchema = (ArrayList) allSchema.get(layer - 1);
		// 记录添加
		// 如果当前记录嵌套层小于等于上一条记录嵌套层
		if (layer <= this.preLayer) {
			// 记录结束标签，从上一条记录嵌套层开始，逐级减少
			for (int i = this.preLayer; i >= layer; i--) {
				// Closes every open level from preLayer down to the new layer: with preLayer 3 and
				// layer 2 it writes </subrecord2> at indent 9 and </subrecord1> at indent 6, and
				// then a new <subrecord1> opens at indent 6.
				addSpaces(WHITESPACE1 * i);
				// Layer 1 is the <record> element; a layer n above 1 is named subrecord(n-1).
				if (i == 1) {
					records.append("</record>").append(Const.CR);
				} else {
					records.append("</subrecord" + (i-1) + ">")
							.append(Const.CR);
				}
			}
		}
		// 如果当前记录嵌套层为1
		// 记录当前标签
		if (layer == 1) {
			addSpaces(WHITESPACE1*layer);
			records.append("<record>").append(Const.CR);
			preLayer = layer;
		} else {
			// 如当前标签为subrecord2或以上
			addSpaces(WHITESPACE1*layer);
			records.append("<subrecord" + (layer-1) + ">").append(Const.CR);
			preLayer = layer;
		}
		int fieldCount;
		// 从1开始索引,因为第0个字段是层级标记
		for (fieldCount = 1; fieldCount < fieldValue.size(); fieldCount++) {
			// Index 0 holds the layer, so value i maps to schema field i-1; the check allows
			// exactly subSchema.size() values after the layer.
			if (fieldCount > subSchema.size()) {
				throw new XMLException("模式不匹配，模式中字段个数少于记录字段个数！");
			}
			String value = (String) fieldValue.get(fieldCount);
			value=XMLUtils.removeAMPfromContent(value);
			addSpaces(WHITESPACE1*(layer + 1));
			// 取出数据
			records.append("<").append(
					((Record) subSchema.get(fieldCount - 1)).getName().trim())
					.append(">");
			records.append(value).append("</").append(
					((Record) subSchema.get(fieldCount - 1)).getName().trim())
					.append(">");
			records.append(Const.CR);
		}
	}

	/**
	 * Depth left open by the last row, e.g. 2 means </subrecord1> and </record> have not been
	 * written yet.
	 */
	public final int getPreLayer() {
		return preLayer;
	}

	/**
	 * Largest layer number parsed so far across all calls, including rows dropped for lying beyond
	 * the schema.
	 */
	public final int getMaxLayer() {
		return maxLayer;
	}

	/**
	 * Number of schema layers, set only by a createDataXml call and zero before one.
	 */
	public final int getSchemaLayer() {
		return schemaLayer;
	}
}

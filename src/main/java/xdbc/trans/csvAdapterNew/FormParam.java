/*
 * Holds the CSV reading options. The separator setters take a label, a symbol or a hex code, store
 * that raw text, and map recognised input to the single char the parser uses. Input they do not
 * recognise leaves the previous char in place.
 */
package xdbc.trans.csvAdapterNew;

public class FormParam {
	private String fileName; // 文件的路径和名字
	private String outputUrl; // 输出文件的路径
	private String csvUuid;
	private String encoding = Const.ENCODING; // 文件的编码
	private char rowFlag = '\n'; // 行分隔符，默认'\n'
	/**
	 * The raw forms keep the text given to the setters; rawFieldFlag and rawTextFlag stay null
	 * until their setter receives a non-null value.
	 */
	private String rawRowFlag = "{CR}{LF}";
	private char fieldFlag = ','; // 字段分隔符,默认','
	private String rawFieldFlag = null;
	private char textFlag = '"'; // 文本限定符，默认""
	private String rawTextFlag = null;
	private boolean hasColName = false; // 是否有字段名,默认没有
	private boolean subrecord = false; // 当前文件是否有嵌套,默认没有
	private boolean fullAnalysis = false; // 是否进行全文件解析,默认不解析
	private int jumpRow = 0; // 跳过上部文件行的个数
	private int showRow = 0; // 显示记录条数
	private int layer = 1; // 数据嵌套的层数，默认为1层
	
	private String[] supportedEncoding = { "GBK", "UTF-8", "GB2312", "Unicode",
			"US-ASCII", "UTF-16LE", "UTF-16BE", "EUC-JP", "EUC-KR" };
	private String[] supportedRowFlag = { "{CR}{LF}",
			"{CR}", "{LF}", "0D0A", "0D 0A", "0D", "0A" };
	/**
	 * Each separator alias group lists a Chinese label, the symbol, an English label and a
	 * two-digit hex code; for tab, the symbol entry is a backslash followed by t, not a tab
	 * character.
	 */
	private String comma[] = { "逗号{,}", ",", "Comma{,}","44" };
	private String semicolon[] = { "分号{;}", ";", "Semicolon{;}","59" };
	private String tab[] = { "制表符{\\t}", "\\t", "Tab{\\t}" , "09"};
	private String verticalSymbol[] = { "垂直符{|}", "|", "VerticalSymbol{|}" , "7C"};
	private String doubleQuotes[] = { "双引号{\"}", "\"", "DoubleQuotes{\"}","22" };
	private String singleQuotes[] = { "单引号{'}", "'", "SingleQuotes{'}" , "27"};
	private String nothing[] = { "<无>", "<Nothing>", "NAN" };

	public String getCsvUuid() {
		return csvUuid;
	}

	public void setCsvUuid(String csvUuid) {
		this.csvUuid = csvUuid;
	}

	public final String getFileName() {
		return this.fileName;
	}

	public final void setFileName(String name) {
		this.fileName = name;

	}

	public final String getEncoding() {
		return this.encoding;
	}

	public final void setEncoding(String fileEncoding) {
		if (fileEncoding == null) {
			return;
		}
		// Only a listed name is accepted, and the caller's spelling is kept, so "utf-8" is stored
		// as "utf-8"; a name not on the list leaves the previous encoding.
		for (int i = 0; i < supportedEncoding.length; i++) {
			if (supportedEncoding[i].equalsIgnoreCase(fileEncoding)) {
				this.encoding = fileEncoding;
				break;
			}
		}
	}

	public final char getRowFlag() {
		return this.rowFlag;
	}

	public final String getRawRowFlag() {
		return this.rawRowFlag;
	}

	public final void setRowFlag(String rowSeparator) {
		if (rowSeparator == null) {
			return;
		}
		// The raw text is kept even when no case below matches, and in that case rowFlag keeps its
		// old value; {CR}{LF} and {LF} both yield '\n'.
		this.rawRowFlag = rowSeparator;
		if (rowSeparator.equalsIgnoreCase("{CR}{LF}")
				|| rowSeparator.equalsIgnoreCase("0D 0A")
				|| rowSeparator.equalsIgnoreCase("0D0A")) {
			this.rowFlag = '\n';
		} else if (rowSeparator.equalsIgnoreCase("{CR}")
				|| rowSeparator.equalsIgnoreCase("0D")) {
			this.rowFlag = '\r';
		} else if (rowSeparator.equalsIgnoreCase("{LF}")
				|| rowSeparator.equalsIgnoreCase("0A")) {
			this.rowFlag = '\n';
		}
	}

	public final char getFieldFlag() {
		return this.fieldFlag;
	}

	public final String getRawFieldFlag() {
		return this.rawFieldFlag;
	}

	public final void setFieldFlag(String fieldSeparator) {
		if (fieldSeparator == null) {
			return;
		}
		this.rawFieldFlag = fieldSeparator;
		// The alias groups are tried in order and the first match wins; e.g. "59" or
		// "Semicolon{;}" gives ';'.
		for (int i = 0; i < comma.length; i++) {
			if (comma[i].equalsIgnoreCase(fieldSeparator)) {
				this.fieldFlag = ',';
				return;
			}
		}
		for (int i = 0; i < semicolon.length; i++) {
			if (semicolon[i].equalsIgnoreCase(fieldSeparator)) {
				this.fieldFlag = ';';
				return;
			}
		}

		for (int i = 0; i < tab.length; i++) {
			if (tab[i].equalsIgnoreCase(fieldSeparator)) {
				this.fieldFlag = '\t';
				return;
			}
		}
		for (int i = 0; i < verticalSymbol.length; i++) {
			if (verticalSymbol[i].equalsIgnoreCase(fieldSeparator)) {
				this.fieldFlag = '|';
				return;
			}
		}

	}

	public final char getTextFlag() {
		return this.textFlag;
	}

	public final String getRawTextFlag() {
		return this.rawTextFlag;
	}

	public final void setTextFlag(String textSeparator) {
		if (textSeparator == null) {
			return;
		}
		this.rawTextFlag = textSeparator;
		for (int i = 0; i < doubleQuotes.length; i++) {
			if (doubleQuotes[i].equalsIgnoreCase(textSeparator)) {
				this.textFlag = '"';
				return;
			}
		}
		for (int i = 0; i < singleQuotes.length; i++) {
			if (singleQuotes[i].equalsIgnoreCase(textSeparator)) {
				this.textFlag = '\'';
				return;
			}
		}
		for (int i = 0; i < nothing.length; i++) {
			if (nothing[i].equalsIgnoreCase(textSeparator)) {
				// A text qualifier from the nothing group is stored as char 0.
				this.textFlag = 0;
				return;
			}
		}

	}

	public final boolean hasColName() {
		return this.hasColName;
	}

	public final void setColName(boolean colName) {
		this.hasColName = colName;
	}

	public final boolean hasSubrecord() {
		return this.subrecord;
	}

	public final void setSubrecord(boolean isSubRecord) {
		this.subrecord = isSubRecord;
	}

	public final int getJumpRow() {
		return this.jumpRow;
	}

	public final void setJumpRow(String jumpNum) {
		if (jumpNum != null) {
			// Integer.parseInt throws NumberFormatException on non-numeric text, and null keeps
			// the current count.
			this.jumpRow = Integer.parseInt(jumpNum);
		}
	}

	public final int getShowRow() {
		return this.showRow;
	}

	public final void setShowRow(String showRowNum) {
		// A null count keeps the current value, as in setJumpRow.
		if (showRowNum != null) {
			this.showRow = Integer.parseInt(showRowNum);
		}
	}

	public final int getLayer() {
		return this.layer;
	}

	public final void setLayer(int layerMax) {
		this.layer = layerMax;
	}

	public final boolean isFullAnalysis() {
		return this.fullAnalysis;
	}

	public final void setFullAnalysis(boolean analysisStyle) {
		this.fullAnalysis = analysisStyle;
	}

	public String getOutputUrl() {
		return outputUrl;
	}

	public void setOutputUrl(String outPutUrl) {
		this.outputUrl = outPutUrl;
	}
}

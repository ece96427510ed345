/*
 * Reads delimited text from a stream and derives a column schema from it. formField skips the
 * configured leading rows and takes header rows as field names. It then passes each data row from
 * readLine to setSchema. readLine splits one logical row on the field delimiter, honouring the
 * text qualifier and joining physical lines while a qualified value is still open. setSchema
 * builds allSchema either as a flat list of Record objects, one per column, or, when sub-records
 * are enabled, as a list of Record lists for the layers named in each row's first cell. Each
 * Record keeps the longest value length seen in its column.
 */
package xdbc.trans.csvAdapterNew;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class ParseFile {
    private FormParam fp;
    private InputStream inputStream;
    private BufferedReader bufferedReader;
    /**
     * Both delimiters are fixed once in the constructor from FormParam; readLine compares every
     * character against them.
     */
    private char valueDelimiter;
    private char stringDelimiter;
    /**
     * Header rows, each an ArrayList of Strings; with sub-records, setSchema reads entry layer-1
     * as the names for that layer, so header rows must appear in layer order.
     */
    private ArrayList fieldNameList = new ArrayList();
    /**
     * Row currently being handled; it becomes null once readLine reports end of input.
     */
    private ArrayList fieldValueList = new ArrayList();
    /**
     * Flat mode holds one Record per column; sub-record mode holds one ArrayList of Records per
     * layer.
     */
    private ArrayList allSchema = new ArrayList();
    /**
     * Ensures the skipped rows and header rows are consumed only on the first call.
     */
    private boolean isFirstBlock = true;

    public ParseFile(FormParam param, InputStream fileInputStream) {
        fp = param;
        inputStream = fileInputStream;

        try {
            // Decodes the stream with the encoding named in FormParam; readLine pulls from this
            // reader.
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream, fp.getEncoding()));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        valueDelimiter = fp.getFieldFlag();
        stringDelimiter = fp.getTextFlag();
    }

    //处理需要加载的字段
    public final void formField() throws XMLException {

        fieldValueList.clear();
        if (isFirstBlock) {
            // Skipped rows are counted through readLine, so a qualified value spanning several
            // physical lines counts as one row.
            int jumprow = fp.getJumpRow();

            //是否跳过最初n行
            while (jumprow != 0) {
                readLine();
                jumprow--;
            }

            //字段描述是否在第一行
            if (fp.hasColName()) {

                // Header rows are those whose first cell is not an integer according to
                // XMLUtils.isInteger; the first integer row stays in fieldValueList and becomes
                // the first data row. readLine never returns an empty list, so get(0) always has a
                // cell.
                if (fp.hasSubrecord()) {
                    fieldValueList = readLine();
                    //是否有字段名称
                    // An empty file, or one of only header rows, ends here with no data row.
                    while (fieldValueList != null && !XMLUtils.isInteger((String) fieldValueList.get(0))) {
                        if (fp.hasSubrecord()) {
                            // Drops the layer-number cell so the names line up with the data
                            // cells, which setSchema indexes from 1.
                            fieldValueList.remove(0);
                        }
                        fieldNameList.add(fieldValueList);
                        fieldValueList = readLine();

                    }

                } else {
                    // Without sub-records exactly one header row is taken before the first data
                    // row.
                    fieldValueList = readLine();
                    fieldNameList.add(fieldValueList);
                    fieldValueList = readLine();
                }

            } else {
                fieldValueList = readLine();
            }
            isFirstBlock = false;
        }

        // Consumes every remaining row, so one call reads the stream to its end.
        while (fieldValueList != null) {
            setSchema(fieldValueList);
            fieldValueList = readLine();

        }

    }

    //设置sshema信息
    private final void setSchema(ArrayList fieldsArray) {

        //无子记录时，每一行有几个field
        if (!fp.hasSubrecord()) {

            // In flat mode, index i of allSchema is column i. A column is created the first time a
            // row is that wide; after that, only its length grows. Example: rows "ab","","xyz"
            // then "abcd" leave lengths 4, 0, 3.
            for (int i = 0; i < fieldsArray.size(); i++) {
                String field = (String) fieldsArray.get(i);
                if (i < allSchema.size()) {
                    Record data = (Record) allSchema.get(i);

                    if (field != null) {
                        if (field.length() > data.getLength()) {
                            data.setLength(field.length());
                        }
                    }

                } else {
                    Record data = new Record();
                    //设置field name
                    String fieldName;
                    if (fp.hasColName() == true) {
                        ArrayList mainRecordNames = (ArrayList) fieldNameList.get(0);
                        // Falls back to field plus the index when the header is shorter than the
                        // row or the name is blank, so every column gets a name.
                        if (i >= mainRecordNames.size() || mainRecordNames.get(i) == null || mainRecordNames.get(i).equals("")) {

                            fieldName = "field" + i;

                        } else {
                            fieldName = (String) mainRecordNames.get(i);

                        }
                    } else {
                        fieldName = "field" + i;
                    }

                    //必须满足xml语法规范
                    fieldName = XMLUtils.getXMLCompatibleTagName(fieldName);
                    data.setName(fieldName);

                    // New columns get fixed defaults: String type, empty format and precision, ￥
                    // currency, '.' decimal, ',' grouping and no trimming.
                    data.setType("String");
                    data.setFormat("");

                    if (field != null) {
                        if (field.equals("")) {
                            data.setLength(0);
                        } else {
                            data.setLength(field.length());
                        }
                    } else {

                        data.setLength(0);
                    }

                    data.setPrecision("");
                    data.setCurrency("￥");
                    data.setDecimal(".");
                    data.setGroup(",");
                    data.setTrimtype("none");
                    allSchema.add(data);
                }
            }
        } else {
            String firstField = (String) fieldsArray.get(0);
            // The first cell is the layer number, 1-based; a blank line (empty first cell) is
            // skipped, any other non-integer value throws NumberFormatException.
            if (firstField.equals("")) {
                return;
            }
            int layer = Integer.parseInt(firstField);

            // Rows are ignored until a layer-1 row has started the schema; after that any layer
            // number is accepted.
            if (allSchema.size() != 0 || layer == 1) {
                ArrayList tempSchema;
                // A layer beyond the current count gets a fresh list, appended at the end of
                // allSchema rather than at index layer-1; an existing layer's list is updated in
                // place.
                if (layer > allSchema.size()) {

                    tempSchema = new ArrayList();
                } else {
                    tempSchema = (ArrayList) allSchema.get(layer - 1);
                }

                // Cell 0 is the layer number, so data cell j maps to Record j-1 of that layer.
                for (int j = 1; j < fieldsArray.size(); j++) {
                    String field = (String) fieldsArray.get(j);
                    if (j - 1 < tempSchema.size()) {
                        Record data = (Record) tempSchema.get(j - 1);
                        //比较并设置字段长度
                        if (field != null) {
                            if (field.length() > data.getLength()) {
                                data.setLength(field.length());
                                tempSchema.set(j - 1, data);
                            }
                        }
                    } else {
                        Record data = new Record();

                        //设置字段名称
                        String fieldName;
                        if (fp.hasColName() == true) {

                            // Header rows are matched to layers by their position in
                            // fieldNameList; a layer without a header row gets default names.
                            if (layer <= fieldNameList.size()) {
                                ArrayList oneLayerName = (ArrayList) fieldNameList.get(layer - 1);
                                if (j - 1 >= oneLayerName.size() || oneLayerName.get(j - 1) == null || oneLayerName.get(j - 1).equals("")) {

                                    // Default names join the numbers as text: layer 2, cell j=3
                                    // gives "field" + 1 + 2 = field12, while layer 1, cell 3 gives
                                    // field2.
                                    if (layer == 1) {
                                        fieldName = "field" + (j - 1);
                                    } else {
                                        fieldName = "field" + (layer - 1) + (j - 1);
                                    }

                                } else {
                                    fieldName = (String) oneLayerName.get(j - 1);

                                }

                            } else {
                                if (layer == 1) {
                                    fieldName = "field" + (j - 1);
                                } else {
                                    fieldName = "field" + (layer - 1) + (j - 1);
                                }
                            }
                        } else {
                            if (layer == 1) {
                                fieldName = "field" + (j - 1);
                            } else {
                                fieldName = "field" + (layer - 1) + (j - 1);
                            }
                        }

                        //必须满足xml语法规范
                        fieldName = XMLUtils.getXMLCompatibleTagName(fieldName);
                        data.setName(fieldName);
                        // New sub-record columns get the same fixed defaults as flat columns.
                        data.setType("String");
                        data.setFormat("");

                        if (field != null) {
                            if (field.equals("")) {
                                data.setLength(0);
                            } else {
                                data.setLength(field.length());
                            }
                        } else {

                            data.setLength(0);
                        }

                        data.setPrecision("");
                        data.setCurrency("￥");
                        data.setDecimal(".");
                        data.setGroup(",");
                        data.setTrimtype("none");
                        tempSchema.add(data);
                    }
                }
                if (layer > allSchema.size()) {
                    allSchema.add(tempSchema);
                } else {
                    allSchema.set(layer - 1, tempSchema);
                }
            }
        }

    }

    //读取一行数据（返回null 表示读完）
    public final ArrayList readLine() {

        // Returns one logical row. The result is null only at end of input with nothing read;
        // otherwise the list always holds at least one cell. Example with ',' and '"': a,"x,y",b
        // gives "a", "x,y", "b".
        ArrayList fields = new ArrayList();//文件中每一行不同子记录
        boolean ignoreDelimiter = false;//是否有文本限定符"号
        boolean fullLine = false;//是否完整的一行
        StringBuffer fieldValue = new StringBuffer();//具体的每一个字段值

        // A physical line that ends inside a qualified value leaves ignoreDelimiter set, so
        // another line is read into the same fieldValue; the line break itself is not kept.
        while (!fullLine) {

            try {
                String line = bufferedReader.readLine();
                //已经读到文末了
                if (line == null && fields.size() == 0) {
                    return null;
                }

                //文末时文本限定符未闭合，返回已读到的字段
                if (line == null) {
                    return fields;
                }

                for (int i = 0; i < line.length(); i++) {

                    char chr = line.charAt(i);
                    //遇到列分隔符，并且没有文本限定符
                    if (chr == valueDelimiter && !ignoreDelimiter) {
                        fields.add(fieldValue.toString());
                        fieldValue = new StringBuffer();
                        continue;
                    }

                    //遇到文本限定符
                    if (chr == stringDelimiter) {
                        //文本限定符第一次出现
                        if (!ignoreDelimiter) {
                            // The opening qualifier is not stored; it only suspends delimiter
                            // handling, and it does so even when it appears in the middle of an
                            // unquoted value.
                            ignoreDelimiter = true;
                        }
                        //第二次出现并且跟着文本限定符：由后一个限定符写入
                        else if ((i + 1 < line.length()) && (line.charAt(i + 1) == stringDelimiter)) {
                        }
                        //第二次出现并后面不是文本限定符还不是列定分符
                        else if ((i + 1 < line.length()) && (line.charAt(i + 1) != valueDelimiter)) {
                            // A doubled qualifier inside quotes yields one literal qualifier: the
                            // first is skipped, and the second, followed by a non-delimiter, is
                            // appended. So "say ""hi"" now" becomes say "hi" now.
                            if (chr == '\0') {
                                fieldValue.append(" ");
                            } else {
                                fieldValue.append(chr);
                            }
                        }

                        //文本限定符结束（后面是列分隔符或行尾）
                        else {
                            // A qualifier at line end or before the field delimiter closes the
                            // value; the delimiter after it is then split normally.
                            ignoreDelimiter = false;
                            continue;
                        }

                    }

                    //遇到非限定符非分隔符
                    else {
                        // NUL characters are stored as a space.
                        if (chr == '\0') {
                            fieldValue.append(" ");
                        } else {
                            fieldValue.append(chr);
                        }
                    }

                }

                if (!ignoreDelimiter) {
                    fullLine = true;
                }

            } catch (IOException e) {
                // Read failures surface unchecked, so formField, which declares only XMLException,
                // needs no IOException clause.
                throw new UncheckedIOException(e);
            }
        }

        // The last field has no trailing delimiter, so it is added here; an empty line therefore
        // yields a single empty string.
        fields.add(fieldValue.toString());
        return fields;

    }

    /**
     * Returns the list itself, which only formField fills.
     */
    public final ArrayList getAllSchema() {
        return allSchema;
    }

}

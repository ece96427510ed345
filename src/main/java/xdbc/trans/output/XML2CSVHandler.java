/*
 * SAX handler that turns the query result into CSV rows. The constructor reads the options,
 * replaces any existing output file and writes the quoted header row. Events then follow the
 * selected path down to the record element. Inside it, leaf text collects in recordContent, and a
 * row is written whenever nesting changes. Depth is tracked as in ParseDataSchema, and when
 * sub-records exist each row starts with its depth number. endDocument closes the writer, which
 * flushes any rows still buffered.
 */
package xdbc.trans.output;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import xdbc.trans.utils.XMLException;

/**
 * 
 * 该类完成xml->csv转变的核心内容，属于输出xml处理handler
 */
public class XML2CSVHandler implements ContentHandler
{
    /** 记录相对路径 */
    private String path;

    /** 用/分割结构内容路径，所得到的节点队列 */
    private String[] nodeList;

    /** 当前节点对应的相对路径 */
    private ArrayList currentNodeList;

    /** 当前节点对应的相对路径 */
    private String currentPath;

    /** 输出文件的编码格式 */
    private String encoding = System.getProperty("file.encoding");

    /** 换行符 */
    private String lineSeparator = System.getProperty("line.separator");

    /** 字段分隔符 */
    private String fieldSeparator = ",";

    /** 文本分隔符 */
    private String textSeparator = "\"";

    /** csv文件路径 */
    private String fileUrl;

    /** 表示处理到了记录所在的节点 */
    private boolean isRecordNode = false;

    /** 开始标签 */
    private boolean startTag = false;

    /** 当遇到层数修改时，置为true */
    private boolean modifyLayer = false;

    /** 是否刚处理过结束标签 */
    private boolean endTag = false;

    /** 控制是否结束记录解析 */
    private boolean endParse = false;

    /** 当前记录内容所在的层次 */
    private int layer = 0;

    /** 解析子记录后用来写入csv文件的输出流 */
    private BufferedWriter out;

    /** 记录内容 */
    private StringBuffer content = new StringBuffer();

    /** csv的一行记录内容 */
    private StringBuffer recordContent = new StringBuffer();

    /** 记录内容所在的层次 */
    private int recordContentLayer = 0;

    /** 记录内容是否有子记录内容 */
    private boolean hasSubrecord = false;

    /** 是否为标签层开始出现的字段 */
    private boolean isFirstField = true;

    /**
     * 构造方法
     * @param props 导出csv选项
     * @param subrecord 结构数据记录是否有子记录内容
     * @param fieldNames csv表头的字段名
     * @throws XMLException exception
     */
    public XML2CSVHandler(Properties props, boolean subrecord, ArrayList<String> fieldNames)
            throws XMLException
    {
        // Options must be read first, because path, fileUrl and the separators are used below.
        // selectedNode and outputUrl must be given and non-empty, since parseProperties skips
        // empty values and path or fileUrl would stay null.
        parseProperties(props);
        nodeList = path.split("/");
        hasSubrecord = subrecord;

        File file = new File(fileUrl);
        // The existing file is deleted so that the append-mode stream below starts from an empty
        // file.
        if (file.exists())
        {
        	file.delete();
        }

        String fieldStr = "";
        // Each name is wrapped in textSeparator and joined with fieldSeparator. With the defaults,
        // [id, name] gives "id","name" followed by the line separator. An empty list writes only
        // the line break.
        for (int i = 0; i < fieldNames.size(); i++)
        {
        	if(i==0)
        	{
        		fieldStr = fieldStr + textSeparator + fieldNames.get(i) + textSeparator;
        	}
        	else
        	{
        		fieldStr = fieldStr + fieldSeparator + textSeparator + fieldNames.get(i) + textSeparator;                    
        	}              
        }
        
        fieldStr += lineSeparator;
        
        try
        {
        	// The file opens in append mode with the chosen encoding. An unknown encoding or an
        	// unopenable path reaches the caller as an XMLException.
        	out = new BufferedWriter(
            		new OutputStreamWriter(new BufferedOutputStream(
            				new FileOutputStream(fileUrl, true)),
                           encoding));
            
        }        
        catch (UnsupportedEncodingException e)
        {
            throw new XMLException(e);
        }
        catch (FileNotFoundException e)
        {
            throw new XMLException(e);
        }

        try
        {
            out.write(fieldStr);            
        }
        catch (IOException e)
        {
            throw new XMLException(e);
        }
    }

    /**
     * 处理文本内容，记录每个节点的内容
     */
    public final void characters(char[] ch, int start, int length) throws SAXException
    {
        // content is cleared at every start tag, so at an end tag it holds the text read since the
        // latest start, which for a leaf is its value. The parser may deliver that text over
        // several calls.
        content.append(ch, start, length);
    }

    /**
     * SAX数据处理结束，关闭输出写数据流
     */
    public final void endDocument() throws SAXException
    {
        try
        {
            // Closing flushes the buffered rows to the file.
            out.close();
        }
        catch (IOException e)
        {
            throw new SAXException(e);
        }
    }

    /**
     * 处理节点结尾
     */
    public final void endElement(final String uri, final String localName, final String name)
            throws SAXException
    {
        if (isRecordNode)
        {
            // An end before any child start means the record element has no children. Record
            // processing stops here, and later start events return early.
            if (!modifyLayer)
            {
                endParse = true;
                return;
            }
            startTag = false;
            // Two ends in a row close a container. The pending row is written if it holds data and
            // was begun at depth 1 or more, and then it is cleared.
            if (endTag)
            {
                layer--;
                isFirstField = true;
                if (recordContent.length() != 0)
                {
                    // 如果有子记录，不管是否遇到新的记录都要换行
                    if (recordContentLayer >= 1)
                    { // 子记录|大于一层子记录内容
                        recordContent.append(lineSeparator);
                        try
                        {
                            out.write(recordContent.toString());
                        }
                        catch (IOException e)
                        {
                            throw new SAXException(e);
                        }
                    }
                }
                recordContent = new StringBuffer();
            }
            else
            {
                endTag = true;
                // The leaf value is quoted with textSeparator, and a textSeparator inside it is
                // doubled, as ParseFile reads it back.
                String value = content.toString().replace(textSeparator, textSeparator + textSeparator);
                // Only the first field of a row omits the leading fieldSeparator. With sub-records
                // the depth number already fills the first column, so every leaf gets a separator.
                if (isFirstField)
                {
                    recordContent.append(textSeparator).append(value).append(textSeparator);
                    isFirstField = false;
                }
                else
                {
                    recordContent.append(fieldSeparator).append(textSeparator)
                            .append(value).append(textSeparator);
                }
            }
        }
        else
        {
            // Outside the record, a path name pushed at its start is popped at its end.
            if (isPathNode(name))
            {
                currentNodeList.remove(currentNodeList.size() - 1);
            }
        }
    }

    public void endPrefixMapping(String prefix) throws SAXException
    {
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException
    {
    }

    public void processingInstruction(String target, String data) throws SAXException
    {
    }

    public void setDocumentLocator(Locator locator)
    {
    }

    public void skippedEntity(String name) throws SAXException
    {
    }

    /**
     * 处理文档头
     */
    public final void startDocument() throws SAXException
    {
        currentNodeList = new ArrayList();
    }

    /**
     * 处理XML开始标签
     */
    public final void startElement(final String uri, final String localName, final String name,
            final Attributes atts) throws SAXException
    {
        content.delete(0, content.length());
        if (!isRecordNode)
        {
            // 判断是否为结构文件中的节点
            if (isPathNode(name))
            {
                // Unlike ParseDataSchema, the document root is pushed only when its name appears
                // in the selected path.
                currentNodeList.add("/" + name);
            }

            // 判断是否到了记录所在节点
            if (equalsPath())
            {
                isRecordNode = true;
                startTag = true;
            }
        }
        else
        {
            if (endParse)
            {
                return;
            }

            endTag = false;
            // A start right after a start enters a new level: any pending row is written and a new
            // row begins, opening with the depth number when sub-records exist. For record Row
            // with leaf v and a group holding leaf g, the rows are 1,"v" and 2,"g".
            if (startTag)
            {
                layer++;
                isFirstField = true;
                modifyLayer = true;
                if (recordContent.length() != 0)
                {
                    if (recordContentLayer >= 1)
                    {
                        recordContent.append(lineSeparator);
                        try
                        {
                            out.write(recordContent.toString());
                        }
                        catch (IOException e)
                        {
                            throw new SAXException(e);
                        }
                    }
                    recordContent = new StringBuffer();
                }
                if (hasSubrecord)
                {
                    recordContent.append(layer);
                    isFirstField = false;
                }
                // Remembers the depth at which the current row began. Rows are written only when
                // this is at least 1.
                recordContentLayer = layer;
            }
            else
            {
                // A start after an end is a sibling at the same depth, so only the flag is reset.
                startTag = true;
            }
        }
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException
    {
    }

    /**
     * 判断name是否为xml的数据节点
     * @param nodeName 节点名称
     * @return true：节点属于数据节点；false：节点不属于数据节点
     */
    private boolean isPathNode(String nodeName)
    {
        boolean hasThisNode = false;

        // Membership test against any segment, ignoring case and position.
        for (int i = 0; i < nodeList.length; i++)
        {
            if (nodeName.equalsIgnoreCase(nodeList[i]))
            {
                hasThisNode = true;
            }
        }

        return hasThisNode;
    }

    /**
     * 判断当前节点路径是否和数据结构路径相等
     * @return true：相等；false：不相等
     */
    private boolean equalsPath()
    {
        String pathTemp = new String();
        for (int i = 0; i < currentNodeList.size(); i++)
        {
            pathTemp += currentNodeList.get(i);
        }

        // Entries carry a leading slash, so the joined text minus its first character is compared
        // exactly, case included. For example, [/Rows, /Row] matches Rows/Row.
        if ((pathTemp.length() > 0) && (pathTemp.substring(1).equals(path)))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 解析导出csv的选项
     * @param info Properties
     */
    private void parseProperties(final Properties info)
    {
        // propertyNames also returns keys from the Properties defaults. Keys match
        // case-insensitively, and unknown keys are ignored.
        Enumeration allKeys = info.propertyNames();
        while (allKeys.hasMoreElements())
        {
            String key = (String) allKeys.nextElement();
            String value = info.getProperty(key);
            // An empty value leaves the field at its default: system encoding and line separator,
            // comma and double quote.
            if ((value == null) || (value.equals("")))
            {
                continue;
            }

            if (key.equalsIgnoreCase("selectedNode"))
            {
                path = value;
            }
            else if (key.equalsIgnoreCase("encoding"))
            {
                encoding = value;
            }
            // 换行符
            else if (key.equalsIgnoreCase("lineSeparator"))
            {
                // Only these spellings are recognised, as FormParam writes them. Any other value
                // keeps the current separator.
                if (value.equalsIgnoreCase("0D 0A") || value.equalsIgnoreCase("0D0A"))
                {
                    // 0D 0A or 0D0A selects CR LF, 0D selects CR alone and 0A selects LF alone.
                    lineSeparator = "\r\n";
                }
                else if (value.equalsIgnoreCase("0D"))
                {
                    lineSeparator = "\r";
                }
                else if (value.equalsIgnoreCase("0A"))
                {
                    lineSeparator = "\n";
                }
            }
            // 分隔符
            else if (key.equalsIgnoreCase("csvField"))
            {
                fieldSeparator = value;
            }
            // 字符分隔符
            else if (key.equalsIgnoreCase("csvText"))
            {
                textSeparator = value;
            }
            else if (key.equalsIgnoreCase("outputUrl"))
            {
                fileUrl = value;
            }

        }
    }
}

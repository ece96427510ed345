/*
 * SAX handler run over a result schema to learn whether the record element named by an xpath has
 * nested records. startDocument must run first to create the path list. Start events push names
 * found in the xpath until the joined list equals it. After that, start and end events track
 * nesting depth below the record element, and hasSubrecord reads the deepest level reached once
 * parsing ends.
 */
package xdbc.trans.output;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 *
 * 分析结构的handler，分析数据部分代表的记录是否包含子记录，以便在输出到csv时做相应的处理
 */
public class ParseDataSchema implements ContentHandler 
{
    /** 结构内容路径 */
    private String path;

    /** 用/分割结构内容路径，所得到的节点队列 */
    private String[] nodeList;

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

    /** 表示记录最大的深度 */
    private int maxLayer = 0;

    /** 当前节点对应的相对路径 */
    private ArrayList currentNodeList;

    /**
     * 构造方法
     * @param xpath 记录节点在结构中的相对路径
     */
    public ParseDataSchema(String xpath)
    {
        path = xpath;
        // Rows/Row becomes [Rows, Row]. isPathNode tests names against these segments
        // case-insensitively and in any position.
        nodeList = path.split("/");
    }

    /**
     * 处理文档尾
     */
    public void endDocument() throws SAXException 
    {
    }

    /**
     * 处理节点结尾
     */
    public final void endElement(final String uri, final String localName, final String name)
            throws SAXException 
    {
        if (isRecordNode)
        {
            // An end before any child start means the record element has no child elements. Record
            // tracking stops here, and later start events return early.
            if (!modifyLayer)
            {
                endParse = true;
                return;
            }
            startTag = false;
            // Two ends in a row close a container, so the depth drops. An end right after a start
            // only closes a leaf.
            if (endTag)
            {
                layer--;
            }
            else
            {
                endTag = true;
            }
        }
        else
        {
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
        if (!isRecordNode)
        {
            // 判断是否为结构文件中的节点
            if (currentNodeList.size() == 0)
            {
                // The document root is pushed without a slash, whether or not it appears in the
                // xpath. Later matches get a leading slash, so the list joins into Rows/Row and
                // the xpath must begin with the root's name.
                currentNodeList.add(name);
            }
            else if (isPathNode(name))
            {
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
            // A start right after a start goes one level deeper, while a start after an end is a
            // sibling at the same depth. For a record Row holding id and a group holding g, the
            // depth is 1 at id and 2 at g, so maxLayer becomes 2.
            if (startTag)
            {
                layer++;
                modifyLayer = true;
                // 记录的信息层数大于1，代表有子记录
                if (layer > maxLayer)
                {
                    maxLayer = layer;
                }
            }
            else
            {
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

        if (pathTemp.equals(path))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * 处理文本内容
     */
    public void characters(char[] ch, int start, int length) throws SAXException
    {
    }

    /**
     * 判断记录数据部分是否包含子记录
     * @return true：包含子记录；false：不包含子记录
     */
    public final boolean hasSubrecord()
    {
        // Depth 1 means only leaf fields sit under the record; anything deeper counts as a
        // sub-record.
        if (maxLayer > 1)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}

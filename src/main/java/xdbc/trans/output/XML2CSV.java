package xdbc.trans.output;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;
import javax.xml.xquery.XQPreparedExpression;
import javax.xml.xquery.XQResultSequence;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import xdbc.trans.utils.XMLException;

/**
 * 
 * 数据输出csv的实现类
 */
public class XML2CSV
{
    /** 选择的记录 */
    private String nodePath;

    /**
     * 将查询结果按csv相关的选项输出到csv文件
     * @param data 查询结果
     * @param expression 查询表达式
     * @param conn 连接
     * @param schema 结果的结构
     * @param props csv相关选项
     */
    public final void writeToCSV(XQResultSequence data, XQPreparedExpression expression, XQConnection conn,String schema,
            Properties props) throws XMLException
    {
        nodePath = props.getProperty("selectedNode");
        // selectedNode is required. It names the record path used by both ParseDataSchema and
        // XML2CSVHandler.
        if ((nodePath == null) || (nodePath.equals("")))
        {
            throw new XMLException("selectedNode is null!");
        }
        SAXReader reader = new SAXReader();				
		// 不加载外部实体
		reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
		StringReader schemaIn = new StringReader(schema); 		
		ArrayList<String> fieldNames = new ArrayList<String>();
		try {			
			Document doc = reader.read(schemaIn);
			Element root = doc.getRootElement();						
			// These field names become the CSV header row. If the schema fails to parse, the
			// header is empty and the schema scan below ends the export with an XMLException.
			fieldNames = getFields(root,fieldNames);			
		} catch (DocumentException e1) {			
			e1.printStackTrace();
		}

        StringReader resultSchema = new StringReader(schema);
        InputSource schemaIs = new InputSource(resultSchema);
        try
        {
            // 创建schema分析的handler，判断记录的数据部分是否包括子记录
            XMLReader schemaReader = XMLReaderFactory
                    .createXMLReader("org.apache.xerces.parsers.SAXParser");
            schemaReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            ParseDataSchema schemaHandler = new ParseDataSchema(nodePath);
            schemaReader.setContentHandler(schemaHandler);

            // The schema has to be scanned first, because hasSubrecord decides whether each CSV
            // row is prefixed with a level number.
            schemaReader.parse(schemaIs);
            
            XML2CSVHandler handler = new XML2CSVHandler(props, schemaHandler.hasSubrecord(),fieldNames);
            // Result sequence, expression and connection are closed whether writing succeeds or
            // not; the handler's XMLException (a bad encoding or outputUrl) goes to the caller, any
            // other exception reaches it as an XMLException.
            data.writeSequenceToSAX(handler);
           
            
        }
        catch (XMLException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new XMLException(e);
        }
        finally
        {
            try
            {
                if (data != null)
                {
                    data.close();
                }
                if (expression != null)
                {
                    expression.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (XQException e)
            {
                e.printStackTrace();
            }
        }

      

    }
    private ArrayList<String> getFields(Element root,ArrayList<String> fields)
	{				
		Iterator children = root.elementIterator();
		while( children.hasNext() )
		{			
			Element child = (Element)children.next();			
			// A leaf element is taken as a field when its path, without the leading slash,
			// contains nodePath. Any other element is recursed into, so leaves outside the record
			// are skipped.
			if( child.nodeCount()==0 && child.getPath().toString().substring(1).contains(nodePath))
			{				
				fields.add(child.getName());
			}
			else
			{
				fields = getFields(child,fields);
			}			
		}
		return fields;		
	}
}

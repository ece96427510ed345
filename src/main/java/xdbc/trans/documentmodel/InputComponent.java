/*
 * Represents one data source in a transformation and turns it into the query text that binds its
 * data. For csv sources, doOperation first reads the file through the VFS binding named in
 * formParam and writes it out as an XML document at tempFile; generateFLOWR then points a let
 * clause at that file. xml sources are read straight from filePath, and const sources become a
 * string literal. Any other type is treated as a database table reached through collection(), with
 * the table path shaped by dbType. The built text is stored as flowr.
 */
package xdbc.trans.documentmodel;

import com.actionsoft.cc.Connector;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileType;

import xdbc.trans.csvAdapterNew.Const;
import xdbc.trans.csvAdapterNew.CreateDataPart;
import xdbc.trans.csvAdapterNew.CreateOutputFile;
import xdbc.trans.csvAdapterNew.FormParam;
import xdbc.trans.csvAdapterNew.ParseFile;
import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class InputComponent extends InterfaceComponent
{
	/**
	 * 文件路径
	 */
	private String filePath;

	/**
	 * 输入库名
	 */
	private String catalog;
	
	/**
	 * 输入模式名
	 */
	private String dbo;
	
	/**
	 * 输入表名
	 */
	private String table;
	
	private static final int WHITESPACE1 = 3;			//子列缩进空格数
	
	/**
	 * Starts as an empty FormParam, so getInputStream and doOperation have parameters to read even
	 * when the setter is never called.
	 */
	private FormParam formParam = new FormParam();
	
	private CreateDataPart partData;  


	/**
	 * 属性文件
	 */
	private Properties properties;
	
    /**
     * Text used only by the const branch of generateFLOWR.
     */
    private String content ="";
	
	/**
	 * 模式名
	 */
	private String schema;
	
	/**
	 * csv文件适配器类型
	 */
	private String adapter;
	
	/**
	 * 适配器类型
	 */
	private String type;
	
	/**
	 * db适配器类型
	 */
	private String dbType;
	
	
	private String tempFile = "";
	
	private CreateOutputFile createTempFile;
	

	
	/**
	 * Chooses, for database inputs, between a bare "in collection(...)" fragment and a full let
	 * binding.
	 */
	private boolean tag = false;
	
	private String uuid;
	
	private Connection conn;

	public String getUuid()
	{
		return uuid;
	}
	public void setUuid(String uuid)
	{
		this.uuid = uuid;
	}
	public Connection getConn()
	{
		return conn;
	}
	public void setConn(Connection conn)
	{
		this.conn = conn;
	}
	public boolean isTag()
	{
		return tag;
	}
	public void setTag(boolean tag)
	{
		this.tag = tag;
	}
	/**
	 * Builds the text from type, so type must be set first; database inputs also need dbType, and
	 * this method overwrites schema. Example: name "src", catalog "db1", table "t", dbType
	 * "sqlserver" and tag false give let $temp_<id> := <X>{collection("src:db1..t")}</X>, where X
	 * is catalog made tag-safe by XMLUtils. With tag true the result is in
	 * collection("src:db1..t").
	 */
	public String generateFLOWR() throws XMLException
	{
		
		String flowr = "";
	    if(type.equals("xml")){
	    	flowr="let $temp_"+getId() +":=doc(\"file:///"+filePath+"\")/* ";
	    }
	    else if (type.equals("csv")) 
	    {
	    	flowr="let $temp_"+getId() +":=doc(\"file:///"+tempFile+"\")/* ";
	    }
		else if (type.equals("const")) 
		{
			// Double quotes become single quotes so the content cannot end the double-quoted
			// literal early.
			String str = this.getContent().replace("\"","'");
			flowr="let $temp_"+getId() +":=\""+str+"\"";
		}
	    else {
	    	//为了在tree里显示的名称 和查询一致用xml
	    	String xmlCatalog = XMLUtils.getXMLCompatibleTagName(catalog);
	    	
	    	//在生成查询语句的时候要考虑到是否是oracle类型的数据库
	    	//半实例化的构建流程时直接写成oracle连接名改成数据库名
	    	if(dbType.equals("Oracle")){
	    		// An empty Oracle catalog is replaced by "Oracle", which then names the wrapper
	    		// element. xmlCatalog was computed before this and is not used on the Oracle path.
	    		if(catalog==null||catalog.equals(""))catalog="Oracle";
	    		if(dbo==null||dbo.equals(""))
	    		{
	    			schema = "";
	    		}
	    		else{
	    			schema = dbo+".";
	    		}
	    	}else if(dbType.equals("mySql")){
	    		schema = ".";	
	    	} else if(dbType.equals("excel")){
	    		schema = "";	
	    	} else if(dbType.equalsIgnoreCase("sqlserver")){
	    		schema = "..";
	    	}
	    	else {
	    		// For other database types the schema part is "." alone, or ".dbo." when dbo is
	    		// set; e.g. catalog "db1", dbo "x" and table "t" give db1.x.t.
	    		if(dbo==null||dbo.equals(""))
	    		{
	    			schema = ".";
	    		}
	    		else{
	    			schema = "."+dbo+".";
	    		}
	    	}
	    	
	    	if(isTag())
	    	{
	    		
	    		if(dbType.equals("excel")){	   	    			
	    			flowr = "in collection(\""+getName()+":"+table+"\")";	

	    		}else{
	    			if(dbType.equals("Oracle")){
	    				
	    				// Oracle paths leave out the catalog; e.g. name "src", dbo "hr" and table
	    				// "emp" give src:hr.emp.
	    				flowr = "in collection(\""+getName()+":"+schema+table+"\")";	
	    			}else{
	    				flowr = "in collection(\""+getName()+":"+catalog+schema+table+"\")";	
	    			}
	    		}
	    		
	    	}
	    	else
	    	{
	    		if(dbType.equals("excel")){
	    			flowr = "let $temp_"+getId() + " := <"+xmlCatalog+">{collection(\""+ this.getName() + ":"+table+ "\")}</"+xmlCatalog+">";
	    		}else{
	    			if(dbType.equals("Oracle")){

	    				flowr = "let $temp_"+getId() + " := <"+catalog+">{collection(\""+ this.getName() + ":"+schema+table+ "\")}</"+catalog+">";
	    			}else{
	    				flowr = "let $temp_"+getId() + " := <"+xmlCatalog+">{collection(\""+ this.getName() + ":"+catalog+schema+table+ "\")}</"+xmlCatalog+">";
	    			}
	    		}
	    		
	    	}
	    }


	    setFlowr(flowr);
		return getFlowr();
	}
	

	
	/**
	 * 通过关联的文件获取输入流，避免createDataPart时从硬盘读文件
	 * @return
	 * @throws XMLException
	 */
	public final InputStream getInputStream() throws XMLException
	{
    	// Finds the csv stream. The VFS location bound to formParam's csv uuid is either a folder,
    	// whose files are searched by base name, or a single file checked against its own name. If
    	// several children match, the last one's stream is kept; if none match, null is returned.
    	// Any failure is wrapped in XMLException.
    	InputStream inputStream=null;
    	Connector.VFS vfs=null;

    	try
    	{
    		String  uuid = formParam.getCsvUuid();
        	String csvName = formParam.getFileName();
        	vfs=Connector.VFS.binding(uuid);
			FileObject fo = vfs.getFileObject();
			if (fo.getType() == FileType.FOLDER)
            {
               FileObject[] children = fo.getChildren();
               for(int i=0;i<children.length;i++)
               {
                FileObject fileChildren = children[i];
                if(fileChildren.getType()== FileType.FILE)
                {
                	String fileName = fileChildren.getName().getBaseName();
                	if(fileName.equals(csvName)){
                		inputStream=fileChildren.getContent().getInputStream();
                	}
                }
               }
            }
            else if (fo.getType() == FileType.FILE)
            {
                if (fo.getName().getBaseName().equals(csvName)){
                	inputStream=fo.getContent().getInputStream();
                }
            }	
    	}catch (Exception e)
    	{
    		throw new XMLException(e);
    	}
     	return inputStream;
    
	}
	
	/**
	 * 执行具体的事务 ，返回是否需要继续运行 即所的被阻塞的运行还是可以继续执行
	 * @return
	 */
	public final boolean doOperation() throws Exception 
	{
		// Only csv inputs do work here; every other type returns false at once. The stream is
		// closed once all rows are read, before the closing tags are written.
		if(type.equals("csv"))
		{
			//将CSV 文件转换成xml数据子表
			InputStream inputStream = getInputStream();
			// The parent folder of tempFile is made if missing; only tempFile itself is removed, as
			// the folder holds the other inputs' files too. tempFile must contain "/"; if it does
			// not, the path is empty.
			File fileMkdir=new File(tempFile.substring(0, tempFile.lastIndexOf("/")+1));
			fileMkdir.mkdirs();
			File dataFile = new File(tempFile);
			if(dataFile.exists())
			{
				dataFile.delete();
			}

			createTempFile = new CreateOutputFile(tempFile,"UTF-8");
			// The XML header and the <data> root open the file; each row then becomes an XML
			// fragment from a CreateDataPart chosen by the adapter type.
			String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";	
			createTempFile.appendText(head,true);
			createTempFile.appendText("<data>",true);
			
			partData=new CreateDataPart(getAdapter());//根据适配器类型来创建适配器
		
			ParseFile parseFile = new ParseFile(getFormParam(),inputStream);
			// jumpRow leading lines are read and discarded, then one more line is dropped if the
			// first remaining line holds column names.
			int jumprow=getFormParam().getJumpRow();
			while(jumprow!=0)
			{
				parseFile.readLine();//获取一行,跳过标题行
				jumprow--;
			}//执行该循环，去掉标题行。
			
			if (getFormParam().hasColName())//包含列名
				parseFile.readLine();//执行一次该方法，去掉列名行。
			while (true)
			{
				// readLine returns null at end of input, which ends the loop.
				ArrayList fieldValues=parseFile.readLine();
			  	if (fieldValues != null)
			  	{
			  		String s =partData.createDataXml(fieldValues);
			  		createTempFile.appendText(s,false);
			  	}
				else
				{
				 	break;
				}
			}
			inputStream.close();
			//处理嵌套类型的封闭标签，必须和FormParam.hasSubrecord()相匹配；
			if (getFormParam().hasSubrecord())
			{
				// Closes the nesting still open after the last row, from the deepest layer up,
				// indenting layer i by i*3 spaces. Example: preLayer 3 gives </subrecord2> at 9
				// spaces, </subrecord1> at 6, then </record> at 3.
				StringBuffer endLable = new StringBuffer();
				for (int i=partData.getPreLayer(); i>0; i--)
				{
					//输出空格
					addSpaces(i*WHITESPACE1,endLable);
					if (i == 1)
					{
						endLable.append("</record>").append(Const.CR);
					}
					else
					{
						endLable.append("</subrecord").append(i-1).append(">").append(Const.CR);
					}
				}
				createTempFile.appendText(endLable.toString(),false);
			}	
		    //写一个close 标签关闭文档
			createTempFile.appendText("</data>",false);
		    createTempFile.close();
		    // This check runs after the file is complete and closed, so on a layer mismatch the
		    // written file stays on disk while the caller gets an XMLException.
		    if (partData.getMaxLayer() > partData.getSchemaLayer())
		    {			
		    	String message = "模式层数为"+partData.getSchemaLayer()+"，而记录层数为"+partData.getMaxLayer()+"，生成的数据会有遗漏！";
		    	throw new XMLException(message);
		   	}
			return false;
		}
		return false;
	}
	
	/**
	 * 缩进操作
	 *
	 */
	private StringBuffer addSpaces(int i,StringBuffer s)
	{
		// Appends i spaces and returns the same buffer; an i of zero or less adds nothing.
		for (int j=0; j<i; j++)
		{
			s.append(" ");
		}
		return s;
	}
	
	public FormParam getFormParam() 
	{
		return formParam;
	}
	
	public void setFormParam(FormParam formParam) 
	{
		this.formParam = formParam;
	}
	
	public String getSchema()
	{
		return schema;
	}
	public void setSchema(String schema)
	{
		this.schema = schema;
	}
	
	
    public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public final String getFilePath()
	{
		return filePath;
	}

	public final void setFilePath(String filePath)
	{
		this.filePath = filePath;
	}

	public final String getAdapter()
	{
		return adapter;
	}

	public final void setAdapter(String adapter)
	{
		this.adapter = adapter;
	}

	public final String getType()
	{
		return type;
	}

	public final void setType(String type)
	{
		this.type = type;
	}
	public final String getTempFile()
	{
		return tempFile;
	}
	public final void setTempFile(String tempFile)
	{
		this.tempFile = tempFile;
	}
	public Properties getProperties()
	{
		return properties;
	}
	public void setProperties(Properties properties)
	{
		this.properties = properties;
	}
	public String getCatalog()
	{
		return catalog;
	}
	public void setCatalog(String catalog)
	{
		this.catalog = catalog;
	}
	public String getDbo()
	{
		return dbo;
	}
	public void setDbo(String dbo)
	{
		this.dbo = dbo;
	}
	public String getTable()
	{
		return table;
	}
	public void setTable(String table)
	{
		this.table = table;
	}
	public  void setDBType(String dbType)
	{
		this.dbType = dbType;
	}
	public  String getDBType()
	{
		return dbType;
	}
}

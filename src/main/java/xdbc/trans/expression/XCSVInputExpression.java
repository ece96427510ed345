/*
 * Turns a CSV file held in a VFS location into a temporary XML file. createTempFile opens a new
 * temp file, writes the declaration and <data>, finds the CSV through getInputStream, skips
 * leading and header rows, writes each row as XML through CreateDataPart, closes the open record
 * levels and closes both streams. The temp file's path is kept in tempFilePath for getTempFilePath
 * and removeTempFile. uuid and filepath come from the parent class.
 */
package xdbc.trans.expression;

import com.actionsoft.cc.Connector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileType;

import xdbc.trans.csvAdapterNew.Const;
import xdbc.trans.csvAdapterNew.CreateDataPart;
import xdbc.trans.csvAdapterNew.CreateOutputFile;
import xdbc.trans.csvAdapterNew.FormParam;
import xdbc.trans.csvAdapterNew.ParseFile;
import xdbc.trans.utils.XMLException;

public class XCSVInputExpression extends XInputDatasourceExpression {
	private String adapter = null;
	private FormParam fp = null;
	/**
	 * Filled by openFreeTempFile and emptied by removeTempFile.
	 */
	private StringBuffer tempFilePath = new StringBuffer();
	
	public String getAdapter() {
		return adapter;
	}
	
	public void setAdapter(String adapter) {
		this.adapter = adapter;
	}
	
	public FormParam getFp() {
		return fp;
	}
	
	public void setFp(FormParam fp) {
		this.fp = fp;
	}

	public String getTempFilePath() {
		return this.tempFilePath.toString();
	}
	
	/**
	 * 获取csv文件的输入流
	 */
	private InputStream getInputStream() throws XMLException{
		InputStream inputStream = null;
		Connector.VFS vfs = null;
		try {
			// The location bound to uuid may be a folder, whose direct file children are matched
			// by base name against filepath, or a single file.
			vfs = Connector.VFS.binding(this.uuid);
			FileObject fo = vfs.getFileObject();
			if (fo.getType() == FileType.FOLDER) {
				FileObject[] children = fo.getChildren();
				for (int i = 0; i < children.length; i++) {
					FileObject child = children[i];
					if (child.getType() == FileType.FILE) {
						String fileName = child.getName().getBaseName();
						if (fileName.equals(filepath)) {
							inputStream = child.getContent().getInputStream();
						}
					}
				}
			}
			else if (fo.getType() == FileType.FILE) {
				if (fo.getName().getBaseName().equals(filepath)) {
					inputStream = fo.getContent().getInputStream();
				}
			}
		} 
		catch (Exception e) {
			 throw new XMLException(e);
		}
		// Null when nothing matches; createTempFile turns that into an XMLException.
		return inputStream;
	}

	/**
	 * 将csv文件转化成xml临时文件
	 */
	public void createTempFile() throws XMLException, IOException {
		// The temp file is opened before the CSV is found, so it has to be closed at the null
		// check.
		OutputStream outputStream = openFreeTempFile(this.filepath, this.tempFilePath);
		CreateOutputFile createTempFile = new CreateOutputFile(outputStream);
		//写入xml文件头
		String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
		createTempFile.appendText(head, true);
		createTempFile.appendText("<data>", true);
		//实例化CreateDataPart
		CreateDataPart partData = new CreateDataPart(this.adapter);
		//实例化ParseFile
		InputStream inputStream = this.getInputStream();
		if(inputStream == null){
			createTempFile.close();
			throw new XMLException("can not find the file[" + this.filepath + "]");
		}
		ParseFile parseFile = new ParseFile(this.fp, inputStream);
		//跳过开始几行
		for(int jumprow = this.fp.getJumpRow(); jumprow != 0; jumprow--)
			parseFile.readLine();
		//跳过有列名行
		if(this.fp.hasColName())
			parseFile.readLine();
		//循环写数据
		ArrayList fieldValues;
		// readLine returns null at the end of the input.
		while((fieldValues = parseFile.readLine()) != null){
			String dataXml = partData.createDataXml(fieldValues);
			createTempFile.appendText(dataXml, false);
		}
		// Closes levels from the last row's depth down; e.g. layer 3 writes </subrecord2>,
		// </subrecord1>, </record>, each indented three spaces and followed by Const.CR.
		if (this.fp.hasSubrecord()) {
			StringBuffer endLable = new StringBuffer();
			int layer = partData.getPreLayer();
			for (int i = layer; i > 0; --i) {
				endLable.append("   ");
				if (i == 1){
					endLable.append("</record>").append( Const.CR );
				}else {
					endLable
							.append("</subrecord".concat(String.valueOf(i - 1)).concat(">"))
							.append( Const.CR );
				}
			}
			createTempFile.appendText(endLable.toString(), false);
		}
		//写结束标签 并关闭流
		createTempFile.appendText("</data>", false);
		createTempFile.close();
		inputStream.close();
		// Checked only after the streams are closed, so the temp file is complete and still on
		// disk when this throws.
		if(partData.getMaxLayer()>partData.getSchemaLayer())
			throw new XMLException("模式层数为"+partData.getSchemaLayer()+"，而记录层数为"+
					partData.getMaxLayer()+"，生成的数据会有遗漏！");
	}
	
	public void removeTempFile(){
		File f = new File(tempFilePath.toString());
		if(f.exists())
			f.delete();
		// The path is emptied, not dropped, so the next run's createTempFile fills it again.
		tempFilePath.setLength(0);
	}
	
	/**
	 * Static and synchronized, so callers choose names one at a time. If "a.csv.xmlTemp" and
	 * "a.csv.xmlTemp2" both exist, the result is "a.csv.xmlTemp22", because i = -1 restarts the
	 * scan after each rename.
	 */
	private synchronized static OutputStream openFreeTempFile(String filepath, StringBuffer tempFilepath) throws FileNotFoundException{
		String tempDir = System.getProperty("java.io.tmpdir");
		File f = new File(tempDir);
		File[] tempDirFiles = f.listFiles();
		String tempFileName = filepath + ".xmlTemp";
		for(int i = 0;i < tempDirFiles.length; i++){
			if(tempFileName.equals(tempDirFiles[i].getName())){
				tempFileName += "2";
				i = -1;
			}
		}
		// Separators become '/', and one is added when missing, before the file name is appended.
		tempDir = tempDir.replace(System.getProperty("file.separator"), "/");
		//临时目录不一定以分隔符结尾
		if(!tempDir.endsWith("/"))
			tempDir += "/";
		tempFilepath.setLength(0);
		tempFilepath.append(tempDir + tempFileName);
		// false truncates any existing file at that path.
		return new FileOutputStream(tempFilepath.toString(), false);
	}
}

/*
 * Builds a deployable service archive from one xmt file: pack creates src and classes trees under
 * the output path, copies the xmt file into the package folder under classes, fills the Java and
 * Services.xml templates, compiles the generated source and zips the classes tree into an .aar
 * file. The static srcFileName is shared state, set by pack and createMappingFile and read by
 * createJavaSourceFile, so a mapping or pack call must come before the source is generated.
 * loadStream is a separate helper that decodes a byte stream into a String.
 */
package xdbc.trans.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AARUtil {
	private static String srcPath="";
	private static String clsPath="";
	/**
	 * Bare name of the xmt file, e.g. "C:\x\mdb.xmt" becomes "mdb.xmt"; it is inserted into the
	 * generated source as the xml file name.
	 */
	private static String srcFileName="";
	/**
	 * @param xmtFile   完整的xmt文件名（包括路径）
	 * @param outputPath   输出路径(整个xmt文件将被输出在该路径下)
	 * @param packageName  包结构
	 * @param serviceName  服务名称
	 * @param methodName   方法名称
	 * @return 返回处理结果 true:成功
	 * @throws IOException
	 */
	public static boolean pack(String xmtFile,String outputPath,String packageName,String serviceName,String methodName) throws IOException
	{
		//处理文件路径的结束符
		if(outputPath.endsWith("/"))
			outputPath = outputPath.substring(0,outputPath.length()-1);
		
		// With outputPath "out" and packageName "a.b" this gives "out/src/a/b", and
		// "out/classes/a/b" on the next line.
		srcPath = outputPath+"/src/"+packageName.replace('.','/');
		clsPath = outputPath+"/classes/"+packageName.replace('.','/');
		if(xmtFile!=null && xmtFile.length()!=0){
			srcFileName = xmtFile.substring(xmtFile.replace('\\', '/').lastIndexOf("/")+1);
		}
		//如果没有指定方法则获取xmt文件名默认
		if ( (methodName==null) || methodName.isEmpty() ) methodName = srcFileName.substring(0, srcFileName.lastIndexOf('.'));
		// Order matters: the directories must exist before files are written, the source must
		// exist before compiling, and zipping comes last so it includes the copied xmt, the
		// compiled class and META-INF/Services.xml.
		createDirectory(outputPath,packageName);
		createMappingFile(xmtFile,outputPath,packageName);
		createJavaSourceFile(xmtFile,outputPath,packageName,serviceName,methodName);
		createServicesFile(outputPath,packageName,serviceName,methodName);
		createClassesFile(outputPath,packageName,serviceName);
		createPackage(outputPath, packageName);
		
		return true;
	}
	
	public static void createPackage(String outputPath,String packageName) throws FileNotFoundException, IOException
	{
		// The archive lands directly in outputPath, named after the package, e.g. "out/a.b.aar".
		File zipFile = new File(outputPath,File.separatorChar+packageName+".aar");
		File classesDirectory = new File(outputPath,"classes");
		ZipUtil.makeDirectoryToZip(classesDirectory,zipFile , null,9);
	}
	
	/**
	 * Bytes below 128 are appended one by one as chars; a byte of 128 or more starts a multi-byte
	 * character that is decoded on its own with the given charset, GBK when charset is null.
	 */
	public static String loadStream(InputStream in, String charset) throws IOException {
		int char_set_len = 2;

		if (charset == null) {
			charset = "GBK";
		}

		// Only these four spellings switch to UTF-8 handling; any other charset name keeps the
		// fixed two-byte GBK grouping.
		if (charset.equals("utf8") || charset.equals("UTF8")
				|| charset.equals("utf-8") || charset.equals("UTF-8")) {
			char_set_len = 3;
		}

		int ptr = 0;
		byte[] char_buff = new byte[char_set_len];
		in = new BufferedInputStream(in);
		StringBuffer buffer = new StringBuffer();

		while ((ptr = in.read()) != -1) {

			/**
			 * ascii code under 128,meaning english character using one byte
			 * utf-8 => 2 to 4 byte, as its first byte tells, gbk => 2 byte.
			 */
			if (ptr >= 128) {
				if (char_set_len == 3)
					char_buff = new byte[ptr >= 0xF0 ? 4 : ptr >= 0xE0 ? 3 : 2];
				char_buff[0] = (byte) ptr;
				for (int i = 1; i < char_buff.length; i++) {
					char_buff[i] = (byte) in.read();
					if (char_buff[i] == -1)
						break;
				}
				buffer.append(new String(char_buff, charset));
				continue;
			}
			buffer.append((char) ptr);
		}
		return buffer.toString();
	}
	
	public static void createClassesFile(String outputPath,String packageName,String serviceName) throws IOException
	{
		
		// Resolved against the current working directory, so the program must run where conf/lib
		// exists.
		String libPath = new File("conf/lib/").getAbsolutePath();

		String[] args = {
				"-d",
				outputPath+"/classes/",
				outputPath+"/src/"+packageName.replace('.','/')+"/"+serviceName+".java",
				"-encoding",
				"utf-8",
				"-classpath",
				libPath+"/server.jar"+File.pathSeparator+libPath+"/axiom-api-1.2.8.jar"+File.pathSeparator+System.getProperty("java.class.path")
		};
		// The assembled command text is only used in the failure message.
		String cmd = "javac ";
		int i,size = args.length;
		for(i = 0; i < size; ++i) {
			cmd += args[i] + " ";
		}
		// Null streams send compiler output to the standard streams; a non-zero result means
		// compilation failed.
		if (javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, args) != 0)
			throw new IOException("编译失败: " + cmd);
	}
	
	/**
	 * 创建服务描述文件
	 * @param outputPath
	 * @param packageName
	 * @param serviceName
	 * @param methodName
	 * @throws IOException
	 */
	public static void createServicesFile(String outputPath,String packageName,String serviceName,String methodName ) throws IOException
	{
		// Written under classes/META-INF so it ends up inside the archive; createDirectory must
		// have created that folder.
		File srcFile = new File(outputPath+"/classes/META-INF/Services.xml");
		FileOutputStream fossrc = new FileOutputStream(srcFile);
		String templatePath = new File("conf/Services.xml").getAbsolutePath();
		if(templatePath.startsWith("file:/")){
			templatePath = templatePath.substring("file:/".length());
		}
		templatePath = templatePath.replaceAll("%20", " ");
		String template= XMLUtils.readFileToString(templatePath);

		// replaceAll treats the replacement as a regex replacement, so a name containing $ or a
		// backslash would be interpreted rather than copied.
		template = template.replaceAll("<service_name>", serviceName);
		template = template.replaceAll("<method_name>", methodName);
		template = template.replaceAll("<class_name>", packageName+"."+serviceName);
		fossrc.write(template.getBytes());
		fossrc.flush();
		fossrc.close();
		return ;
	}
	
	public static void createJavaSourceFile(String xmtFile,String outputPath,String packageName,String serviceName,String methodName) throws IOException
	{
		srcPath = outputPath+"/src/"+packageName.replace('.','/');
		// The file is named after serviceName, which is the path createClassesFile later compiles.
		File srcFile = new File(srcPath+"/"+serviceName+".java");
			FileOutputStream fossrc = new FileOutputStream(srcFile);	
			String templatePath = new File("conf/template_service.txt").getAbsolutePath();
			if(templatePath.startsWith("file:/")){
				templatePath = templatePath.substring("file:/".length());
			}
			templatePath = templatePath.replaceAll("%20", " ");
			String template= XMLUtils.readFileToString(templatePath);
			
			template = template.replaceAll("<package_name>", packageName);
			template = template.replaceAll("<service_name>", serviceName);
			template = template.replaceAll("<method_name>", methodName);
			// Relies on srcFileName having been set earlier by pack or createMappingFile.
			template = template.replaceAll("<xmlfile_name>", srcFileName);
			
			fossrc.write(template.getBytes());
			fossrc.flush();	
			fossrc.close();
			return ;
	}
	public static void createMappingFile(String xmtFile,String outputPath,String packageName) throws IOException
	{
		xmtFile = xmtFile.replace('\\', '/');
		if(xmtFile!=null && xmtFile.length()!=0){
			srcFileName = xmtFile.substring(xmtFile.lastIndexOf("/")+1);
		}
		File filefrom = new File(xmtFile);
		File fileto = new File(outputPath+"/classes/"+packageName.replace('.','/')+"/"+srcFileName);
		//read file stream and wirte to our file
		if(!filefrom.exists())
			System.out.println("文件不存在");
		if(!filefrom.isFile())
			System.out.println("不能够复制文件夹");
		if(!filefrom.canRead())
			System.out.println("不能够读取需要复制的文件");
		FileInputStream fosfrom=new FileInputStream(filefrom);
		FileOutputStream fosto=new FileOutputStream(fileto);

		byte bt[]=new byte[1024];
		int c;
		// Copies in 1 KB chunks until read returns -1 at end of file.
		while((c=fosfrom.read(bt))>0){
			fosto.write(bt,0,c);
		}
		fosfrom.close();
		fosto.close();
		return ;
	}

	/**
	 * mkdirs returns false when a folder already exists, so its result is ignored and true is
	 * always returned.
	 */
	public static boolean createDirectory(String outputPath,String packageName) 
	{
		File fsrc = new File(outputPath+"/src/"+packageName.replace('.','/'));
		fsrc.mkdirs();
		File fclasses = new File(outputPath+"/classes/"+packageName.replace('.','/'));
		fclasses.mkdirs();
		File fmeta = new File(outputPath+"/classes/META-INF/");
		fmeta.mkdirs();
		return true;
	}
	/**
	 * @param args
	 */
	public static void main(String[] args) {
		try {
			pack("D:/eclipse3_4_2_rcp_xbus/eclipse/runtime-EclipseApplication/Test1/mdb-test.xmt","f:/map","org.example.xbus.stock","Sa","execute");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

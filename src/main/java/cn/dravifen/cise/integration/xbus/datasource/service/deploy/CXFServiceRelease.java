/*
 * Builds a deployable web service directory from a mapping (xmt) file. pack checks its arguments,
 * reads the Tomcat path from conf/tomcatConfig.xml, and then runs fixed steps in order: create the
 * directories, copy the mapping file into WEB-INF/classes/<package>/impl, copy non-rdb data
 * sources and rewrite their URLs in that copy, and collect the parameter names. It then fills the
 * interface and implementation templates, compiles both with the system Java compiler, and writes
 * web.xml, beanRefServer.xml and a deploy descriptor. Static fields carry state between the steps.
 * For example, srcFileName is set by pack and createMappingFile and later read by
 * parserMappingFileDataSource and createJavaSourceFile, so the call order matters, and concurrent
 * calls share these fields.
 */
package cn.dravifen.cise.integration.xbus.datasource.service.deploy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import xdbc.trans.documentmodel.function.MappingReset;
import xdbc.trans.utils.XMLException;
import xdbc.trans.utils.XMLUtils;

public class CXFServiceRelease{
	/**
	 * Reassigned by pack, createJavaInterfaceFile and createJavaSourceFile, each of which sets it
	 * before using it, so no value carries across steps.
	 */
	private static String srcPath = "";// 生成java源代码路径

	/**
	 * The last '/'-separated segment of the mapping file path. It is the copy's name under
	 * WEB-INF/classes and replaces <xmtfile_name> in the generated class.
	 */
	private static String srcFileName = "";// xmt文件名
	
	/**
	 * Filled by step 4 of pack and passed on to both source generators; its order sets the
	 * parameter order in the generated signatures.
	 */
	private static ArrayList mappingFilePara = null;// xmt文件中的标量参数
	
	/**
	 * Text of the <path> child of the config root. A null or empty value makes createDeployFile
	 * write the descriptor under outputPath instead of under Tomcat.
	 */
	private static String tomcatHome = null; // Java Web应用服务器Tomcat的安装路径
	
	/**
	 * 构建环境 创建目录、复制文件、生成服务文件
	 * 
	 * @param xmtFile
	 *            ：映射文件
	 * @param outputPath
	 *            ：输出路径
	 * @param packageName
	 *            ：java包
	 * @param serviceName
	 *            ：服务名
	 * @param methodName
	 *            ：方法名
	 * @return ：参数为空或某一步出错时返回false，否则返回true
	 */
	public static boolean pack(String xmtFile,
			String outputPath, String packageName, String serviceName,
			String methodName) {
		// An exception that escapes a step ends pack with false. Several steps catch and print
		// their own exceptions, though, so pack can still return true after one of them fails.
		try {
			if (xmtFile == null || xmtFile.equals("")) {
                  System.out.println("\u201d\u6620\u5c04\u6587\u4ef6\u201c\u4e0d\u80fd\u4e3a\u7a7a\uff0c\u8bf7\u8f93\u5165\u6b63\u786e\u7684\u6620\u5c04\u6587\u4ef6\u540d\uff01");
				return false;
			}
			if (outputPath == null || outputPath.equals("")) {
                  System.out.println("”输出路径“不能为空，请输入正确的输出路径！");
				return false;
			}
			if (packageName == null || packageName.equals("")) {
                  System.out.println("”包名“不能为空，请输入正确的包名！");
				return false;
			}
			if (serviceName == null || serviceName.equals("")) {
                  System.out.println("”服务名“不能为空，请输入正确的服务名称！");
				return false;
			}
			if (methodName == null || methodName.equals("")) {
                    System.out.println("”方法名“不能为空，请输入正确的方法名称！");
				return false;
			}
			// Only one trailing slash is removed, so joined paths do not get "//"; for example,
			// "/opt/app/" becomes "/opt/app".
			if (outputPath.endsWith("/")) {  //当路径以/结尾时将尾端/去掉
                    outputPath = outputPath.substring(0,
                            outputPath.length() - 1);
            }
            // For example, "/opt/app" with package "com.a.b" gives "/opt/app/src/com/a/b".
            srcPath = outputPath + "/src/" + packageName.replace('.', '/');
			if (xmtFile != null && xmtFile.length() != 0) {
				// Only '/' is split here, so a backslash path keeps its full text until
				// createMappingFile converts the backslashes and sets the name again.
				srcFileName = xmtFile
						.substring(xmtFile.lastIndexOf("/") + 1);
			}

			if ((methodName == "") || (methodName == null)) {
				methodName = srcFileName.substring(srcFileName
						.lastIndexOf('.'));
			}
			// 读取服务器配置文件
			Element rootEle = XMLUtils.getRootElement("conf/tomcatConfig.xml");					
			// JDOM returns null when there is no <path> child. Steps 2 and 3 must stay in this
			// order because step 3 overwrites step 2's copy with the rewritten mapping.
			tomcatHome = rootEle.getChildText("path");
			
			// 1.创建目录
			createDirectory(outputPath, packageName);
			// 2.复制映射文件至WEB-INF/classes下的包目录
			createMappingFile(xmtFile, outputPath, packageName);
			// 3.复制映射文件中非rdb类型的数据源文件至datasource目录下
			parserMappingFileDataSource(outputPath,xmtFile,packageName);
			// 4.解析mapping文件 获取映射文件的参数变量名
			mappingFilePara = parserMappingFileParameters(xmtFile);
			// 5.生成服务接口类Java文件
			createJavaInterfaceFile(outputPath, packageName, serviceName,
					methodName,mappingFilePara);
			// 6.生成服务接口实现类Java文件
			createJavaSourceFile(xmtFile, outputPath, packageName,
					serviceName, methodName,mappingFilePara);
			// 7.将Java接口类和实现类的Java文件编译成.class文件
			createClassesFile(outputPath, packageName, serviceName);
			// 8.生成本地的实现类
			createImpClassesFile(outputPath, packageName, serviceName);
			// 9.生成web.xml文件
			createWebFile(outputPath);
			// 10.生成服务说明文件
			createServicesFile(outputPath, packageName, serviceName,
					methodName);
			// 11.生成发布描述文件
			createDeployFile(outputPath,tomcatHome);

		} catch (JDOMException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	/**
	 * 复制映射文件中非rdb类型的数据源文件至datasource目录下
	 * 
	 * @param outputPath
	 * @param xmtFile
	 */
	private static void parserMappingFileDataSource(
			String outputPath, String xmtFile, String packageName) {
		// Parses the original mapping file rather than the copy. It moves each non-rdb input file
		// into outputPath/datasource, points that input's URL at the new location, and then saves
		// the whole document over the copy made by createMappingFile. The save runs even when
		// every input is rdb.
		SAXBuilder build = new SAXBuilder();
		// 不解析外部实体
		build.setFeature("http://xml.org/sax/features/external-general-entities", false);
		build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		try {
			Document doc = build.build(new File(xmtFile));
			MappingReset mappingReset = new MappingReset(doc);
			ArrayList inputNames = mappingReset.getInputNames();
			
			// Inputs are handled in the order returned by getInputNames; each name is cast to
			// String.
			for (int i = 0; i < inputNames.size(); i++) {
				String inputName = (String)inputNames.get(i);
				
				// Only the exact, case-sensitive type "rdb" stays in place; every other type is
				// treated as a local file to copy.
				String inputType = mappingReset.getTypeByName(inputName);
				String inputPath = mappingReset.getUrlByName(inputName);
				//非rdb类型的本地数据源，复制到datasource目录下 并更改map 文件中 此本地数据源的路径
				if (!inputType.equals("rdb")) {
						
						// File.delete removes only an empty directory, so files copied for earlier
						// inputs in this loop stay while the directory is recreated.
						File fdatasource = new File(outputPath + "/datasource/");
						if (fdatasource.exists()) {
							fdatasource.delete();
						}
						fdatasource.mkdirs();
						
						File filefrom = new File(inputPath);
						File fileto = new File(outputPath + "/datasource/" + filefrom.getName());
						
						// These checks only print a message and the copy is still attempted. A
						// missing file makes FileInputStream throw an IOException, which is caught
						// below, so the remaining inputs and the save are skipped.
						if (!filefrom.exists()) {
	                    	System.out.println("文件不存在");
	                    }
	                    if (!filefrom.isFile()) {
	                    	System.out.println("不能够复制文件夹");
	                    }
	                    if (!filefrom.canRead()) {
	                    	System.out.println("不能够读取需要复制的文件");
	                    }
	                    if(fileto.exists()){
	                    	fileto.delete();
	                    }
	                   
	                    FileInputStream in = new FileInputStream(filefrom);
	                    FileOutputStream out = new FileOutputStream(fileto);
	                    
	                    // Copies in 1024-byte chunks until read stops returning a positive count.
	                    byte[] bt = new byte[1024];
	                    int c;
	                    while ((c = in.read(bt)) > 0) {
	                    	out.write(bt, 0, c); // 将内容写到新文件当中
	                    }
	                    in.close();
	                    out.close();
                    
						//更改map 文件中 此本地数据源的路径
						mappingReset.setUrlByName(inputName, 
								outputPath + "/datasource/" + filefrom.getName());
				}
				
			}
			// 将修改后的映射文件写回 WEB-INF/classes 下复制的映射文件
			XMLUtils.save(doc, outputPath + "/WEB-INF/classes/" + packageName.replace('.', '/') + "/impl/" + srcFileName);
			
		}catch (JDOMException e) {
			// All three failures are printed and swallowed, so pack goes on to step 4 with the
			// copy from step 2 left as it was.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取映射文件参数变量
	 * @param xmtFile
	 * @return ArrayList:xmt文件中的标量参数的名称
	 */
	public static ArrayList parserMappingFileParameters(String xmtFile){
		// Returns null when the name is empty or parsing fails. pack then fails at the interface
		// step, which calls size() on this list, and returns false.
		SAXBuilder build = new SAXBuilder();
		// 不解析外部实体
		build.setFeature("http://xml.org/sax/features/external-general-entities", false);
		build.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		ArrayList variables = null;
		try {
			if (xmtFile == null || xmtFile.equals("")) {
                  System.out.println("\u201d\u6620\u5c04\u6587\u4ef6\u201c\u4e0d\u80fd\u4e3a\u7a7a\uff01");
			}else{
				Document doc = build.build(new File(xmtFile));
				MappingReset mappingReset = new MappingReset(doc);
				// The order of this list becomes the order of the generated method parameters and
				// of the variables.put calls.
				variables = mappingReset.getAllParaNames();			
			}
		}catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLException e) {
			e.printStackTrace();
		}
		return variables;
	}
	
	/**
	 * Copies through buffered streams in 5 KB chunks. A missing source only prints a message and
	 * creates no target.
	 */
	public static void copyFile(File sourceFile, File targetFile)throws IOException {  
        // 新建文件输入流并对它进行缓冲  
		if(sourceFile.exists()){
			FileInputStream input = new FileInputStream(sourceFile);  
	        BufferedInputStream inBuff = new BufferedInputStream(input);  
	
	        // 新建文件输出流并对它进行缓冲  
	        FileOutputStream output = new FileOutputStream(targetFile);  
	        BufferedOutputStream outBuff = new BufferedOutputStream(output);  
	
	        // 缓冲数组  
	        byte[] b = new byte[1024 * 5];  
	        int len;  
	        while ((len = inBuff.read(b)) != -1) {  
	            outBuff.write(b, 0, len);  
	        }  
	        // 刷新此缓冲的输出流  
	        outBuff.flush();  
	
	        // 关闭流  
	        inBuff.close();  
	        outBuff.close();  
	        output.close();  
	        input.close();  
		}
		else{
			System.out.println("数据源文件" + sourceFile.getName() + "不存在！");
		}
       
    }  

	/**
	 * 由模板生成 WEB-INF 目录下的 web.xml 文件
	 * 
	 * @param outputPath
	 */
	private static void createWebFile(String outputPath) throws Exception{
		
		// Copies conf/web.xml unchanged, with no placeholders replaced.
		File webFile = new File(outputPath + "/WEB-INF/web.xml");
		if (webFile.exists()) {
			webFile.delete();
		}
		FileOutputStream fossrc = new FileOutputStream(webFile);

		String templatePath = new File("conf/web.xml").getAbsolutePath();
		// The same path cleanup appears in every template reader below: strip a "file:/" prefix
		// and turn "%20" back into spaces.
		if (templatePath.startsWith("file:/")) {
			templatePath = templatePath.substring("file:/".length());
		}
		templatePath = templatePath.replaceAll("%20", " ");
	
		String template =  XMLUtils.readFileToString(templatePath);
		
		// getBytes with no argument encodes with the platform's default charset.
		fossrc.write(template.getBytes());
		fossrc.flush();
		fossrc.close();
	}
	
	/**
	 * 由模板生成发布描述文件
	 * @param outputPath
	 * @throws Exception 
	 */
	private static void createDeployFile(String outputPath,String tomcatHome) throws Exception{
		// Examples with outputPath "/opt/app": with no Tomcat path the file is "/opt/app/app.xml";
		// with tomcatHome "/usr/tomcat" it is "/usr/tomcat/conf/Catalina/localhost/app.xml".
		File deployFile;
        if (tomcatHome == null || tomcatHome.equals("")) {
            deployFile = new File(outputPath
                    + outputPath.substring(outputPath.lastIndexOf("/"))
                    + ".xml");
        } else {
            // A Windows home ending in a backslash, such as "C:\tomcat\", gets "conf/..." appended
            // with no extra separator. Backslashes in outputPath become '/' only to find the last
            // segment.
            if (tomcatHome.endsWith("\\")) {
                deployFile = new File(tomcatHome
                        + "conf/Catalina/localhost/"
                        + outputPath.substring(outputPath.replace('\\', '/')
                                .lastIndexOf("/") + 1) + ".xml");
            } else {
                deployFile = new File(tomcatHome
                        + "/conf/Catalina/localhost/"
                        + outputPath.substring(outputPath.replace('\\', '/')
                                .lastIndexOf("/") + 1) + ".xml");
            }
        }		 

		if (deployFile.exists()) {
			deployFile.delete();
		}
		FileOutputStream fossrc = new FileOutputStream(deployFile);

		String templatePath = new File("conf/deploy.xml").getAbsolutePath();
		if (templatePath.startsWith("file:/")) {
			templatePath = templatePath.substring("file:/".length());
		}
		templatePath = templatePath.replaceAll("%20", " ");
		
		String template =  XMLUtils.readFileToString(templatePath);
		// String.replace is literal, so every "<directory>" token in the template becomes
		// outputPath.
		template = template.replace("<directory>", outputPath);

		fossrc.write(template.getBytes());
		fossrc.flush();
		fossrc.close();
	}

	/**
	 * 将服务接口编译到 WEB-INF/classes 下
	 */
	public static void createClassesFile(String outputPath,
			String packageName, String serviceName) throws Exception
	{
		// For example, "/opt/app", "com.a" and "Svc" compile "/opt/app/src/com/a/Svc.java" into
		// "/opt/app/WEB-INF/classes".
		compile(outputPath, outputPath + "/src/" + packageName.replace('.', '/') + "/" + serviceName + ".java");
	}

	/**
	 * 将服务实现类编译到 WEB-INF/classes 下
	 */
	private static void createImpClassesFile(String outputPath,
			String packageName, String serviceName) throws Exception
	{
		// Runs after the interface is compiled, so the implementation finds the interface class
		// through WEB-INF/classes on the classpath.
		compile(outputPath, outputPath + "/src/" + packageName.replace('.', '/') + "/impl/" + serviceName + "Impl.java");
	}

	/**
	 * 用JDK的编译器编译源文件，类路径为 WEB-INF/classes 加上当前运行的类路径
	 */
	private static void compile(String outputPath, String sourceFile) throws Exception {
		String classes = outputPath + "/WEB-INF/classes";
		// Null streams mean the compiler writes to the process's standard streams. On a runtime
		// without a compiler getSystemJavaCompiler returns null, and the NullPointerException here
		// makes pack return false.
		int result = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes,
				"-encoding", "utf-8", "-classpath", classes + File.pathSeparator + System.getProperty("java.class.path"),
				sourceFile);
		// Any nonzero status counts as a failure; throwing here makes pack return false and skips
		// the later steps.
		if (result != 0) {
			throw new Exception("编译失败: " + sourceFile);
		}
	}

	/**
	 * 由模板生成service文件 beanRefServer.xml
	 * @param outputPath 输出路径
	 * @param packageName 包名
	 * @param serviceName 服务名
	 * @param methodName 方法名
	 * @throws JDOMException 
	 */
	public static void createServicesFile(String outputPath,
			String packageName, String serviceName, String methodName)
			throws JDOMException {
		// The arguments are checked in order; the first empty one only prints a message, and no
		// file is written.
		try {
			if (outputPath == null || outputPath.equals("")) {
                System.out.println("”输出路径“不能为空！");
			}else if (packageName == null || packageName.equals("")) {
                System.out.println("”包名“不能为空！");
			}else if (serviceName == null || serviceName.equals("")) {
                System.out.println("”服务名“不能为空！");
			}else if (methodName == null || methodName.equals("")) {
                System.out.println("”方法名“不能为空！");
			}else {
				// Prints the target path before writing.
				System.out.println(outputPath + "/WEB-INF/classes/beanRefServer.xml");
				
				File serviceFile = new File(outputPath + "/WEB-INF/classes/beanRefServer.xml");
				if (serviceFile.exists()) {
					serviceFile.delete();
				}
				
				FileOutputStream fossrc = new FileOutputStream(serviceFile);

				String templatePath = new File("conf/beanRefServer.xml").getAbsolutePath();
				
				if (templatePath.startsWith("file:/")) {
					templatePath = templatePath.substring("file:/".length());
				}
				
				templatePath = templatePath.replaceAll("%20", " ");
			
				String template =  XMLUtils.readFileToString(templatePath);
				// replaceAll reads each placeholder as a regular expression, and these
				// angle-bracket tokens match literally. With "com.a", "Svc" and "run" the values
				// are "com.a.Svc", "runService", "com.a.impl.SvcImpl" and "SvcImpl".
				template = template.replaceAll("<service_name>",serviceName);
				template = template.replaceAll("<full_service_name>",packageName+"."+serviceName);
				template = template.replaceAll("<method_name>", methodName+"Service");
				template = template.replaceAll("<full_class_name>",packageName+"."+"impl."+serviceName+"Impl");
				template = template.replaceAll("<class_name>",serviceName+"Impl");
				
				fossrc.write(template.getBytes());
				fossrc.flush();
				fossrc.close();
			}
		}catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 由模板生成服务接口java文件
	 * 
	 * @param outputPath
	 * @param packageName
	 * @param serviceName
	 * @param methodName
	 * @param mappingFilePara
	 * @throws IOException
	 */
	private static void createJavaInterfaceFile(String outputPath,
			String packageName, String serviceName, String methodName, ArrayList mappingFilePara)
			throws IOException {
		// Points srcPath at the package directory, not the impl subdirectory that
		// createJavaSourceFile uses.
		srcPath = outputPath + "/src/" + packageName.replace('.', '/');
		
		File interFile = new File(srcPath + "/" + serviceName + ".java");
		if (interFile.exists()) {
			interFile.delete();
		}
		FileOutputStream fossrc = new FileOutputStream(interFile);

		String templatePath = new File("conf/template_interface.txt")
				.getAbsolutePath();
		if (templatePath.startsWith("file:/")) {
			templatePath = templatePath.substring("file:/".length());
		}
		templatePath = templatePath.replaceAll("%20", " ");
	
		String template =  XMLUtils.readFileToString(templatePath);
		
		template = template.replaceAll("<package_name>",packageName);
		template = template.replaceAll("<service_name>",serviceName);
		template = template.replaceAll("<method_name>", methodName);
		
		//设置变量参数
		String variables = "";
		// For example, ["a","b"] builds ",String a,String b", and dropping the first comma gives
		// "String a,String b". An empty list leaves "".
		if(mappingFilePara.size()!=0){
			for(int i=0;i<mappingFilePara.size();i++){
				variables += ",String " + mappingFilePara.get(i);
			}	
			variables = variables.substring(1);
		}
		template = template.replaceAll("<parameters>",variables);
		
		fossrc.write(template.getBytes());
		fossrc.flush();
		fossrc.close();
	}

	/**
	 * 由模板生成服务实现类java源代码文件
	 * 
	 * @param xmtFile
	 * @param outputPath
	 * @param packageName
	 * @param serviceName
	 * @param methodName
	 * @param mappingFilePara
	 */
	public static void createJavaSourceFile(String xmtFile,
			String outputPath, String packageName, String serviceName,
			String methodName, ArrayList mappingFilePara) {
		try {
			if (xmtFile == null || xmtFile.equals("")) {
                System.out.println("”映射文件“不能为空！");
			}else if (outputPath == null || outputPath.equals("")) {
                System.out.println("”输出路径“不能为空！");
			}else if (packageName == null || packageName.equals("")) {
                System.out.println("”包名“不能为空！");
			}else if (serviceName == null || serviceName.equals("")) {
                System.out.println("”服务名“不能为空！");
			}else if (methodName == null || methodName.equals("")) {
                System.out.println("”方法名“不能为空！");
			}else {
				// The implementation goes in an impl subpackage next to the interface, inside the
				// directory made by createDirectory.
				srcPath = outputPath + "/src/"+ packageName.replace('.', '/') + "/impl";
				
				File srcFile = new File(srcPath + "/" + serviceName + "Impl.java");
				if (srcFile.exists()) {
					srcFile.delete();
				}
				FileOutputStream fossrc = new FileOutputStream(srcFile);

				String templatePath = new File("conf/template_class.txt")
						.getAbsolutePath();

				if (templatePath.startsWith("file:/")) {
					templatePath = templatePath.substring("file:/".length());
				}
				templatePath = templatePath.replaceAll("%20", " ");
			
				String template =  XMLUtils.readFileToString(templatePath);
				
				// The class is declared in "<package>.impl" and imports the interface from the
				// plain package.
				template = template.replaceAll("<package_name>",packageName+".impl");
				template = template.replaceAll("<interface_package_name>",packageName);
				template = template.replaceAll("<service_name>", serviceName);
				template = template.replaceAll("<class_name>", serviceName+"Impl");
				template = template.replaceAll("<method_name>", methodName);
				// Uses the name set by createMappingFile, so the generated class names the mapping
				// copy that sits beside it in classes/impl.
				template = template.replaceAll("<xmtfile_name>", srcFileName);
												
				//参数变量
				String variables = "";
				// Builds the same parameter list as the interface, so the implementing method's
				// signature matches.
				if(mappingFilePara.size()!=0){
					for(int i=0;i<mappingFilePara.size();i++){
						variables += ",String " + mappingFilePara.get(i);
					}	
					variables = variables.substring(1);
				}
				template = template.replaceAll("<parameters>",variables);
				
				//设置参数变量
				String setVariables = "";
				// Emits one put per parameter into the map that the generated class hands to
				// MappingFileInfo.setVariables, e.g. "a" gives variables.put("a",a);
				for (int j=0;j<mappingFilePara.size();j++){
					String var = (String)mappingFilePara.get(j);

					setVariables = setVariables + "variables.put(\"" + var 
								+ "\"," + var + ")" + ";";
				}
				template = template.replaceAll("<setVariables>",setVariables);
				
				fossrc.write(template.getBytes());

				fossrc.flush();
				fossrc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 复制映射文件至WEB-INF/classes/packageName/impl目录下
	 * 
	 * @param xmtFile
	 * @param outputPath
	 * @param packageName
	 */
	public static void createMappingFile(String xmtFile, String outputPath,
			String packageName) {
		try {
			if (xmtFile == null || xmtFile.equals("")) {
                System.out.println("”映射文件“不能为空！");
			}else if (outputPath == null || outputPath.equals("")) {
                System.out.println("”输出路径“不能为空！");
			}else if (packageName == null || packageName.equals("")) {
                System.out.println("”包名“不能为空！");
			}else {
				// Turning backslashes into '/' lets lastIndexOf find the name in Windows paths;
				// for example, "D:\maps\order.xmt" gives "order.xmt".
				xmtFile = xmtFile.replace('\\', '/');
				
				if (xmtFile != null && xmtFile.length() != 0) {
					srcFileName = xmtFile
							.substring(xmtFile.lastIndexOf("/") + 1);
				}
				
				File filefrom = new File(xmtFile);
				File fileto = new File(outputPath + "/WEB-INF/classes/"
						+ packageName.replace('.', '/') + "/impl/"+ srcFileName);
				
				// These checks only print; a missing source then makes FileInputStream throw, and
				// the catch below swallows the exception.
				if (!filefrom.exists()) {
                    System.out.println("文件不存在");
                }
                if (!filefrom.isFile()) {
                    System.out.println("不能够复制文件夹");
                }
                if (!filefrom.canRead()) {
                    System.out.println("不能够读取需要复制的文件");
                }
                if (fileto.exists()) {
					fileto.delete();
                }    
                // Reads the source in 1024-byte chunks into the impl directory that
                // createDirectory made under WEB-INF/classes.
                FileInputStream in = new FileInputStream(filefrom);
                FileOutputStream out = new FileOutputStream(fileto);
                
                byte[] bt = new byte[1024];
                int c;
                while ((c = in.read(bt)) > 0) {
                    out.write(bt, 0, c); // 将内容写到新文件当中
                }
                in.close();
                out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 创建源文件impl目录、WEB-INF目录、classes下的impl目录
	 * 
	 * @return 始终返回true
	 */
	public static boolean createDirectory(String outputPath,
			String packageName) {
		// delete removes only files or empty directories, so existing content survives, and mkdirs
		// then creates any missing parents.
		File fsrc = new File(outputPath + "/src/" + packageName.replace('.', '/') + "/impl");
		if (fsrc.exists()) {
			fsrc.delete();
		}
		fsrc.mkdirs();
		
		// WEB-INF gets its own mkdirs, although the classes path below would also create it.
		File fweb = new File(outputPath + "/WEB-INF");
		if (fweb.exists()) {
			fweb.delete();
		}
		fweb.mkdirs();

		File fclasses = new File(outputPath + "/WEB-INF/classes/" + packageName.replace('.', '/') + "/impl");
		if (fclasses.exists()) {
			fclasses.delete();
		}
		fclasses.mkdirs();

		// The mkdirs results are ignored, so true is returned even when a directory could not be
		// created.
		return true;
	}

}

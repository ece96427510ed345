/*
 * Tests publishing a mapping file as a deployable service in two forms. CXFServiceRelease.pack
 * builds a web application folder and registers it in a Tomcat context file, while AARUtil.pack
 * builds an AAR archive. setUp writes a copy of the publish mapping, with its data folder filled
 * in, into a temporary folder and saves the bytes of conf/tomcatConfig.xml. One test overwrites
 * that file, and restore writes it back after each test. Both packs are checked by loading the
 * generated service class through a URLClassLoader and running its method against the mapping.
 */
package cn.dravifen.cise.integration.xbus.datasource.service.deploy;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.documentmodel.function.MappingReset;
import xdbc.trans.utils.AARUtil;
import xdbc.trans.utils.XMLException;

/** A mapping file published as a CXF web application and as an AAR archive, in a temporary folder. */
public class PublishTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * This file is shared and relative to the working directory, so its saved bytes are what keep
	 * one test's change from reaching the next.
	 */
	private final File tomcatConfig = new File("conf/tomcatConfig.xml");
	private byte[] tomcatConfigText;
	private String xmt;

	@Before
	public void setUp() throws Exception {
		FlowTestSupport.bind("root.folder", "/");
		File data = new File(FlowTestSupport.FLOWS, "data").getAbsoluteFile();
		File f = tmp.newFile("publish.xmt");
		// @data@ in the flow template becomes the absolute data folder, so the mapping's input
		// points at a real emp.xml.
		Files.write(f.toPath(), FlowTestSupport.flow("documentmodel/publish.xml").replace("@data@", data.getPath()).getBytes(StandardCharsets.UTF_8));
		xmt = f.getPath();
		tomcatConfigText = Files.readAllBytes(tomcatConfig.toPath());
	}

	@After
	public void restore() throws Exception {
		Files.write(tomcatConfig.toPath(), tomcatConfigText);
	}

	@Test
	public void cxfPackGivesAWebApplicationWhoseServiceRunsTheMapping() throws Exception {
		File tomcat = tmp.newFolder("tomcat");
		new File(tomcat, "conf/Catalina/localhost").mkdirs();
		// The config is pointed at the temporary folder, so the context file is written under the
		// conf/Catalina/localhost folder created above.
		Files.write(tomcatConfig.toPath(), ("<tomcat><path>" + tomcat.getPath() + "</path></tomcat>").getBytes(StandardCharsets.UTF_8));
		File out = new File(tmp.getRoot(), "staffapp");

		// The arguments are the mapping file, the output folder, the package, the service name and
		// the method name.
		assertTrue(CXFServiceRelease.pack(xmt, out.getPath(), "org.example.pub", "StaffService", "query"));
		for (String name : Arrays.asList("src/org/example/pub/StaffService.java", "src/org/example/pub/impl/StaffServiceImpl.java",
				"WEB-INF/classes/org/example/pub/StaffService.class", "WEB-INF/classes/org/example/pub/impl/StaffServiceImpl.class",
				"WEB-INF/web.xml", "WEB-INF/classes/beanRefServer.xml", "datasource/emp.xml"))
			assertTrue(name, new File(out, name).isFile());
		// The context file takes its name, staffapp, from the output folder and must contain that
		// folder's path.
		assertTrue(new String(Files.readAllBytes(new File(tomcat, "conf/Catalina/localhost/staffapp.xml").toPath()), "UTF-8").contains(out.getPath()));
		String beans = new String(Files.readAllBytes(new File(out, "WEB-INF/classes/beanRefServer.xml").toPath()), "UTF-8");
		assertTrue(beans, beans.contains("class=\"org.example.pub.impl.StaffServiceImpl\"") && beans.contains("serviceClass=\"org.example.pub.StaffService\""));
		// the copied mapping file reads the copied data source
		File mapping = new File(out, "WEB-INF/classes/org/example/pub/impl/publish.xmt");
		// The mapping copied beside the compiled implementation has its staff input rewritten to
		// the copied datasource/emp.xml.
		assertEquals(new File(out, "datasource/emp.xml").getPath(),
				new MappingReset(new SAXBuilder().build(mapping)).getUrlByName("staff"));

		// The test's class loader is the parent, so the generated class can reach the mapping
		// classes on the test class path.
		URLClassLoader loader = new URLClassLoader(new URL[] { new File(out, "WEB-INF/classes").toURI().toURL() }, getClass().getClassLoader());
		Class<?> impl = loader.loadClass("org.example.pub.impl.StaffServiceImpl");
		// Here query takes one String, given 1300, and the XML it returns holds Ann as its only
		// name.
		Object result = impl.getMethod("query", String.class).invoke(impl.getDeclaredConstructor().newInstance(), "1300");
		assertEquals("Ann", FlowTestSupport.values((String) result, "name"));

		// An empty package name makes pack return false rather than throw.
		assertFalse(CXFServiceRelease.pack(xmt, out.getPath(), "", "StaffService", "query"));
		// a failing step: a file that is no mapping, a method name that does not compile
		File bad = tmp.newFile("bad.xmt");
		Files.write(bad.toPath(), "<flow/>".getBytes(StandardCharsets.UTF_8));
		assertFalse(CXFServiceRelease.pack(bad.getPath(), new File(tmp.getRoot(), "bad1").getPath(), "org.example.pub", "StaffService", "query"));
		// query-all is not a Java identifier, so compiling fails and pack returns false.
		assertFalse(CXFServiceRelease.pack(xmt, new File(tmp.getRoot(), "bad2").getPath(), "org.example.pub", "StaffService", "query-all"));
	}

	@Test
	public void aarPackGivesAnArchiveWhoseServiceRunsTheMapping() throws Exception {
		File out = tmp.newFolder("aar");
		assertTrue(AARUtil.pack(xmt, out.getPath(), "org.example.aar", "StaffService", "query"));
		File aar = new File(out, "org.example.aar.aar");
		// The archive itself is the class path entry, so both META-INF/Services.xml and the class
		// are read from inside it.
		URLClassLoader loader = new URLClassLoader(new URL[] { aar.toURI().toURL() }, getClass().getClassLoader());
		assertNotNull(loader.getResource("META-INF/Services.xml"));
		Class<?> service = loader.loadClass("org.example.aar.StaffService");
		// The AAR service method takes no arguments, and it gives both Ann and Cid.
		Object result = service.getMethod("query").invoke(service.getDeclaredConstructor().newInstance());
		assertEquals("Ann,Cid", FlowTestSupport.values((String) result, "name"));

		// a path with backslashes and no method name: the method is named after the file
		File out2 = tmp.newFolder("aar2");
		// With a null method name, the method is named after the mapping file's base name, publish
		// from publish.xmt, even when the path uses backslashes.
		assertTrue(AARUtil.pack(xmt.replace('/', '\\'), out2.getPath(), "org.example.aar", "StaffService", null));
		loader = new URLClassLoader(new URL[] { new File(out2, "org.example.aar.aar").toURI().toURL() }, getClass().getClassLoader());
		service = loader.loadClass("org.example.aar.StaffService");
		assertNotNull(service.getMethod("publish"));

		// a method name that does not compile fails the pack
		try {
			// Unlike CXFServiceRelease.pack, AARUtil.pack reports a failed compile by throwing an
			// IOException whose message begins with a fixed prefix.
			AARUtil.pack(xmt, tmp.newFolder("aar3").getPath(), "org.example.aar", "StaffService", "query-all");
			fail();
		} catch (java.io.IOException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("编译失败"));
		}
	}

	@Test
	public void aarLoadStreamDecodesUtf8CharactersOfAnyLength() throws Exception {
		// Cyrillic, accented Latin and CJK characters take two, two and three bytes in UTF-8, so
		// decoding must handle multibyte sequences of each length.
		String text = "Привет café 中文";
		assertEquals(text, AARUtil.loadStream(new java.io.ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8"));
	}

	@Test
	public void mappingResetReadsAndChangesTheInputsAndVariables() throws Exception {
		MappingReset reset = new MappingReset(new SAXBuilder().build(new File(xmt)));
		assertEquals(Arrays.asList("staff"), reset.getInputNames());
		assertEquals("xml", reset.getTypeByName("staff"));
		assertTrue(reset.getUrlByName("staff").endsWith("/emp.xml"));
		reset.setUrlByName("staff", "/elsewhere/emp.xml");
		assertEquals("/elsewhere/emp.xml", reset.getUrlByName("staff"));
		// minSalary defaults to 1000, and it is the only variable the mapping has.
		assertEquals("1000", reset.getAllParameters().get("minSalary"));
		assertEquals(Arrays.asList("minSalary"), reset.getAllParaNames());
		try {
			// A document whose root is flow is rejected as a mapping and throws XMLException.
			new MappingReset(new Document(new org.jdom.Element("flow")));
			fail();
		} catch (XMLException e) {
			assertEquals("不是正确的映射文件格式!", e.getMessage());
		}
	}
}

package xdbc.trans.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.XBusFlowConfiguration;
import xdbc.trans.XBusFlowParser;
import xdbc.trans.utils.XMLUtils;

/** Mapping steps (360, 362), their functions, value mappings and a jar function, run through the engine. */
public class MappingFlowTest {
	@Before
	public void bind() throws Exception {
		FlowTestSupport.bind();
	}

	/** The mapping leaves its output's namespaces in static lists that every later flow of this JVM would read. */
	@After
	public void forgetNamespaces() {
		XMLUtils.getNamespaceList().clear();
		XMLUtils.getSchemaLocationList().clear();
	}

	private static String run(String flow) throws Exception {
		return new OperationEngineXBUS(FlowTestSupport.flow(flow)).doOperation(100);
	}

	@Test
	public void mappingPutsAttributesConstantsAndNamespacesOnTheOutputTree() throws Exception {
		String result = run("mapping_ns.xmt");
		assertTrue(result, result.contains("<pp:p pid=\"1\" ><fullname >Ann</fullname><company >ACME</company></pp:p>"
				+ "<pp:p pid=\"2\" ><fullname >Bob</fullname><company >ACME</company></pp:p>"));
		assertTrue(result, result.contains("xmlns:pp=\"urn:people\"") && result.contains("schemaLocation=\"urn:people ../people.xsd"));
	}

	/** upper-case lists its node source before its context; the sum is taken in each order, the count over all. */
	@Test
	public void functionsTakeBothSourcesAndComputeInTheirContext() throws Exception {
		String result = run("functions.xmt");
		assertTrue(result, result.contains("<sales  ><sale ><who >ANN</who><total >3</total></sale>"
				+ "<sale ><who >BOB</who><total >5</total></sale><count >2</count></sales>"));
	}

	/** The output paths differ from the source paths; a key without a pair gives itself back. */
	@Test
	public void valueMappingFromConstantsLooksUpEachValue() throws Exception {
		String result = run("valuemap_const.xmt");
		assertTrue(result, result.contains("<p ><who >Ann</who><gender >female</gender></p><p ><who >Bob</who><gender >1</gender></p>"));
	}

	/** The output paths differ from the source paths and the transitions are not in pos order. */
	@Test
	public void valueMappingFromATableLooksUpEachValue() throws Exception {
		FlowTestSupport.loadSql("hr.sql");
		String result = run("valuemap_db.xmt");
		assertTrue(result, result.contains("<row ><who >Ann</who><gender >female</gender></row><row ><who >Bob</who><gender >male</gender></row>"));
	}

	/** Under an unlinked root, the row's attribute of, leaf count and element s are fed from outside its context, shop/item. */
	@Test
	public void columnsFedFromOutsideTheirContextReadTheSourceFromTheTop() throws Exception {
		String result = run("mapping_paths.xmt");
		assertTrue(result, result.contains("<row of=\"2\" ><no >1</no><count >2</count><s ><n >2</n></s></row>"));
	}

	/**
	 * demo.Fmt and demo.Low are compiled and jarred into a folder bound to "jars", outside the class path;
	 * several jar functions in one mapping each call their own class and method, one without parameters (with and without a context), one with two constants; a non-leaf fed by a jar output is left out.
	 */
	@Test
	public void jarFunctionFromTheBoundFolderIsInTheOnlyResult() throws Exception {
		File dir = Files.createTempDirectory("jars").toFile(), src = new File(dir, "Fmt.java"), classes = new File(dir, "classes");
		File low = new File(dir, "Low.java");
		Files.write(src.toPath(), "package demo; public class Fmt { public static String upper(String s) { return s.toUpperCase(); } public static String hi() { return \"hi\"; } public static String join(String a, String b) { return a + b; } }"
				.getBytes(StandardCharsets.UTF_8));
		Files.write(low.toPath(), "package demo; public class Low { public static String lower(String s) { return s.toLowerCase(); } }"
				.getBytes(StandardCharsets.UTF_8));
		classes.mkdir();
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath(), low.getPath()));
		File jarFile = new File(dir, "fmt.jar"), classFile = new File(classes, "demo/Fmt.class"), lowClass = new File(classes, "demo/Low.class");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarFile));
		jar.putNextEntry(new JarEntry("demo/Fmt.class"));
		jar.write(Files.readAllBytes(classFile.toPath()));
		jar.putNextEntry(new JarEntry("demo/Low.class"));
		jar.write(Files.readAllBytes(lowClass.toPath()));
		jar.close();
		for (File f : new File[] { dir, src, low, classes, classFile.getParentFile(), classFile, lowClass, jarFile })
			f.deleteOnExit();
		FlowTestSupport.bind("jars.folder", dir.getAbsolutePath());

		String flow = FlowTestSupport.flow("jarfunction.xmt");
		assertEquals(1, new XBusFlowParser(flow, new XBusFlowConfiguration()).makeXBusQueryExpression().parseToXQuery().size());
		String result = new OperationEngineXBUS(flow).doOperation(100);
		assertTrue(result, result.contains("<p ><shout >ANN</shout></p><p ><shout >BOB</shout></p><p ><shout >CID</shout></p>"));
		assertEquals("ANN,ann,hi,hi,AnnBob,BOB,bob,hi,hi,AnnBob,CID,cid,hi,hi,AnnBob", FlowTestSupport.values(run("jarfunctions.xmt"), "shout|whisper|hi|greet|pair"));
	}
}

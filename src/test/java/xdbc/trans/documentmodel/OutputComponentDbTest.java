/*
 * Tests the database output "toDb" of the mapping file documentmodel/export_db.xml. Before each
 * test the bindings are rewritten and hr.sql and export.sql are reloaded. The tests check the rows
 * written to staff_t, first with a result fed in by hand and then by a full MappingEngine run.
 */
package xdbc.trans.documentmodel;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import xdbc.trans.FlowTestSupport;
import xdbc.trans.documentmodel.function.MappingFileInfo;

public class OutputComponentDbTest {
	private MappingFileInfo info;

	@Before
	public void load() throws Exception {
		FlowTestSupport.bind();
		FlowTestSupport.loadSql("hr.sql");
		FlowTestSupport.loadSql("export.sql");
		info = new MappingFileInfo(FlowTestSupport.flow("documentmodel/export_db.xml"), true);
		// Temporary and output files go under target.
		info.setTempPath("target");
		info.setOutPutFilePath("target/");
	}

	@Test
	public void databaseOutputWritesTheRecordsOfItsResult() throws Exception {
		OutputComponent output = info.getOutputComponentByName("toDb");
		// the query wraps the input's data in temp_<input id>
		output.setKey2Result(output.getId(), "<allResult><temp_1>"
				+ FlowTestSupport.flow("data/emp.xml").replaceFirst("<\\?xml.*\\?>", "") + "</temp_1></allResult>");
		output.write2File();
		assertEquals("Ann,10;Bob,20;Cid,10", FlowTestSupport.rows("select name, dept from staff_t order by name"));
	}

	@Test
	public void mappingEngineHandsADatabaseOutputItsResult() throws Exception {
		// The engine run must leave the same staff_t rows as feeding the result by hand, which
		// shows the engine passes the output its result.
		MappingEngine.run(info);
		assertEquals("Ann,10;Bob,20;Cid,10", FlowTestSupport.rows("select name, dept from staff_t order by name"));
	}
}

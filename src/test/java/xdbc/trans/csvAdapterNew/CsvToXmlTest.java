/*
 * Tests the CSV adapter. ParseSchemaNew reads an adapter description: encoding, row, field and
 * text delimiters, header flag, nesting layers and typed fields. ParseFile splits a CSV stream
 * into rows, and CreateDataPart turns each row into indented record XML. Other tests check
 * formField schema inference, a failing stream, an unknown encoding name and empty input.
 */
package xdbc.trans.csvAdapterNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;

import org.junit.Test;

public class CsvToXmlTest {
	/**
	 * Shared adapter head: rows end at a line feed, fields are split on commas, double quotes
	 * delimit text, and no rows are skipped. Each test appends colName, isSubrecord, layer and the
	 * record.
	 */
	private static final String HEAD = "<adapter><encoding>UTF-8</encoding><rowFlag>{LF}</rowFlag><fieldFlag>,</fieldFlag>"
			+ "<textFlag>\"</textFlag><jumpRow>0</jumpRow>";

	private static String field(String name, String type) {
		return "<field><fieldName>" + name + "</fieldName><property name=\"type\">" + type + "</property></field>";
	}

	private static ParseFile file(FormParam fp, String csv) throws Exception {
		return new ParseFile(fp, new ByteArrayInputStream(csv.getBytes("UTF-8")));
	}

	/** Reads the rows after the header as XCSVInputExpression.createTempFile does. */
	private static String convert(String adapter, String csv, CreateDataPart part) throws Exception {
		ParseSchemaNew schema = new ParseSchemaNew();
		schema.loadSchema(adapter);
		FormParam fp = schema.getFormParam();
		ParseFile file = file(fp, csv);
		// When the adapter declares a header row, that row is read and dropped before the data
		// rows.
		if (fp.hasColName())
			file.readLine();
		StringBuilder out = new StringBuilder();
		ArrayList row;
		// readLine gives null at the end of the input, which ends the loop.
		while ((row = file.readLine()) != null)
			out.append(part.createDataXml(row));
		return out.toString();
	}

	@Test
	public void flatRecordsHaveTypedFields() throws Exception {
		String adapter = HEAD + "<colName>true</colName><isSubrecord>false</isSubrecord><layer>1</layer><record>"
				+ field("id", "integer") + field("price", "decimal") + field("ok", "boolean") + field("day", "date")
				+ field("note", "String") + "</record></adapter>";
		// "1,200" is quoted, so its comma stays inside one field, and the integer type drops it to
		// give 1200. The decimal 3.50 keeps its trailing zero, TRUE becomes true, and & is
		// escaped.
		String xml = convert(adapter, "id,price,ok,day,note\n\"1,200\",3.50,TRUE,2020-01-31,a&b\n", new CreateDataPart(adapter));
		assertEquals("   <record>\n      <id>1200</id>\n      <price>3.50</price>\n      <ok>true</ok>\n"
				+ "      <day>2020-01-31</day>\n      <note>a&amp;b</note>\n   </record>\n", xml);
	}

	@Test
	public void subrecordsNestUnderTheirRecord() throws Exception {
		String adapter = HEAD + "<colName>false</colName><isSubrecord>true</isSubrecord><layer>2</layer><record>"
				+ field("order", "String") + "<subrecord><subfield><subfieldName>item</subfieldName></subfield>"
				+ "<subfield><subfieldName>qty</subfieldName></subfield></subrecord></record></adapter>";
		CreateDataPart part = new CreateDataPart(adapter);
		// The first column is the layer: a 1 starts a record, and a 2 adds a subrecord1 under the
		// current one. A record is closed only when the next layer-1 row arrives, so the expected
		// text ends with B's record still open.
		String xml = convert(adapter, "1,A\n2,apple,5\n2,pear,7\n1,B\n", part);
		assertEquals("   <record>\n      <order>A</order>\n"
				+ "      <subrecord1>\n         <item>apple</item>\n         <qty>5</qty>\n"
				+ "      </subrecord1>\n      <subrecord1>\n         <item>pear</item>\n         <qty>7</qty>\n"
				+ "      </subrecord1>\n   </record>\n   <record>\n      <order>B</order>\n", xml);
		// After the last row, which is "1,B", the previous layer is 1. The maximum layer is the
		// adapter's layer, 2.
		assertEquals(1, part.getPreLayer());
		assertEquals(2, part.getMaxLayer());
	}

	@Test
	public void blankLinesOfANestedCsvAreSkipped() throws Exception {
		String adapter = HEAD + "<colName>false</colName><isSubrecord>true</isSubrecord><layer>2</layer><record>"
				+ field("order", "String") + "<subrecord><subfield><subfieldName>item</subfieldName></subfield></subrecord></record></adapter>";
		String csv = "1,A\n\n2,apple\n";
		// The empty line between the two rows adds no XML.
		assertEquals("   <record>\n      <order>A</order>\n      <subrecord1>\n         <item>apple</item>\n",
				convert(adapter, csv, new CreateDataPart(adapter)));
		FormParam fp = new FormParam();
		fp.setSubrecord(true);
		ParseFile file = file(fp, csv);
		// Schema inference over the same text also passes over the blank line and yields two
		// entries.
		file.formField();
		assertEquals(2, file.getAllSchema().size());
	}

	/**
	 * The IOException thrown by read surfaces as UncheckedIOException. The timeout fails the test
	 * if the parser keeps retrying the read instead.
	 */
	@Test(timeout = 10000, expected = UncheckedIOException.class)
	public void readErrorEndsTheParse() throws Exception {
		ParseFile file = new ParseFile(new FormParam(), new InputStream() {
			public int read() throws IOException {
				throw new IOException("device failed");
			}
		});
		file.formField();
	}

	@Test
	public void schemaIsInferredFromHeaderAndRows() throws Exception {
		FormParam fp = new FormParam();
		fp.setColName(true);
		// The header name "full name" contains a space.
		ParseFile file = file(fp, "id,full name\n1,Ann\n22,Bo\n");
		file.formField();
		ArrayList schema = file.getAllSchema();
		assertEquals(2, schema.size());
		Record id = (Record) schema.get(0), name = (Record) schema.get(1);
		assertEquals("id", id.getName());
		// Lengths come from the data rows only: id is 2 because of "22", and name is 3 because of
		// "Ann". The header "full name" is not counted.
		assertEquals(2, id.getLength());
		// The space in the header becomes an underscore in the field name.
		assertEquals("full_name", name.getName());
		assertEquals(3, name.getLength());
		assertEquals("String", name.getType());
	}

	@Test
	public void unknownEncodingAndEmptyFileAreHarmless() throws Exception {
		ParseSchemaNew schema = new ParseSchemaNew();
		// The encoding name is swapped for "Latin-9", yet the form parameters report UTF-8
		// afterwards, so the given name is not kept.
		String adapter = HEAD.replace("UTF-8", "Latin-9") + "<colName>true</colName><isSubrecord>true</isSubrecord>"
				+ "<layer>1</layer><record>" + field("id", "integer") + "</record></adapter>";
		schema.loadSchema(adapter);
		FormParam fp = schema.getFormParam();
		assertEquals("UTF-8", fp.getEncoding());
		ParseFile empty = file(fp, "");
		empty.formField();
		// An empty stream raises no error and infers no fields.
		assertTrue(empty.getAllSchema().isEmpty());
		// a header and no data row
		assertEquals("", new CreateDataPart(adapter).createDataXml(new ByteArrayInputStream("id\n".getBytes("UTF-8")), true));
	}
}

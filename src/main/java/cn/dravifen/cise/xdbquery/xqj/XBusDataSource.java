package cn.dravifen.cise.xdbquery.xqj;

import java.io.File;
import java.io.StringReader;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xquery.XQConnection;
import javax.xml.xquery.XQException;

import net.sf.saxon.CollectionURIResolver;
import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.xqj.SaxonXQDataSource;
import xdbc.trans.utils.XMLUtils;

/**
 * XQuery data source on Saxon's XQJ. collection("name:table:SQL") runs SQL on the JDBC
 * connection added under name and gives one element per row, named after table, with one child
 * element per column, named by its label; "name:table" reads the whole table. Only the first two
 * colons split the URI, so the SQL may hold more. doc() reads local files, also when their path
 * comes with extra leading slashes, as doc("///" + "/tmp/x.xml") does.
 */
public class XBusDataSource {
	/**
	 * Keyed by connection name, the first part of a collection URI. Adding a second connection
	 * with the same name replaces the first.
	 */
	private Hashtable<String, XQueryJdbcConnection> connections = new Hashtable<String, XQueryJdbcConnection>();
	private boolean mappingDisabled = false;

	public void setMappingDisabled(boolean mappingDisabled) {
		this.mappingDisabled = mappingDisabled;
	}

	public void addJdbcConnection(XQueryJdbcConnection connection) {
		connections.put(connection.getName(), connection);
	}

	public XQConnection getConnection() throws XQException {
		// Each call builds a new Configuration, so every XQConnection gets its own pair of
		// resolvers.
		Configuration config = new Configuration();
		config.setCollectionURIResolver(new JdbcCollectionResolver());
		// doc("///" + path): a path that starts with slashes is a local file, e.g. ////tmp/x.xml
		config.setURIResolver(new URIResolver() {
			public Source resolve(String href, String base) {
				// Returning null leaves every other href to Saxon's default resolution.
				if (!href.startsWith("//"))
					return null;
				// The leading run of slashes becomes one, so "////tmp/x.xml" is read as
				// "/tmp/x.xml".
				return new StreamSource(new File(href.replaceFirst("^/+", "/")));
			}
		});
		return new SaxonXQDataSource(config).getConnection();
	}

	private class JdbcCollectionResolver implements CollectionURIResolver {
		private static final long serialVersionUID = 1L;

		public SequenceIterator resolve(String href, String base, XPathContext context) throws XPathException {
			// A limit of 3 keeps later colons inside the SQL: "db:emp:select a::text from emp"
			// gives "db", "emp" and "select a::text from emp".
			String[] parts = href.split(":", 3);
			if (parts.length < 2)
				throw new XPathException("collection(\"" + href + "\"): expected name:table[:SQL]");
			XQueryJdbcConnection conn = connections.get(parts[0]);
			if (conn == null)
				throw new XPathException("collection(\"" + href + "\"): no connection named " + parts[0]);
			String table = parts[1];
			// rows are named after the table without its catalog or schema ("hr.emp", as the
			// document-model engine writes it, gives emp)
			String row = table.substring(table.lastIndexOf('.') + 1);
			String sql = parts.length == 3 ? parts[2] : "select * from " + table;
			StringBuilder xml = new StringBuilder("<rows>");
			try {
				Statement st = conn.getConnection().createStatement();
				try {
					ResultSet rs = st.executeQuery(sql);
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						xml.append('<').append(row).append('>');
						// Column labels are used as element names unchanged, so every label must
						// be a valid XML name.
						for (int i = 1; i <= md.getColumnCount(); i++) {
							String column = md.getColumnLabel(i);
							String value = rs.getString(i);
							// plain notation: a DECFLOAT column (Excel numbers) gives 1500 as 1.5E+3
							if (value != null && md.getColumnType(i) == Types.NUMERIC)
								value = rs.getBigDecimal(i).toPlainString();
							xml.append('<').append(column).append('>');
							// A null column still gives an empty element, so every row element
							// holds every column.
							if (value != null)
								xml.append(XMLUtils.removeAMPfromContent(value));
							xml.append("</").append(column).append('>');
						}
						xml.append("</").append(row).append('>');
					}
				} finally {
					st.close();
				}
			} catch (Exception e) {
				// Any JDBC or driver error comes out as an XPathException that names the
				// collection URI.
				throw new XPathException("collection(\"" + href + "\"): " + e.getMessage());
			}
			xml.append("</rows>");
			DocumentInfo doc = context.getConfiguration().buildDocument(
					new StreamSource(new StringReader(xml.toString())));
			// The first element child is <rows>. With no result rows it is <rows/>, so next()
			// still finds it and the collection is empty.
			NodeInfo rows = (NodeInfo) doc.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT)).next();
			return rows.iterateAxis(Axis.CHILD, NodeKindTest.makeNodeKindTest(Type.ELEMENT));
		}
	}
}

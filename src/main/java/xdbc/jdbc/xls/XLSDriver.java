/*
 * JDBC driver that DriverManager selects for URLs starting with jdbc:xdbc:xls:. connect ignores
 * the rest of the URL and asks XLSSchema.open for a new in-memory database built from the pending
 * workbook. The catalogname property is passed on only for use in error messages.
 */
package xdbc.jdbc.xls;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import xdbc.jdbc.xls.store.XLSSchema;

/**
 * JDBC driver for "jdbc:xdbc:xls:". A connection reads the workbook last handed to
 * XLSSchema.setInputStream (the property catalogname names it); loading the class registers it.
 */
public class XLSDriver implements Driver {
	static {
		try {
			DriverManager.registerDriver(new XLSDriver());
		} catch (SQLException e) {
			// A failed registration makes class loading fail instead of leaving the driver
			// unregistered.
			throw new ExceptionInInitializerError(e);
		}
	}

	public Connection connect(String url, Properties info) throws SQLException {
		// Returning null rather than throwing lets DriverManager go on to other drivers for
		// foreign URLs.
		if (!acceptsURL(url))
			return null;
		return XLSSchema.open(info.getProperty("catalogname"));
	}

	public boolean acceptsURL(String url) {
		return url != null && url.startsWith("jdbc:xdbc:xls:");
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}

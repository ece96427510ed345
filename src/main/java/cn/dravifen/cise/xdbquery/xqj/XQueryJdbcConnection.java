/*
 * Holds one named JDBC connection, which is either set directly with setJdbcConnection or opened
 * lazily by getConnection from the driver class, URL, user and password setters and then kept for
 * later calls. The name is the key that XBusDataSource.addJdbcConnection stores it under.
 */
package cn.dravifen.cise.xdbquery.xqj;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * A JDBC connection that XBusDataSource reads through collection("name:table:SQL"). It is either
 * handed in open, or opened on first use from its driver, URL, user and password.
 */
public class XQueryJdbcConnection {
	private String name;
	private Connection jdbcConnection;
	private String jdbcDriverClassName;
	private String jdbcUrl;
	private String user;
	private String password;

	public XQueryJdbcConnection(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setJdbcConnection(Connection jdbcConnection) {
		this.jdbcConnection = jdbcConnection;
	}

	public Connection getConnection() throws SQLException {
		// Opens only when no connection is held and a URL is set; with neither, it returns null.
		if (jdbcConnection == null && jdbcUrl != null) {
			try {
				// A null or empty driver name skips class loading, so DriverManager must already
				// know a driver for the URL.
				if (jdbcDriverClassName != null && jdbcDriverClassName.length() > 0)
					Class.forName(jdbcDriverClassName);
			} catch (ClassNotFoundException e) {
				throw new SQLException(e.getMessage(), e);
			}
			jdbcConnection = DriverManager.getConnection(jdbcUrl, user, password);
		}
		return jdbcConnection;
	}

	public void setJdbcDriverClassName(String jdbcDriverClassName) {
		this.jdbcDriverClassName = jdbcDriverClassName;
	}

	public void setJdbcUrl(String jdbcUrl) {
		this.jdbcUrl = jdbcUrl;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}

/*
 * Stand-in settings of the host platform's resource bindings (the real host cannot be had here).
 * A properties file, named by the system property "xbus.bindings" (default
 * "conf/bindings.properties"), maps each uuid to a resource:
 *   <uuid>.url, <uuid>.user, <uuid>.password           a database (Adapter.DB)
 *   <uuid>.folder                                       a file or folder (Connector.VFS)
 *   <uuid>.endpoint, <uuid>.namespace,
 *   <uuid>.operation, <uuid>.soapAction                 a SOAP operation (Adapter.WS)
 * The file is read again at every binding, so a run may change it.
 */
package com.actionsoft.cc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class Bindings {
	static String get(String uuid, String key, boolean required) throws CCException {
		String file = System.getProperty("xbus.bindings", "conf/bindings.properties");
		Properties props = new Properties();
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new CCException("cannot read the bindings file " + file + ": " + e.getMessage());
		}
		String value = props.getProperty(uuid + "." + key);
		if (value == null && required)
			throw new CCException("no binding " + uuid + "." + key + " in " + file);
		return value;
	}
}

/*
 * Stand-in for the host platform's Adapter (the real host cannot be had here). DB binds a uuid to
 * a JDBC database ("<uuid>.url", ".user", ".password"); WS binds it to a SOAP operation
 * ("<uuid>.endpoint", ".namespace", ".operation", optional ".soapAction") that invoke() calls
 * with SAAJ. See Bindings for the settings file.
 */
package com.actionsoft.cc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class Adapter {
	public static class DB {
		private final String url;
		private final String user;
		private final String password;

		private DB(String url, String user, String password) {
			this.url = url;
			this.user = user;
			this.password = password;
		}

		public static DB binding(String uuid) throws CCException {
			return new DB(Bindings.get(uuid, "url", true), Bindings.get(uuid, "user", false),
					Bindings.get(uuid, "password", false));
		}

		public Connection open() throws SQLException {
			return DriverManager.getConnection(url, user, password);
		}

		public static void close(Connection conn) throws SQLException {
			if (conn != null)
				conn.close();
		}
	}

	public static class WS {
		private final String endpoint;
		private final String namespace;
		private final String operation;
		private final String soapAction;

		private WS(String endpoint, String namespace, String operation, String soapAction) {
			this.endpoint = endpoint;
			this.namespace = namespace;
			this.operation = operation;
			this.soapAction = soapAction;
		}

		public static WS binding(String uuid) throws CCException {
			return new WS(Bindings.get(uuid, "endpoint", true), Bindings.get(uuid, "namespace", true),
					Bindings.get(uuid, "operation", true), Bindings.get(uuid, "soapAction", false));
		}

		public SOAPMessage invoke() throws SOAPException {
			return invoke(new Hashtable());
		}

		/**
		 * Sends the operation's element with one child per parameter and returns the answer.
		 */
		public SOAPMessage invoke(Hashtable params) throws SOAPException {
			SOAPMessage request = MessageFactory.newInstance().createMessage();
			SOAPElement op = request.getSOAPBody().addChildElement(new QName(namespace, operation, "ns"));
			for (Enumeration e = params.keys(); e.hasMoreElements();) {
				Object key = e.nextElement();
				op.addChildElement(new QName(namespace, key.toString(), "ns")).addTextNode(String.valueOf(params.get(key)));
			}
			request.getMimeHeaders().setHeader("SOAPAction", soapAction == null ? "" : soapAction);
			request.saveChanges();
			SOAPConnection conn = SOAPConnectionFactory.newInstance().createConnection();
			try {
				return conn.call(request, endpoint);
			} finally {
				conn.close();
			}
		}
	}
}

/*
 * Gates console output on the DEBUG flag: only information prints, and error forwards strings and
 * exception messages to it, while the other logging methods do nothing.
 */
package xdbc.trans.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Debug {
	public static boolean DEBUG = false;
	private Debug(){}

	public static void println(Object obj) {
	}
	public static void warning(Object obj) {

	}
	public static void error(Object obj) {

		if (obj instanceof String) information(obj);
		else if (obj instanceof Exception) information(((Exception) obj).getMessage());

	}
	public static void information(Object obj)
	 {
		if (DEBUG)System.out.println(obj);
	}
	public static void debug(Object obj) {
		if (obj instanceof String)
			;
		else if (obj instanceof Exception)
			;
	}

	/**
	 * Captures the printStackTrace output in a string, falling back to the message if that fails.
	 */
	private static String stackToString(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			return sw.toString();
		}
		catch (Exception e2) {
			return "(bad stack2string)" + e.getMessage();
		}
	}

}

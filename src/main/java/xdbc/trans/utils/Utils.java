/*
 * Prints a message to standard output, prefixed by the object's string form.
 */
package xdbc.trans.utils;

public class Utils {

	/**
	 * 输出信息
	 * 
	 * @param msg
	 */

	public static void log(Object obj, String msg) {

		System.out.println(obj + ":" + msg);
	}

}

package xdbc.trans.utils.xsd;

public class Equal {
	/**
	 * Null-safe equality: two nulls are equal.
	 */
	public static boolean equal(Object o1, Object o2) {
		// o1's equals decides, so with an asymmetric equals the argument order matters.
		return o1 == null ? o2 == null : o1.equals(o2);
	}
}

/*
 * Shared line separator and default encoding constants.
 */
package xdbc.trans.csvAdapterNew;

public class Const {
	public static final String CR = "\n"; // 换行
	public static final String ENCODING = "UTF-8"; // 默认编码
}

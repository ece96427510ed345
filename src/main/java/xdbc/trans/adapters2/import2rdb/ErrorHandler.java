/*
 * Recognises the option labels chosen for handling import errors. Each test returns true when the
 * message equals either the Chinese or the English label of its option.
 */
package xdbc.trans.adapters2.import2rdb;

public final class ErrorHandler {

	private static final String[] PRIMARY_KEY_SKIP = { "主键冲突, 略过记录",
			"Primary key conflicts, ignore and skip record" };
	private static final String[] PRIMARY_KEY_UPDATE = { "主键冲突, 更新记录",
			"Primary key conflicts, update record" };
	private static final String[] ERROR_OPTION_ABORT = { "出错！停止导入",
			"Error, Stop Import" };
	private static final String[] ERROR_OPTION_CONTINUE = { "忽略导入错误",
			"Ignore Import Error" };

	/**
	 * The comparison is exact and case-sensitive. A null message never matches, because equals is
	 * called on the stored label and not on the message.
	 */
	public static final boolean isSkip(String message) {
		for (int i = 0; i < PRIMARY_KEY_SKIP.length; i++) {
			if (PRIMARY_KEY_SKIP[i].equals(message)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isUpdate(String message) {
		for (int i = 0; i < PRIMARY_KEY_UPDATE.length; i++) {
			if (PRIMARY_KEY_UPDATE[i].equals(message)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isAbort(String message) {
		for (int i = 0; i < ERROR_OPTION_ABORT.length; i++) {
			if (ERROR_OPTION_ABORT[i].equals(message)) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isContinue(String message) {
		for (int i = 0; i < ERROR_OPTION_CONTINUE.length; i++) {
			if (ERROR_OPTION_CONTINUE[i].equals(message)) {
				return true;
			}
		}
		return false;
	}
}

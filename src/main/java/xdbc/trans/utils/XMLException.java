package xdbc.trans.utils;

/**
 * Checked exception of the engines, carrying a message or a cause.
 */
public class XMLException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMLException(String message) {
		super(message);
	}

	/**
	 * With only a cause, the message is the cause's toString, as Exception sets it.
	 */
	public XMLException(Throwable cause) {
		super(cause);
	}

}

/*
 * Checked exception whose four constructors pass an optional message and cause straight to
 * Exception.
 */
package xdbc.trans.utils;

public class InvokeException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvokeException() {
		super();
	}

	public InvokeException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvokeException(String message) {
		super(message);
	}

	public InvokeException(Throwable cause) {
		super(cause);
	}

}

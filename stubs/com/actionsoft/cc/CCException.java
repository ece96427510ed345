/*
 * Stand-in for the host platform's CCException (the real host cannot be had here): raised when a
 * uuid has no binding in the stand-in settings.
 */
package com.actionsoft.cc;

public class CCException extends Exception {
	private static final long serialVersionUID = 1L;

	public CCException(String message) {
		super(message);
	}
}

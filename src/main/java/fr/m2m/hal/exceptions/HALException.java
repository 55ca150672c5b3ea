/*
 * Base of every HAL exception; unchecked, so HAL calls declare none.
 */
package fr.m2m.hal.exceptions;

public class HALException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public HALException(String message) {
		super(message);
	}

	public HALException(Throwable cause) {
		super(cause);
	}

	public HALException(String message, Throwable cause) {
		super(message, cause);
	}

	protected HALException() {
		super();
	}
}

/*
 * An operation the firmware or platform does not support.
 */
package fr.m2m.hal.exceptions;

public class HALUnsupportedOperationException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALUnsupportedOperationException() {
		super();
	}

	public HALUnsupportedOperationException(String message) {
		super(message);
	}
}

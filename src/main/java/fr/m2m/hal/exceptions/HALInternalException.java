/*
 * Internal failure of the HAL: a file that cannot be read, a process that cannot start, a device call that fails.
 */
package fr.m2m.hal.exceptions;

public class HALInternalException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALInternalException(String message) {
		super(message);
	}

	public HALInternalException(String message, Throwable cause) {
		super(message, cause);
	}
}

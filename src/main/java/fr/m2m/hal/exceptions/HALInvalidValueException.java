/*
 * A value out of its accepted range.
 */
package fr.m2m.hal.exceptions;

public class HALInvalidValueException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALInvalidValueException(String message) {
		super(message);
	}

	public HALInvalidValueException(String name, double value) {
		super("Invalid value for " + name + ": " + value);
	}
}

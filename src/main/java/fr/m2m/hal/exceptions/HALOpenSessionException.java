/*
 * The device session could not be opened.
 */
package fr.m2m.hal.exceptions;

public class HALOpenSessionException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALOpenSessionException() {
		super("Fail to open session !");
	}
}

/*
 * The hardware EEPROM could not be read.
 */
package fr.m2m.hal.exceptions;

public class HALFlashAccessException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALFlashAccessException() {
		super("Fail to access flash !");
	}
}

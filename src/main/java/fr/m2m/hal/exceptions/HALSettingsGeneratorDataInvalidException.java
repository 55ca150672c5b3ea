/*
 * Settings that the settings generator cannot turn into firmware settings.
 */
package fr.m2m.hal.exceptions;

public class HALSettingsGeneratorDataInvalidException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALSettingsGeneratorDataInvalidException(String message) {
		super(message);
	}
}

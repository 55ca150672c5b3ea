/*
 * Failure to export the settings files; the message names the file.
 */
package fr.m2m.hal.exceptions;

public class HALExportSettingsException extends HALException {
	private static final long serialVersionUID = 1L;

	public HALExportSettingsException(String message, Throwable cause) {
		super(message, cause);
	}
}

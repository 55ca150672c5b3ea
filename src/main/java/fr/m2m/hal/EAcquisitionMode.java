/*
 * Acquisition modes a caller can start: visualization alone, with a lossless stream, or one of the
 * three recording modes.
 */
package fr.m2m.hal;

public enum EAcquisitionMode {
	VISUALIZATION,
	VISUALIZATION_WITH_LOSSLESS,
	RECORDING_PAUSED,
	RECORDING,
	RECORDING_SNAPSHOT;

	public boolean isRecordingMode() {
		return this == RECORDING_PAUSED || this == RECORDING || this == RECORDING_SNAPSHOT;
	}
}

/*
 * Calibration held in the device's EEPROM: the analog gain correction table, read once when the
 * firmware opens, then applied to requested gains and to the settings buffer.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;

public interface IHardwareEpromManager {

	boolean hasBeenRead();

	/** Reads the calibration; false when it cannot be read. */
	boolean read();

	double[] linearizeConvAnalogicGain(int convRChIdx, double analogicGain, double[] cacheResult);

	/** Writes the gain correction table into the settings; does nothing before a successful read. */
	void linearizePaAnalogicGain(IChunkDigitizationPASetter setter);
}

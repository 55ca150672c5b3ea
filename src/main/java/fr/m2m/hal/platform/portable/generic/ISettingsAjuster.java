/*
 * Adjusts settings values with the platform's own calibration before they are written to the
 * settings buffer. The spelling "Ajuster" is the one the callers use.
 */
package fr.m2m.hal.platform.portable.generic;

public interface ISettingsAjuster {

	/**
	 * Returns the gain to program on a conventional reception channel for the requested analog gain
	 * (dB); cacheResult is reused when it has length 1.
	 */
	double[] linearizeConvAnalogicGain(int convRChIdx, double analogicGain, double[] cacheResult);
}

/*
 * One point of a TCG (time corrected gain) curve.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITCGPoint {

	/** Time in µs. */
	double getTime();

	/** Gain in dB. */
	double getGain();
}

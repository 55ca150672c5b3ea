/*
 * Coder (encoder) used by the acquisition.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ICoder {

	/** Coder input, 0 to 4. */
	int getInputIndex();

	/** Steps per mm. */
	double getResolution();
}

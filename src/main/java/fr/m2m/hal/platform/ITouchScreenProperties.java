/*
 * Descriptor of the platform's touch screen.
 */
package fr.m2m.hal.platform;

public interface ITouchScreenProperties {

	boolean hasTestMode();

	boolean hasLinearizationMode();

	boolean hasCalibrationMode();

	boolean hasTouchScreen();
}

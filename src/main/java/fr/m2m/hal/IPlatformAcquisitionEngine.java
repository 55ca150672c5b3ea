/*
 * Acquisition engine of a portable platform: adds coders, hardware monitoring and buffer export.
 */
package fr.m2m.hal;

import java.io.File;

public interface IPlatformAcquisitionEngine extends IAcquisitionEngine {

	void exportAllBuffers(File rootFolder);

	void resetAllCoders();

	boolean resetCoder(int inputIndex);

	/**
	 * inputId selects the coder input. The example adds 5 to input 0.
	 */
	boolean incrementCoderValue(int inputId, int value);

	boolean decrementCoderValue(int inputId, int value);

	/**
	 * The example passes null for cacheResult and prints the array returned.
	 */
	int[] getCoderValues(int[] cacheResult);

	int getCoderValue(int inputId);

	void setCoderValue(int inputId, int value);

	/**
	 * The example sets five coder values in one call.
	 */
	void setCoderValues(int[] coders);

	void startHardwareMonitoring(File logDirectory, int refreshPeriod);

	boolean isHardwareMonitoringRunning();

	void stopHardwareMonitoring();
}

/*
 * Figures of a configured acquisition: frame sizes per stream, shots and PRF per salvo, trigger
 * durations and platform limits.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

public interface IAcquisitionInformation {

	int getDisplayFrameSize();

	/** Size of a lossless frame, in bytes. */
	int getFrameStreamingSize();

	int getStorageFrameSize();

	int getSalvoCount();

	int[] getShotCountPerSalvo();

	double[] getPrfShotUTMaxPerSalvo();

	double[] getProcessTriggerDuration();

	double[] getProcessTriggerDurationFromPRF();

	double getStorageSpeedMax();

	ITrigger getTrigger();

	double getPlatformPrfMin();
}

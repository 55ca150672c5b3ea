/*
 * Calibration of a transducer: balancing gain of each active channel.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITransducerCalibration {

	boolean isPhasedArray();

	Iterable<Integer> getActiveChannels();

	/** Balancing gain in dB. */
	double getBalancingGain(int channelIdx);
}

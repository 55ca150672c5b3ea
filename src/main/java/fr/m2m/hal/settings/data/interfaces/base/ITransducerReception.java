/*
 * Reception side of a transducer: sampling frequency and mapping of logical channels to physical
 * ones.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITransducerReception {

	/** Sampling frequency in MHz. */
	double getSamplingFrequency();

	boolean isPhasedArray();

	int getChannelMapping(int channel);
}

/*
 * Emission side of a transducer: pulse and mapping of logical channels to physical ones.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITransducerEmission {

	/** Pulse width in ns. */
	double getPulseWidth();

	/** Pulse tension in V. */
	double getPulseTension();

	boolean isPhasedArray();

	int getChannelMapping(int channel);
}

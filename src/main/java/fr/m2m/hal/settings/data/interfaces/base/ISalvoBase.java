/*
 * What every salvo (a sequence of timeslots sharing reception settings) has.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ISalvoBase {

	int getTimeslotCount();

	/** Sampling delay in µs. */
	double getSamplingDelay();

	/** Offset added to the sampling delay, in µs. */
	double getSamplingDelayOffset();

	/** Sampling depth in µs. */
	double getSamplingDepth();

	ITransducerReception getTransducerReception();

	/** Gains in dB. */
	double getAnalogicGainOnElementaryChannel();

	double getFirstNumericGainOnSum();

	double getSecondNumericGainOnSum();
}

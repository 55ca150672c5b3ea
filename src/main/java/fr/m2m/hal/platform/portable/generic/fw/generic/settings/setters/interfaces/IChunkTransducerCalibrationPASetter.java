/*
 * Settings of the phased-array transducer calibration: one balancing gain per channel.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

public interface IChunkTransducerCalibrationPASetter {
	/** Balancing gain of a channel, in dB. */
	void set_staticParam_cg_gain_channel_ch(int channelIdx, double balancingGain);
}

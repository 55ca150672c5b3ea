/*
 * What every timeslot (one shot of a salvo) has: active emission channels and their delays.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

public interface ITimeslotBase {

	Set<Integer> getEmissionActiveChannels();

	/** Emission delay of a logical channel, in µs. */
	double getEmissionDelay(int channelIdx);
}

/*
 * TFM timeslot built from public fields; emissionDelays holds the delay of each logical emission
 * channel (0 when absent).
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Mutable TFM timeslot whose getters return the public collections themselves, so changes made
 * through a returned set reach the timeslot.
 */
public class TimeslotTFM implements ITimeslotTFM {
	/**
	 * TreeSet keeps the channel indexes sorted and unique, so iteration runs in ascending channel
	 * order.
	 */
	public Set<Integer> emissionActiveChannels = new TreeSet<>();
	public Set<Integer> receptionActiveChannels = new TreeSet<>();
	public Map<Integer, Double> emissionDelays = new HashMap<>();
	public int emissionTofGridIndex;

	@Override
	public Set<Integer> getEmissionActiveChannels() {
		return this.emissionActiveChannels;
	}

	@Override
	public double getEmissionDelay(final int channelIdx) {
		// Any channel with no entry, active or not, reads as 0 µs. For example, with only {3=0.03}
		// stored, channel 5 gives 0.
		return this.emissionDelays.getOrDefault(channelIdx, 0.);
	}

	@Override
	public Set<Integer> getReceptionActiveChannels() {
		return this.receptionActiveChannels;
	}

	@Override
	public int getEmissionTofGridIndex() {
		return this.emissionTofGridIndex;
	}
}

/*
 * Emission transducer built from public fields; channelsMapping maps logical to physical channels.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Mutable emission transducer whose getters return the public fields as set; activeChannels keeps
 * channel indexes sorted through its TreeSet.
 */
public class TransducerEmission implements ITransducerEmission {
	public Set<Integer> activeChannels = new TreeSet<>();
	public Map<Integer, Integer> channelsMapping = new HashMap<>();
	public boolean isPhasedArray;
	/** V */
	public double pulseTension;
	/** ns */
	public double pulseWidth;

	@Override
	public double getPulseWidth() {
		return this.pulseWidth;
	}

	@Override
	public double getPulseTension() {
		return this.pulseTension;
	}

	@Override
	public boolean isPhasedArray() {
		return this.isPhasedArray;
	}

	@Override
	public int getChannelMapping(final int channel) {
		// Unboxes the mapped Integer, so a channel missing from channelsMapping throws
		// NullPointerException instead of returning a default.
		return this.channelsMapping.get(channel);
	}
}

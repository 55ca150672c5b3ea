/*
 * Reception transducer built from public fields; channelsMapping maps logical to physical channels.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Mutable reception transducer whose getters return the public fields as set. SalvoTFM.getDt
 * divides by samplingFrequency, so that field fixes the salvo's sampling step.
 */
public class TransducerReception implements ITransducerReception {
	/**
	 * Averaging stays off unless the caller changes this field.
	 */
	public EAverageMode averageMode = EAverageMode.DISABLED;
	public Set<Integer> activeChannels = new TreeSet<>();
	public Map<Integer, Integer> channelsMapping = new HashMap<>();
	public boolean isPhasedArray;
	/** MHz */
	public double samplingFrequency;
	public boolean tofd;

	@Override
	public double getSamplingFrequency() {
		return this.samplingFrequency;
	}

	@Override
	public boolean isPhasedArray() {
		return this.isPhasedArray;
	}

	@Override
	public int getChannelMapping(final int channel) {
		// Unboxes the mapped Integer, so a channel with no entry in channelsMapping throws
		// NullPointerException.
		return this.channelsMapping.get(channel);
	}
}

/*
 * Platform tools for the TFM firmwares: the PA channel limits of AGenericPlatformTools and the
 * sample count of a gate.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;

public class GekkoGenericFwTFMPlatformTools extends AGenericPlatformTools {

	public GekkoGenericFwTFMPlatformTools(final boolean isEmu, final int countOfPAChannelMax, final int countOfPAChannelReceptionMax, final int countOfPAChannelEmissionMax) {
		super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax);
	}

	/**
	 * Depth (µs) times frequency (MHz) over the decimation factor, truncated, then rounded up to
	 * even as the digitizer depth is.
	 */
	@Override
	public int computeGateSampleCount(final double samplingFrequency, final double gateDepth, final int gateDecimationFactor) {
		final int sampleCount = (int) (gateDepth * samplingFrequency / gateDecimationFactor);
		return sampleCount + (sampleCount & 0x1);
	}
}

/*
 * Platform tools for the ATFM firmware that pass the emulation flag and PA channel limits
 * unchanged to AGenericPlatformTools and refuse gate sample counting.
 */
package fr.m2m.hal.platform.portable.generic.fw.atfm.tools;

import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.AGenericPlatformTools;

public class GekkoGenericFwATFMPlatformTools extends AGenericPlatformTools {

	public GekkoGenericFwATFMPlatformTools(boolean isEmu, int countOfPAChannelMax, int countOfPAChannelReceptionMax,
			int countOfPAChannelEmissionMax) {
		super(isEmu, countOfPAChannelMax, countOfPAChannelReceptionMax, countOfPAChannelEmissionMax);
	}

	@Override
	public int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor) {
		throw new HALUnsupportedOperationException();
	}
}

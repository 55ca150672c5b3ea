/*
 * Tools of a platform for the selected firmware: native buffers and gate sizing.
 */
package fr.m2m.hal.platform;

import java.nio.ByteBuffer;

public interface IPlatformTools {

	ByteBuffer allocateBuffer(int capacity);

	void releaseBuffer(ByteBuffer buffer);

	int computeGateSampleCount(double samplingFrequency, double gateDepth, int gateDecimationFactor);
}

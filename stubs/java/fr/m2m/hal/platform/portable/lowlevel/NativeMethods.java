/*
 * Stand-in for the native library of the data provider: buffers are plain direct buffers, and the
 * timer period calls do nothing.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;

public final class NativeMethods {

	private NativeMethods() {
	}

	/** nativeMemory (true on hardware) makes no difference here. */
	public static ByteBuffer BufferAllocate(int capacity, boolean nativeMemory) {
		return ByteBuffer.allocateDirect(capacity);
	}

	public static void BufferRelease(ByteBuffer buffer) {
	}

	public static void PeriodBegin(int period) {
	}

	public static void PeriodEnd(int period) {
	}
}

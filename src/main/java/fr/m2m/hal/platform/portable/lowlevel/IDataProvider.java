/*
 * The native data provider: the device session, its firmware flash, settings, acquisition control,
 * the display, lossless and recording streams, the five coders and throughput monitoring.
 */
package fr.m2m.hal.platform.portable.lowlevel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public interface IDataProvider {

	enum EDPCSessionError {
		DPC_Session_NoError,
		DPC_Session_AlreadyOpened
	}

	int getFlashVersion(int slot);

	int getFlashTimestamp(int slot);

	/** jvmPid -1 on hardware; slot -1 for no specific slot; force reprograms the firmware. */
	EDPCSessionError openSession(int jvmPid, int slot, boolean force);

	boolean closeSession();

	boolean isSessionOpened();

	/** Sends the settings buffer and the TOF table (tof may be null with length 0). */
	boolean updateSettings(ByteBuffer settings, int offset, int length, ByteBuffer tof, int tofOffset, int tofLength);

	boolean startAcquisition();

	boolean stopAcquisition();

	boolean isAcquisitionStarted();

	boolean triggerAcquisition();

	boolean setAcquisitionPause(boolean pause);

	boolean isAcquisitionPaused();

	/** When enabled, coder decrements pause the acquisition and increments resume it. */
	boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

	boolean beginDisplay();

	boolean endDisplay();

	/** Asks for the next display frame to be written into frame; 0 on success. */
	int requestDisplay(ByteBuffer frame);

	/** Bytes of the requested frame once filled, 0 or -2 for no data, -1 on error, -3 fatal. */
	int checkDisplay();

	boolean beginStream(ByteBuffer ringBuffer);

	boolean endStream();

	/** Hands back consumedBytes of the ring; returns the bytes still readable, negative on error. */
	int updateStream(int consumedBytes);

	/** -1 after an overrun of the ring. */
	int checkStream();

	/** Opens the record file, limited to freeSpace bytes. */
	boolean openRecord(String path, long freeSpace);

	boolean beginRecord();

	boolean endRecord();

	boolean closeRecord();

	/** -3 when the record is full, -1 on a stream error. */
	int checkRecord();

	boolean resetStorageManager();

	/** Bit i of mask resets coder i. */
	boolean resetCoder(int mask);

	boolean startStopCoder(boolean start);

	boolean incrementCoder(int inputId, int value);

	boolean decrementCoder(int inputId, int value);

	/** Writes the five coder values as native-order ints from index 0. */
	boolean getCoderValues(ByteBuffer out);

	/** Sets coder i from the i-th native-order int when bit i of mask is set. */
	boolean setCoderValues(ByteBuffer values, int mask);

	/** Each monitor call fills six figures from index 0, as the hardware monitoring logs head them. */
	void monitorDisplay(FloatBuffer stats) throws IOException;

	void monitorStream(FloatBuffer stats) throws IOException;

	void monitorRecord(FloatBuffer stats) throws IOException;
}

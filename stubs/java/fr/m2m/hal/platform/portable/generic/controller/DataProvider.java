/*
 * Stand-in for the device behind the native data provider. One session at a time; flash slot i reads
 * from the system property hal.stub.flash ("slot:versionHex:timestampHex,...", read when asked; -1
 * for a slot not listed). While the acquisition is started and not paused, each checkDisplay,
 * updateStream or triggerAcquisition acquires one shot: the requested display frame gets the shot
 * counter (int at 0) then the settings id (short at 4; bytes 0-1 of the last settings, little-endian);
 * the lossless ring and the open, begun record each get one block of BLOCK_SIZE = 4096 bytes, all
 * holding the counter's low byte. Five coders; monitor figures come from bytes delivered and time.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;

public class DataProvider implements IDataProvider {

	private static final int BLOCK_SIZE = 4096;
	private static final int CODER_COUNT = 5;

	private boolean sessionOpened;
	/** Copies of the last settings and TOF table received. */
	private ByteBuffer settings;
	private ByteBuffer tof;
	private boolean started;
	private boolean paused;
	private boolean pauseFromCoder;
	private int shotCounter;

	/** Frame to fill at the next shot, and the size of a filled frame checkDisplay has not reported. */
	private ByteBuffer displayRequest;
	private int displayFilled;

	private ByteBuffer ring;
	private int ringWrite;
	/** Bytes written to the ring and not consumed yet. */
	private int ringAvailable;
	private boolean ringOverrun;

	private FileOutputStream record;
	private long recordMax;
	private long recordSize;
	private boolean recordBegun;
	/** checkRecord's answer: 0, -1 after a write error, -3 once full. */
	private int recordStatus;

	private final int[] coders = new int[CODER_COUNT];
	private final Stat displayStat = new Stat();
	private final Stat streamStat = new Stat();
	private final Stat recordStat = new Stat();

	private static int flash(int slot, int field) {
		for (String entry : System.getProperty("hal.stub.flash", "").split(",")) {
			String[] parts = entry.trim().split(":");
			if (parts.length == 3 && Integer.parseInt(parts[0].trim()) == slot) {
				return Integer.parseUnsignedInt(parts[field].trim(), 16);
			}
		}
		return -1;
	}

	@Override
	public int getFlashVersion(int slot) {
		return flash(slot, 1);
	}

	@Override
	public int getFlashTimestamp(int slot) {
		return flash(slot, 2);
	}

	@Override
	public EDPCSessionError openSession(int jvmPid, int slot, boolean force) {
		if (sessionOpened) {
			return EDPCSessionError.DPC_Session_AlreadyOpened;
		}
		sessionOpened = true;
		return EDPCSessionError.DPC_Session_NoError;
	}

	@Override
	public boolean closeSession() {
		boolean wasOpened = sessionOpened;
		sessionOpened = false;
		return wasOpened;
	}

	@Override
	public boolean isSessionOpened() {
		return sessionOpened;
	}

	private static ByteBuffer copy(ByteBuffer src, int offset, int length) {
		return src == null || length == 0 ? null : ByteBuffer.allocate(length).put(src.slice(offset, length));
	}

	@Override
	public boolean updateSettings(ByteBuffer settings, int offset, int length, ByteBuffer tof, int tofOffset, int tofLength) {
		this.settings = copy(settings, offset, length);
		this.tof = copy(tof, tofOffset, tofLength);
		return true;
	}

	@Override
	public boolean startAcquisition() {
		if (!sessionOpened) {
			return false;
		}
		started = true;
		displayStat.reset();
		streamStat.reset();
		recordStat.reset();
		return true;
	}

	@Override
	public boolean stopAcquisition() {
		started = false;
		return true;
	}

	@Override
	public boolean isAcquisitionStarted() {
		return started;
	}

	/** Acquires one shot; false when stopped or paused. */
	@Override
	public boolean triggerAcquisition() {
		if (!started || paused) {
			return false;
		}
		shotCounter++;
		if (displayRequest != null) {
			short settingsId = settings == null || settings.capacity() < 2 ? 0 : (short) ((settings.get(0) & 0xff) | (settings.get(1) & 0xff) << 8);
			displayRequest.putInt(0, shotCounter).putShort(4, settingsId);
			displayFilled = displayRequest.capacity();
			displayRequest = null;
			displayStat.add(displayFilled);
		}
		byte[] block = new byte[BLOCK_SIZE];
		Arrays.fill(block, (byte) shotCounter);
		if (ring != null && !ringOverrun) {
			if (ringAvailable + BLOCK_SIZE > ring.capacity()) {
				ringOverrun = true;
			} else {
				int first = Math.min(BLOCK_SIZE, ring.capacity() - ringWrite);
				ring.put(ringWrite, block, 0, first).put(0, block, first, BLOCK_SIZE - first);
				ringWrite = (ringWrite + BLOCK_SIZE) % ring.capacity();
				ringAvailable += BLOCK_SIZE;
				streamStat.add(BLOCK_SIZE);
			}
		}
		if (record != null && recordBegun && recordStatus == 0) {
			if (recordSize + BLOCK_SIZE > recordMax) {
				recordStatus = -3;
			} else {
				try {
					record.write(block);
					recordSize += BLOCK_SIZE;
					recordStat.add(BLOCK_SIZE);
				} catch (IOException e) {
					recordStatus = -1;
				}
			}
		}
		return true;
	}

	@Override
	public boolean setAcquisitionPause(boolean pause) {
		paused = pause;
		return true;
	}

	@Override
	public boolean isAcquisitionPaused() {
		return paused;
	}

	@Override
	public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable) {
		pauseFromCoder = enable;
		return true;
	}

	@Override
	public boolean beginDisplay() {
		displayRequest = null;
		displayFilled = 0;
		return true;
	}

	@Override
	public boolean endDisplay() {
		displayRequest = null;
		displayFilled = 0;
		return true;
	}

	@Override
	public int requestDisplay(ByteBuffer frame) {
		displayRequest = frame;
		return 0;
	}

	@Override
	public int checkDisplay() {
		triggerAcquisition();
		int filled = displayFilled;
		displayFilled = 0;
		return filled;
	}

	@Override
	public boolean beginStream(ByteBuffer ringBuffer) {
		ring = ringBuffer;
		ringWrite = 0;
		ringAvailable = 0;
		ringOverrun = false;
		return ring != null;
	}

	@Override
	public boolean endStream() {
		ring = null;
		ringAvailable = 0;
		return true;
	}

	@Override
	public int updateStream(int consumedBytes) {
		if (consumedBytes < 0 || consumedBytes > ringAvailable) {
			return -1;
		}
		ringAvailable -= consumedBytes;
		triggerAcquisition();
		return ringAvailable;
	}

	@Override
	public int checkStream() {
		return ringOverrun ? -1 : 0;
	}

	@Override
	public boolean openRecord(String path, long freeSpace) {
		if (record != null) {
			return false;
		}
		try {
			record = new FileOutputStream(path);
		} catch (IOException e) {
			return false;
		}
		recordMax = freeSpace;
		recordSize = 0;
		recordBegun = false;
		recordStatus = 0;
		return true;
	}

	@Override
	public boolean beginRecord() {
		recordBegun = record != null;
		return recordBegun;
	}

	@Override
	public boolean endRecord() {
		recordBegun = false;
		return true;
	}

	@Override
	public boolean closeRecord() {
		if (record == null) {
			return false;
		}
		recordBegun = false;
		try {
			record.close();
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			record = null;
		}
	}

	@Override
	public int checkRecord() {
		return recordStatus;
	}

	@Override
	public boolean resetStorageManager() {
		return true;
	}

	@Override
	public boolean resetCoder(int mask) {
		for (int i = 0; i < CODER_COUNT; i++) {
			if ((mask & (1 << i)) != 0) {
				coders[i] = 0;
			}
		}
		return true;
	}

	@Override
	public boolean startStopCoder(boolean start) {
		return true;
	}

	@Override
	public boolean incrementCoder(int inputId, int value) {
		if (inputId < 0 || inputId >= CODER_COUNT) {
			return false;
		}
		coders[inputId] += value;
		if (pauseFromCoder) {
			paused = false;
		}
		return true;
	}

	@Override
	public boolean decrementCoder(int inputId, int value) {
		if (inputId < 0 || inputId >= CODER_COUNT) {
			return false;
		}
		coders[inputId] -= value;
		if (pauseFromCoder) {
			paused = true;
		}
		return true;
	}

	@Override
	public boolean getCoderValues(ByteBuffer out) {
		if (out.capacity() < CODER_COUNT * 4) {
			return false;
		}
		ByteBuffer b = out.duplicate().order(ByteOrder.nativeOrder());
		for (int i = 0; i < CODER_COUNT; i++) {
			b.putInt(i * 4, coders[i]);
		}
		return true;
	}

	@Override
	public boolean setCoderValues(ByteBuffer values, int mask) {
		if (values.capacity() < CODER_COUNT * 4) {
			return false;
		}
		ByteBuffer b = values.duplicate().order(ByteOrder.nativeOrder());
		for (int i = 0; i < CODER_COUNT; i++) {
			if ((mask & (1 << i)) != 0) {
				coders[i] = b.getInt(i * 4);
			}
		}
		return true;
	}

	@Override
	public void monitorDisplay(FloatBuffer stats) {
		displayStat.monitor(stats);
	}

	@Override
	public void monitorStream(FloatBuffer stats) {
		streamStat.monitor(stats);
	}

	@Override
	public void monitorRecord(FloatBuffer stats) {
		recordStat.monitor(stats);
	}

	/** Bytes delivered to one stream; monitor runs on another thread. */
	private static final class Stat {
		private long bytes;
		private long lastBytes;
		private long startNs = System.nanoTime();
		private long lastNs = startNs;
		private float peak;

		synchronized void reset() {
			bytes = 0;
			lastBytes = 0;
			startNs = System.nanoTime();
			lastNs = startNs;
			peak = 0;
		}

		synchronized void add(int count) {
			bytes += count;
		}

		/** KiB/s since start and since the last call, their peaks, and 0 % missed or used. */
		synchronized void monitor(FloatBuffer out) {
			long now = System.nanoTime();
			float sinceStart = kibPerSecond(bytes, now - startNs);
			float sinceLast = kibPerSecond(bytes - lastBytes, now - lastNs);
			peak = Math.max(peak, sinceLast);
			lastBytes = bytes;
			lastNs = now;
			out.put(0, sinceStart).put(1, sinceLast).put(2, peak).put(3, sinceLast).put(4, 0).put(5, 0);
		}

		private static float kibPerSecond(long count, long ns) {
			return ns <= 0 ? 0 : (float) (count / 1024.0 / (ns / 1e9));
		}
	}
}

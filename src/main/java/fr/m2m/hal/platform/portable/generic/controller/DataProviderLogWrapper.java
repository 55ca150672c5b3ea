/*
 * Data provider that passes every call on to another one and logs each call changing the device's
 * state, with its arguments and result. Polling and data-flow calls pass silently.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Each method forwards to the wrapped provider with the same arguments and returns its result.
 * Only calls that change session, acquisition, display, stream, record or coder state are logged.
 */
public class DataProviderLogWrapper implements IDataProvider {

	private final IDataProvider dataProvider;

	/**
	 * The wrapped provider is stored as given. Every later call goes straight to it, so this
	 * wrapper keeps no state of its own.
	 */
	public DataProviderLogWrapper(IDataProvider dataProvider) {
		this.dataProvider = dataProvider;
	}

	/**
	 * The provider call is evaluated as an argument, so it always runs before the line is printed.
	 * If that call throws, nothing is logged. Returning the result unchanged lets each override
	 * wrap its call in a single expression.
	 */
	private static <T> T log(String call, T result) {
		LogSettings.printLn("[DataProvider] " + call + " -> " + result);
		return result;
	}

	/**
	 * Flash queries are plain reads and are forwarded without logging.
	 */
	@Override
	public int getFlashVersion(int slot) {
		return dataProvider.getFlashVersion(slot);
	}

	@Override
	public int getFlashTimestamp(int slot) {
		return dataProvider.getFlashTimestamp(slot);
	}

	@Override
	public EDPCSessionError openSession(int jvmPid, int slot, boolean force) {
		return log("openSession(" + jvmPid + ", " + slot + ", " + force + ")", dataProvider.openSession(jvmPid, slot, force));
	}

	@Override
	public boolean closeSession() {
		return log("closeSession()", dataProvider.closeSession());
	}

	@Override
	public boolean isSessionOpened() {
		return dataProvider.isSessionOpened();
	}

	@Override
	public boolean updateSettings(ByteBuffer settings, int offset, int length, ByteBuffer tof, int tofOffset, int tofLength) {
		// Only offsets and lengths are logged; the settings and TOF buffers are passed on but not
		// printed.
		return log("updateSettings(" + offset + ", " + length + ", " + tofOffset + ", " + tofLength + ")",
				dataProvider.updateSettings(settings, offset, length, tof, tofOffset, tofLength));
	}

	@Override
	public boolean startAcquisition() {
		return log("startAcquisition()", dataProvider.startAcquisition());
	}

	@Override
	public boolean stopAcquisition() {
		return log("stopAcquisition()", dataProvider.stopAcquisition());
	}

	@Override
	public boolean isAcquisitionStarted() {
		return dataProvider.isAcquisitionStarted();
	}

	@Override
	public boolean triggerAcquisition() {
		return log("triggerAcquisition()", dataProvider.triggerAcquisition());
	}

	@Override
	public boolean setAcquisitionPause(boolean pause) {
		return log("setAcquisitionPause(" + pause + ")", dataProvider.setAcquisitionPause(pause));
	}

	@Override
	public boolean isAcquisitionPaused() {
		return dataProvider.isAcquisitionPaused();
	}

	@Override
	public boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable) {
		return log("setAcquisitionPauseResumeFromCoderEnable(" + enable + ")", dataProvider.setAcquisitionPauseResumeFromCoderEnable(enable));
	}

	@Override
	public boolean beginDisplay() {
		return log("beginDisplay()", dataProvider.beginDisplay());
	}

	@Override
	public boolean endDisplay() {
		return log("endDisplay()", dataProvider.endDisplay());
	}

	@Override
	public int requestDisplay(ByteBuffer frame) {
		// requestDisplay and checkDisplay are called for every frame, so logging them would flood
		// the output.
		return dataProvider.requestDisplay(frame);
	}

	@Override
	public int checkDisplay() {
		return dataProvider.checkDisplay();
	}

	@Override
	public boolean beginStream(ByteBuffer ringBuffer) {
		// The ring buffer is printed through its toString, which shows its type, position, limit
		// and capacity rather than its contents.
		return log("beginStream(" + ringBuffer + ")", dataProvider.beginStream(ringBuffer));
	}

	@Override
	public boolean endStream() {
		return log("endStream()", dataProvider.endStream());
	}

	@Override
	public int updateStream(int consumedBytes) {
		// Stream progress updates are polled repeatedly and pass silently, like the other check
		// calls.
		return dataProvider.updateStream(consumedBytes);
	}

	@Override
	public int checkStream() {
		return dataProvider.checkStream();
	}

	@Override
	public boolean openRecord(String path, long freeSpace) {
		return log("openRecord(" + path + ", " + freeSpace + ")", dataProvider.openRecord(path, freeSpace));
	}

	@Override
	public boolean beginRecord() {
		return log("beginRecord()", dataProvider.beginRecord());
	}

	@Override
	public boolean endRecord() {
		return log("endRecord()", dataProvider.endRecord());
	}

	@Override
	public boolean closeRecord() {
		return log("closeRecord()", dataProvider.closeRecord());
	}

	@Override
	public int checkRecord() {
		return dataProvider.checkRecord();
	}

	@Override
	public boolean resetStorageManager() {
		return log("resetStorageManager()", dataProvider.resetStorageManager());
	}

	@Override
	public boolean resetCoder(int mask) {
		// The mask is printed in hex, so a mask of 5 is logged as "0x5".
		return log("resetCoder(0x" + Integer.toHexString(mask) + ")", dataProvider.resetCoder(mask));
	}

	@Override
	public boolean startStopCoder(boolean start) {
		return log("startStopCoder(" + start + ")", dataProvider.startStopCoder(start));
	}

	@Override
	public boolean incrementCoder(int inputId, int value) {
		return log("incrementCoder(" + inputId + ", " + value + ")", dataProvider.incrementCoder(inputId, value));
	}

	@Override
	public boolean decrementCoder(int inputId, int value) {
		return log("decrementCoder(" + inputId + ", " + value + ")", dataProvider.decrementCoder(inputId, value));
	}

	@Override
	public boolean getCoderValues(ByteBuffer out) {
		// Reading coder values does not change the device, so the call is forwarded without a log
		// line.
		return dataProvider.getCoderValues(out);
	}

	@Override
	public boolean setCoderValues(ByteBuffer values, int mask) {
		// Only the mask is logged, in hex; the values buffer is forwarded unprinted.
		return log("setCoderValues(0x" + Integer.toHexString(mask) + ")", dataProvider.setCoderValues(values, mask));
	}

	@Override
	public void monitorDisplay(FloatBuffer stats) throws IOException {
		// The monitor calls fill the caller's stats buffer and let the provider's IOException
		// propagate unchanged.
		dataProvider.monitorDisplay(stats);
	}

	@Override
	public void monitorStream(FloatBuffer stats) throws IOException {
		dataProvider.monitorStream(stats);
	}

	@Override
	public void monitorRecord(FloatBuffer stats) throws IOException {
		dataProvider.monitorRecord(stats);
	}
}

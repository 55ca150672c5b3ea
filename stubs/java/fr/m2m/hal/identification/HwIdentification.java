/*
 * Stand-in for the device's identification readout: each value is read when asked from a system
 * property, hal.hw.platformRevision, hal.hw.touchScreenRevision, hal.hw.cpuRevision and
 * hal.hw.osRevision (default 0), and hal.hw.calibrationDate (yyyy-MM-dd; absent: uncalibrated).
 */
package fr.m2m.hal.identification;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public final class HwIdentification {

	private static final HwIdentification INSTANCE = new HwIdentification();

	private HwIdentification() {
	}

	public static HwIdentification get() {
		return INSTANCE;
	}

	public int getPlatformRevision() {
		return Integer.getInteger("hal.hw.platformRevision", 0);
	}

	public int getTouchScreenRevision() {
		return Integer.getInteger("hal.hw.touchScreenRevision", 0);
	}

	public int getCPURevision() {
		return Integer.getInteger("hal.hw.cpuRevision", 0);
	}

	public int getOSRevision() {
		return Integer.getInteger("hal.hw.osRevision", 0);
	}

	public boolean isCalibrated() {
		return System.getProperty("hal.hw.calibrationDate") != null;
	}

	/** Midnight of the calibration day, local time; null when uncalibrated. */
	public Date getCalibrationDate() {
		String date = System.getProperty("hal.hw.calibrationDate");
		return date == null ? null : Date.from(LocalDate.parse(date).atStartOfDay(ZoneId.systemDefault()).toInstant());
	}
}

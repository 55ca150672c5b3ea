/*
 * Rules under the platform: FlashDescriptor.getSlot and the EEPROM manager on a gain CSV.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Tests two controller helpers without a platform. FlashDescriptor is fed by an anonymous service,
 * and the gain CSV that HardwareEpromManager reads is written into a temporary folder.
 */
class ControllerRulesTest {

	@Test
	void getSlotMatchesExactlyTheCategorySlot() {
		// slot s holds version 10 + s, timestamp 20 + s
		FlashDescriptor.IFlashDescriptorService service = new FlashDescriptor.IFlashDescriptorService() {
			public int getFlashVersion(int slot) {
				return 10 + slot;
			}

			public int getFlashTimestamp(int slot) {
				return 20 + slot;
			}
		};
		FlashDescriptor flash = new FlashDescriptor();
		// Loading with false reads the version and timestamp of each slot from the service, giving
		// slot 1 the values 11 and 21.
		flash.load(service, false);
		// getSlot returns the slot only when both the version and the timestamp match that slot's
		// values; a match in a different slot (slot 1 asked as 0) still gives -1.
		assertEquals(1, flash.getSlot(1, 11, 21));
		assertEquals(-1, flash.getSlot(1, 11, 22));
		assertEquals(-1, flash.getSlot(1, 12, 21));
		assertEquals(-1, flash.getSlot(0, 11, 21));
		// After a load with true, the same query that matched before returns -1.
		flash.load(service, true);
		assertEquals(-1, flash.getSlot(1, 11, 21));
	}

	private static HardwareEpromManager eeprom(File dir, String csv) throws IOException {
		File f = new File(dir, "gain.csv");
		Files.writeString(f.toPath(), csv);
		return new HardwareEpromManager(f);
	}

	@Test
	void readRefusesUnreadableOrInvalidCsv(@TempDir File dir) throws IOException {
		// A missing file makes read return false instead of throwing.
		assertFalse(new HardwareEpromManager(new File(dir, "none.csv")).read());
		// A text header line is accepted, but the non-numeric gain "ten" in a data row is not.
		assertFalse(eeprom(dir, "gain;correction\n0;0.1\nten;0.2\n").read());
		// A row with only one column is refused.
		assertFalse(eeprom(dir, "0;0.1\n10\n").read());
		// Gains must increase from row to row, so 10 followed by 0 is refused.
		assertFalse(eeprom(dir, "10;0.1\n0;0.2\n").read());
		// A header with no data rows is refused.
		assertFalse(eeprom(dir, "gain;correction\n").read());
	}

	@Test
	void linearizesBetweenRowsAndClampsAtEnds(@TempDir File dir) throws IOException {
		HardwareEpromManager m = eeprom(dir, "gain;correction\n0;1\n10;2\n20;-1\n");
		List<String> written = new ArrayList<>();
		IChunkDigitizationPASetter setter = new IChunkDigitizationPASetter() {
			public void set_staticParam_pulser_voltage_pa(double voltage) {
			}

			public void set_dynamicParam_pg_pulse_width_pa(int timeslotIdx, double pulseWidth) {
			}

			public void set_staticParam_gain_correction_pa(int index, double correction) {
				written.add(index + ":" + correction);
			}
		};
		// nothing written before read()
		m.linearizePaAnalogicGain(setter);
		assertEquals(List.of(), written);
		assertTrue(m.read());
		double[] cache = new double[1];
		// When a cache array is given, the result is written into it and that same array is
		// returned.
		assertSame(cache, m.linearizeConvAnalogicGain(0, 12.5, cache));
		// 12.5 lies a quarter of the way from the row for 10 (correction 2) to the row for 20
		// (correction -1), so the correction is 2 - 3 x 0.25 = 1.25 and the result is 12.5 + 1.25
		// = 13.75.
		assertEquals(13.75, cache[0], 1e-9);
		// Below the first row the correction is held at that row's 1, so -5 gives -4; a null cache
		// is accepted.
		assertEquals(-4, m.linearizeConvAnalogicGain(0, -5, null)[0], 1e-9);
		// Above the last row the correction is held at -1, so 30 gives 29; a longer cache receives
		// the value at index 0.
		assertEquals(29, m.linearizeConvAnalogicGain(0, 30, new double[2])[0], 1e-9);
		m.linearizePaAnalogicGain(setter);
		// Each CSV row produces one setter call, with its row index and its correction, in file
		// order.
		assertEquals(List.of("0:1.0", "1:2.0", "2:-1.0"), written);
	}
}

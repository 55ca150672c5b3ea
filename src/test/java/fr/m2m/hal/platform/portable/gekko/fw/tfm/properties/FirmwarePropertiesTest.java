/*
 * Firmware properties: GekkoFwTFMProperties and GenericFwATFMProperties loaded from the shipped
 * hal/Gekko folders and from written files (PropertiesHelper reads every value).
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.properties;

import static fr.m2m.hal.settings.data.interfaces.base.EStream.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.Fixtures;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.fw.atfm.properties.GenericFwATFMProperties;

import java.io.*;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FirmwarePropertiesTest {
	/**
	 * JUnit gives each test method a fresh folder and deletes it afterwards, so a file written by
	 * one test is never seen by another.
	 */
	@TempDir
	File tmp;

	/** Writes the key=value pairs to a file of tmp, on top of the shipped TFM file when base is set. */
	private File write(String name, boolean base, String... kv) throws IOException {
		// A Properties object that is never loaded starts empty, so a file written with base false
		// holds only the listed pairs.
		Properties p = new Properties();
		if (base) {
			// The shipped TFM file holds every key the TFM loader reads, so a test can override or
			// drop a single key and still get a file that otherwise loads.
			try (InputStream in = new FileInputStream(new File(Fixtures.HAL_ROOT, "Gekko/FWTFM/fw.properties"))) {
				p.load(in);
			}
		}
		// kv is read two entries at a time, so it must have an even length; a trailing key with no
		// value throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < kv.length; i += 2) {
			// A null value removes the key from the copy, which is how tfmErrors builds a file
			// without TFMTofCountMax.
			if (kv[i + 1] == null) {
				p.remove(kv[i]);
			} else {
				p.setProperty(kv[i], kv[i + 1]);
			}
		}
		File f = new File(tmp, name);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	@Test
	void platformLoadsShippedFiles() {
		PlatformGekko platform = Fixtures.platform(tmp, false);
		try {
			GekkoFwTFMProperties tfm = (GekkoFwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFM);
			assertEquals(0x1A03, tfm.getFwVersion());
			assertEquals(0x63A1B2C4, tfm.getFwTimestamp());
			assertEquals(List.of(0.25, 0.5, 1.0, 2.0), tfm.getTFMResolutionFactorList());
			assertEquals(4194304, tfm.getFrameSizeMax(STORAGE));
			// each firmware reads its own folder
			GekkoFwTFMProperties hr = (GekkoFwTFMProperties) platform.getFirmwareProperties(EnumFirmwareCategory.TFMHR);
			assertEquals(0x1A04, hr.getFwVersion());
			assertEquals(8192, hr.getTFMTofCountMax());
		} finally {
			// Disposing in finally releases the platform even when an assertion fails.
			platform.dispose();
		}
	}

	@Test
	void tfmWrittenFiles() throws IOException {
		GekkoFwTFMProperties p = new GekkoFwTFMProperties();
		// The factor list "0.5, 4" shows that a space after the comma is accepted and that an
		// integer entry comes back as the double 4.0.
		p.load(write("fw", true, "FrameSizeMaxDisplay", "1", "FrameSizeMaxLossless", "2", "FrameSizeMaxStorage", "3",
				"PAOffsetEmission_A", "7.5", "TFMResolutionFactorList", "0.5, 4"),
				write("auto", false, "VERSION", "1A", "TIMESTAMP", "FFFFFFFF"));
		// VERSION "1A" is parsed as hexadecimal: 1 x 16 + 10 = 26.
		assertEquals(26, p.getFwVersion());
		// FFFFFFFF is 2^32 - 1, which does not fit a signed int; the expected -1 shows that eight
		// hex digits wrap into the sign bit instead of being refused.
		assertEquals(-1, p.getFwTimestamp()); // 8 hexadecimal digits
		assertEquals(List.of(0.5, 4.0), p.getTFMResolutionFactorList());
		// FrameSizeMaxDisplay maps to DISPLAY_ON_REQUEST, FrameSizeMaxLossless to DISPLAY_LOSSLESS
		// and FrameSizeMaxStorage to STORAGE.
		assertArrayEquals(new int[] { 1, 2, 3 },
				new int[] { p.getFrameSizeMax(DISPLAY_ON_REQUEST), p.getFrameSizeMax(DISPLAY_LOSSLESS), p.getFrameSizeMax(STORAGE) });
		assertEquals(7.5, p.getPAOffsetEmission_A());
		// PAOffsetEmission_B is not overridden, so its 1.0 comes from the shipped base file.
		assertEquals(1.0, p.getPAOffsetEmission_B());
	}

	@Test
	void tfmErrors() throws IOException {
		// With no pairs given, this is an unchanged copy of the shipped file, so only the other
		// argument of each load below is at fault.
		File fw = write("fw", true);
		File auto = write("auto", false, "VERSION", "1A", "TIMESTAMP", "1");
		File none = new File(tmp, "none");
		GekkoFwTFMProperties p = new GekkoFwTFMProperties();
		// A missing firmware file raises HALInternalException, and its message carries the
		// absolute path of that file.
		assertTrue(assertThrows(HALInternalException.class, () -> p.load(none, auto)).getMessage().contains(none.getAbsolutePath()));
		assertThrows(HALInternalException.class, () -> p.load(fw, none));
		// a missing or malformed value names its key
		File noKey = write("noKey", true, "TFMTofCountMax", null);
		assertTrue(assertThrows(IllegalArgumentException.class, () -> p.load(noKey, auto)).getMessage().contains("TFMTofCountMax"));
		// "1G" is not hexadecimal because G is not a hex digit, so the exception names VERSION.
		File badHex = write("badHex", false, "VERSION", "1G", "TIMESTAMP", "1");
		assertTrue(assertThrows(IllegalArgumentException.class, () -> p.load(fw, badHex)).getMessage().contains("VERSION"));
	}

	@Test
	void atfmWrittenFiles() throws IOException {
		// The ATFM file is written from scratch, without the TFM base, so these keys are all the
		// ATFM loader needs.
		File fw = write("atfm", false, "FrameSizeMaxDisplay", "1", "FrameSizeMaxLossless", "2", "FrameSizeMaxStorage", "3",
				"DigitWindowMinCapacity", "16", "DigitWindowMaxCapacity", "1024", "ATFMAmplitudeMinValue", "0",
				"ATFMAmplitudeMaxValue", "65535", "ATFMAmplitudeRefValue", "32767", "PAPipeDelay", "1.2", "ATFMSampleCountMax", "4096");
		GenericFwATFMProperties p = new GenericFwATFMProperties();
		p.load(fw, new File(Fixtures.HAL_ROOT, "Gekko/FWTFM/fw_auto_generated.properties"));
		assertEquals(0x1A03, p.getFwVersion());
		assertEquals(0x63A1B2C4, p.getFwTimestamp());
		assertArrayEquals(new int[] { 1, 2, 3 },
				new int[] { p.getFrameSizeMax(DISPLAY_ON_REQUEST), p.getFrameSizeMax(DISPLAY_LOSSLESS), p.getFrameSizeMax(STORAGE) });
		assertEquals(4096, p.getATFMSampleCountMax());
		assertEquals(1.2, p.getPAPipeDelay());
		// Here the firmware file is the missing one, given first, while the existing file takes
		// the second place.
		assertThrows(HALInternalException.class, () -> p.load(new File(tmp, "none"), fw));
	}
}

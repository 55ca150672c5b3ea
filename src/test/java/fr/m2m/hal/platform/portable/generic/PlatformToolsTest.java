/*
 * Platform tools: aperture checks against the PA channel limits, frequency conversions, FIR band,
 * the constructor's limit check and gate sample counts (TFM computes them, ATFM refuses).
 */
package fr.m2m.hal.platform.portable.generic;

import static org.junit.jupiter.api.Assertions.*;

import fr.hcm.client.LocalHCMSystem;
import fr.m2m.hal.Fixtures;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.fw.atfm.tools.GekkoGenericFwATFMPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests the aperture and gate arithmetic of the TFM and ATFM platform tools. They are reached
 * either through a platform built on the 32-line multiplexer or constructed directly from a PA
 * channel count and the numbers of reception and emission lines.
 */
class PlatformToolsTest {

	@Test
	void selectedTfmToolsOn32LineMux(@TempDir File tmp) {
		// MUX_32_32 gives this platform 32 reception lines, which drives the channel sharing
		// checked below.
		PlatformGekko platform = new PlatformGekko(Fixtures.HAL_ROOT, tmp, EnumMuxUS.MUX_32_32, false, new LocalHCMSystem());
		try {
			platform.selectFirmware(EnumFirmwareCategory.TFM);
			AGenericPlatformTools tools = (AGenericPlatformTools) platform.getTools();
			// 32 reception lines: channels 3 and 35 share one
			assertFalse(tools.checkAperture(Set.of(3), Set.of(3, 35)));
			assertTrue(tools.checkAperture(Set.of(3), Set.of(3, 34)));
			// 10 x 2.5 / 1 = 25 samples, raised to the next even count, 26.
			assertEquals(26, tools.computeGateSampleCount(10, 2.5, 1)); // 25 rounded up to even
		} finally {
			platform.dispose();
		}
	}

	@Test
	void checkApertureRules() {
		// 64 PA channels, 64 reception lines, 32 emission lines
		AGenericPlatformTools tools = new GekkoGenericFwTFMPlatformTools(false, 64, 64, 32);
		// Channels 0 to 64 make 65 entries, one more than the 64 PA channels.
		Set<Integer> all = new HashSet<>();
		for (int c = 0; c < 65; c++) {
			all.add(c);
		}
		assertFalse(tools.checkAperture(Set.of(), Set.of(0)));
		assertFalse(tools.checkAperture(Set.of(0), Set.of()));
		assertFalse(tools.checkAperture(Set.of(0), all));
		assertFalse(tools.checkAperture(all, Set.of(0)));
		// With only 32 emission lines, channels 3 and 35 collide in emission; the same pair is
		// accepted in reception, which has 64 lines.
		assertFalse(tools.checkAperture(Set.of(3, 35), Set.of(0)));
		assertTrue(tools.checkAperture(Set.of(0), Set.of(3, 35)));
		// 64 with 24 lines is not a whole multiple
		assertThrows(HALInternalException.class, () -> new GekkoGenericFwTFMPlatformTools(false, 64, 24, 64));
		// ATFM applies the same divisibility check; here 24 is the emission line count.
		assertThrows(HALInternalException.class, () -> new GekkoGenericFwATFMPlatformTools(false, 64, 64, 24));
	}

	@Test
	void conversionsAndGates() {
		GekkoGenericFwTFMPlatformTools tools = new GekkoGenericFwTFMPlatformTools(false, 64, 64, 64);
		assertEquals(5.0, tools.computeCentralFrequency(100));
		assertEquals(125.0, tools.computePulseWidth(4));
		// The default FIR band for 5 runs from half of it to twice it.
		assertArrayEquals(new double[] { 2.5, 10 }, tools.computeDefaultFIRFreqMinMax(5));
		// 100 x 10.25 / 2 = 512.5; truncation gives 512, which is already even, so no rounding up
		// follows.
		assertEquals(512, tools.computeGateSampleCount(100, 10.25, 2)); // 512.5 truncated
		assertThrows(HALUnsupportedOperationException.class,
				() -> new GekkoGenericFwATFMPlatformTools(false, 64, 64, 64).computeGateSampleCount(100, 10, 1));
	}
}

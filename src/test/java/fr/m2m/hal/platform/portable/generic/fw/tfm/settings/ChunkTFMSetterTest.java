/*
 * ChunkTFMSetter rules on the shipped TFM field layout: DAC offset range and steps, DAC curve
 * rounding, clamping, end marker and refused arrays, RX channel wrap.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;

import java.io.File;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;

/**
 * Drives ChunkTFMSetter against a mapper built from the TFM folder's shipped settings.csv and
 * groups.csv, then reads the raw fields back to check how physical values are scaled, rounded,
 * clamped or refused.
 */
class ChunkTFMSetterTest {
	/**
	 * The 8-byte alignment matches the one used by read in TFMSettingsGeneratorTest, so both see
	 * the same field layout.
	 */
	final BufferMapperSupport m = new BufferMapperSupport(GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(new File(TFMSettingsGeneratorTest.FW, "settings.csv").getPath()), new GroupFileReader(new File(TFMSettingsGeneratorTest.FW, "groups.csv").getPath()).getGroups(), 8);
	/** Platform with 48 reception channels behind the multiplexer. */
	final IPlatformProperties props = (IPlatformProperties) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IPlatformProperties.class }, (o, method, a) -> 48);
	final ChunkTFMSetter setter = new ChunkTFMSetter(this.m, Tools.EPAType.PA_64, this.props);

	@Test
	void dacOffsetRangeAndSteps() {
		// The offset is stored in 0.1 dB steps from -25.6: -25.6 gives 0, and 25.5 gives (25.5 +
		// 25.6) / 0.1 = 511.
		this.setter.set_staticParam_dacd_offset(-25.6);
		assertEquals(0, this.m.getValue("dacd_offset", 0));
		this.setter.set_staticParam_dacd_offset(25.5);
		assertEquals(511, this.m.getValue("dacd_offset", 0));
		this.setter.set_staticParam_dacd_offset(-1.04); // 245.6 steps of 0.1 dB, rounded
		assertEquals(246, this.m.getValue("dacd_offset", 0));
		// Values below -25.6 or above 25.5 fall outside steps 0 to 511 and are refused; the check
		// at the end shows the last accepted value is kept.
		assertThrows(HALInvalidValueException.class, () -> this.setter.set_staticParam_dacd_offset(-25.7));
		assertThrows(HALInvalidValueException.class, () -> this.setter.set_staticParam_dacd_offset(25.6));
		assertEquals(246, this.m.getValue("dacd_offset", 0));
	}

	@Test
	void dacCurve() {
		// Writing a 3-point curve first lets the shorter curve below show its end marker replacing
		// the old third depth.
		this.setter.set_dac_curve(2, new double[] { 1, 2, 3 }, new double[] { 0, 0, 0 });
		// depths rounded half up; slopes x 20480 truncated, then clamped to 16 bits signed
		this.setter.set_dac_curve(2, new double[] { 1.5, 2.4 }, new double[] { 0.5, -2. });
		assertEquals(2, this.m.getValue("dac_curve_depth1", 2));
		assertEquals(2, this.m.getValue("dac_curve_depth2", 2));
		assertEquals(0xFFFF, this.m.getValue("dac_curve_depth3", 2)); // end marker
		// 0.5 x 20480 = 10240; -2 x 20480 = -40960, which is clamped to -32768.
		assertEquals(10240, this.m.getValue("dac_curve_slope1", 2));
		assertEquals(Short.MIN_VALUE, (short) this.m.getValue("dac_curve_slope2", 2));
		this.setter.set_dac_curve(2, new double[] { 7 }, new double[] { 2. });
		// 2 x 20480 = 40960 is clamped to 32767.
		assertEquals(Short.MAX_VALUE, this.m.getValue("dac_curve_slope1", 2));
		this.setter.set_dac_curve(2, new double[] { 9 }, new double[] { -0.00004 });
		// -0.00004 x 20480 = -0.8192, which truncates toward zero to 0.
		assertEquals(0, this.m.getValue("dac_curve_slope1", 2));
		// a full curve has no end marker slot
		this.setter.set_dac_curve(3, new double[] { 1, 2, 3, 4, 5, 6, 7, 8 }, new double[8]);
		// Eight points fill every depth slot, so no 0xFFFF marker is written.
		assertEquals(8, this.m.getValue("dac_curve_depth8", 3));
		// mismatched or too long arrays write nothing
		this.setter.set_dac_curve(4, new double[] { 1, 2 }, new double[] { 1 });
		this.setter.set_dac_curve(4, new double[9], new double[9]);
		// Timeslot 4 still reads its values from before both refused calls.
		assertEquals(0xFFFF, this.m.getValue("dac_curve_depth1", 4));
		assertEquals(0, this.m.getValue("dac_curve_slope1", 4));
	}

	@Test
	void rxChannelWrapsOnMuxReceptionCount() {
		// Two timeslots are enough for timeslot 1 to be written while timeslot 0 stays at 0.
		this.m.initialize(2);
		this.setter.set_dynamicParam_ftp_rx_activ_ch(1, 50, true); // 50 % 48 = 2
		this.setter.set_dynamicParam_ftp_tx_activ_ch(1, 50, true); // not wrapped: 50 = 3 x 16 + 2
		assertEquals(1 << 2, this.m.getValue("ftp_rx_activ_ch_0", 1));
		// The unwrapped word for channel 50 is left empty, which shows the reception write went
		// only to the wrapped channel 2.
		assertEquals(0, this.m.getValue("ftp_rx_activ_ch_3", 1));
		assertEquals(1 << 2, this.m.getValue("ftp_tx_activ_ch_3", 1));
		assertEquals(0, this.m.getValue("ftp_rx_activ_ch_0", 0));
	}
}

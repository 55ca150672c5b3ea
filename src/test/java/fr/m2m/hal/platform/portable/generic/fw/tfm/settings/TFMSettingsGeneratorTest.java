/*
 * TFM settings generator as the Gekko platform builds it: configure, partial updates, acquisition
 * information, export, and the TFM area split the pixel quantities rest on.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.Fixtures;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.controller.HardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMAreaPropertiesInternal;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.partial.*;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Checks the buffers that the TFM settings generator produces. A second mapper is built from the
 * shipped files to read the buffer back field by field, and a proxy IDataProvider captures what
 * updateSettings sends. Partial updates, acquisition sizes, exported files and the area split are
 * each checked with worked numbers.
 */
class TFMSettingsGeneratorTest {
	/**
	 * The same shipped folder is read by ChunkTFMSetterTest.
	 */
	static final File FW = new File(Fixtures.HAL_ROOT, "Gekko/FWTFM");
	/**
	 * The TOF tables hold this many points per channel, 2 bytes each, so a 64-channel table is 64
	 * x 4096 x 2 = 524288 bytes.
	 */
	static final int TOF_MAX = 4096;
	@TempDir
	File tmp;

	/**
	 * Each record component is named after an interface getter, so the generated accessor
	 * implements that getter.
	 */
	record Trig(ITrigger getTrigger, boolean isAcquisitionAutoStopped, ICoder getCoder) implements IPartialSettingsAcquisitionTrigger {
	}

	record Gain(int getSalvoIdx, double getAnalogicGainOnElementaryChannel, double getFirstNumericGainOnSum, double getSecondNumericGainOnSum) implements IPartialSettingsGain {
	}

	record Prf(int getSalvoIdx, double getPRF) implements IPartialSettingsPRF {
	}

	record Stream(int getSalvoIdx, EStream getStream, boolean isPixelDataEnabled, boolean isEchoDynXEnabled, boolean isEchoDynZEnabled, boolean isFMCEnabled) implements IPartialSettingsDataStreamEnabled {
	}

	record Emission(int getSalvoIdx, double getPulseTension, double getPulseWidth) implements IPartialSettingsTransducerEmission {
	}

	/**
	 * Obtains the generator from a platform with TFM selected, so it uses the platform's own
	 * properties and support.
	 */
	GekkoNormalFwTFMSettingsGenerator gen() {
		PlatformGekko p = Fixtures.platform(tmp, false);
		p.selectFirmware(EnumFirmwareCategory.TFM);
		return (GekkoNormalFwTFMSettingsGenerator) p.getSettingsGenerator();
	}

	/** The settings buffer read back through a mapper of the shipped files. */
	static BufferMapperSupport read(GekkoNormalFwTFMSettingsGenerator g, int timeslots) {
		// The mapper's field list and group sizes come from the same shipped CSVs; the capacity
		// check fails if the timeslot count passed in differs from the one the generator
		// configured.
		BufferMapperSupport m = new BufferMapperSupport(GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(new File(FW, "settings.csv").getPath()), new GroupFileReader(new File(FW, "groups.csv").getPath()).getGroups(), 8);
		m.initialize(timeslots);
		assertEquals(m.getBuffer().capacity(), g.getSetter().getBuff().capacity());
		// duplicate().clear() copies the whole generator buffer without moving that buffer's own
		// position or limit.
		m.getBuffer().put(g.getSetter().getBuff().duplicate().clear());
		return m;
	}

	static int[] perTimeslot(BufferMapperSupport m, String field, int timeslots) {
		int[] values = new int[timeslots];
		for (int t = 0; t < timeslots; t++) {
			values[t] = m.getValue(field, t);
		}
		return values;
	}

	/** Salvo 0: Fixtures.salvo(4); salvo 1: 2 timeslots, PRF 0.002, echo X on display, no lossless, storage nor FMC. */
	static FullSettingsDataGeneric two() {
		SalvoTFM b = Fixtures.salvo(2);
		b.prf = 0.002;
		b.isEchoDynXEnabled[EStream.DISPLAY_ON_REQUEST.ordinal()] = true;
		b.isPixelDataEnabled[EStream.DISPLAY_LOSSLESS.ordinal()] = false;
		b.isPixelDataEnabled[EStream.STORAGE.ordinal()] = false;
		b.isFMCEnabled = false;
		return Fixtures.settings(Fixtures.salvo(4), b);
	}

	@Test
	void configureFillsBufferAndTofThenUpdateSendsThem() {
		Object[] sent = new Object[6];
		// Every call made on the provider copies its first six arguments into sent and returns
		// true, so sent keeps only the last call; the call must take at least six arguments.
		IDataProvider dp = (IDataProvider) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IDataProvider.class }, (o, m, a) -> {
			System.arraycopy(a, 0, sent, 0, 6);
			return true;
		});
		PlatformGekko p = Fixtures.platform(tmp, false);
		// The support is built directly so that the capturing provider replaces the platform's own
		// one.
		GekkoNormalFwTFMSupport support = new GekkoNormalFwTFMSupport(FW, p, dp, p.getProperties(), false, new HardwareEpromManager(new File(Fixtures.HAL_ROOT, "Gekko/Calibration/gainPA.csv")));
		GekkoNormalFwTFMSettingsGenerator g = (GekkoNormalFwTFMSettingsGenerator) support.getSettingsGenerator();
		g.configure(Fixtures.settings(Fixtures.salvo(4)));
		BufferMapperSupport m = read(g, 4);
		assertEquals(100, m.getValue("sq_digit_delay", 3)); // 1 µs x 100 MHz
		assertEquals(100, m.getValue("ftp_digit_delay", 3));
		assertEquals(100000, m.getValue("sq_prf_value", 3)); // 0.001 MHz: 1 ms in 10 ns ticks
		// Timeslot 2 fires channel 2, so bit 2 is set in the first 16-channel word, and the same
		// holds for emission TOF activation.
		assertEquals(1 << 2, m.getValue("pg_activ_ch_0", 2));
		assertEquals(1 << 2, m.getValue("ftp_tx_activ_ch_0", 2));
		// All 16 reception channels of the first word are summed, while the next word stays empty.
		assertEquals(0xFFFF, m.getValue("sum_active_ch_0", 2));
		assertEquals(0, m.getValue("sum_active_ch_1", 2));
		assertEquals(0xFFFF, m.getValue("ftp_rx_activ_ch_0", 2));
		// The index 3 x 64 + 3 selects timeslot 3, channel 3 in the 64-entry per-timeslot table;
		// 0.03 µs in 0.01 µs steps is 3.
		assertEquals(3, m.getValue("loisRetardEmission_pa", 3 * 64 + 3)); // 0.03 µs
		assertEquals(4, m.getValue("pixel_qty_x_a1", 0));
		assertEquals(16, m.getValue("pixel_qty_z_a2", 0));
		assertEquals(0, m.getValue("pixel_qty_z_b1", 0));
		assertEquals(256, m.getValue("pixel_qty_ab2", 0));
		// Emission and reception TOF are identical here, so no separate reception table follows;
		// compare exportWritesSettingsAndTofFiles.
		assertEquals(0, m.getValue("offset_ftp_tofr_tab", 0));
		// TCG: offset 2 dB, one segment of 10 µs / 0.01 µs, slope (20 - 2) / 1000
		assertEquals(1, m.getValue("dacd_e", 0));
		// (2 + 25.6) / 0.1 = 276, the same step rule that ChunkTFMSetterTest checks.
		assertEquals(276, m.getValue("dacd_offset", 0));
		assertEquals(1000, m.getValue("dac_curve_depth1", 0));
		// 18 / 1000 x 20480 = 368.64, truncated to 368.
		assertEquals(368, m.getValue("dac_curve_slope1", 0));
		// FMC: raw full-depth gate 0 to storage
		assertEquals(1, m.getValue("sum_vm", 0));
		assertEquals(15, m.getValue("vm_aperture", 3));
		assertEquals(1000, m.getValue("w_width", 3 * 4));
		// storage: header 70, FMC 22 + 4 x (20 + 16 x (18 + 1000 x 2 + 2)), shot 22 + 26 + 1024 + 2
		assertEquals(70, m.getValue("addr_fmc_storage", 0));
		// 4 x (20 + 16 x 2020) = 129360, plus 22 gives 129382.
		assertEquals(129382, m.getValue("size_fmc_storage", 0));
		assertEquals(70 + 129382, m.getValue("addr_shot_storage", 0));
		assertEquals(1074, m.getValue("size_shot_storage", 0));
		assertEquals(130536, m.getValue("size_frame_storage", 0));
		assertEquals(2, m.getValue("fb_storage_block_select", 0));

		g.updateSettings(7);
		ByteBuffer settings = (ByteBuffer) sent[0];
		assertSame(g.getSetter().getBuff(), settings);
		// The settings id passed to updateSettings is written into the first little-endian short
		// of the buffer that is sent.
		assertEquals(7, settings.order(ByteOrder.LITTLE_ENDIAN).getShort(0));
		assertEquals(settings.capacity(), sent[2]);
		ByteBuffer tof = ((ByteBuffer) sent[3]).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(64 * TOF_MAX * 2, sent[5]);
		// Byte offsets into the table are (channel x TOF_MAX + point) x 2.
		assertEquals(305, tof.getShort((3 * TOF_MAX + 5) * 2)); // channel 3, point 5
		assertEquals(0, tof.getShort((3 * TOF_MAX + 16) * 2));
	}

	@Test
	void configureTwoSalvoesPlacesTheSecondAfterTheFirst() {
		GekkoNormalFwTFMSettingsGenerator g = gen();
		g.configure(two());
		BufferMapperSupport m = read(g, 6);
		// Salvo 1 starts at timeslot 4, and its PRF of 0.002 halves the 100000 ticks of salvo 0 to
		// 50000.
		assertEquals(100000, m.getValue("sq_prf_value", 3));
		assertEquals(50000, m.getValue("sq_prf_value", 4));
		assertEquals(1 << 3, m.getValue("pg_activ_ch_0", 3));
		// Timeslot 5 is the second timeslot of salvo 1, so it fires channel 1; channel numbering
		// restarts with each salvo.
		assertEquals(1 << 1, m.getValue("pg_activ_ch_0", 5));
		assertEquals(4, m.getValue("indice_time_slot_max_rafale", 1));
		// stream flags per timeslot, display | lossless << 4 | storage << 8
		int[] flags = new int[6];
		for (int t = 0; t < 6; t++) {
			flags[t] = m.getValue("fb_display_tfm_select", t) | m.getValue("fb_lossless_tfm_select", t) << 4 | m.getValue("fb_storage_tfm_select", t) << 8;
		}
		// Salvo 0 selects all three streams; salvo 1, with lossless and storage turned off, keeps
		// only a display value of 3, which differs from salvo 0's 1 after echo X is enabled.
		assertArrayEquals(new int[] { 0x111, 0x111, 0x111, 0x111, 0x003, 0x003 }, flags);
		assertArrayEquals(new int[] { 1, 1, 1, 1, 0, 0 }, perTimeslot(m, "gate_number_storage", 6)); // FMC gates of salvo 0 only
	}

	@Test
	void configureEmptyAndRefused() {
		GekkoNormalFwTFMSettingsGenerator g = gen();
		// Empty settings still produce one salvo, which is read back with two timeslots.
		g.configure(Fixtures.settings());
		BufferMapperSupport m = read(g, 2); // the header-only salvo
		assertEquals(1, m.getValue("rafales_actives_qty", 0));
		assertEquals(50000, m.getValue("sq_prf_value", 1));
		assertEquals(64, m.getValue("pixel_qty_ab2", 0));
		assertEquals(20, m.getValue("pulser_voltage_pa", 0));

		SalvoTFM conv = Fixtures.salvo(2);
		((TransducerReception) conv.transducerReception).isPhasedArray = false;
		assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> g.configure(Fixtures.settings(conv)));
		class Conventional extends SalvoTFM implements ISalvo {
			Conventional() {
				super(1);
			}
		}
		assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> g.configure(Fixtures.settings(new Conventional())));
		SalvoTFM grid = Fixtures.salvo(2);
		grid.pixelYCount = 12;
		// A pixel Y count of 12 fails with HALInternalException rather than a settings data error.
		assertThrows(HALInternalException.class, () -> g.configure(Fixtures.settings(grid)));
	}

	@Test
	void partialUpdates() {
		GekkoNormalFwTFMSettingsGenerator g = gen();
		FullSettingsDataGeneric data = two();
		g.configure(data);
		Fixtures.Trigger trigger = new Fixtures.Trigger(true, 0.5);
		// The trigger step of 0.5 becomes 500 µm, and the coder resolution of 20 becomes 20000.
		g.configurePartial(List.of(new Trig(trigger, true, new Fixtures.Coder(2, 20.)), new Gain(1, 5., 1.5, -1.), new Prf(1, 0.004),
				new Stream(0, EStream.STORAGE, false, false, false, false), new Emission(0, 80., 50.)));
		BufferMapperSupport m = read(g, 6);
		assertEquals(1, m.getValue("trigger_on_coder", 0));
		assertEquals(500, m.getValue("trigger_step", 0)); // µm
		assertEquals(1, m.getValue("auto_stop", 0));
		assertEquals(2, m.getValue("coder_input", 0));
		assertEquals(20000, m.getValue("coder_resolution", 0));
		// gain and PRF on salvo 1 only: timeslots 4 and 5
		assertEquals(100, m.getValue("daca_offset", 3));
		// Gain 5 in 0.1 steps gives 50 on salvo 1 only, while timeslot 3 of salvo 0 keeps 100; 1.5
		// and -1 scaled by 10 give 15 and -10.
		assertEquals(50, m.getValue("daca_offset", 4));
		assertEquals(15, m.getValue("dg_gain_value", 5));
		assertEquals(-10, (short) m.getValue("dg_gain_ajust_value", 5));
		assertEquals(100000, m.getValue("sq_prf_value", 3));
		// PRF 0.004 halves 50000 to 25000.
		assertEquals(25000, m.getValue("sq_prf_value", 5));
		// storage off for salvo 0 and no FMC left: blocks recomputed from the merged settings
		assertEquals(0, m.getValue("sum_vm", 0));
		assertEquals(0, m.getValue("size_fmc_storage", 0));
		assertEquals(0, m.getValue("fb_storage_block_select", 0));
		assertEquals(80, m.getValue("size_frame_storage", 0));
		// emission of salvo 0 merged: highest tension, its own pulse widths
		assertEquals(80, m.getValue("pulser_voltage_pa", 0));
		assertEquals(50, m.getValue("pg_pulse_width_pa", 3));
		// Timeslot 4 belongs to salvo 1, whose pulse width is untouched by an emission update
		// aimed at salvo 0.
		assertEquals(100, m.getValue("pg_pulse_width_pa", 4));
		IAcquisitionInformation info = g.getAcquisitionInformation();
		assertEquals(80, info.getStorageFrameSize());
		assertSame(trigger, info.getTrigger());
		assertEquals(0.001, ((SalvoTFM) data.salvoes.get(0)).prf); // caller's data unchanged
		// FMC on for salvo 1: its gates land on its own timeslots 4 and 5
		g.configurePartial(new Stream(1, EStream.STORAGE, false, false, false, true));
		assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1 }, perTimeslot(read(g, 6), "gate_number_storage", 6));

		// A partial interface that no branch handles is refused as invalid data.
		assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> g.configurePartial(new IPartialSettingsGates() {
		}));
		assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> g.configurePartial(new IPartialSettingsGeneratorData() {
		}));
	}

	@Test
	void acquisitionInformationDecimatesBoostedSalvoOnce() {
		GekkoNormalFwTFMSettingsGenerator g = gen();
		SalvoTFM boosted = Fixtures.salvo(8);
		boosted.isBoostEnabled = true;
		SalvoTFM plain = Fixtures.salvo(4);
		plain.samplingDelay = 4.;
		FullSettingsDataGeneric data = Fixtures.settings(boosted, plain);
		g.configure(data);
		read(g, 6); // 8 / 4 + 4 timeslots configured
		// The stored information and the one recomputed from the data must agree.
		for (IAcquisitionInformation info : new IAcquisitionInformation[] { g.getAcquisitionInformation(), g.getAcquisitionInformation(data) }) {
			// The boosted salvo's 8 timeslots count as 8 / 4 = 2 shots, while the plain salvo
			// keeps its 4.
			assertArrayEquals(new int[] { 2, 4 }, info.getShotCountPerSalvo());
			// header 70 + shot 22 + 2 x (26 + 1024 + 2) + CRC 4 + end 2 = 2202, aligned to 2208
			assertEquals(2208, info.getDisplayFrameSize());
			assertEquals(2208, info.getFrameStreamingSize());
			// FMC block: 22 + 6 timeslots x 32340
			assertEquals(70 + 2126 + 22 + 6 * 32340 + 6, info.getStorageFrameSize());
			assertArrayEquals(new double[] { 1e6 / 22, 1e6 / 28 }, info.getPrfShotUTMaxPerSalvo(), 1e-9);
			// µs: 2 or 4 sequences of (delay + depth + pixels) samples and TOF transfer, fixed allowances
			assertEquals(47.4 * 8 / 7 * 5 / 9 / 0.7 * 1.02, info.getProcessTriggerDuration()[0], 1e-9);
			assertEquals(96.68 * 5 / 9 / 0.65 * 1.02, info.getProcessTriggerDuration()[1], 1e-9);
			assertEquals(4040.68 * 5 / 9 / 0.65 * 1.02, info.getProcessTriggerDurationFromPRF()[1], 1e-9);
			assertSame(data.trigger, info.getTrigger());
		}
	}

	@Test
	void exportWritesSettingsAndTofFiles() throws Exception {
		GekkoNormalFwTFMSettingsGenerator g = gen();
		// emission and reception TOF differ: reception table (5000 + index) after the emission one
		SalvoTFM salvo = Fixtures.salvo(4);
		salvo.isTOFERIdentical = false;
		((TimeslotTFM) salvo.timeslots[2]).emissionTofGridIndex = 9;
		// The buffer is twice the fixture table: the first half copies it, and the second half
		// becomes the reception table, filled with 5000 plus each value's index in that half,
		// given the 256 shorts that the -256 assumes.
		ByteBuffer civaTof = ByteBuffer.allocate(2 * salvo.tof.capacity()).order(ByteOrder.LITTLE_ENDIAN).put(salvo.tof);
		while (civaTof.hasRemaining()) {
			civaTof.putShort((short) (5000 + civaTof.position() / 2 - 256));
		}
		// rewind puts the position back at 0 so configure reads both halves from the start.
		salvo.tof = civaTof.rewind();
		g.configure(Fixtures.settings(salvo));
		BufferMapperSupport m = read(g, 4);
		// The reception table starts right after the 524288-byte emission table.
		assertEquals(64 * TOF_MAX * 2, m.getValue("offset_ftp_tofr_tab", 0));
		// With separate tables, the TX word carries the timeslot's TOF grid index 9 instead of its
		// channel 2.
		assertEquals(1 << 9, m.getValue("ftp_tx_activ_ch_0", 2)); // the timeslot's TOF grid index
		g.exportSettings(tmp);
		byte[] expected = new byte[g.getSetter().getBuff().capacity()];
		g.getSetter().getBuff().duplicate().clear().get(expected);
		// The exported settings file is a byte-for-byte copy of the buffer.
		assertArrayEquals(expected, Files.readAllBytes(new File(tmp, "HAL_Settings.bin").toPath()));
		ByteBuffer tof = ByteBuffer.wrap(Files.readAllBytes(new File(tmp, "HAL_TfmTof.bin").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The file holds both tables: 2 x 524288 bytes.
		assertEquals(2 * 64 * TOF_MAX * 2, tof.capacity());
		assertEquals(1502, tof.getShort((15 * TOF_MAX + 2) * 2));
		assertEquals(5018, tof.getShort(((64 + 1) * TOF_MAX + 2) * 2)); // reception channel 1, point 2
		List<String> civa = Files.readAllLines(new File(tmp, "HAL_TfmTofCiva.csv").toPath());
		assertEquals(32, civa.size());
		assertEquals("100;101;102;103;104;105;106;107;108;109;110;111;112;113;114;115", civa.get(1));
		List<String> fw = Files.readAllLines(new File(tmp, "HAL_TfmTofFw.csv").toPath());
		// 64 emission rows followed by 64 reception rows; row 65 is reception channel 1, which
		// starts at 5000 + 16.
		assertEquals(128, fw.size());
		assertTrue(fw.get(65).startsWith("5016;5017;5018;"));
		assertEquals(TOF_MAX, fw.get(1).split(";").length);
	}

	@Test
	void tfmAreaSplitAndRefusal() {
		// 10 x 5 TOF points, 32 at most per area: 3 whole rows in A, 2 in B
		ITFMAreaPropertiesInternal a = AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(10, 5, 32);
		assertArrayEquals(new int[] { 10, 40, 3, 12, 2, 8, 5, 20 }, new int[] { a.getTofX(), a.getPixelX(), a.getTofZa(), a.getPixelZa(), a.getTofZb(), a.getPixelZb(), a.getTofZ(), a.getPixelZ() });
		// 8 x 4 = 32 fits entirely in A, leaving B empty.
		assertEquals(0, AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(8, 4, 32).getTofZb());
		assertEquals(4, AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(8, 8, 32).getTofZb()); // 2 x 32: accepted
		// 7 rows of 10 would need 3 in A, 3 in B and one left over, so the split is refused.
		assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(10, 7, 32));
	}
}

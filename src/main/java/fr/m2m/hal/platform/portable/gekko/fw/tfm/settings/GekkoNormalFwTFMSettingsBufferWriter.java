/*
 * Settings buffer writer of the normal Gekko TFM firmwares: each setter writes the like-named
 * field of settings.csv. Samples: µs x MHz rounded half up; PRF: period in 10 ns ticks; emission
 * delays: 10 ns ticks; gains: signed 0.1 dB steps; pulse width: ns; voltage: V; sampling
 * frequency: MHz; trigger step: µm; coder resolution: steps per m; coder speed: µm/s.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.ChunkTFMSetter;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.IGenericFwTFMSettingsBufferWriter;

import java.nio.ByteBuffer;

/**
 * Each setter converts its value to the firmware unit and writes it by field name through the
 * mapper. Gains are written as signed values, everything else as unsigned. Per-timeslot fields use
 * the timeslot index, and grouped fields use the flat index from subIndex. getBuff returns the
 * mapper's buffer that these writes fill.
 */
public class GekkoNormalFwTFMSettingsBufferWriter extends ChunkTFMSetter implements IGenericFwTFMSettingsBufferWriter {
	/** Emission delays per timeslot (group "N*64") and gates per timeslot (group "N*4"). */
	private static final int CHANNEL_COUNT = 64;
	/**
	 * Gate 3 of timeslot 2 lands at element 2 * 4 + 3 = 11 of its group.
	 */
	private static final int GATE_COUNT = 4;

	/**
	 * The same mapper is also passed to the base. Every write here and getBuff go through it.
	 */
	private final BufferMapperSupport mapper;

	/** The firmware properties are not used: none of these fields depends on them. */
	public GekkoNormalFwTFMSettingsBufferWriter(final BufferMapperSupport mapper, final IGekkoFwTFMProperties fwProperties, final IPlatformProperties platformProperties) {
		// PA_64 is also the layout passed to the per-channel bit-field setters below.
		super(mapper, Tools.EPAType.PA_64, platformProperties);
		this.mapper = mapper;
	}

	/** Rounds half up; out-of-range values saturate (and then fail the field's range check). */
	private static int round(final double value) {
		// Examples: 2.5 gives 3, 2.4 gives 2, -2.5 gives -2 and -2.6 gives -3. A NaN casts to 0.
		return (int) Math.floor(value + 0.5);
	}

	private void set(final String field, final int index, final int value) {
		// The index selects the element within the field's group; single-valued fields use 0.
		this.mapper.setUnsignedValue(field, index, value);
	}

	private void set(final String field, final boolean value) {
		// A boolean is written as 1 or 0 to element 0.
		this.mapper.setUnsignedValue(field, 0, value ? 1 : 0);
	}

	private void setGain(final String field, final int index, final double gain) {
		// The gain is written in signed 0.1 dB steps. For example, 12.34 dB gives 123, and -0.05
		// dB gives floor(0) = 0.
		this.mapper.setSignedValue(field, index, round(gain * 10));
	}

	/** Index of a (timeslot, sub-element) pair in a group of "N*count" elements. */
	private static int subIndex(final int timeslotIdx, final int idx, final int count) {
		// Rejects a sub-index outside 0 to count-1, so a channel or gate cannot land in the next
		// timeslot's elements. timeslotIdx itself is not checked here. Example: channel 5 of
		// timeslot 2 gives 2 * 64 + 5 = 133.
		if (idx < 0 || idx >= count) {
			throw new HALInternalException("Index " + idx + " out of range 0.." + (count - 1) + " !");
		}
		return timeslotIdx * count + idx;
	}

	@Override
	public ByteBuffer getBuff() {
		return this.mapper.getBuffer();
	}

	@Override
	public void initializeWithDefaultValues(final int timeslotCount) {
		this.mapper.initialize(timeslotCount);
	}

	@Override
	public void setBoostEnabled(final boolean enabled) {
		this.set("boost_e", enabled);
	}

	@Override
	public void set_staticParam_settings_id(final short settingsId) {
		// The mask stops sign extension: short -1 is written as 65535, and 42 stays 42.
		this.set("settings_id", 0, settingsId & 0xFFFF);
	}

	@Override
	public void set_staticParam_settings_version(final int version) {
		this.set("settings_version", 0, version);
	}

	@Override
	public void set_staticParam_sq_time_slot_number(final int timeslotCount) {
		this.set("sq_time_slot_number", 0, timeslotCount);
	}

	@Override
	public void set_staticParam_rafales_actives_qty(final int salvoCount) {
		this.set("rafales_actives_qty", 0, salvoCount);
	}

	@Override
	public void set_staticParam_gl_sampling_pa(final double samplingFrequency) {
		// The frequency is written in whole MHz: 100.0 gives 100, and 62.5 gives 63.
		this.set("gl_sampling_pa", 0, round(samplingFrequency));
	}

	@Override
	public void set_staticParam_iir_e(final boolean enabled) {
		this.set("iir_e", enabled);
	}

	/** Salvo number n (from 1) is element n-1 of the per-salvo group. */
	@Override
	public void set_staticParam_indice_time_slot_max_rafale(final int salvoNumber, final int timeslotOffset) {
		// salvoNumber starts at 1. Passing 0 would address element -1.
		this.set("indice_time_slot_max_rafale", salvoNumber - 1, timeslotOffset);
	}

	@Override
	public void set_staticParam_sum_vm(final boolean enabled) {
		this.set("sum_vm", enabled);
	}

	/** Bit 0: max block, bit 1: shot block. */
	@Override
	public void set_staticParam_fb_storage_block_select(final boolean maxBlock, final boolean shotBlock) {
		// maxBlock alone gives 1, shotBlock alone gives 2, and both give 3.
		this.set("fb_storage_block_select", 0, (maxBlock ? 1 : 0) | (shotBlock ? 2 : 0));
	}

	@Override
	public void set_staticParam_size_frame_storage(final int size) {
		this.set("size_frame_storage", 0, size);
	}

	@Override
	public void set_staticParam_size_fmc_storage(final int size) {
		this.set("size_fmc_storage", 0, size);
	}

	@Override
	public void set_staticParam_addr_fmc_storage(final int address) {
		this.set("addr_fmc_storage", 0, address);
	}

	@Override
	public void set_staticParam_addr_shot_storage(final int address) {
		this.set("addr_shot_storage", 0, address);
	}

	@Override
	public void set_staticParam_size_shot_storage(final int size) {
		this.set("size_shot_storage", 0, size);
	}

	@Override
	public void set_staticParam_addr_max_storage(final int address) {
		this.set("addr_max_storage", 0, address);
	}

	@Override
	public void set_staticParam_size_max_storage(final int size) {
		this.set("size_max_storage", 0, size);
	}

	@Override
	public void set_dynamicParam_sq_digit_depth(final int timeslotIdx, final int depthSamples) {
		this.set("sq_digit_depth", timeslotIdx, depthSamples);
	}

	/** PRF in MHz to a period in 10 ns ticks: 0.002 MHz gives 50000. */
	@Override
	public void set_dynamicParam_sq_prf_value(final int timeslotIdx, final double prf) {
		// A PRF of 0.001 gives 100000. A PRF of 0 gives an infinite quotient, which saturates to
		// Integer.MAX_VALUE.
		this.set("sq_prf_value", timeslotIdx, round(100.0 / prf));
	}

	@Override
	public void set_dynamicParam_pa_pipe_delay(final int timeslotIdx, final double pipeDelay, final double samplingFrequency) {
		// The delay is converted to samples as µs x MHz: 0.5 x 100 gives 50.
		this.set("pa_pipe_delay", timeslotIdx, round(pipeDelay * samplingFrequency));
	}

	@Override
	public void set_dynamicParam_pg_pulse_width_pa(final int timeslotIdx, final double pulseWidth) {
		this.set("pg_pulse_width_pa", timeslotIdx, round(pulseWidth));
	}

	@Override
	public void set_dynamicParam_pg_activ_ch(final int timeslotIdx, final int channel, final boolean active) {
		// Sets or clears one channel's bit in the timeslot's bit field, using the PA_64 layout.
		Tools.set_dynamicParam_bitField(this.mapper, Tools.EPAType.PA_64, "pg_activ_ch", timeslotIdx, channel, active);
	}

	@Override
	public void set_dynamicParam_sum_active_ch(final int timeslotIdx, final int channel, final boolean active) {
		Tools.set_dynamicParam_bitField(this.mapper, Tools.EPAType.PA_64, "sum_active_ch", timeslotIdx, channel, active);
	}

	@Override
	public void set_dynamicParam_loisRetardEmission_pa(final int timeslotIdx, final int channel, final double delay) {
		// A delay in µs becomes 10 ns ticks: 0.123 gives 12.3, which rounds to 12. The channel
		// must be between 0 and 63.
		this.set("loisRetardEmission_pa", subIndex(timeslotIdx, channel, CHANNEL_COUNT), round(delay * 100));
	}

	@Override
	public void set_dynamicParam_sum_aperture(final int timeslotIdx, final int aperture) {
		this.set("sum_aperture", timeslotIdx, aperture);
	}

	@Override
	public void set_dynamicParam_sq_digit_delay(final int timeslotIdx, final double delay, final double samplingFrequency) {
		// 1 µs at 100 MHz gives 100 samples.
		this.set("sq_digit_delay", timeslotIdx, round(delay * samplingFrequency));
	}

	@Override
	public void set_dynamicParam_daca_offset(final int timeslotIdx, final double gain) {
		// This and the two gain setters below store signed 0.1 dB steps, so -3.0 dB gives -30.
		this.setGain("daca_offset", timeslotIdx, gain);
	}

	@Override
	public void set_dynamicParam_dg_gain_value(final int timeslotIdx, final double gain) {
		this.setGain("dg_gain_value", timeslotIdx, gain);
	}

	@Override
	public void set_dynamicParam_dg_gain_ajust_value(final int timeslotIdx, final double gain) {
		this.setGain("dg_gain_ajust_value", timeslotIdx, gain);
	}

	@Override
	public void set_dynamicParam_vm_aperture(final int timeslotIdx, final int aperture) {
		this.set("vm_aperture", timeslotIdx, aperture);
	}

	@Override
	public void set_dynamicParam_gate_number_display(final int timeslotIdx, final int gateCount) {
		this.set("gate_number_display", timeslotIdx, gateCount);
	}

	@Override
	public void set_dynamicParam_gate_number_stream(final int timeslotIdx, final int gateCount) {
		this.set("gate_number_stream", timeslotIdx, gateCount);
	}

	@Override
	public void set_dynamicParam_gate_number_storage(final int timeslotIdx, final int gateCount) {
		this.set("gate_number_storage", timeslotIdx, gateCount);
	}

	@Override
	public void set_dynamicParam_fb_display_gate_select(final int timeslotIdx, final int flags) {
		this.set("fb_display_gate_select", timeslotIdx, flags);
	}

	@Override
	public void set_dynamicParam_fb_lossless_gate_select(final int timeslotIdx, final int flags) {
		this.set("fb_lossless_gate_select", timeslotIdx, flags);
	}

	@Override
	public void set_dynamicParam_fb_storage_gate_select(final int timeslotIdx, final int flags) {
		this.set("fb_storage_gate_select", timeslotIdx, flags);
	}

	@Override
	public void set_dynamicParam_w_id(final int timeslotIdx, final int gateHwId, final int gateSwId) {
		// The element is addressed by the hardware gate index; the value written is the software
		// gate id.
		this.set("w_id", subIndex(timeslotIdx, gateHwId, GATE_COUNT), gateSwId);
	}

	/** Bit 0: first flag, bit 1: second flag. */
	@Override
	public void set_dynamicParam_w_mode(final int timeslotIdx, final int gateHwId, final boolean mode0, final boolean mode1) {
		// mode0 alone gives 1, mode1 alone gives 2, and both give 3.
		this.set("w_mode", subIndex(timeslotIdx, gateHwId, GATE_COUNT), (mode0 ? 1 : 0) | (mode1 ? 2 : 0));
	}

	@Override
	public void set_dynamicParam_w_dec_factor(final int timeslotIdx, final int gateHwId, final int factor) {
		this.set("w_dec_factor", subIndex(timeslotIdx, gateHwId, GATE_COUNT), factor);
	}

	@Override
	public void set_dynamicParam_w_start_depth(final int timeslotIdx, final int gateHwId, final int startDepth) {
		this.set("w_start_depth", subIndex(timeslotIdx, gateHwId, GATE_COUNT), startDepth);
	}

	@Override
	public void set_dynamicParam_w_width(final int timeslotIdx, final int gateHwId, final int sampleCount) {
		this.set("w_width", subIndex(timeslotIdx, gateHwId, GATE_COUNT), sampleCount);
	}

	@Override
	public void set_dynamicParam_w_result_width(final int timeslotIdx, final int gateHwId, final int sampleCount) {
		this.set("w_result_width", subIndex(timeslotIdx, gateHwId, GATE_COUNT), sampleCount);
	}

	@Override
	public void set_staticParam_pulser_voltage_pa(final double voltage) {
		// 49.6 V gives 50.
		this.set("pulser_voltage_pa", 0, round(voltage));
	}

	@Override
	public void set_staticParam_gain_correction_pa(final int index, final double correction) {
		// The index is passed unchanged to the mapper; the correction is stored in signed 0.1 dB
		// steps.
		this.setGain("gain_correction_pa", index, correction);
	}

	@Override
	public void set_staticParam_cg_gain_channel_ch(final int channelIdx, final double balancingGain) {
		this.setGain("cg_gain_channel_ch", channelIdx, balancingGain);
	}

	@Override
	public void set_staticParam_trigger_on_coder(final boolean onCoder) {
		this.set("trigger_on_coder", onCoder);
	}

	@Override
	public void set_staticParam_trigger_step(final double step) {
		// The step is multiplied by 1000 to reach µm: 0.5 gives 500.
		this.set("trigger_step", 0, round(step * 1000));
	}

	@Override
	public void set_staticParam_auto_stop(final boolean autoStopped) {
		this.set("auto_stop", autoStopped);
	}

	@Override
	public void set_staticParam_coder_input(final int inputIndex) {
		this.set("coder_input", 0, inputIndex);
	}

	@Override
	public void set_staticParam_coder_resolution(final double resolution) {
		// The resolution is multiplied by 1000 to reach steps per m: 10 gives 10000.
		this.set("coder_resolution", 0, round(resolution * 1000));
	}

	@Override
	public void set_staticParam_coder_simu_e(final boolean enabled) {
		this.set("coder_simu_e", enabled);
	}

	@Override
	public void set_staticParam_coder_simu_speed(final double speed) {
		// The speed is multiplied by 1000 to reach µm/s: 2.5 gives 2500.
		this.set("coder_simu_speed", 0, round(speed * 1000));
	}
}

/*
 * Everything the TFM settings generator writes into the settings buffer: the TFM chunk, the PA
 * digitization, the transducer calibration, the standard (trigger and coder) fields, and the
 * sequencer, gain, channel, storage block and gate fields below.
 * Units: delays in µs, sampling frequencies in MHz, PRF in MHz, gains in dB.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkStandardSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;

import java.nio.ByteBuffer;

/**
 * A single object receives every field the TFM settings generator writes. It combines the four
 * chunk setters with the buffer-wide fields declared here.
 */
public interface IGenericFwTFMSettingsBufferWriter extends IChunkTFMSetter, IChunkDigitizationPASetter, IChunkTransducerCalibrationPASetter, IChunkStandardSetter {
	/** The settings buffer, as sent to the device. */
	ByteBuffer getBuff();

	/** Lays the buffer out again for the timeslot count, every field at its default. */
	void initializeWithDefaultValues(int timeslotCount);

	/**
	 * Boost switch for the whole buffer. ASalvoTFMDelegate exposes the salvo value as
	 * isBoostEnabled.
	 */
	void setBoostEnabled(boolean enabled);

	/**
	 * The settings id is a short, while the version below is a full int.
	 */
	void set_staticParam_settings_id(short settingsId);

	void set_staticParam_settings_version(int version);

	/**
	 * Timeslot count of the sequencer. initializeWithDefaultValues also takes a timeslot count,
	 * which it uses to lay out the per-timeslot fields.
	 */
	void set_staticParam_sq_time_slot_number(int timeslotCount);

	void set_staticParam_rafales_actives_qty(int salvoCount);

	void set_staticParam_gl_sampling_pa(double samplingFrequency);

	void set_staticParam_iir_e(boolean enabled);

	/**
	 * Stores timeslotOffset for the salvo numbered salvoNumber.
	 */
	void set_staticParam_indice_time_slot_max_rafale(int salvoNumber, int timeslotOffset);

	void set_staticParam_sum_vm(boolean enabled);

	/**
	 * Each flag selects whether the max block or the shot block is stored.
	 */
	void set_staticParam_fb_storage_block_select(boolean maxBlock, boolean shotBlock);

	/**
	 * Frame, FMC, shot and max storage each get a size. FMC, shot and max storage also get an
	 * address.
	 */
	void set_staticParam_size_frame_storage(int size);

	void set_staticParam_size_fmc_storage(int size);

	void set_staticParam_addr_fmc_storage(int address);

	void set_staticParam_addr_shot_storage(int address);

	void set_staticParam_size_shot_storage(int size);

	void set_staticParam_addr_max_storage(int address);

	void set_staticParam_size_max_storage(int size);

	/**
	 * Digitizer depth of one timeslot, as a count of samples rather than a time.
	 */
	void set_dynamicParam_sq_digit_depth(int timeslotIdx, int depthSamples);

	/**
	 * PRF of one timeslot, in MHz.
	 */
	void set_dynamicParam_sq_prf_value(int timeslotIdx, double prf);

	/**
	 * Pipe delay in µs, given with the sampling frequency in MHz, like the digitizer delay below.
	 */
	void set_dynamicParam_pa_pipe_delay(int timeslotIdx, double pipeDelay, double samplingFrequency);

	/**
	 * Pulser and summation flags, and the emission delay law, are set per timeslot and per
	 * channel. The delay law is in µs.
	 */
	void set_dynamicParam_pg_activ_ch(int timeslotIdx, int channel, boolean active);

	void set_dynamicParam_sum_active_ch(int timeslotIdx, int channel, boolean active);

	void set_dynamicParam_loisRetardEmission_pa(int timeslotIdx, int channel, double delay);

	void set_dynamicParam_sum_aperture(int timeslotIdx, int aperture);

	void set_dynamicParam_sq_digit_delay(int timeslotIdx, double delay, double samplingFrequency);

	/**
	 * All three gains are per timeslot and in dB.
	 */
	void set_dynamicParam_daca_offset(int timeslotIdx, double gain);

	void set_dynamicParam_dg_gain_value(int timeslotIdx, double gain);

	void set_dynamicParam_dg_gain_ajust_value(int timeslotIdx, double gain);

	void set_dynamicParam_vm_aperture(int timeslotIdx, int aperture);

	/**
	 * Gate counts per timeslot, with one count each for display, stream and storage.
	 */
	void set_dynamicParam_gate_number_display(int timeslotIdx, int gateCount);

	void set_dynamicParam_gate_number_stream(int timeslotIdx, int gateCount);

	void set_dynamicParam_gate_number_storage(int timeslotIdx, int gateCount);

	void set_dynamicParam_fb_display_gate_select(int timeslotIdx, int flags);

	void set_dynamicParam_fb_lossless_gate_select(int timeslotIdx, int flags);

	void set_dynamicParam_fb_storage_gate_select(int timeslotIdx, int flags);

	/**
	 * Gates are addressed by gateHwId within a timeslot. This call pairs that hardware id with the
	 * software id gateSwId.
	 */
	void set_dynamicParam_w_id(int timeslotIdx, int gateHwId, int gateSwId);

	void set_dynamicParam_w_mode(int timeslotIdx, int gateHwId, boolean mode0, boolean mode1);

	void set_dynamicParam_w_dec_factor(int timeslotIdx, int gateHwId, int factor);

	/**
	 * Start depth and widths are ints. Both widths are counts of samples, by the parameter name.
	 */
	void set_dynamicParam_w_start_depth(int timeslotIdx, int gateHwId, int startDepth);

	void set_dynamicParam_w_width(int timeslotIdx, int gateHwId, int sampleCount);

	void set_dynamicParam_w_result_width(int timeslotIdx, int gateHwId, int sampleCount);
}

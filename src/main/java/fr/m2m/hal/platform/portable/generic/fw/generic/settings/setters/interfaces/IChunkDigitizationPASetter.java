/*
 * Settings of the phased-array (PA) digitization chain: pulser voltage, pulse width and the
 * EEPROM gain correction table.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

public interface IChunkDigitizationPASetter {
	/** Pulser voltage, in V. */
	void set_staticParam_pulser_voltage_pa(double voltage);

	/** Pulse width of a timeslot, in ns. */
	void set_dynamicParam_pg_pulse_width_pa(int timeslotIdx, double pulseWidth);

	/** Row index of the EEPROM gain correction table, in dB. */
	void set_staticParam_gain_correction_pa(int index, double correction);
}

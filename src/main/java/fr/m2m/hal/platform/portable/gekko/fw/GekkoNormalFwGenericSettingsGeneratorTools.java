/*
 * Pulse settings of the normal Gekko firmwares, which drive phased-array (PA) transducers only:
 * one pulser voltage for all salvoes and a pulse width per timeslot.
 */
package fr.m2m.hal.platform.portable.gekko.fw;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public final class GekkoNormalFwGenericSettingsGeneratorTools {

	/** Writes the highest pulse tension among the salvoes (0 without salvo). */
	public static void initializePulseVoltagePAOnly(final IChunkDigitizationPASetter setter, final IFullSettingsDataGeneric data) {
		double voltage = 0;
		for (final ISalvoBase salvo : data.getSalvoes()) {
			voltage = Math.max(voltage, ((ISalvoTFM) salvo).getTransducerEmission().getPulseTension());
		}
		setter.set_staticParam_pulser_voltage_pa(voltage);
	}

	/** Writes each timeslot's pulse width, the timeslots of a salvo after those of the previous one. */
	public static void initializePulseWidthPAOnly(final IChunkDigitizationPASetter setter, final IFullSettingsDataGeneric data) {
		int timeslotSettingsIdx = 0;
		for (final ISalvoBase salvo : data.getSalvoes()) {
			final double pulseWidth = ((ISalvoTFM) salvo).getTransducerEmission().getPulseWidth();
			for (int i = 0; i < salvo.getTimeslotCount(); i++) {
				setter.set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx++, pulseWidth);
			}
		}
	}
}

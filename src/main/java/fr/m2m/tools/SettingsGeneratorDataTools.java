/*
 * Helpers computing figures from acquisition descriptions for the settings generators.
 */
package fr.m2m.tools;

import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public class SettingsGeneratorDataTools {

	/** Sum of the timeslot counts of all salvoes. */
	public static int totalTimeslotCount(final IFullSettingsDataGeneric data) {
		int result = 0;
		for (final ISalvoBase salvo : data.getSalvoes()) {
			result += salvo.getTimeslotCount();
		}
		return result;
	}

	/** Largest emission delay among the active emission channels, 0 when none is active. */
	public static double getDelayEmissionMax(final ITimeslot timeslot) {
		double result = 0;
		for (final Integer channel : timeslot.getEmissionActiveChannels()) {
			result = Math.max(result, timeslot.getEmissionDelay(channel));
		}
		return result;
	}

	/** Central frequency in MHz from a pulse width in ns (the width is half a period). */
	public static double computeCentralFrequency(final double pulseWidth) {
		return 1000.0 / pulseWidth / 2.0;
	}
}

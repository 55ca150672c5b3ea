/*
 * Partial change of the data one salvo sends to one stream, and of its FMC.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.EStream;

public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsGeneratorData {

	int getSalvoIdx();

	EStream getStream();

	boolean isPixelDataEnabled();

	boolean isEchoDynXEnabled();

	boolean isEchoDynZEnabled();

	boolean isFMCEnabled();
}

/*
 * Settings generator of a firmware: turns the caller's settings into the firmware settings buffer,
 * sends it to the device and reports the resulting acquisition information.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

public interface ISettingsGenerator {

	void configure(IFullSettingsData fullData);

	void configurePartial(List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList);

	void configurePartial(IPartialSettingsGeneratorData partialData);

	void updateSettings(int currentSettingsId);

	void exportSettings(File dstRootFolder);

	IAcquisitionInformation getAcquisitionInformation();

	IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData);
}

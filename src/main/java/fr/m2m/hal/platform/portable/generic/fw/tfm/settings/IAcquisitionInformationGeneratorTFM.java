/*
 * Acquisition information generator of the TFM firmware, which adds the FMC (full matrix
 * capture) block to the generic frame blocks.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

public interface IAcquisitionInformationGeneratorTFM extends IAcquisitionInformationGenerator {
	int getFMCBlockSizeForStream(EStream stream, IFullSettingsData data);
}

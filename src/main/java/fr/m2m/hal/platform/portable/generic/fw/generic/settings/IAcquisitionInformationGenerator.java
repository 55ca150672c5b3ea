/*
 * Computes, for a settings set, the acquisition information and the sizes of the frames and of
 * their blocks for each stream.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

public interface IAcquisitionInformationGenerator {
	IAcquisitionInformation getAcquisitionInformation(IFullSettingsData data);

	int getFrameSize(EStream stream, IFullSettingsData data);

	int getFrameHeaderSize();

	int getShotBlockSizeForStream(EStream stream, IFullSettingsData data);

	int getMaxBlockSizeForStream(EStream stream, IFullSettingsData data);
}

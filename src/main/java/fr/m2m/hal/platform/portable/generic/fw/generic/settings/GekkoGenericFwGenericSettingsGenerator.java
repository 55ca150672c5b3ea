/*
 * Base of the Gekko settings generators: holds the acquisition information generator, the
 * settings buffer writer and the firmware and platform properties, writes the storage block
 * info through setHeaderStorage and exports the settings buffer to HAL_Settings.bin.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.IGenericFwTFMSettingsBufferWriter;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;

public abstract class GekkoGenericFwGenericSettingsGenerator<S extends IGenericFwTFMSettingsBufferWriter, P extends IHALFirmwareProperties> implements ISettingsGenerator {
	private final IAcquisitionInformationGenerator acquisitionInformationGenerator;
	private final S setter;
	private final P properties;
	private final IPlatformProperties platformProperties;

	/** Stores the values only: the firmware properties may not be loaded yet. */
	protected GekkoGenericFwGenericSettingsGenerator(final IAcquisitionInformationGenerator acquisitionInformationGenerator, final S setter, final P properties, final IPlatformProperties platformProperties) {
		this.acquisitionInformationGenerator = acquisitionInformationGenerator;
		this.setter = setter;
		this.properties = properties;
		this.platformProperties = platformProperties;
	}

	public S getSetter() {
		return this.setter;
	}

	public P getProperties() {
		return this.properties;
	}

	public IPlatformProperties getPlatformProperties() {
		return this.platformProperties;
	}

	protected IAcquisitionInformationGenerator getAcquisitionInformationGenerator() {
		return this.acquisitionInformationGenerator;
	}

	@Override
	public void exportSettings(final File dstRootFolder) {
		final File file = new File(dstRootFolder, "HAL_Settings.bin");
		try {
			ByteBufferTools.writeToFile(file.getAbsolutePath(), this.setter.getBuff(), false);
		} catch (final Throwable t) {
			throw new HALExportSettingsException(file.getAbsolutePath(), t);
		}
	}

	/** Writes the storage frame block sizes and addresses of the settings. */
	protected abstract void setHeaderStorage(IFullSettingsData data);

	protected void initializeBlockInfo(final IFullSettingsData data) {
		this.setHeaderStorage(data);
	}
}

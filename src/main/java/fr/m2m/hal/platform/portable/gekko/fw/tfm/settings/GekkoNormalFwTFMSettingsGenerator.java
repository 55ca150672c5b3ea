/*
 * Produces firmware settings for the normal Gekko TFM firmware by plugging Gekko-specific parts
 * into the generic TFM settings generator. The constructor builds an acquisition information
 * generator and a settings buffer writer. The writer's buffer mapping combines the mapping groups
 * parsed from the settings CSV with the groups read from the group CSV. Pulse voltage and pulse
 * width initialization are overridden to use the PA-only helper routines instead of the superclass
 * behaviour.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm.settings;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.BufferMapperSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.GroupFileReader;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

@SuppressWarnings("nls")
public class GekkoNormalFwTFMSettingsGenerator extends GekkoGenericFwTFMSettingsGenerator<GekkoNormalFwTFMSettingsBufferWriter> {

	public GekkoNormalFwTFMSettingsGenerator(
			final IPlatformProperties platformProperties,
			final IGekkoFwTFMProperties fwProperties,
			final File settingsGroupCsv,
			final File settingsCsv,
			final ISettingsAjuster settingsAjuster,
			final IPlatformTools tools,
			final IFwTFMTools fwTools,
			final IDataProvider dataProvider,
			final IHardwareEpromManager hardwareEpromManager) {

		// Both CSV files are parsed while this constructor runs, so a missing or malformed file
		// fails construction itself. The literal 8 is handed to BufferMapperSupport as it stands.
		super(platformProperties, fwProperties, settingsAjuster, tools, fwTools, dataProvider,
				new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, fwProperties, tools),
				new GekkoNormalFwTFMSettingsBufferWriter(
						new BufferMapperSupport(
								GekkoGenericFwStandardSettingsGenerator.createMappingGroupList(settingsCsv.getAbsolutePath()),
								new GroupFileReader(settingsGroupCsv.getAbsolutePath()).getGroups(),
								8),
						fwProperties,
						platformProperties
						),
				hardwareEpromManager);
	}

	/**
	 * Delegates to the PA-only voltage routine, which receives the same setter and settings data.
	 */
	@Override
	protected <T extends IChunkDigitizationPASetter> void initializePulseVoltage(final T setter, final IFullSettingsDataGeneric data) {
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltagePAOnly(setter, data);
	}

	/**
	 * Same as above for pulse width, using the PA-only width routine.
	 */
	@Override
	protected <T extends IChunkDigitizationPASetter> void initializePulseWidth(final T setter, final IFullSettingsDataGeneric data) {
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidthPAOnly(setter, data);
	}
}

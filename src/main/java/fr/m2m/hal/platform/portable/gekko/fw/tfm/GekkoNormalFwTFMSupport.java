/*
 * Builds the firmware support object for the Gekko TFM firmware by chaining three constructors, so
 * that each shared object is created once and handed to everything that needs it. The public
 * constructor creates a properties object and the platform tools. The next constructor builds the
 * firmware tools from those properties. The last passes all of them to the superclass, together
 * with a settings generator fed from the CSV files under fwRoot. The static createFwProperties is
 * the only code here that actually reads fw.properties and fw_auto_generated.properties.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfm;

import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.properties.GekkoFwTFMProperties;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.settings.GekkoNormalFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.tools.GekkoFwTFMTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.GekkoGenericFwTFMPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoNormalFwTFMSupport extends FirmwareGenericSupport {

	/**
	 * Forwards the emulation flag and the three PA channel maxima from the platform properties.
	 */
	public static IPlatformTools createPlatformTools(boolean useEmulation, final IPlatformProperties platformProperties) {
		return new GekkoGenericFwTFMPlatformTools(useEmulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(), platformProperties.getCountOfPAChannelEmissionMax());
	}
	/**
	 * Reads both files from fwRoot. A file that cannot be read surfaces as the
	 * HALInternalException thrown by load.
	 */
	public static IHALFirmwareProperties createFwProperties(final File fwRoot) {
		final GekkoFwTFMProperties fwProperties = new GekkoFwTFMProperties();
		fwProperties.load(new File(fwRoot, FW_PROPERTIES_FILENAME), new File(fwRoot, FW_AUTO_GENERATED_PROPERTIES_FILENAME));
		return fwProperties;
	}

	@SuppressWarnings("resource")
	public GekkoNormalFwTFMSupport(
			final File fwRoot,
			final ISettingsAjuster settingsAjuster,
			final IDataProvider dataProvider,
			final IPlatformProperties platformProperties,
			final boolean useEmulation,
			final IHardwareEpromManager hardwareEpromManager) {

		// The properties object created here is passed on as constructed; FirmwareGenericSupport's
		// constructor loads it. The platform tools are sized from platformProperties.
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, new GekkoFwTFMProperties(), createPlatformTools(useEmulation, platformProperties), hardwareEpromManager);
	}

	/**
	 * This extra constructor exists because Java cannot name a local inside this(...). Taking
	 * fwProperties as a parameter lets the same instance go both to the superclass and into the
	 * new GekkoFwTFMTools.
	 */
	private GekkoNormalFwTFMSupport(
			final File fwRoot,
			final ISettingsAjuster settingsAjuster,
			final IDataProvider dataProvider,
			final IPlatformProperties platformProperties,
			final IGekkoFwTFMProperties fwProperties,
			final IPlatformTools tools,
			final IHardwareEpromManager hardwareEpromManager) {
		this(fwRoot, settingsAjuster, dataProvider, platformProperties, fwProperties, tools, new GekkoFwTFMTools(fwProperties), hardwareEpromManager);
	}

	/**
	 * fwTools is a parameter for the same reason: the superclass and the settings generator must
	 * receive one shared tools instance.
	 */
	private GekkoNormalFwTFMSupport(
			final File fwRoot,
			final ISettingsAjuster settingsAjuster,
			final IDataProvider dataProvider,
			final IPlatformProperties platformProperties,
			final IGekkoFwTFMProperties fwProperties,
			final IPlatformTools tools,
			final IFwTFMTools fwTools,
			final IHardwareEpromManager hardwareEpromManager) {
		// The settings generator gets the group layout from groups.csv and the settings mapping
		// from settings.csv, both resolved against fwRoot.
		super(fwRoot, fwProperties, tools, fwTools,
				new GekkoNormalFwTFMSettingsGenerator(
						platformProperties,
						fwProperties,
						new File(fwRoot, FW_SETTINGS_GROUP_CSV_FILENAME),
						new File(fwRoot, FW_SETTINGS_CSV_FILENAME),
						settingsAjuster,
						tools,
						fwTools,
						dataProvider,
						hardwareEpromManager));
	}

}

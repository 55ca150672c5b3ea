/*
 * The Gekko portable platform: its files under <halRoot>/Gekko, the TFM and TFMHR firmwares, and the
 * EEPROM gain calibration read from Calibration/gainPA.csv.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfmhr.GekkoNormalFwTFMHRSupport;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.controller.HardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;
import java.util.List;

/**
 * Supplies the generic Gekko base with the folder name "Gekko", its properties, the TFM and TFMHR
 * categories, and two factories.
 */
public class PlatformGekko extends PlatformGekkoGeneric {

	public PlatformGekko(File halRoot, File tmpRoot, EnumMuxUS mux, boolean useEmulation, IHCMSystem hcmSystem) {
		// The properties are built from the emulation flag and the mux. In emulation they report
		// GEKKO_EMU, otherwise GEKKO.
		super(halRoot, tmpRoot, "Gekko", mux, useEmulation, new PlatformGekkoProperties(useEmulation, mux), hcmSystem,
				List.of(EnumFirmwareCategory.TFM, EnumFirmwareCategory.TFMHR));
	}

	// Both factories run inside the base constructor: they use only what the base has set by then.
	@Override
	protected IHardwareEpromManager createHardwareEpromManager(IDataProvider dataProvider) {
		// The calibration comes from the default gain CSV file; the data provider is not used.
		return new HardwareEpromManager(getDefaultCalibrationGainPACsvFile());
	}

	@Override
	protected IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot,
			ISettingsAjuster settingsAdjuster, IDataProvider dataProvider) {
		// One support is built per category named in the constructor. Any other category throws
		// HALInternalException.
		switch (category) {
		case TFM:
			// Both supports receive the same platform properties and the same EEPROM manager
			// returned by getHardwareEpromManager().
			return new GekkoNormalFwTFMSupport(fwRoot, settingsAdjuster, dataProvider, getProperties(), useEmulation, getHardwareEpromManager());
		case TFMHR:
			return new GekkoNormalFwTFMHRSupport(fwRoot, settingsAdjuster, dataProvider, getProperties(), useEmulation, getHardwareEpromManager());
		default:
			throw new HALInternalException("Firmware category <" + category + "> not supported on Gekko !");
		}
	}
}

/*
 * Subclass of GekkoNormalFwTFMSupport that adds no behaviour: its constructor passes the firmware
 * root, settings adjuster, data provider, platform properties, emulation flag and EEPROM manager
 * unchanged to the parent, so everything is inherited.
 */
package fr.m2m.hal.platform.portable.gekko.fw.tfmhr;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoNormalFwTFMHRSupport extends GekkoNormalFwTFMSupport {

	public GekkoNormalFwTFMHRSupport(File fwRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties, boolean useEmulation, IHardwareEpromManager hardwareEpromManager) {
		super(fwRoot, settingsAjuster, dataProvider, platformProperties, useEmulation, hardwareEpromManager);
	}

}

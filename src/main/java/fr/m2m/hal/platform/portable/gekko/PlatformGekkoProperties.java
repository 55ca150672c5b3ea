/*
 * Platform properties of the Gekko: the generic Gekko set, reporting GEKKO, or GEKKO_EMU in
 * emulation.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

public class PlatformGekkoProperties extends PlatformGekkoGenericProperties {

	public PlatformGekkoProperties(boolean useEmulation, EnumMuxUS enumMuxUS) {
		super(useEmulation, enumMuxUS);
	}

	@Override
	public EnumPlatform getPlatform() {
		return useEmulation() ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;
	}
}

/*
 * Firmware categories a platform can select; each lives in the platform folder FW<name>.
 */
package fr.m2m.hal.fw;

public enum EnumFirmwareCategory {
	TFM,
	TFMHR;

	/** Index of the category's own flash slot. */
	public int getCategoryIndex() {
		return ordinal();
	}
}

/*
 * Tells in which flash slot a firmware is already programmed.
 */
package fr.m2m.hal.platform;

public interface IFirmwareAvailableInfo {

	/** The slot holding exactly this firmware, or -1. */
	int getSlot(int categoryIndex, int fwVersion, int fwTimestamp);
}

/*
 * Contents of the device's four firmware flash slots (version and timestamp of each), read through
 * a service at load. A category's firmware lives in the slot of the category's index.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.IFirmwareAvailableInfo;

public class FlashDescriptor implements IFirmwareAvailableInfo {

	public interface IFlashDescriptorService {
		int getFlashVersion(int slot);

		int getFlashTimestamp(int slot);
	}

	private static final int SLOT_COUNT = 4;

	/** Version and timestamp per slot; null while not read (always so in emulation). */
	private int[] versions;
	private int[] timestamps;

	public void load(IFlashDescriptorService service, boolean useEmulation) {
		versions = null;
		timestamps = null;
		if (useEmulation) {
			return;
		}
		int[] v = new int[SLOT_COUNT];
		int[] t = new int[SLOT_COUNT];
		for (int slot = 0; slot < SLOT_COUNT; slot++) {
			v[slot] = service.getFlashVersion(slot);
			t[slot] = service.getFlashTimestamp(slot);
		}
		versions = v;
		timestamps = t;
	}

	/**
	 * The category's own slot when it holds exactly this firmware, else -1 (no specific slot).
	 */
	@Override
	public int getSlot(int categoryIndex, int fwVersion, int fwTimestamp) {
		if (versions == null || categoryIndex < 0 || categoryIndex >= SLOT_COUNT) {
			return -1;
		}
		return versions[categoryIndex] == fwVersion && timestamps[categoryIndex] == fwTimestamp ? categoryIndex : -1;
	}
}

/*
 * Stand-in for the device's system service, for the example and the tests: fully initialized once
 * built; power save requests succeed until it is terminated.
 */
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public class LocalHCMSystem implements IHCMSystem {

	private boolean terminated;

	@Override
	public boolean setPowerSaveMode(EnumPowerSaveMode mode) {
		return !terminated;
	}

	@Override
	public boolean isFullyInitialized() {
		return !terminated;
	}

	@Override
	public void terminateToggleApp() {
	}

	@Override
	public void terminate() {
		terminated = true;
	}
}

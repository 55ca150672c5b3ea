/*
 * Stand-in for the outside HCM client's system service of the device (power management and
 * application lifetime): the members the HAL calls.
 */
package fr.hcm.client;

import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;

public interface IHCMSystem {

	boolean setPowerSaveMode(EnumPowerSaveMode mode);

	boolean isFullyInitialized();

	void terminateToggleApp();

	void terminate();
}

/*
 * Stand-in for the outside HCM client's power save modes: only the one the HAL uses.
 */
package fr.hcm.client.services.powerManagement;

public enum EnumPowerSaveMode {
	PSM_None
}

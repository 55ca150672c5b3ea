/*
 * Platforms the HAL runs on, real or emulated.
 */
package fr.m2m.hal.platform;

public enum EnumPlatform {
	GEKKO,
	GEKKO_EMU,
	SALAMANDER,
	SALAMANDER_EMU
}

/*
 * Tools of a firmware, handed out by the platform for the selected firmware.
 */
package fr.m2m.hal.fw.tools;

public interface IHALFirmwareTools {
}

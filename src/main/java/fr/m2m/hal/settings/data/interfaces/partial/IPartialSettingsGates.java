/*
 * Partial change of gates (not supported by the TFM firmware).
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsGates extends IPartialSettingsGeneratorData {
}

/*
 * A change to part of the configured acquisition, applied without a full configure.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsGeneratorData {
}

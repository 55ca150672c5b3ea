/*
 * A complete acquisition description, as given to a settings generator.
 */
package fr.m2m.hal.settings.data.interfaces.full;

public interface IFullSettingsData {
}

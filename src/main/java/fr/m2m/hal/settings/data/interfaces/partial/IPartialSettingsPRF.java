/*
 * Partial change of the PRF of one salvo.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData {

	int getSalvoIdx();

	double getPRF();
}

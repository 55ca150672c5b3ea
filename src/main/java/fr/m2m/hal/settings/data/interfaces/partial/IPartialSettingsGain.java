/*
 * Partial change of the three gains of one salvo.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsGain extends IPartialSettingsGeneratorData {

	int getSalvoIdx();

	double getAnalogicGainOnElementaryChannel();

	double getFirstNumericGainOnSum();

	double getSecondNumericGainOnSum();
}

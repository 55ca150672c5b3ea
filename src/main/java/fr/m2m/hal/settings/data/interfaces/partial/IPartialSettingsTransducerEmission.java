/*
 * Partial change of the emission pulse of one salvo.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsTransducerEmission extends IPartialSettingsGeneratorData {

	int getSalvoIdx();

	double getPulseTension();

	double getPulseWidth();
}

/*
 * Properties of a platform: channel counts, storage, FIR and PRF limits.
 */
package fr.m2m.hal.platform;

public interface IPlatformProperties {

	int getCountOfPAChannelMax();

	int getCountOfPAChannelReceptionMax();

	int getCountOfPAChannelEmissionMax();

	int getCountOfMUXPAChannelReceptionMax();

	double getStorageSpeedMax();

	double getPrfMin();

	double getMonoERSeparatedFIRFreqMin();

	double getMonoERSeparatedFIRFreqMax();

	double getPaFIRFreqMin();

	double getPaFIRFreqMax();

	EnumPlatform getPlatform();
}

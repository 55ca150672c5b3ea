/*
 * Properties of the Gekko TFM firmware.
 */
package fr.m2m.hal.fw.properties;

import java.util.List;

/**
 * GekkoNormalFwTFMSettingsBufferWriter receives these properties but reads none of them.
 */
public interface IGekkoFwTFMProperties extends IHALFirmwareProperties {

	double getPAOffsetEmission_A();

	double getPAOffsetEmission_B();

	int getTFMTofCountMax();

	double getTFMGainAnaOffset();

	double getTFMGainNum1Offset();

	List<Double> getTFMResolutionFactorList();
}

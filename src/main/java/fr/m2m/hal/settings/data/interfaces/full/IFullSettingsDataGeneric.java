/*
 * Complete acquisition description of the generic firmwares: salvoes, trigger, coders and
 * transducer calibrations.
 */
package fr.m2m.hal.settings.data.interfaces.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.util.List;

public interface IFullSettingsDataGeneric extends IFullSettingsData {

	List<ISalvoBase> getSalvoes();

	ITrigger getTrigger();

	boolean isAcquisitionAutoStopped();

	ICoder getCoder();

	/** Null when the coder is not simulated. */
	ICoderSimu getCoderSimu();

	List<ITransducerCalibration> getTransducerCalibrations();
}

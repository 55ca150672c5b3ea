/*
 * Partial change of the trigger, auto-stop and coder.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

public interface IPartialSettingsAcquisitionTrigger extends IPartialSettingsGeneratorData {

	ITrigger getTrigger();

	boolean isAcquisitionAutoStopped();

	ICoder getCoder();
}

/*
 * Timeslot of a TFM salvo: adds the active reception channels and the emission TOF grid index.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

public interface ITimeslotTFM extends ITimeslotBase {

	Set<Integer> getReceptionActiveChannels();

	int getEmissionTofGridIndex();
}

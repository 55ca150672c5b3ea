/*
 * Acquisition trigger: on time (PRF) or on coder, one shot every step millimetres.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITrigger {

	boolean isOnCoder();

	/** Distance between shots in mm when on coder. */
	double getStep();
}

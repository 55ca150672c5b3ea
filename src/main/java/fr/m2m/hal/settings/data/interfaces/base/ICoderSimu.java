/*
 * Simulated coder movement.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ICoderSimu {

	/** Speed in mm/s. */
	double getSpeed();
}

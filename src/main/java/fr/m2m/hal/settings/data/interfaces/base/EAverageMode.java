/*
 * Averaging of the received signals of a reception transducer.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public enum EAverageMode {
	DISABLED
}

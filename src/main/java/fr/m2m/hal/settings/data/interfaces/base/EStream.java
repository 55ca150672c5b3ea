/*
 * The three outputs of an acquisition: display frames on request, the lossless display stream and
 * storage (recording).
 */
package fr.m2m.hal.settings.data.interfaces.base;

public enum EStream {
	DISPLAY_ON_REQUEST, DISPLAY_LOSSLESS, STORAGE
}

/*
 * Platform-wide descriptors; the hardware revision number indexes Revision.
 */
package fr.m2m.hal.platform;

public interface IHALPlatformProperties {

	enum Revision {
		A,
		B
	}
}

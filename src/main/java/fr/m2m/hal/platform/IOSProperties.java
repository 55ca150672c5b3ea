/*
 * Descriptor of the platform's operating system.
 */
package fr.m2m.hal.platform;

public interface IOSProperties {

	enum Revision {
		A,
		B
	}

	Revision getRevision();

	boolean hasWindowsAccessSession();

	boolean isRealSystem();
}

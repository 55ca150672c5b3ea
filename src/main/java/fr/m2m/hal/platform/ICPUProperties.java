/*
 * Descriptor of the platform's CPU board.
 */
package fr.m2m.hal.platform;

public interface ICPUProperties {

	enum Revision {
		A,
		B,
		C
	}

	Revision getRevision();
}

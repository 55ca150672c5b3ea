/*
 * Status of a running acquisition, as reported by checkAcquisitionStatus.
 */
package fr.m2m.hal;

public enum EAcquisitionStatus {
	NO_ERROR,
	DISK_FULL,
	RECORD_STREAM_ERROR,
	LOSSLESS_STREAM_ERROR
}

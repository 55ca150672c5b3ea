/*
 * Status of the visualization stream, as reported by checkVisualizationStatus.
 */
package fr.m2m.hal;

public enum EVisualizationStatus {
	NO_DATA,
	DATA_READY,
	ERROR
}

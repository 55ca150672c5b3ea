/*
 * Properties of the generic ATFM firmware.
 */
package fr.m2m.hal.fw.properties;

public interface IGenericFwATFMProperties extends IHALFirmwareProperties {
}

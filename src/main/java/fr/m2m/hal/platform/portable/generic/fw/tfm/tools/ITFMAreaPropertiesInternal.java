/*
 * Split of a TFM grid into the two firmware areas A and B: TOF point and pixel counts along X and
 * Z (rows along Z).
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

public interface ITFMAreaPropertiesInternal {

	int getTofX();

	int getPixelX();

	int getTofZa();

	int getPixelZa();

	int getTofZb();

	int getPixelZb();

	int getTofZ();

	int getPixelZ();
}

/*
 * Base of the Gekko TFM firmware tools: splits a TOF grid into the firmware's two areas.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;

public abstract class AGekkoGenericFwTFMTools {

	/** Pixels per TOF point along each axis. */
	private static final int PIXEL_PER_TOF = 4;

	/**
	 * Area A holds the whole TOF rows (tofX points each, along Z) that fit in tofCountMax points,
	 * area B the rest; more than twice tofCountMax points is refused.
	 */
	public static ITFMAreaPropertiesInternal computeTFMAreaPropertiesInternal(final int tofX, final int tofZ, final int tofCountMax) {
		if ((tofX < 1) || (tofZ < 1) || ((long) tofX * tofZ > 2L * tofCountMax)) {
			throw new HALSettingsGeneratorDataInvalidException("Invalid TFM TOF grid " + tofX + "x" + tofZ + " (max " + tofCountMax + " x 2 points) !");
		}
		final int tofZa = Math.min(tofZ, tofCountMax / tofX);
		final int tofZb = tofZ - tofZa;
		return new ITFMAreaPropertiesInternal() {
			@Override
			public int getTofX() {
				return tofX;
			}

			@Override
			public int getPixelX() {
				return PIXEL_PER_TOF * tofX;
			}

			@Override
			public int getTofZa() {
				return tofZa;
			}

			@Override
			public int getPixelZa() {
				return PIXEL_PER_TOF * tofZa;
			}

			@Override
			public int getTofZb() {
				return tofZb;
			}

			@Override
			public int getPixelZb() {
				return PIXEL_PER_TOF * tofZb;
			}

			@Override
			public int getTofZ() {
				return tofZ;
			}

			@Override
			public int getPixelZ() {
				return PIXEL_PER_TOF * tofZ;
			}
		};
	}
}

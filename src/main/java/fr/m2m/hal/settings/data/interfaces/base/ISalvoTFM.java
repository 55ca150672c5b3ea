/*
 * TFM salvo: the TOF table and pixel grid, per-stream outputs, TCG curves and FMC.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.nio.ByteBuffer;
import java.util.List;

public interface ISalvoTFM extends ISalvoBase {

	ITransducerEmission getTransducerEmission();

	ITimeslotTFM getTimeslot(int index);

	/** PRF in MHz. */
	double getPRF();

	/** Sampling step in µs. */
	double getDt();

	boolean isBoostEnabled();

	boolean isIirFilterEnabled();

	boolean isFMCEnabled();

	/** True when pixel data or an echo-dynamic profile is enabled for the stream. */
	boolean isEnabled(EStream stream);

	boolean isPixelDataEnabled(EStream stream);

	boolean isEchoDynXEnabled(EStream stream);

	boolean isEchoDynZEnabled(EStream stream);

	int getTofXCount();

	int getTofYCount();

	int getPixelXCount();

	int getPixelYCount();

	/** Little-endian 16-bit values [channel][point]; when not identical, the emission table comes first. */
	ByteBuffer getTof();

	boolean isTofERIdentical();

	List<ITCGCurve> getTCGCurves();

	int getTCGFirstColumn();
}

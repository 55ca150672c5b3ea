/*
 * TFM salvo built from public fields. The per-stream flag arrays are indexed by EStream.ordinal();
 * timeslots has one slot per timeslot, to be filled by the caller.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mutable TFM salvo: callers fill the public fields and the timeslot slots directly, and the
 * ISalvoTFM getters return those same fields and objects without copying or checking them. Only
 * getDt and the stream queries compute anything: getDt reads the reception transducer, and
 * isEnabled combines the three per-stream flag arrays. Because the constructor leaves them null,
 * transducerReception must be set before getDt is called, and each timeslot slot must be filled
 * before getTimeslot returns something usable.
 */
public class SalvoTFM implements ISalvoTFM {
	/**
	 * Starts as no filtering, so a salvo has a non-null filter even if the caller never sets one.
	 */
	public IFIR fir = new FIROff();
	public ITransducerEmission transducerEmission;
	public ITransducerReception transducerReception;
	public ITimeslotTFM[] timeslots;
	/** MHz */
	public double prf;
	/** µs */
	public double samplingDelay;
	public double samplingDelayOffset;
	public double samplingDepth;
	/** dB */
	public double analogicGainOnElementaryChannel;
	public double firstNumericGainOnSum;
	public double secondNumericGainOnSum;
	public boolean isBoostEnabled;
	public boolean isIirFilterEnabled;
	public boolean isFMCEnabled;
	/**
	 * Sized from the EStream constant count, so every stream has a slot. All slots start false, so
	 * every output stays off until the caller sets a flag.
	 */
	public boolean[] isPixelDataEnabled = new boolean[EStream.values().length];
	public boolean[] isEchoDynXEnabled = new boolean[EStream.values().length];
	public boolean[] isEchoDynZEnabled = new boolean[EStream.values().length];
	public int tofXCount;
	public int tofYCount;
	public int pixelXCount;
	public int pixelYCount;
	/**
	 * getTof returns this same buffer, so its position is shared with whoever reads it; a caller
	 * that writes it should rewind it before handing it over.
	 */
	public ByteBuffer tof;
	public boolean isTOFERIdentical;
	public List<ITCGCurve> tcgCurves = new ArrayList<>();
	public int tcgFirstColumn;

	/**
	 * The array length fixes getTimeslotCount. A count of zero gives a salvo with no timeslots,
	 * and a negative count throws NegativeArraySizeException.
	 */
	public SalvoTFM(final int timeslotCount) {
		this.timeslots = new ITimeslotTFM[timeslotCount];
	}

	@Override
	public int getTimeslotCount() {
		return this.timeslots.length;
	}

	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		// An index outside 0 to count - 1 throws ArrayIndexOutOfBoundsException, and a slot that
		// was never filled returns null.
		return this.timeslots[index];
	}

	@Override
	public double getSamplingDelay() {
		return this.samplingDelay;
	}

	@Override
	public double getSamplingDelayOffset() {
		return this.samplingDelayOffset;
	}

	@Override
	public double getSamplingDepth() {
		return this.samplingDepth;
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return this.transducerReception;
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		return this.transducerEmission;
	}

	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return this.analogicGainOnElementaryChannel;
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return this.firstNumericGainOnSum;
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return this.secondNumericGainOnSum;
	}

	@Override
	public double getPRF() {
		return this.prf;
	}

	@Override
	public double getDt() {
		// The sampling step is the inverse of the frequency, so 100 MHz gives 0.01 µs. A zero
		// frequency yields Infinity rather than an error, and an unset transducerReception throws
		// NullPointerException.
		return 1. / this.transducerReception.getSamplingFrequency();
	}

	@Override
	public boolean isBoostEnabled() {
		return this.isBoostEnabled;
	}

	@Override
	public boolean isIirFilterEnabled() {
		return this.isIirFilterEnabled;
	}

	@Override
	public boolean isFMCEnabled() {
		return this.isFMCEnabled;
	}

	@Override
	public boolean isEnabled(final EStream stream) {
		// Checks the pixel, X and Z flags in that order and returns true as soon as any one of
		// them is set for the stream.
		return this.isPixelDataEnabled(stream) || this.isEchoDynXEnabled(stream) || this.isEchoDynZEnabled(stream);
	}

	@Override
	public boolean isPixelDataEnabled(final EStream stream) {
		return this.isPixelDataEnabled[stream.ordinal()];
	}

	@Override
	public boolean isEchoDynXEnabled(final EStream stream) {
		return this.isEchoDynXEnabled[stream.ordinal()];
	}

	@Override
	public boolean isEchoDynZEnabled(final EStream stream) {
		return this.isEchoDynZEnabled[stream.ordinal()];
	}

	@Override
	public int getTofXCount() {
		return this.tofXCount;
	}

	@Override
	public int getTofYCount() {
		return this.tofYCount;
	}

	@Override
	public int getPixelXCount() {
		return this.pixelXCount;
	}

	@Override
	public int getPixelYCount() {
		return this.pixelYCount;
	}

	@Override
	public ByteBuffer getTof() {
		return this.tof;
	}

	@Override
	public boolean isTofERIdentical() {
		return this.isTOFERIdentical;
	}

	@Override
	public List<ITCGCurve> getTCGCurves() {
		return this.tcgCurves;
	}

	@Override
	public int getTCGFirstColumn() {
		return this.tcgFirstColumn;
	}
}

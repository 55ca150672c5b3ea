/*
 * Base of the salvo views: passes every call on to the wrapped salvo, so a subclass overrides only
 * the values it changes. The wrapped salvo is public so that views can be unwrapped.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * Each method here forwards to salvo, except isEnabled. isEnabled is computed from the three
 * stream flag getters, so views only override what they change.
 */
public abstract class ASalvoTFMDelegate implements ISalvoTFM {
	/**
	 * Public and final. SalvoTFMEmissionDecimator walks chains of views through this field to
	 * reach an earlier decimator's timeslot source.
	 */
	public final ISalvoTFM salvo;

	protected ASalvoTFMDelegate(final ISalvoTFM salvo) {
		this.salvo = salvo;
	}

	@Override
	public int getTimeslotCount() {
		// A view that changes timeslots overrides this and getTimeslot together, as
		// SalvoTFMEmissionDecimator does, so that indices below the count stay valid.
		return this.salvo.getTimeslotCount();
	}

	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		return this.salvo.getTimeslot(index);
	}

	@Override
	public double getSamplingDelay() {
		return this.salvo.getSamplingDelay();
	}

	@Override
	public double getSamplingDelayOffset() {
		return this.salvo.getSamplingDelayOffset();
	}

	@Override
	public double getSamplingDepth() {
		return this.salvo.getSamplingDepth();
	}

	@Override
	public ITransducerReception getTransducerReception() {
		return this.salvo.getTransducerReception();
	}

	@Override
	public ITransducerEmission getTransducerEmission() {
		// Returns the wrapped emission object itself. SalvoView replaces it with an object whose
		// pulse width and tension can differ.
		return this.salvo.getTransducerEmission();
	}

	@Override
	public double getAnalogicGainOnElementaryChannel() {
		return this.salvo.getAnalogicGainOnElementaryChannel();
	}

	@Override
	public double getFirstNumericGainOnSum() {
		return this.salvo.getFirstNumericGainOnSum();
	}

	@Override
	public double getSecondNumericGainOnSum() {
		return this.salvo.getSecondNumericGainOnSum();
	}

	@Override
	public double getPRF() {
		return this.salvo.getPRF();
	}

	@Override
	public double getDt() {
		return this.salvo.getDt();
	}

	@Override
	public boolean isBoostEnabled() {
		return this.salvo.isBoostEnabled();
	}

	@Override
	public boolean isIirFilterEnabled() {
		return this.salvo.isIirFilterEnabled();
	}

	@Override
	public boolean isFMCEnabled() {
		return this.salvo.isFMCEnabled();
	}

	@Override
	public boolean isEnabled(final EStream stream) {
		// Calls this, not salvo, so overrides of the three flags also change isEnabled. For
		// example, if a SalvoView turns off all three flags of a stream that the wrapped salvo has
		// pixel data on, isEnabled gives false.
		return this.isPixelDataEnabled(stream) || this.isEchoDynXEnabled(stream) || this.isEchoDynZEnabled(stream);
	}

	@Override
	public boolean isPixelDataEnabled(final EStream stream) {
		return this.salvo.isPixelDataEnabled(stream);
	}

	@Override
	public boolean isEchoDynXEnabled(final EStream stream) {
		return this.salvo.isEchoDynXEnabled(stream);
	}

	@Override
	public boolean isEchoDynZEnabled(final EStream stream) {
		return this.salvo.isEchoDynZEnabled(stream);
	}

	@Override
	public int getTofXCount() {
		return this.salvo.getTofXCount();
	}

	@Override
	public int getTofYCount() {
		return this.salvo.getTofYCount();
	}

	@Override
	public int getPixelXCount() {
		return this.salvo.getPixelXCount();
	}

	@Override
	public int getPixelYCount() {
		return this.salvo.getPixelYCount();
	}

	@Override
	public ByteBuffer getTof() {
		// Returns the wrapped salvo's buffer object itself. Its position and limit are therefore
		// shared with every reader of that salvo.
		return this.salvo.getTof();
	}

	@Override
	public boolean isTofERIdentical() {
		return this.salvo.isTofERIdentical();
	}

	@Override
	public List<ITCGCurve> getTCGCurves() {
		// The TCG curve list is returned as the wrapped salvo gives it, and no view here overrides
		// it.
		return this.salvo.getTCGCurves();
	}

	@Override
	public int getTCGFirstColumn() {
		return this.salvo.getTCGFirstColumn();
	}
}

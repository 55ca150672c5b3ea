/*
 * Complete acquisition description built from public fields. The copy constructor takes every value
 * of the source, with the salvoes in a new list.
 */
package fr.m2m.hal.settings.data.implementations.full;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable full acquisition description. Callers either fill the public fields after using the
 * no-argument constructor, or take another description's values through the copy constructor; the
 * getters return the fields themselves. The copy is shallow: the salvoes, trigger, coders and
 * calibration objects are the source's own instances.
 */
public class FullSettingsDataGeneric implements IFullSettingsDataGeneric {
	public List<ISalvoBase> salvoes = new ArrayList<>();
	public ITrigger trigger;
	public boolean isAcquisitionAutoStopped;
	public ICoder coder;
	/** Null when the coder is not simulated. */
	public ICoderSimu coderSimu;
	public List<ITransducerCalibration> transducerCalibrations = new ArrayList<>();

	public FullSettingsDataGeneric() {
	}

	public FullSettingsDataGeneric(final IFullSettingsDataGeneric source) {
		// Because the salvoes are appended into this object's fresh list, adding or removing
		// salvoes here leaves the source list unchanged; the salvo objects themselves stay shared.
		this.salvoes.addAll(source.getSalvoes());
		this.trigger = source.getTrigger();
		this.isAcquisitionAutoStopped = source.isAcquisitionAutoStopped();
		this.coder = source.getCoder();
		this.coderSimu = source.getCoderSimu();
		// Unlike the salvoes, this keeps the source's calibration list itself, so adding a
		// calibration to either description shows in both.
		this.transducerCalibrations = source.getTransducerCalibrations();
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.salvoes;
	}

	@Override
	public ITrigger getTrigger() {
		return this.trigger;
	}

	@Override
	public boolean isAcquisitionAutoStopped() {
		return this.isAcquisitionAutoStopped;
	}

	@Override
	public ICoder getCoder() {
		return this.coder;
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return this.coderSimu;
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return this.transducerCalibrations;
	}
}

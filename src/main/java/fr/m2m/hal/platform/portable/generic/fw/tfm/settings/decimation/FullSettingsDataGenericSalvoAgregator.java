/*
 * A complete acquisition description as it is, with other salvoes in place of its salvoes.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.util.List;

/**
 * Only getSalvoes differs from the wrapped data. Every other getter reads data again at each call.
 */
public class FullSettingsDataGenericSalvoAgregator implements IFullSettingsDataGeneric {
	private final IFullSettingsDataGeneric data;
	/**
	 * Kept as given, not copied. getSalvoes returns this same list to every caller.
	 */
	private final List<ISalvoBase> salvoes;

	public FullSettingsDataGenericSalvoAgregator(final IFullSettingsDataGeneric data, final List<ISalvoBase> salvoes) {
		this.data = data;
		this.salvoes = salvoes;
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.salvoes;
	}

	@Override
	public ITrigger getTrigger() {
		return this.data.getTrigger();
	}

	@Override
	public boolean isAcquisitionAutoStopped() {
		return this.data.isAcquisitionAutoStopped();
	}

	@Override
	public ICoder getCoder() {
		return this.data.getCoder();
	}

	@Override
	public ICoderSimu getCoderSimu() {
		return this.data.getCoderSimu();
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return this.data.getTransducerCalibrations();
	}
}

/*
 * View of a complete acquisition description that partial settings change: trigger, auto-stop and
 * coder; per TFM salvo its gains, PRF, stream flags, FMC and emission pulse. Values no partial
 * setting has changed are read from the wrapped data. Gates, unknown partial types and salvo
 * indices out of range change nothing (the settings generator refuses them).
 */
package fr.m2m.hal.settings.data.implementations.agregator;

import fr.m2m.hal.settings.data.implementations.base.ASalvoTFMDelegate;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ICoderSimu;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;

import java.util.ArrayList;
import java.util.List;

/**
 * Partial settings accumulate. Each setPartialSettings call overwrites only the values of its own
 * type. Values set by earlier calls stay until a later partial of the same type, and for the same
 * salvo, replaces them.
 */
public class FullSettingsDataGenericAgregator implements IFullSettingsDataGeneric {
	private final IFullSettingsDataGeneric data;
	/**
	 * Filled once in the constructor. getSalvoes returns this list itself, so callers see the
	 * SalvoView instances and every change made to them.
	 */
	private final List<ISalvoBase> salvoes = new ArrayList<>();
	/**
	 * Trigger, auto-stop and coder are replaced together. After the first trigger partial, all
	 * three come from the latest one, even a null trigger or coder. The wrapped data is then no
	 * longer read for them.
	 */
	private boolean isTriggerChanged = false;
	private ITrigger trigger;
	private boolean isAcquisitionAutoStopped;
	private ICoder coder;

	public FullSettingsDataGenericAgregator(final IFullSettingsDataGeneric data) {
		this.data = data;
		// The wrapped salvo list is read only here. TFM salvoes are wrapped in a SalvoView, and
		// the others are kept as they are.
		for (final ISalvoBase aSalvo : data.getSalvoes()) {
			this.salvoes.add(aSalvo instanceof ISalvoTFM ? new SalvoView((ISalvoTFM) aSalvo) : aSalvo);
		}
	}

	/**
	 * Types are tested in the order the settings generator dispatches them.
	 */
	public void setPartialSettings(final IPartialSettingsGeneratorData partialData) {
		// The first matching type wins. A partial that implements several of these interfaces is
		// applied only as the first type in this order.
		if (partialData instanceof IPartialSettingsAcquisitionTrigger p) {
			this.isTriggerChanged = true;
			this.trigger = p.getTrigger();
			this.isAcquisitionAutoStopped = p.isAcquisitionAutoStopped();
			this.coder = p.getCoder();
		} else if (partialData instanceof IPartialSettingsGain p) {
			// A null view, from an index out of range or a salvo that is not TFM, drops the
			// partial without error.
			final SalvoView salvo = this.getSalvoView(p.getSalvoIdx());
			if (salvo != null) {
				salvo.analogicGain = p.getAnalogicGainOnElementaryChannel();
				salvo.firstNumericGain = p.getFirstNumericGainOnSum();
				salvo.secondNumericGain = p.getSecondNumericGainOnSum();
			}
		} else if (partialData instanceof IPartialSettingsPRF p) {
			final SalvoView salvo = this.getSalvoView(p.getSalvoIdx());
			if (salvo != null) {
				salvo.prf = p.getPRF();
			}
		} else if (partialData instanceof IPartialSettingsDataStreamEnabled p) {
			final SalvoView salvo = this.getSalvoView(p.getSalvoIdx());
			if (salvo != null) {
				// Flags are stored per stream ordinal, so a partial for one stream leaves the
				// other streams unchanged. The FMC flag has no stream, so every stream partial
				// overwrites it; after partials for two streams, FMC holds the second one's value.
				final int streamIdx = p.getStream().ordinal();
				salvo.isPixelDataEnabled[streamIdx] = p.isPixelDataEnabled();
				salvo.isEchoDynXEnabled[streamIdx] = p.isEchoDynXEnabled();
				salvo.isEchoDynZEnabled[streamIdx] = p.isEchoDynZEnabled();
				salvo.isFMCEnabled = p.isFMCEnabled();
			}
		} else if (partialData instanceof IPartialSettingsTransducerEmission p) {
			final SalvoView salvo = this.getSalvoView(p.getSalvoIdx());
			if (salvo != null) {
				// Only tension and width are overridden. The phased-array flag and the channel
				// mapping always come from the wrapped salvo.
				salvo.pulseTension = p.getPulseTension();
				salvo.pulseWidth = p.getPulseWidth();
			}
		}
	}

	/** Null when the index is out of range or the salvo is not a TFM one. */
	private SalvoView getSalvoView(final int salvoIdx) {
		// The pattern match also rejects salvoes that are not TFM, since only TFM salvoes were
		// wrapped in a SalvoView.
		if ((salvoIdx >= 0) && (salvoIdx < this.salvoes.size()) && (this.salvoes.get(salvoIdx) instanceof SalvoView salvo)) {
			return salvo;
		}
		return null;
	}

	@Override
	public List<ISalvoBase> getSalvoes() {
		return this.salvoes;
	}

	@Override
	public ITrigger getTrigger() {
		// Once a trigger partial with a null trigger has arrived, null is returned here.
		// GekkoGenericFwStandardSettingsGenerator.initializeTrigger writes null as an internal
		// trigger with a step of 0.
		return this.isTriggerChanged ? this.trigger : this.data.getTrigger();
	}

	@Override
	public boolean isAcquisitionAutoStopped() {
		return this.isTriggerChanged ? this.isAcquisitionAutoStopped : this.data.isAcquisitionAutoStopped();
	}

	@Override
	public ICoder getCoder() {
		return this.isTriggerChanged ? this.coder : this.data.getCoder();
	}

	@Override
	public ICoderSimu getCoderSimu() {
		// No partial type handled here changes the coder simulation or the calibrations, so these
		// always come from the wrapped data.
		return this.data.getCoderSimu();
	}

	@Override
	public List<ITransducerCalibration> getTransducerCalibrations() {
		return this.data.getTransducerCalibrations();
	}

	/**
	 * A TFM salvo of the view: each value is the one last set, or null to read the wrapped salvo.
	 */
	private static final class SalvoView extends ASalvoTFMDelegate {
		/**
		 * Null means "not set". The boxed types let a value set to 0 or false be told apart from
		 * an unset one.
		 */
		private Double analogicGain, firstNumericGain, secondNumericGain, prf, pulseTension, pulseWidth;
		private Boolean isFMCEnabled;
		/**
		 * Sized by the EStream count and indexed by ordinal. Every slot starts as null.
		 */
		private final Boolean[] isPixelDataEnabled = new Boolean[EStream.values().length];
		private final Boolean[] isEchoDynXEnabled = new Boolean[EStream.values().length];
		private final Boolean[] isEchoDynZEnabled = new Boolean[EStream.values().length];
		/**
		 * Created once per view and returned in place of the wrapped emission. Its getters read
		 * the fields at each call, so a later pulse partial also shows in an emission object
		 * already handed out.
		 */
		private final ITransducerEmission transducerEmission = new ITransducerEmission() {
			@Override
			public double getPulseWidth() {
				return (pulseWidth != null) ? pulseWidth : salvo.getTransducerEmission().getPulseWidth();
			}

			@Override
			public double getPulseTension() {
				return (pulseTension != null) ? pulseTension : salvo.getTransducerEmission().getPulseTension();
			}

			@Override
			public boolean isPhasedArray() {
				return salvo.getTransducerEmission().isPhasedArray();
			}

			@Override
			public int getChannelMapping(final int channel) {
				return salvo.getTransducerEmission().getChannelMapping(channel);
			}
		};

		SalvoView(final ISalvoTFM salvo) {
			super(salvo);
		}

		@Override
		public ITransducerEmission getTransducerEmission() {
			return this.transducerEmission;
		}

		@Override
		public double getAnalogicGainOnElementaryChannel() {
			// A set value wins even when it is 0. For example, a gain partial of 0 dB gives 0 here
			// even if the wrapped salvo has 12.
			return (this.analogicGain != null) ? this.analogicGain : super.getAnalogicGainOnElementaryChannel();
		}

		@Override
		public double getFirstNumericGainOnSum() {
			return (this.firstNumericGain != null) ? this.firstNumericGain : super.getFirstNumericGainOnSum();
		}

		@Override
		public double getSecondNumericGainOnSum() {
			return (this.secondNumericGain != null) ? this.secondNumericGain : super.getSecondNumericGainOnSum();
		}

		@Override
		public double getPRF() {
			return (this.prf != null) ? this.prf : super.getPRF();
		}

		@Override
		public boolean isFMCEnabled() {
			return (this.isFMCEnabled != null) ? this.isFMCEnabled : super.isFMCEnabled();
		}

		@Override
		public boolean isPixelDataEnabled(final EStream stream) {
			// Falls back per stream. A stream that no partial has touched still reads the wrapped
			// salvo.
			final Boolean value = this.isPixelDataEnabled[stream.ordinal()];
			return (value != null) ? value : super.isPixelDataEnabled(stream);
		}

		@Override
		public boolean isEchoDynXEnabled(final EStream stream) {
			final Boolean value = this.isEchoDynXEnabled[stream.ordinal()];
			return (value != null) ? value : super.isEchoDynXEnabled(stream);
		}

		@Override
		public boolean isEchoDynZEnabled(final EStream stream) {
			final Boolean value = this.isEchoDynZEnabled[stream.ordinal()];
			return (value != null) ? value : super.isEchoDynZEnabled(stream);
		}
	}
}

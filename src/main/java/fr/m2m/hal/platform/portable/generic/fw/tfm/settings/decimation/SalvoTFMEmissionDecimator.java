/*
 * A TFM salvo with one timeslot in factor kept (0, factor, 2*factor, ...); every other value as
 * the salvo has it. The timeslots are taken from the undecimated salvo, so wrapping a decimated
 * salvo (or a view of one) again gives the same timeslots.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings.decimation;

import fr.m2m.hal.settings.data.implementations.base.ASalvoTFMDelegate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;

public class SalvoTFMEmissionDecimator extends ASalvoTFMDelegate {
	private final ISalvoTFM timeslotSource;
	private final int factor;

	public SalvoTFMEmissionDecimator(final ISalvoTFM salvo, final int factor) {
		super(salvo);
		this.factor = factor;
		ISalvoTFM source = salvo;
		for (ISalvoTFM s = salvo; s instanceof ASalvoTFMDelegate; s = ((ASalvoTFMDelegate) s).salvo) {
			if (s instanceof SalvoTFMEmissionDecimator) {
				source = ((SalvoTFMEmissionDecimator) s).timeslotSource;
				break;
			}
		}
		this.timeslotSource = source;
	}

	@Override
	public int getTimeslotCount() {
		return (this.timeslotSource.getTimeslotCount() + this.factor - 1) / this.factor;
	}

	@Override
	public ITimeslotTFM getTimeslot(final int index) {
		return this.timeslotSource.getTimeslot(index * this.factor);
	}
}

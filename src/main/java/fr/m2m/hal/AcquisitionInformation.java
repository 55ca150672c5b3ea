/*
 * Immutable holder of the figures computed by an acquisition information generator.
 */
package fr.m2m.hal;

import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

/**
 * The constructor stores the arrays by reference and the getters return them as stored. Changing
 * an array passed in or handed out therefore changes what later calls see.
 */
public class AcquisitionInformation implements IAcquisitionInformation {
	private final int displayFrameSize;
	/**
	 * This value is reported by getFrameStreamingSize, not by a getter with "lossless" in its
	 * name.
	 */
	private final int losslessFrameSize;
	private final int storageFrameSize;
	private final int salvoCount;
	/**
	 * The per-salvo arrays are taken as given; their lengths are not checked against salvoCount.
	 */
	private final int[] shotCountPerSalvo;
	private final double[] prfShotUTMaxPerSalvo;
	private final double[] processTriggerDuration;
	private final double[] processTriggerDurationFromPRF;
	private final double storageSpeedMax;
	private final ITrigger trigger;
	private final double platformPrfMin;

	/**
	 * Copies no array, and accepts any values without range checks.
	 */
	public AcquisitionInformation(int displayFrameSize, int losslessFrameSize, int storageFrameSize, int salvoCount,
			int[] shotCountPerSalvo, double[] prfShotUTMaxPerSalvo, double[] processTriggerDuration,
			double[] processTriggerDurationFromPRF, double storageSpeedMax, ITrigger trigger, double platformPrfMin) {
		this.displayFrameSize = displayFrameSize;
		this.losslessFrameSize = losslessFrameSize;
		this.storageFrameSize = storageFrameSize;
		this.salvoCount = salvoCount;
		this.shotCountPerSalvo = shotCountPerSalvo;
		this.prfShotUTMaxPerSalvo = prfShotUTMaxPerSalvo;
		this.processTriggerDuration = processTriggerDuration;
		this.processTriggerDurationFromPRF = processTriggerDurationFromPRF;
		this.storageSpeedMax = storageSpeedMax;
		this.trigger = trigger;
		this.platformPrfMin = platformPrfMin;
	}

	@Override
	public int getDisplayFrameSize() {
		return displayFrameSize;
	}

	@Override
	public int getFrameStreamingSize() {
		// Returns the lossless frame size under the streaming name declared by
		// IAcquisitionInformation.
		return losslessFrameSize;
	}

	@Override
	public int getStorageFrameSize() {
		return storageFrameSize;
	}

	@Override
	public int getSalvoCount() {
		return salvoCount;
	}

	@Override
	public int[] getShotCountPerSalvo() {
		return shotCountPerSalvo;
	}

	@Override
	public double[] getPrfShotUTMaxPerSalvo() {
		return prfShotUTMaxPerSalvo;
	}

	@Override
	public double[] getProcessTriggerDuration() {
		return processTriggerDuration;
	}

	@Override
	public double[] getProcessTriggerDurationFromPRF() {
		return processTriggerDurationFromPRF;
	}

	@Override
	public double getStorageSpeedMax() {
		return storageSpeedMax;
	}

	@Override
	public ITrigger getTrigger() {
		return trigger;
	}

	@Override
	public double getPlatformPrfMin() {
		return platformPrfMin;
	}
}

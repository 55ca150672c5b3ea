/*
 * Builds the AcquisitionInformation for a settings set. It combines the frame sizes for the three
 * streams with per-salvo shot counts, maximum shot PRF and trigger processing durations, plus the
 * platform's maximum storage speed and minimum PRF. Frame sizes come from getFrameSize, which adds
 * fixed trailing fields and pads the total to a multiple of 8 bytes. The PRF and duration figures
 * come from abstract methods that a subclass supplies for each salvo.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.AcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

public abstract class GekkoGenericFwGenericAcquisitionInformationGenerator implements IAcquisitionInformationGenerator {

	/** Frame size alignment in bytes */
	private static final int FRAME_SIZE_PADDING_BLOCK_SIZE = 8;

	/** The properties */
	private final IPlatformProperties platformProperties;

	/** The FW properties */
	private final IHALFirmwareProperties fwProperties;

	/** Platform tools */
	private final IPlatformTools tools;

	/**
	 * Create a firmware acquisition information
	 * 
	 * @param platformProperties
	 *            {@link IPlatformProperties}
	 * @param fwProperties
	 *            {@link IHALFirmwareProperties}
	 * @param tools
	 *            {@link IPlatformTools}
	 */
	public GekkoGenericFwGenericAcquisitionInformationGenerator(IPlatformProperties platformProperties,
			IHALFirmwareProperties fwProperties, IPlatformTools tools) {
		this.platformProperties = platformProperties;
		this.fwProperties = fwProperties;
		this.tools = tools;
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(IFullSettingsData fullSettingsGeneratorData) {

		// Because of this cast, only IFullSettingsDataGeneric settings are accepted, and any other
		// implementation fails here with ClassCastException.
		IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullSettingsGeneratorData;
		// Each of the three frame sizes is computed from the same settings, using the block sizes
		// for its own stream.
		return createAcquisitionInformation(data, getFrameSize(EStream.DISPLAY_ON_REQUEST, data),
				getFrameSize(EStream.DISPLAY_LOSSLESS, data), getFrameSize(EStream.STORAGE, data),
				platformProperties.getStorageSpeedMax(), platformProperties.getPrfMin());
	}

	/**
	 * Compute the acquisition information for this state.
	 * 
	 * 
	 * @param data
	 * @param displayFrameSize
	 *            The displayFrameSize to set.
	 * @param losslessFrameSize
	 *            The losslessFrameSize to set.
	 * @param storageFrameSize
	 *            The storageFrameSize to set.
	 * @param storageSpeedMax
	 *            the storage speed max
	 * @param platformPrfMin
	 *            the min PRF
	 */
	private AcquisitionInformation createAcquisitionInformation(IFullSettingsDataGeneric data, int displayFrameSize,
			int losslessFrameSize, int storageFrameSize, double storageSpeedMax, double platformPrfMin) {

		// A 2% margin is applied to both trigger durations, so a computed duration of 500 is
		// stored as 510.
		double tolerance = 1.02;
		int salvoCount = data.getSalvoes().size();
		double[] prfShotUTMaxPerSalvo = new double[salvoCount];
		int[] shotCountPerSalvo = new int[salvoCount];
		double[] processTriggerDuration = new double[salvoCount];
		double[] processTriggerDurationFromPRF = new double[salvoCount];

		// The loop value indexes the four per-salvo arrays, which are all sized by the salvo
		// count, so each position holds figures for the same salvo.
		for (int salvoIdx : MathUtil.count(salvoCount)) {
			prfShotUTMaxPerSalvo[salvoIdx] = getPRFShotUT(data.getSalvoes().get(salvoIdx));
			// The salvo's timeslot count is what gets reported as its shot count.
			shotCountPerSalvo[salvoIdx] = data.getSalvoes().get(salvoIdx).getTimeslotCount();
			/*
			 * Duration of the trigger processing, with a conservative margin.
			 */

			processTriggerDuration[salvoIdx] = computeProcessTriggerDuration(data, salvoIdx) * tolerance;
			processTriggerDurationFromPRF[salvoIdx] = computeProcessTriggerDurationFromPRF(data, salvoIdx)
					* tolerance;
		}

		return createAcquisitionInformation(displayFrameSize, losslessFrameSize, storageFrameSize, salvoCount,
				shotCountPerSalvo, prfShotUTMaxPerSalvo, processTriggerDuration, processTriggerDurationFromPRF,
				storageSpeedMax, data.getTrigger(), platformPrfMin);
	}

	/**
	 * Get this {@link IPlatformProperties}.
	 * 
	 * @return this {@link IPlatformProperties}.
	 * 
	 */
	protected IPlatformProperties getPlatformProperties() {
		return platformProperties;
	}

	/**
	 * Get this {@link IHALFirmwareProperties}.
	 * 
	 * @return this {@link IHALFirmwareProperties}.
	 * 
	 */
	protected IHALFirmwareProperties getFwProperties() {
		return fwProperties;
	}

	/**
	 * Get the {@link IPlatformTools}
	 * 
	 * @return the platform tools
	 */
	protected IPlatformTools getTools() {
		return tools;
	}

	@Override
	public int getFrameSize(EStream enumStream, IFullSettingsData data) {
		int result = 0;
		result += getFrameHeaderSize();
		result += getShotBlockSizeForStream(enumStream, data);
		result += getMaxBlockSizeForStream(enumStream, data);
		// Four extra bytes are reserved after the blocks, before the two-byte version number.
		result += 4;
		// version number
		result += 2;
		
		// Example: blocks totalling 1000 bytes give 1000 + 4 + 2 = 1006, which padding rounds up
		// to 1008.
		return getFrameSizeWithAlignment(result);

	}

	/**
	 * Rounds up to the next multiple of 8. A remainder of r adds 8 - r bytes, and an exact
	 * multiple such as 1008 is returned unchanged.
	 */
	protected final int getFrameSizeWithAlignment(int frameSize) {
		if (frameSize % FRAME_SIZE_PADDING_BLOCK_SIZE != 0) {
			frameSize += (FRAME_SIZE_PADDING_BLOCK_SIZE - (frameSize % FRAME_SIZE_PADDING_BLOCK_SIZE));
		}
		return frameSize;
	}

	/**
	 * Computes the process trigger duration (PRF + acquisition) for this salvo.
	 */
	protected abstract double computeProcessTriggerDuration(IFullSettingsDataGeneric data, int salvoIndex);

	/**
	 * Computes the duration from PRF of the process trigger (acquisition) for this salvo
	 */
	protected abstract double computeProcessTriggerDurationFromPRF(IFullSettingsDataGeneric data, int salvoIndex);

	/**
	 * Passes its arguments directly to the AcquisitionInformation constructor. The argument order
	 * must match that constructor exactly, because several neighbouring parameters share a type
	 * and a swap would still compile.
	 */
	private AcquisitionInformation createAcquisitionInformation(int displayFrameSize, int losslessFrameSize,
			int storageFrameSize, int salvoCount, int[] shotCountPerSalvo, double[] prfShotUTMaxPerSalvo,
			double[] processTriggerDuration, double[] processTriggerDurationFromPRF, double storageSpeedMax,
			ITrigger trigger, double platformPrfMin) {
		return new AcquisitionInformation(displayFrameSize, losslessFrameSize, storageFrameSize, salvoCount,
				shotCountPerSalvo, prfShotUTMaxPerSalvo, processTriggerDuration, processTriggerDurationFromPRF,
				storageSpeedMax, trigger, platformPrfMin);
	}


	/**
	 * Get the maximal shot PRF of the salvo.
	 * 
	 * @param salvo
	 *            the salvo
	 * @return the shot PRF
	 */
	protected abstract double getPRFShotUT(ISalvoBase salvo);

}

/*
 * Computes the sizes of TFM data frames and the per-salvo trigger timing for the gekko_generic_fw
 * firmware, building on the generic generator it extends. getFrameSize adds the fixed header, the
 * shot block, the envelope block (always 0 here) and the FMC block, then 4 CRC bytes and a 2-byte
 * end marker, and lets the superclass align the total. Both block-size methods walk every salvo
 * and reject any that is an ISalvo or not an ISalvoTFM. They return 0 when no salvo contributes
 * data. The two trigger-duration methods share one timing model and differ only in where the
 * acquisition window comes from: sampling delay and depth, or the PRF.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericAcquisitionInformationGenerator;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Acquisition information block generator for TFM, used with the
 * "gekko_generic_fw" firmware.
 */
public class GekkoGenericFwTFMAcquisitionInformationGenerator
        extends GekkoGenericFwGenericAcquisitionInformationGenerator implements IAcquisitionInformationGeneratorTFM {

    /**
     * Fixed frame header length in bytes.
     */
    private static final int FRAME_HEADER_SIZE = 70;

    public GekkoGenericFwTFMAcquisitionInformationGenerator(final IPlatformProperties platformProperties,
                                                            final IHALFirmwareProperties fwProperties, final IPlatformTools tools) {
        super(platformProperties, fwProperties, tools);
    }

    @Override
    public int getFrameHeaderSize() {
        return FRAME_HEADER_SIZE;
    }

    @Override
    public int getShotBlockSizeForStream(final EStream enumStream, final IFullSettingsData _data) {
        // Throws ClassCastException if the settings are not IFullSettingsDataGeneric.
        final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) _data;

        int result = 0;

        boolean noData = true;
        // Base size is 2 words, plus one word per possible salvo, plus one more, at 2 bytes each.
        // With a maximum of 8 salvoes that is (2+8+1)*2 = 22 bytes. This base is discarded if no
        // salvo is enabled for the stream.
        result = (2 + getFwProperties().getCountOfSalvoMax() + 1) * 2;

        if (data.getSalvoes() != null) {
            for (final ISalvoBase aSalvo : data.getSalvoes()) { // for all salvoes

                // The ISalvo check runs first, so that salvo type gets the "Unsupported" message
                // rather than "Unknown". Either exception aborts the whole size computation.
                if (aSalvo instanceof ISalvo) {
                    throw new HALSettingsGeneratorDataInvalidException(
                            "Unsupported type of salvo " + '"' + aSalvo.getClass() + '"');
                }
                if (!(aSalvo instanceof ISalvoTFM)) {
                    throw new HALSettingsGeneratorDataInvalidException(
                            "Unknown type of salvo " + '"' + aSalvo.getClass() + '"');
                }
                final ISalvoTFM salvo = ((ISalvoTFM) aSalvo);

                if (salvo.isEnabled(enumStream)) {
                    noData = false;

                    // Per-salvo header of 13 16-bit words, 26 bytes in total.
                    result += 10 * 2 + 3 * 2;

                    // Pixel data takes 4 bytes per pixel, so a 64 x 32 grid adds 8192 bytes.
                    if (salvo.isPixelDataEnabled(enumStream)) {
                        // pixels
                        result += salvo.getPixelXCount() * salvo.getPixelYCount() * 4;
                    }
                    // Each dynamic echo profile takes 8 bytes per pixel along its axis. X uses the
                    // X pixel count and Z uses the Y pixel count.
                    if (salvo.isEchoDynXEnabled(enumStream)) { // echo dynamique
                        result += salvo.getPixelXCount() * 2 * 4;
                    }
                    if (salvo.isEchoDynZEnabled(enumStream)) { // echo dynamique
                        result += salvo.getPixelYCount() * 2 * 4;
                    }


                    result += 2; // Champ reserve
                }
            }
        }
        // Returns 0, not the base size, when no salvo is enabled for the stream, including when
        // the salvo list is null or empty.
        if (noData) { // option no data for this stream type
            return 0;
        }
        return result;
    }

    @Override
    public int getMaxBlockSizeForStream(final EStream enumStream, final IFullSettingsData data) {
        return 0; // TFM does not send envelop data
    }

    /**
     * {@inheritDoc}
     * <p>
     * The implementation chosen here is very platform dependent and magic
     * constant dependent as well.<br>
     * Some platforms apply a specific adjust factor to the total salvo duration.
     */
    @Override
    protected double computeProcessTriggerDuration(final IFullSettingsDataGeneric data, final int salvoIdx) {
        // salvoIdx must index the salvo list and the salvo must be an ISalvoTFM; otherwise the get
        // or the cast throws.
        final ISalvoTFM salvo = ((ISalvoTFM) data.getSalvoes().get(salvoIdx));
        final double samplingFrequency = 100.0; // reception sampling frequency
        final int sequenceCount = salvo.getTimeslotCount(); // sequences count
        final double ddrBandwidth = 8E8; // DDR bandwidth
        final int tofCount = salvo.getTofXCount() * salvo.getTofYCount(); // tof
        final int pixelCount = salvo.getPixelXCount() * salvo.getPixelYCount(); // pixels

        // Fixed allowances, in seconds: 5 µs per sequence, 2 bytes per TOF per sequence at the DDR
        // bandwidth, 20 ns per pixel for dynamic echo, and 5 µs per platform.
        final double delayReprogrammationAnalogCard = 5E-6 * sequenceCount;

        final double delayTransfertAllTof = tofCount * sequenceCount * 2 / ddrBandwidth;

        final double computeEchoDynDuration = 10E-9 * pixelCount * 2.0;

        final double delaySpecificPlatform = 5E-6;

        // Delay plus offset, and depth, are turned into sample counts with the fixed factor and
        // truncated toward zero.
        final int delayNum = (int) ((salvo.getSamplingDelay() + salvo.getSamplingDelayOffset()) * samplingFrequency);
        final int depthNum = (int) (salvo.getSamplingDepth() * samplingFrequency);
        double adjustFactor = 1.0;

        // The adjust factor is built in three ordered steps. It starts at 8/7 with boost (1
        // without), is multiplied by 5/9 on the listed platforms, then divided by 0.7 with boost
        // or 0.65 without. A boosted GEKKO salvo gets 8/7 * 5/9 / 0.7 ≈ 0.907; an unboosted salvo
        // on another platform gets 1/0.65 ≈ 1.538.
        if (salvo.isBoostEnabled()) {
            adjustFactor = 8.0 / 7.0;
        }

        switch (getPlatformProperties().getPlatform()) {
            case GEKKO:
            case GEKKO_EMU:
            case SALAMANDER:
            case SALAMANDER_EMU:
                adjustFactor *= 5.0 / 9.0;
                break;
            // $CASES-OMITTED$
            default:
                break;
        }

        if (salvo.isBoostEnabled()) {
            adjustFactor /= 0.7;
        } else {
            adjustFactor /= 0.65;
        }

        // Per sequence, the sample and pixel counts are divided by 1E8 and the TOF transfer time
        // is added. The fixed allowances follow, and the total in seconds is scaled by 1E6 before
        // the adjust factor. Example: 1 sequence, 0 samples, 100 pixels, no TOF, no boost, another
        // platform gives (1e-6 + 2e-6 + 5e-6 + 5e-6) * 1e6 = 13, times 1.538 ≈ 20.0.
        return (sequenceCount * ((delayNum + depthNum + pixelCount) / 1E8 + tofCount * 2 / ddrBandwidth)
                + delayTransfertAllTof + delayReprogrammationAnalogCard + computeEchoDynDuration + delaySpecificPlatform) * 1E6 * adjustFactor;
    }

    @Override
    protected double computeProcessTriggerDurationFromPRF(final IFullSettingsDataGeneric data, final int salvoIdx) {
        // Same timing model as computeProcessTriggerDuration, except the per-sequence sample count
        // comes from one shot period at the salvo PRF instead of delay plus depth.
        final ISalvoTFM salvo = ((ISalvoTFM) data.getSalvoes().get(salvoIdx));
        final double samplingFrequency = 100.0; // reception sampling frequency
        final int sequenceCount = salvo.getTimeslotCount(); // sequences count
        final double ddrBandwidth = 8E8; // DDR bandwidth
        final int tofCount = salvo.getTofXCount() * salvo.getTofYCount(); // tof
        final int pixelCount = salvo.getPixelXCount() * salvo.getPixelYCount(); // pixels

        final double delayReprogrammationAnalogCard = 5E-6 * sequenceCount;

        final double delayTransfertAllTof = tofCount * sequenceCount * 2 / ddrBandwidth;

        final double computeEchoDynDuration = 10E-9 * pixelCount * 2.0;

        final double delaySpecificPlatform = 5E-6;

        // A zero PRF gives an infinite shot duration, which the int cast below turns into
        // Integer.MAX_VALUE.
        final double shotDuration = 1.0 / salvo.getPRF();

        final int shotSampleCount = (int) (shotDuration * samplingFrequency);

        double adjustFactor = 1.0;

        if (salvo.isBoostEnabled()) {
            adjustFactor = 8.0 / 7.0;
        }

        switch (getPlatformProperties().getPlatform()) {
            case GEKKO:
            case GEKKO_EMU:
            case SALAMANDER:
            case SALAMANDER_EMU:
                adjustFactor *= 5.0 / 9.0;
                break;
            // $CASES-OMITTED$
            default:
                break;
        }

        if (salvo.isBoostEnabled()) {
            adjustFactor /= 0.7;
        } else {
            adjustFactor /= 0.65;
        }

        return (sequenceCount * ((shotSampleCount + pixelCount) / 1E8 + tofCount * 2 / ddrBandwidth)
                + delayTransfertAllTof + delayReprogrammationAnalogCard + computeEchoDynDuration + delaySpecificPlatform) * 1E6 * adjustFactor;
    }

    @Override
    protected double getPRFShotUT(final ISalvoBase salvoBase) {
        // The shot Unit Time is limited by the acquisition duration.
        double prfTimeslot = 1.0 / ((salvoBase.getSamplingDelay() + salvoBase.getSamplingDelayOffset()
                                     + salvoBase.getSamplingDepth()) * 2);
        // The shot period is taken as twice the delay-plus-offset-plus-depth window, and its
        // inverse is scaled by 1E6. A window summing to 50 gives 1/100 * 1E6 = 10000.
        prfTimeslot *= 1E6;
        return prfTimeslot;
    }

    @Override
    public int getFMCBlockSizeForStream(final EStream stream, final IFullSettingsData _data) {
        // Only STORAGE carries FMC data. The two display streams report 0, and any other stream
        // throws HALUnsupportedOperationException.
        switch (stream) {
            case DISPLAY_ON_REQUEST:
            case DISPLAY_LOSSLESS:
                return 0; // No data for this stream
            case STORAGE: {
                final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) _data;

                int result = 0;

                boolean noData = true;
                // Same base size and salvo type checks as the shot block.
                result = (2 + getFwProperties().getCountOfSalvoMax() + 1) * 2;

                if (data.getSalvoes() != null) {
                    for (final ISalvoBase aSalvo : data.getSalvoes()) { // for all salvoes

                        if (aSalvo instanceof ISalvo) {
                            throw new HALSettingsGeneratorDataInvalidException(
                                    "Unsupported type of salvo " + '"' + aSalvo.getClass() + '"');
                        }
                        if (!(aSalvo instanceof ISalvoTFM)) {
                            throw new HALSettingsGeneratorDataInvalidException(
                                    "Unknown type of salvo " + '"' + aSalvo.getClass() + '"');
                        }
                        final ISalvoTFM salvo = ((ISalvoTFM) aSalvo);

                        // Only salvoes with FMC enabled contribute, whatever their per-stream
                        // enable flags.
                        if (salvo.isFMCEnabled()) {
                            noData = false;

                            final double samplingFrequency = salvo.getTransducerReception().getSamplingFrequency();
                            // The gate sample count is computed once per salvo from the reception
                            // transducer's sampling frequency and the sampling depth.
                            final int sampleCount = getTools().computeGateSampleCount(samplingFrequency, salvo.getSamplingDepth(),
                                    1);

                            for (final int timeslotIndex : MathUtil.count(salvo.getTimeslotCount())) {
                                final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIndex);
                                final int nbChannel = timeslot.getReceptionActiveChannels().size();
                                // Each timeslot adds a 20-byte header. Each active reception
                                // channel then adds 18 header bytes plus 2 bytes per sample plus
                                // 2. With 1000 samples and 64 channels that is 20 + 64 * 2020 =
                                // 129300 bytes.
                                result += 20;

                                int channelSize = 9 * 2;
                                channelSize += sampleCount * 2 + 2;

                                result += channelSize * nbChannel;
                            }
                        }
                    }
                }
                if (noData) { // option no data for this stream type
                    return 0;
                }
                return result;
            }
            // $CASES-OMITTED$
            default:
                throw new HALUnsupportedOperationException();
        }
    }

    @Override
    public int getFrameSize(final EStream enumStream, final IFullSettingsData data) {
        int result = 0;
        result += getFrameHeaderSize();
        result += getShotBlockSizeForStream(enumStream, data);
        result += getMaxBlockSizeForStream(enumStream, data);
        // All block methods receive the same stream. Because getFMCBlockSizeForStream throws for
        // streams other than STORAGE and the two display streams, getFrameSize throws for those
        // streams too.
        result += getFMCBlockSizeForStream(enumStream, data);

        // CRC-32 header and footer
        result += 4;

        // END Marker
        result += 2;

        // The superclass aligns the total, which already includes the CRC and end marker bytes.
        return this.getFrameSizeWithAlignment(result);
    }
}

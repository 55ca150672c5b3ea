/*
 * Translates TFM acquisition settings into named fields of a configuration buffer through an
 * IBufferMapper, with one setter per field. Static fields are written at index 0 and per-timeslot
 * or per-curve fields at the given index. A few setters first convert physical values: a delay
 * times a sampling frequency becomes a rounded sample count, a gain offset is quantised to 0.1
 * steps, and DAC slopes are scaled into a signed 16-bit range. The class keeps no state of its own
 * beyond the three constructor arguments, so setters can be called in any order.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.IBufferMapper;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.Tools;

/**
 * Sets TFM chunk data in configuration buffers.
 */
public class ChunkTFMSetter implements IChunkTFMSetter {

    /**
     * Destination of every write; each field is addressed by a name and an index.
     */
    private final IBufferMapper bufferMapper;
    /**
     * PA type handed to the bit-field helper, used only for the TX activation flag.
     */
    private final Tools.EPAType paType;
    /**
     * Supplies the maximum reception channel count used to wrap RX channel indices.
     */
    private final IPlatformProperties platformProperties;

    public ChunkTFMSetter(final IBufferMapper bufferMapper, final Tools.EPAType paType, final IPlatformProperties platformProperties) {
        this.bufferMapper = bufferMapper;
        this.paType = paType;
        this.platformProperties = platformProperties;
    }

    /**
     * Sets the FTP/TOFE RX channel activation flag.
     */
    @Override
    public void set_dynamicParam_ftp_rx_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // The RX flag always uses the PA_64 layout rather than the configured paType. The channel
        // index is reduced modulo the platform's maximum reception channel count, so with a
        // maximum of 64, channel 70 lands on channel slot 6. A maximum of zero would throw
        // ArithmeticException.
        Tools.set_dynamicParam_bitField(this.bufferMapper, Tools.EPAType.PA_64, "ftp_rx_activ_ch", timeslotIdx,
                channelIdx % this.platformProperties.getCountOfMUXPAChannelReceptionMax(), isActive);
    }

    /**
     * Sets the FTP/TOFE TX channel activation flag.
     */
    @Override
    public void set_dynamicParam_ftp_tx_activ_ch(final int timeslotIdx, final int channelIdx, final boolean isActive) {
        // Unlike the RX setter, the channel index is passed through unchanged and the configured
        // PA type decides the bit layout.
        Tools.set_dynamicParam_bitField(this.bufferMapper, this.paType, "ftp_tx_activ_ch", timeslotIdx, channelIdx, isActive);
    }

    /**
     * Sets the digital sampling delay of a timeslot.
     *
     * @param timeslotIdx       Index of the timeslot to set.
     * @param delay             Delay, in seconds.
     * @param samplingFrequency Reception sampling frequency, in Hertz.
     */
    @Override
    public void set_dynamicParam_FTP_Digit_delay(final int timeslotIdx, final double delay, final double samplingFrequency) {
        // Converts seconds to a sample count by adding 0.5 before truncating. At 1e8 Hz, 1.234e-6
        // s gives 123.9 and is stored as 123, while 1.236e-6 s gives 124.1 and is stored as 124.
        // Negative products truncate toward zero, so this rounds half up only for non-negative
        // values.
        this.bufferMapper.setUnsignedValue("ftp_digit_delay", timeslotIdx, (int) (delay * samplingFrequency + 0.5));
    }

    /**
     * Sets the RF samples echo dynamic enable in digital mode
     *
     * @param enableEchoDyn dynamic echo enable.
     */
    @Override
    public void set_staticParam_ftp_opt(final boolean enableEchoDyn) {
        this.bufferMapper.setUnsignedValue("ftp_opt", 0, enableEchoDyn ? 1 : 0);
    }

    /**
     * Sets the FTP/TOFE number of sequence. This value must be uniq for all
     * salvoes.
     *
     * @param nbseqftp number of sequences.
     */
    @Override
    public void set_staticParam_ftp_nbr_seq(final int nbseqftp) {
        // Written once at index 0, so a single value serves every salvo.
        this.bufferMapper.setUnsignedValue("nbr_seq_ftp", 0, nbseqftp);
    }

    /**
     * Each pixel quantity setter from here down writes its argument unchanged to the like-named
     * field at index 0. No range check is made in this class.
     */
    @Override
    public void set_staticParam_ftp_pixel_qty_x_a1(final int pixel_qty_x_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a1", 0, pixel_qty_x_a1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_z_a1(final int pixel_qty_z_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a1", 0, pixel_qty_z_a1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_x_a2(final int pixel_qty_x_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_a2", 0, pixel_qty_x_a2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_z_a2(final int pixel_qty_z_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_a2", 0, pixel_qty_z_a2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_x_b1(final int pixel_qty_x_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b1", 0, pixel_qty_x_b1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_z_b1(final int pixel_qty_z_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b1", 0, pixel_qty_z_b1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_x_b2(final int pixel_qty_x_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_b2", 0, pixel_qty_x_b2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_z_b2(final int pixel_qty_z_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_b2", 0, pixel_qty_z_b2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_a1(final int pixel_qty_a1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_a1", 0, pixel_qty_a1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_b1(final int pixel_qty_b1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b1", 0, pixel_qty_b1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_a2(final int pixel_qty_a2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_a2", 0, pixel_qty_a2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_b2(final int pixel_qty_b2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_b2", 0, pixel_qty_b2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_x_ab2(final int pixel_qty_x_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_x_ab2", 0, pixel_qty_x_ab2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_z_ab2(final int pixel_qty_z_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_z_ab2", 0, pixel_qty_z_ab2);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_ab1(final int pixel_qty_ab1) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab1", 0, pixel_qty_ab1);
    }

    @Override
    public void set_staticParam_ftp_pixel_qty_ab2(final int pixel_qty_ab2) {
        this.bufferMapper.setUnsignedValue("pixel_qty_ab2", 0, pixel_qty_ab2);
    }

    /**
     * Writes to offset_ftp_tofe_tab; the field name puts ftp before tofe, unlike the method name.
     */
    @Override
    public void set_staticParam_ftp_offset_tofe_tab(final int offsetftptofetab) {
        this.bufferMapper.setUnsignedValue("offset_ftp_tofe_tab", 0, offsetftptofetab);
    }

    @Override
    public void set_staticParam_ftp_offset_tofr_tab(final int offsetftptofrtab) {
        this.bufferMapper.setUnsignedValue("offset_ftp_tofr_tab", 0, offsetftptofrtab);
    }

    /**
     * The three select setters write a caller-built flag word per timeslot without interpreting
     * its bits.
     */
    @Override
    public void set_dynamicParam_fb_display_tfm_select(final int timeslotIdx, final int flags) {
        this.bufferMapper.setUnsignedValue("fb_display_tfm_select", timeslotIdx, flags);
    }

    @Override
    public void set_dynamicParam_fb_lossless_tfm_select(final int timeslotIdx, final int flags) {
        this.bufferMapper.setUnsignedValue("fb_lossless_tfm_select", timeslotIdx, flags);
    }

    @Override
    public void set_dynamicParam_fb_storage_tfm_select(final int timeslotIdx, final int flags) {
        this.bufferMapper.setUnsignedValue("fb_storage_tfm_select", timeslotIdx, flags);
    }

    /**
     * Maximum number of depth/slope pairs in a DAC curve; field names number them 1 to 8.
     */
    private static final int NB_COEFFS_DAC = 8;

    @Override
    public void set_staticParam_dacd_e(final boolean dacnumerique) {
        this.bufferMapper.setUnsignedValue("dacd_e", 0, dacnumerique ? 1 : 0);
    }

    @Override
    public void set_staticParam_dacd_offset(final double gainOffset) {
        // The accepted range is -25.6 to 25.5 inclusive. Values outside it throw
        // HALInvalidValueException instead of being clamped.
        if (gainOffset < -25.6 || gainOffset > 25.5) {
            throw new HALInvalidValueException("dacd_offset", gainOffset);
        }
        // Shifts the range to start at zero and counts 0.1 steps: -25.6 maps to 0, 0 maps to 256,
        // and 25.5 maps to 511, which fits in 9 bits.
        int offset = (int) Math.round((gainOffset + 25.6) / 0.1);
        // Keeps the stored value within 0..511, the span allowed by the check above.
        if (offset < 0) {
            offset = 0;
        } else if (offset > 511) {
            offset = 511;
        }
        this.bufferMapper.setUnsignedValue("dacd_offset", 0, offset);
    }

    @Override
    public void set_dac_curve(final int idcurve, final double[] tof, final double[] slope) {
        // Mismatched array lengths, or more than NB_COEFFS_DAC points, make the call return with
        // nothing written. Null arrays throw NullPointerException.
        if ((tof.length != slope.length) || (tof.length > NB_COEFFS_DAC)) {
            return;
        }
        for (int i = 0; i < tof.length; i++) {
            // Depth field names are 1-based. Each depth is rounded half up to an integer.
            this.bufferMapper.setUnsignedValue("dac_curve_depth" + (i + 1), idcurve, (int) (tof[i] + 0.5));
            // The slope becomes signed fixed point at 20480 per unit, truncated toward zero and
            // then clamped to the 16-bit signed range. For example, 0.5 gives 10240, 2.0 gives
            // 40960 and is clamped to 32767, and -2.0 is clamped to -32768.
            int slopeRaw = (int) (slope[i] * 20480.0);
            if (slopeRaw < 0) {
                slopeRaw = Math.max(slopeRaw, Short.MIN_VALUE);
            } else {
                slopeRaw = Math.min(slopeRaw, Short.MAX_VALUE);
            }
            this.bufferMapper.setSignedValue("dac_curve_slope" + (i + 1), idcurve, slopeRaw);
        }
        // 0xffff goes into the depth slot just after the last point. A full 8-point curve has no
        // such slot. Empty arrays write 0xffff to depth 1.
        if (tof.length < NB_COEFFS_DAC) { // la courbe est alors héritée de la dernière
            this.bufferMapper.setUnsignedValue("dac_curve_depth" + (tof.length + 1), idcurve, 0xffff);
        }
    }
}

/*
 * Settings of the TFM (total focusing method) chunk: TOF channel flags, digitizer delay, pixel
 * quantities of the image areas, TOF table offsets, stream selections and the DAC (TCG) curves.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

/**
 * Extended by IGenericFwTFMSettingsBufferWriter. The setters named dynamicParam take the timeslot
 * index first. The staticParam ones take no timeslot.
 */
public interface IChunkTFMSetter {
	/**
	 * Reception flag of one channel in one timeslot. The emission flag below takes the same
	 * arguments.
	 */
	void set_dynamicParam_ftp_rx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

	void set_dynamicParam_ftp_tx_activ_ch(int timeslotIdx, int channelIdx, boolean isActive);

	/**
	 * The delay comes with the sampling frequency of the same call. By the units of
	 * IGenericFwTFMSettingsBufferWriter, these are in µs and MHz.
	 */
	void set_dynamicParam_FTP_Digit_delay(int timeslotIdx, double delay, double samplingFrequency);

	void set_staticParam_ftp_opt(boolean enableEchoDyn);

	void set_staticParam_ftp_nbr_seq(int nbseqftp);

	/**
	 * Pixel counts of the image areas, as the x and z sizes of a1, a2, b1 and b2. The counts
	 * without an axis and the ab counts follow.
	 */
	void set_staticParam_ftp_pixel_qty_x_a1(int pixel_qty_x_a1);

	void set_staticParam_ftp_pixel_qty_z_a1(int pixel_qty_z_a1);

	void set_staticParam_ftp_pixel_qty_x_a2(int pixel_qty_x_a2);

	void set_staticParam_ftp_pixel_qty_z_a2(int pixel_qty_z_a2);

	void set_staticParam_ftp_pixel_qty_x_b1(int pixel_qty_x_b1);

	void set_staticParam_ftp_pixel_qty_z_b1(int pixel_qty_z_b1);

	void set_staticParam_ftp_pixel_qty_x_b2(int pixel_qty_x_b2);

	void set_staticParam_ftp_pixel_qty_z_b2(int pixel_qty_z_b2);

	void set_staticParam_ftp_pixel_qty_a1(int pixel_qty_a1);

	void set_staticParam_ftp_pixel_qty_b1(int pixel_qty_b1);

	void set_staticParam_ftp_pixel_qty_a2(int pixel_qty_a2);

	void set_staticParam_ftp_pixel_qty_b2(int pixel_qty_b2);

	void set_staticParam_ftp_pixel_qty_x_ab2(int pixel_qty_x_ab2);

	void set_staticParam_ftp_pixel_qty_z_ab2(int pixel_qty_z_ab2);

	void set_staticParam_ftp_pixel_qty_ab1(int pixel_qty_ab1);

	void set_staticParam_ftp_pixel_qty_ab2(int pixel_qty_ab2);

	/**
	 * Offsets into the TOF table, one for emission (tofe) and one for reception (tofr).
	 */
	void set_staticParam_ftp_offset_tofe_tab(int offsetftptofetab);

	void set_staticParam_ftp_offset_tofr_tab(int offsetftptofrtab);

	/**
	 * Stream selection of one timeslot as an int of flags. There is one setter per stream:
	 * display, lossless and storage.
	 */
	void set_dynamicParam_fb_display_tfm_select(int timeslotIdx, int flags);

	void set_dynamicParam_fb_lossless_tfm_select(int timeslotIdx, int flags);

	void set_dynamicParam_fb_storage_tfm_select(int timeslotIdx, int flags);

	/**
	 * Enables the digital DAC. The gain offset below is in dB, like every gain of the writer.
	 */
	void set_staticParam_dacd_e(boolean dacnumerique);

	void set_staticParam_dacd_offset(double gainOffset);

	/**
	 * Writes the curve numbered idcurve from the two arrays tof and slope.
	 */
	void set_dac_curve(int idcurve, double[] tof, double[] slope);
}

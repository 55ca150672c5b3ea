/*
 * Turns a full TFM acquisition description into a firmware settings buffer and a firmware-format
 * time-of-flight (TOF) table, then pushes both to the data provider. configure first wraps every
 * boost-enabled salvo in an emission decimator, then configureInternal fills the setter salvo by
 * salvo and timeslot by timeslot: gains, emission and reception channels, delays, stream flags,
 * pixel dimensions, TCG curves and FMC gates. The wrapped data is kept in the agregator so that
 * later configurePartial calls can apply a change to it and rewrite only the affected fields.
 * configure must run before configurePartial, updateSettings or exportSettings, since those read
 * the agregator and the TOF table it produces.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALExportSettingsException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.properties.IGekkoFwTFMProperties;
import fr.m2m.hal.fw.tools.tfm.IFwTFMTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkTransducerCalibrationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.decimation.FullSettingsDataGenericSalvoAgregator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.decimation.SalvoTFMEmissionDecimator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.AGekkoGenericFwTFMTools;
import fr.m2m.hal.platform.portable.generic.fw.tfm.tools.ITFMAreaPropertiesInternal;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.implementations.agregator.FullSettingsDataGenericAgregator;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerCalibration;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsAcquisitionTrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsTransducerEmission;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class GekkoGenericFwTFMSettingsGenerator<SettingsBufferWriter extends IGenericFwTFMSettingsBufferWriter> extends GekkoGenericFwGenericSettingsGenerator<SettingsBufferWriter, IGekkoFwTFMProperties> {
	private final ISettingsAjuster settingsAjuster;
	private final IDataProvider dataProvider;
	private final IHardwareEpromManager hardwareEpromManager;
	protected final IPlatformTools tools;
	private final IFwTFMTools fwTools;
	/**
	 * Holds the decimated data from the last configure call; it stays null until then, so every
	 * partial update and the CSV export depend on configure having run.
	 */
	private FullSettingsDataGenericAgregator agregator = null;
	/**
	 * Firmware-format TOF table built from the last salvo processed by configureInternal; null
	 * until a salvo is configured, and checked to be a direct buffer when it is set.
	 */
	private ByteBuffer tfmTOF = null;

	public GekkoGenericFwTFMSettingsGenerator(final IPlatformProperties platformProperties, final IGekkoFwTFMProperties fwProperties, final ISettingsAjuster settingsAjuster, final IPlatformTools tools, final IFwTFMTools fwTools, final IDataProvider dataProvider, final IAcquisitionInformationGenerator acquisitionInformationGenerator, final SettingsBufferWriter settingsBufferWriter, final IHardwareEpromManager hardwareEpromManager) {
		super(acquisitionInformationGenerator, settingsBufferWriter, fwProperties, platformProperties);
		this.settingsAjuster = settingsAjuster;
		this.dataProvider = dataProvider;
		this.tools = tools;
		this.fwTools = fwTools;
		this.hardwareEpromManager = hardwareEpromManager;
	}

	protected final FullSettingsDataGenericAgregator getAgregator() { return this.agregator; }

	protected IFwTFMTools getFwTFMTools() { return this.fwTools; }

	/**
	 * Stamps the settings id into the buffer, then sends the whole settings buffer and the whole
	 * TOF table; when no table exists yet, a null buffer with length 0 is passed.
	 */
	public void updateSettings(final int currentSettingsId) {
		this.getSetter().set_staticParam_settings_id((short)currentSettingsId);
		this.dataProvider.updateSettings(this.getSetter().getBuff(), 0, this.getSetter().getBuff().capacity(), this.tfmTOF, 0, this.tfmTOF != null ? this.tfmTOF.capacity() : 0);
	}

	/**
	 * Applies the same emission decimation as configure, so the reported acquisition information
	 * matches the data the firmware was configured with.
	 */
	public IAcquisitionInformation getAcquisitionInformation(final IFullSettingsData fullSettingsGeneratorData) {
		return this.getAcquisitionInformationGenerator().getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator(fullSettingsGeneratorData));
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation() {
		return this.getAcquisitionInformation(this.getAgregator());
	}

	/**
	 * Only salvoes with boost enabled are wrapped, each with a decimator built with factor 4; the
	 * rest are passed through unchanged and in the same order. Every salvo is cast to ISalvoTFM,
	 * so any other salvo type fails with a ClassCastException.
	 */
	public static IFullSettingsData createSettingsWithEmissionDecimator(final IFullSettingsData fullData) {
		final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullData;

		final List<ISalvoBase> salvoes = new ArrayList<>();
		for (final ISalvoBase aSalvo : data.getSalvoes()) {
			final ISalvoTFM salvoTFM = (ISalvoTFM) aSalvo;
			if (salvoTFM.isBoostEnabled()) {
				salvoes.add(new SalvoTFMEmissionDecimator(salvoTFM, 4));
			} else {
				salvoes.add(salvoTFM);
			}
		}

		return new FullSettingsDataGenericSalvoAgregator(data, salvoes);
	}

	public final void configure(final IFullSettingsData fullData) {
		this.configureInternal(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator(fullData));
	}

	/**
	 * Callers normally enter through configure, which has already applied the decimation; calling
	 * this directly skips that step.
	 */
	public void configureInternal(final IFullSettingsData fullData) {
		final IFullSettingsDataGeneric data = (IFullSettingsDataGeneric) fullData;
		this.agregator = new FullSettingsDataGenericAgregator(data);
		// With no salvoes, a minimal one-salvo configuration is built and sent back through
		// configure, so it is decimated too and reaches the main path below with a non-empty salvo
		// list.
		if (data.getSalvoes().isEmpty()) {
			this.configure(this.createSettingsHeaderOnly(data));
			return;
		}

		final int totalTimeslotCount = SettingsGeneratorDataTools.totalTimeslotCount(data);
		// The setter is sized for the timeslots of all salvoes combined before any per-timeslot
		// field is written.
		this.getSetter().initializeWithDefaultValues(totalTimeslotCount);
		this.getSetter().set_staticParam_settings_version(this.getProperties().getFrameVersion());
		// Runs right after the defaults are loaded, so the linearization acts on a freshly
		// initialised buffer and not on values left from an earlier configuration.
		this.hardwareEpromManager.linearizePaAnalogicGain(this.getSetter());
		this.initializeBlockInfo(data);
		this.getSetter().set_staticParam_sq_time_slot_number(totalTimeslotCount);
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(this.getSetter(), data.getTrigger(), data.isAcquisitionAutoStopped());
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(this.getSetter(), data.getCoder());
		if (data.getCoderSimu() != null) {
			GekkoGenericFwStandardSettingsGenerator.initializeCoderSimu(this.getSetter(), data.getCoderSimu());
		}
		this.initializePulseVoltage(this.getSetter(), data);
		GekkoGenericFwTFMSettingsGenerator.initializeTransducerCalibration(this.getSetter(), data.getTransducerCalibrations());
		int offsetTimeslot = 0;
		this.getSetter().set_staticParam_rafales_actives_qty(data.getSalvoes().size());
		// Each salvo owns a contiguous range of timeslot slots that begins at offsetTimeslot;
		// per-timeslot setters take offsetTimeslot plus the local timeslot index.
		for (int salvoIdx=0; salvoIdx<data.getSalvoes().size(); salvoIdx++) {
			final ISalvoTFM aSalvo = (ISalvoTFM) data.getSalvoes().get(salvoIdx);
			final double pulseWidth = aSalvo.getTransducerEmission().getPulseWidth();
			final double samplingFrequency = aSalvo.getTransducerReception().getSamplingFrequency();
			// Only phased-array reception is accepted; a conventional transducer aborts the whole
			// configuration with an exception.
			if (aSalvo.getTransducerReception().isPhasedArray()) {
				this.getSetter().set_staticParam_gl_sampling_pa(samplingFrequency);
			} else {
				throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
			}
			this.getSetter().set_staticParam_iir_e(aSalvo.isIirFilterEnabled());
			// Gains are written to the inclusive range from offsetTimeslot to offsetTimeslot plus
			// the timeslot count minus one, e.g. slots 0 to 3 for a four-timeslot salvo at offset
			// 0.
			this.initializeGain(aSalvo, offsetTimeslot, offsetTimeslot+aSalvo.getTimeslotCount()-1);
			for (int timeslotIdx=0; timeslotIdx<aSalvo.getTimeslotCount(); timeslotIdx++) {
				final ITimeslotTFM timeslot = aSalvo.getTimeslot(timeslotIdx);
				final int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;
				// Depth in samples is truncated and then rounded up to an even value: a depth of
				// 2.01 at frequency 100 gives 201, the odd bit adds 1 and 202 is stored, while 500
				// stays 500.
				int samplingDepth = (int) (aSalvo.getSamplingDepth() * samplingFrequency);
				samplingDepth += samplingDepth & 0x1;
				this.getSetter().set_dynamicParam_sq_digit_depth(timeslotSettingsIdx, samplingDepth);
				this.getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, aSalvo.getPRF());
				if (aSalvo.getTransducerEmission().isPhasedArray()) {
					this.getSetter().set_dynamicParam_pa_pipe_delay(timeslotSettingsIdx,GekkoGenericFwTFMSettingsGenerator.getPAPipeDelay(pulseWidth, this.getProperties(), timeslot), samplingFrequency);
					this.getSetter().set_dynamicParam_pg_pulse_width_pa(timeslotSettingsIdx, pulseWidth);
				} else {
					throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
				}

				// Emission
				for (final int realChannel : MathUtil.count(this.getPlatformProperties().getCountOfPAChannelEmissionMax())) {
					this.getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannel, false);
				}
				// Logical channels are converted to physical ones through the emission channel
				// mapping before they are enabled.
				for (final Integer channel : timeslot.getEmissionActiveChannels()) {
					final int realChannelIdx = aSalvo.getTransducerEmission().getChannelMapping(channel);
					this.getSetter().set_dynamicParam_pg_activ_ch(timeslotSettingsIdx, realChannelIdx, true);
				}

				// Reception
				for (final int realChannel : MathUtil.count(this.getPlatformProperties().getCountOfPAChannelReceptionMax())) {
					this.getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx, realChannel, false);
				}
				for (final Integer channel : timeslot.getReceptionActiveChannels()) {
					final int realChannelIdx = aSalvo.getTransducerReception().getChannelMapping(channel);
					this.getSetter().set_dynamicParam_sum_active_ch(timeslotSettingsIdx, realChannelIdx, true);
				}

				// Emission delays of the active emission channels
				for (final Integer channelIdx : timeslot.getEmissionActiveChannels()) {
					final int realChannelIdx = aSalvo.getTransducerEmission().getChannelMapping(channelIdx);
					this.getSetter().set_dynamicParam_loisRetardEmission_pa(timeslotSettingsIdx, realChannelIdx, timeslot.getEmissionDelay(channelIdx));
				}
				// The summing aperture is the number of active reception channels, e.g. 16 active
				// channels give an aperture of 16.
				final int aperture = timeslot.getReceptionActiveChannels().size();

				this.getSetter().set_dynamicParam_sum_aperture(timeslotSettingsIdx, aperture);
			}
			if (aSalvo instanceof ISalvo) {
				throw new HALSettingsGeneratorDataInvalidException("Unsupported type of salvo \"" + aSalvo.getClass() + "\"");
			} else if (aSalvo instanceof ISalvoTFM) {
				final ISalvoTFM salvo = aSalvo;
				// FMC gates and echo-dynamic output are set per salvo; with several salvoes, the
				// last one processed decides these static fields.
				this.enableFMC(salvo, offsetTimeslot, salvo.isFMCEnabled());
				this.getSetter().set_staticParam_ftp_opt(this.mustEnableTFMEchoDyn(salvo));
				this.getSetter().set_staticParam_sq_time_slot_number(salvo.getTimeslotCount());
				// The sequence count is stored as the timeslot count minus one, e.g. 3 for a
				// four-timeslot salvo.
				this.getSetter().set_staticParam_ftp_nbr_seq(salvo.getTimeslotCount()-1);
				this.setTFMDimensions(salvo);
				final int offsetTofE = 0;
				this.getSetter().set_staticParam_ftp_offset_tofe_tab(offsetTofE);

				// When emission and reception TOFs match, both tables share offset 0; otherwise
				// the reception table begins after a block of channel-max times TOF-count-max
				// times 2 entries, e.g. 64 x 128 x 2 = 16384.
				final int offsetTofR = salvo.isTofERIdentical() ? 0 : (this.getPlatformProperties().getCountOfPAChannelMax() * this.getProperties().getTFMTofCountMax() * 2);
				this.getSetter().set_staticParam_ftp_offset_tofr_tab(offsetTofR);
				// Converts the salvo's TOF into the firmware layout using the same channel and TOF
				// limits as the offset above; the result replaces any table from a previous salvo.
				this.tfmTOF = this.getFwTFMTools().convertCivaTofToFWTof(salvo.getTof(), this.getPlatformProperties().getCountOfPAChannelMax(), this.getProperties().getTFMTofCountMax(), salvo);
				if (!tfmTOF.isDirect()) {
					throw new HALInternalException("tof buffer has to be direct !");
				}

				// Config Stream FB TFM
				int displayOnRequestFlags = 0;
				int displayLosslessFlags = 0;
				int storageFlags = 0;
				for (final EStream stream : EStream.values()) {
					int flags = 0;
					if (salvo.isPixelDataEnabled(stream)) {
						flags |= 0x1;
					}
					if (salvo.isEchoDynXEnabled(stream)) {
						flags |= 0x2;
					}
					if (salvo.isEchoDynZEnabled(stream)) {
						flags |= 0x4;
					}
					switch (stream) {
						case DISPLAY_ON_REQUEST:
							displayOnRequestFlags = flags;
							break;
						case DISPLAY_LOSSLESS:
							displayLosslessFlags = flags;
							break;
						case STORAGE:
							storageFlags = flags;
							break;
						// Any EStream constant other than the three handled ones stops
						// configuration with an internal exception, which forces this switch to be
						// extended whenever a stream is added.
						default:
							throw new HALInternalException("Unknown stream <"+stream+"> !");
					}
				}

				
				this.getSetter().set_staticParam_indice_time_slot_max_rafale(salvoIdx + 1, offsetTimeslot);
				for (int timeslotIdx=0; timeslotIdx<salvo.getTimeslotCount(); timeslotIdx++) {
					final ITimeslotTFM timeslot = salvo.getTimeslot(timeslotIdx);
					final int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;
					this.getSetter().set_dynamicParam_fb_display_tfm_select(timeslotSettingsIdx, displayOnRequestFlags);
					this.getSetter().set_dynamicParam_fb_lossless_tfm_select(timeslotSettingsIdx, displayLosslessFlags);
					this.getSetter().set_dynamicParam_fb_storage_tfm_select(timeslotSettingsIdx, storageFlags);
					// The sampling delay used by both the digitizer and the TFM path is the salvo
					// delay plus its offset, converted with the salvo's sampling frequency.
					this.getSetter().set_dynamicParam_sq_digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);
					this.getSetter().set_dynamicParam_FTP_Digit_delay(timeslotSettingsIdx, salvo.getSamplingDelay() + salvo.getSamplingDelayOffset(), samplingFrequency);
					// With identical emission and reception TOFs, each active emission channel
					// flags its own logical index; otherwise one flag is set at the timeslot's
					// emission TOF grid index.
					if (salvo.isTofERIdentical()) {
						for (final Integer channelIdx : timeslot.getEmissionActiveChannels()) {
							this.getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, channelIdx, true);
						}
					} else {
						this.getSetter().set_dynamicParam_ftp_tx_activ_ch(timeslotSettingsIdx, timeslot.getEmissionTofGridIndex(), true);
					}
					// Reception flags use the mapped physical channel, unlike the emission flags
					// above.
					for (final Integer channelIdx : timeslot.getReceptionActiveChannels()) {
						this.getSetter().set_dynamicParam_ftp_rx_activ_ch(timeslotSettingsIdx, salvo.getTransducerReception().getChannelMapping(channelIdx), true);
					}
				}

				// TCG runs after all timeslots are written; it only touches static DAC fields and
				// the curve table.
				this.initializeTCG(salvo);

				offsetTimeslot += salvo.getTimeslotCount();
			} else {
				throw new HALSettingsGeneratorDataInvalidException("Unknown type of salvo \"" + aSalvo.getClass() + "\"");
			}
		}
	}

	/**
	 * Derives the pixel grid from the salvo's TOF X and Y counts bounded by the firmware TOF
	 * maximum. The A and B areas share the same X counts, and each area total is X times Z, e.g. 4
	 * TOF columns by 3 rows in area A1 gives 12.
	 */
	protected void setTFMDimensions(final ISalvoTFM salvo) {
		final ITFMAreaPropertiesInternal tfmAreaPropertiesInternal = AGekkoGenericFwTFMTools.computeTFMAreaPropertiesInternal(salvo.getTofXCount(), salvo.getTofYCount(), this.getProperties().getTFMTofCountMax());
		final int pixel_qty_x_1 = tfmAreaPropertiesInternal.getTofX();
		final int pixel_qty_x_2 = tfmAreaPropertiesInternal.getPixelX();
		final int pixel_qty_zA_1 = tfmAreaPropertiesInternal.getTofZa();
		final int pixel_qty_zA_2 = tfmAreaPropertiesInternal.getPixelZa();
		final int pixel_qty_zB_1 = tfmAreaPropertiesInternal.getTofZb();
		final int pixel_qty_zB_2 = tfmAreaPropertiesInternal.getPixelZb();
		final int pixel_qty_z_ab1 = tfmAreaPropertiesInternal.getTofZ();
		final int pixel_qty_z_ab2 = tfmAreaPropertiesInternal.getPixelZ();
		// The computed combined Z pixel count must equal the salvo's pixel Y count, otherwise the
		// grid is rejected before anything is written.
		if (pixel_qty_z_ab2 != salvo.getPixelYCount()) {
			throw new HALInternalException("Invalid TFM settings !");
		}
		this.getSetter().set_staticParam_ftp_pixel_qty_x_a1(pixel_qty_x_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_z_a1(pixel_qty_zA_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_x_a2(pixel_qty_x_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_z_a2(pixel_qty_zA_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_x_b1(pixel_qty_x_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_z_b1(pixel_qty_zB_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_x_b2(pixel_qty_x_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_z_b2(pixel_qty_zB_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_x_ab2(pixel_qty_x_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_z_ab2(pixel_qty_z_ab2);
		this.getSetter().set_staticParam_ftp_pixel_qty_a1(pixel_qty_x_1 * pixel_qty_zA_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_b1(pixel_qty_x_1 * pixel_qty_zB_1);
		this.getSetter().set_staticParam_ftp_pixel_qty_a2(pixel_qty_x_2 * pixel_qty_zA_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_b2(pixel_qty_x_2 * pixel_qty_zB_2);
		this.getSetter().set_staticParam_ftp_pixel_qty_ab1(pixel_qty_x_1 * pixel_qty_z_ab1);
		this.getSetter().set_staticParam_ftp_pixel_qty_ab2(pixel_qty_x_2 * pixel_qty_z_ab2);
	}

	/**
	 * Builds a single two-timeslot phased-array salvo on channels 0 and 1, copying everything else
	 * from the given data. Each timeslot emits on one channel and receives on both; only
	 * DISPLAY_ON_REQUEST pixel data is enabled, and emission and reception TOFs are declared
	 * identical.
	 */
	private FullSettingsDataGeneric createSettingsHeaderOnly(final IFullSettingsDataGeneric data) {

		final FullSettingsDataGeneric fakeData = new FullSettingsDataGeneric(data);
		
		final SalvoTFM fakeSalvo = new SalvoTFM(2);
		fakeSalvo.fir = new FIROff();
		fakeSalvo.prf = 0.002;
		fakeSalvo.samplingDelay = 0.;
		fakeSalvo.samplingDepth = 5.;
		fakeSalvo.tofXCount = 2;
		fakeSalvo.tofYCount = 2;
		fakeSalvo.pixelXCount = 8;
		fakeSalvo.pixelYCount = 8;
		fakeSalvo.tof = ByteBuffer.allocate(8);
		fakeSalvo.isPixelDataEnabled[EStream.DISPLAY_ON_REQUEST.ordinal()] = true;
		fakeSalvo.isTOFERIdentical = true;
		fakeData.salvoes.add(fakeSalvo);
		
		final TransducerEmission fakeTransducerEmission = new TransducerEmission();
		fakeTransducerEmission.activeChannels.add(0);
		fakeTransducerEmission.activeChannels.add(1);
		fakeTransducerEmission.channelsMapping.put(0, 0);
		fakeTransducerEmission.channelsMapping.put(1, 1);
		fakeTransducerEmission.isPhasedArray = true;
		fakeTransducerEmission.pulseTension = 20.;
		fakeTransducerEmission.pulseWidth = 0.;
		fakeSalvo.transducerEmission = fakeTransducerEmission;
		
		final TransducerReception fakeTransducerReception = new TransducerReception();
		fakeTransducerReception.averageMode = EAverageMode.DISABLED;
		fakeTransducerReception.activeChannels.add(0);
		fakeTransducerReception.activeChannels.add(1);
		fakeTransducerReception.channelsMapping.put(0, 0);
		fakeTransducerReception.channelsMapping.put(1, 1);
		fakeTransducerReception.isPhasedArray = true;
		fakeTransducerReception.samplingFrequency = 100.;
		fakeTransducerReception.tofd = false;
		fakeSalvo.transducerReception = fakeTransducerReception;
		
		final TimeslotTFM fakeTimeslot1 = new TimeslotTFM();
		fakeTimeslot1.emissionActiveChannels.add(0);
		fakeTimeslot1.receptionActiveChannels.add(0);
		fakeTimeslot1.receptionActiveChannels.add(1);
		fakeSalvo.timeslots[0] = fakeTimeslot1;

		final TimeslotTFM fakeTimeslot2 = new TimeslotTFM();
		fakeTimeslot2.emissionActiveChannels.add(1);
		fakeTimeslot2.receptionActiveChannels.add(0);
		fakeTimeslot2.receptionActiveChannels.add(1);
		fakeSalvo.timeslots[1] = fakeTimeslot2;
		
		return fakeData;
	}

	/**
	 * Returns true as soon as any stream asks for echo-dynamic X or Z; pixel data alone leaves the
	 * option off.
	 */
	private boolean mustEnableTFMEchoDyn(final ISalvoTFM salvo) {
		for (final EStream stream : EStream.values()) {
			if (salvo.isEchoDynXEnabled(stream) || salvo.isEchoDynZEnabled(stream)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A null list leaves the setter unchanged. For each phased-array calibration, the balancing
	 * gain of every active channel is written under its unmapped index, and a conventional
	 * calibration stops processing with an exception.
	 */
	public static void initializeTransducerCalibration(final IChunkTransducerCalibrationPASetter setterPA, final List<ITransducerCalibration> data) {
		if (data == null) {
			return;
		}
		for (final ITransducerCalibration tc : data) {
			if (tc.isPhasedArray()) {
				for (final int channelIdx : tc.getActiveChannels()) {
					setterPA.set_staticParam_cg_gain_channel_ch(channelIdx, tc.getBalancingGain(channelIdx));
				}
			} else {
				throw new HALSettingsGeneratorDataInvalidException("Conventional transducer not supported !");
			}
		}
	}

	/**
	 * Finds the salvo's slot range by adding up the timeslot counts of the earlier salvoes: with
	 * counts 3 and 4, salvo 1 covers slots 3 to 6. The salvo index is not range-checked here, so
	 * an invalid one fails in the list lookup.
	 */
	private void configurePartial(final IPartialSettingsGain data) {
		final ISalvoBase aSalvo = this.getAgregator().getSalvoes().get(data.getSalvoIdx());
		int timeslotSettingsIdxMin = 0;
		for (int salvoIdx=0; salvoIdx<data.getSalvoIdx(); salvoIdx++) {
			timeslotSettingsIdxMin += this.getAgregator().getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		final int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount() - 1;
		this.initializeGain(aSalvo, data.getAnalogicGainOnElementaryChannel(), data.getFirstNumericGainOnSum(), data.getSecondNumericGainOnSum(), timeslotSettingsIdxMin, timeslotSettingsIdxMax);
	}

	/**
	 * Sets the boost flag from the salvo, then writes the analog gain and both numeric sum gains
	 * to every slot in the inclusive range.
	 */
	private void initializeGain(final ISalvoBase aSalvo, final double analogicGain, final double firstNumericGainOnSum, final double secondNumericGainOnSum, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax) {
		if (aSalvo.getTransducerReception().isPhasedArray()) {
			this.getSetter().setBoostEnabled(((ISalvoTFM)aSalvo).isBoostEnabled());
		} else {
			throw new HALUnsupportedOperationException("Conventional transducer not supported by TFM Fw");
		}

		for (int timeslotSettingsIdx=timeslotSettingIdxMin; timeslotSettingsIdx<=timeslotSettingIdxMax; timeslotSettingsIdx++) {
				this.getSetter().set_dynamicParam_daca_offset(timeslotSettingsIdx, analogicGain);
				this.getSetter().set_dynamicParam_dg_gain_value(timeslotSettingsIdx, firstNumericGainOnSum);
				this.getSetter().set_dynamicParam_dg_gain_ajust_value(timeslotSettingsIdx, secondNumericGainOnSum);
		}
	}

	/**
	 * Takes all three gains from the salvo itself; used during full configuration, whereas the
	 * partial path passes the values from the update.
	 */
	private void initializeGain(final ISalvoBase aSalvo, final int timeslotSettingIdxMin, final int timeslotSettingIdxMax) {
		final double analogicGain = aSalvo.getAnalogicGainOnElementaryChannel();
		final double firstNumericGainOnSum = aSalvo.getFirstNumericGainOnSum();
		final double secondNumericGainOnSum = aSalvo.getSecondNumericGainOnSum();		
		initializeGain(aSalvo, analogicGain, firstNumericGainOnSum, secondNumericGainOnSum, timeslotSettingIdxMin, timeslotSettingIdxMax);
	}

	public void configurePartial(final List<IPartialSettingsGeneratorData> partialSettingsGeneratorDataList) {
		for (final IPartialSettingsGeneratorData data : partialSettingsGeneratorDataList) {
			this.configurePartial(data);
		}
	}

	/**
	 * The partial data is merged into the agregator before dispatch, so the handlers that read the
	 * agregator already see the new values. Only the stream-enabled update also recomputes the
	 * block info, because it changes which data blocks are produced.
	 */
	public void configurePartial(final IPartialSettingsGeneratorData partialData) {
		this.agregator.setPartialSettings(partialData);
		if (partialData instanceof IPartialSettingsAcquisitionTrigger) {
			this.configurePartial((IPartialSettingsAcquisitionTrigger) partialData);
		} else if (partialData instanceof IPartialSettingsGain) {
			this.configurePartial((IPartialSettingsGain) partialData);
		} else if (partialData instanceof IPartialSettingsGates) {
			this.configurePartial((IPartialSettingsGates) partialData);
		} else if (partialData instanceof IPartialSettingsPRF) {
			this.configurePartial((IPartialSettingsPRF) partialData);
		} else if (partialData instanceof IPartialSettingsDataStreamEnabled) {
			this.configurePartial((IPartialSettingsDataStreamEnabled) partialData);
			this.initializeBlockInfo(this.agregator);
		} else if (partialData instanceof IPartialSettingsTransducerEmission) {
			this.configurePartial((IPartialSettingsTransducerEmission) partialData);
		} else {
			throw new HALSettingsGeneratorDataInvalidException("Unknown partial settings type");
		}
	}

	/**
	 * Uses the same slot-range computation as the gain update and rewrites the PRF of every
	 * timeslot of that salvo.
	 */
	private void configurePartial(final IPartialSettingsPRF data) {
		final ISalvoBase aSalvo = this.agregator.getSalvoes().get(data.getSalvoIdx());
		int timeslotSettingsIdxMin = 0;
		for (int salvoIdx=0; salvoIdx<data.getSalvoIdx(); salvoIdx++) {
			timeslotSettingsIdxMin += this.agregator.getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		final int timeslotSettingsIdxMax = timeslotSettingsIdxMin + aSalvo.getTimeslotCount() - 1;
		for (int timeslotSettingsIdx=timeslotSettingsIdxMin; timeslotSettingsIdx<=timeslotSettingsIdxMax; timeslotSettingsIdx++) {
			this.getSetter().set_dynamicParam_sq_prf_value(timeslotSettingsIdx, data.getPRF());
		}
	}

	/**
	 * Unlike the gain and PRF updates, this one checks the salvo index first and then reapplies
	 * the FMC gate setup from the already-merged salvo, on the slots the gain update computes.
	 */
	private void configurePartial(final IPartialSettingsDataStreamEnabled data) {
		if ((data.getSalvoIdx() < 0) || (data.getSalvoIdx() >= this.getAgregator().getSalvoes().size())) {
			throw new HALSettingsGeneratorDataInvalidException("Invalid salvo index !");
		}
		final ISalvoTFM salvo = (ISalvoTFM) this.agregator.getSalvoes().get(data.getSalvoIdx());
		int timeslotSettingsIdxMin = 0;
		for (int salvoIdx=0; salvoIdx<data.getSalvoIdx(); salvoIdx++) {
			timeslotSettingsIdxMin += this.agregator.getSalvoes().get(salvoIdx).getTimeslotCount();
		}
		this.enableFMC(salvo, timeslotSettingsIdxMin, salvo.isFMCEnabled());
	}

	/**
	 * Only trigger and coder are rewritten; coder simulation is applied only by a full configure.
	 */
	private void configurePartial(final IPartialSettingsAcquisitionTrigger data) {
		GekkoGenericFwStandardSettingsGenerator.initializeTrigger(this.getSetter(), data.getTrigger(), data.isAcquisitionAutoStopped());
		GekkoGenericFwStandardSettingsGenerator.initializeCoder(this.getSetter(), data.getCoder());
	}

	/**
	 * Both values are read back from the agregator, which already contains the merged emission
	 * change.
	 */
	private void configurePartial(final IPartialSettingsTransducerEmission data) {
		this.initializePulseVoltage(this.getSetter(), this.agregator);
		this.initializePulseWidth(this.getSetter(), this.agregator);
	}

	/**
	 * Subclass hooks for writing pulse voltage and pulse width; voltage is written during full
	 * configuration, and both are written on an emission update.
	 */
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseVoltage(final T setter, final IFullSettingsDataGeneric data);
	protected abstract <T extends IChunkDigitizationPASetter> void initializePulseWidth(final T setter, final IFullSettingsDataGeneric data);

	/**
	 * Any gate update ends with this exception, so the dispatcher never silently ignores one.
	 */
	private void configurePartial(final IPartialSettingsGates data) {
		throw new HALSettingsGeneratorDataInvalidException("IPartialSettingsGates not supported !");
	}

	/**
	 * Pipe delay = firmware base delay + offset A divided by the central frequency derived from
	 * the pulse width + offset B times the largest emission delay. The largest delay is counted
	 * only for ITimeslot instances; otherwise that term is 0.
	 */
	private static double getPAPipeDelay(final double pulseWidth, final IGekkoFwTFMProperties fwProperties, final ITimeslotBase timeslot) {
		double result = fwProperties.getPAPipeDelay();
		double emissionDelayMax = 0;
		if (timeslot instanceof ITimeslot) {
			emissionDelayMax = SettingsGeneratorDataTools.getDelayEmissionMax((ITimeslot)timeslot);
		}
		final double centralFrequency = SettingsGeneratorDataTools.computeCentralFrequency(pulseWidth);
		result += (fwProperties.getPAOffsetEmission_A() / centralFrequency) + fwProperties.getPAOffsetEmission_B() * emissionDelayMax;
		return result;
	}

	@Override
	public void exportSettings(final File dstRootFolder) {
		super.exportSettings(dstRootFolder);
		final File binTofFile = new File(dstRootFolder, "HAL_TfmTof.bin");
		final File tofCivaCsvFile = new File(dstRootFolder, "HAL_TfmTofCiva.csv");
		final File tofFwCsvFile = new File(dstRootFolder, "HAL_TfmTofFw.csv");
		try {
			binTofFile.delete();
			binTofFile.createNewFile();
			if (this.tfmTOF != null) {
				ByteBufferTools.writeToFile(binTofFile.getAbsolutePath(), this.tfmTOF, false);
			}
		} catch (final Throwable t) {
			throw new HALExportSettingsException(binTofFile.getAbsolutePath(), t);
		}

		try {
			tofCivaCsvFile.delete();
			tofCivaCsvFile.createNewFile();
			tofFwCsvFile.delete();
			tofFwCsvFile.createNewFile();
			this.exportTFMTofToCSV(tofCivaCsvFile, tofFwCsvFile);
		} catch (final Throwable t) {
			throw new HALExportSettingsException("{"+tofCivaCsvFile.getAbsolutePath()+"};{"+tofFwCsvFile.getAbsolutePath()+"}", t);
		}
	}

	/**
	 * Only salvo 0 is exported, in its source TOF layout and in the firmware layout, so the
	 * agregator must already hold at least one TFM salvo.
	 */
	private void exportTFMTofToCSV(final File csvTofCiva, final File csvTofFw) {
		final ISalvoTFM salvo = (ISalvoTFM) this.getAgregator().getSalvoes().get(0);
		this.getFwTFMTools().exportCivaTofToCSV(csvTofCiva, salvo.getTof(), salvo);
		this.getFwTFMTools().exportFwTofToCSV(csvTofFw, this.tfmTOF, this.getPlatformProperties().getCountOfPAChannelMax(), this.getProperties().getTFMTofCountMax(), salvo);
	}

	/**
	 * TCG is enabled only when the salvo has curves; the smallest gain offset is written as a
	 * common DAC offset and removed from every segment slope.
	 */
	private void initializeTCG(final ISalvoTFM salvo) {
		final double samplingStep = salvo.getDt();

		if (!salvo.getTCGCurves().isEmpty()) {
			final double minOffset = findMinOffset(salvo.getTCGCurves());
			this.getSetter().set_staticParam_dacd_e(true);
			this.getSetter().set_staticParam_dacd_offset(minOffset);

			for (final int curveIdx : MathUtil.count(salvo.getTCGCurves().size())) {
				final ITCGCurve curve = salvo.getTCGCurves().get(curveIdx);
				final int size = curve.getPoints().size();

				// A curve of n points gives n-1 segments; a single-point curve yields empty
				// arrays.
				final double[] tof = new double[size-1];
				final double[] slope = new double[size-1];
				for (int i = 0; i < size-1; i++) {
					final ITCGPoint currentPoint = curve.getPoints().get(i);
					final ITCGPoint nextPoint = curve.getPoints().get(i+1);

					// Segment length is the time gap in samples and the slope is the gain step per
					// sample: times 0 and 10e-6 with dt 1e-7 give 100 samples, and gains 0 to 20
					// with offset 2 give (20-0-2)/100 = 0.18.
					tof[i] = (nextPoint.getTime() - currentPoint.getTime()) / samplingStep;
					slope[i] = (nextPoint.getGain() - currentPoint.getGain() - minOffset) / tof[i];
				}
				// Curves are stored in consecutive columns starting at the salvo's first TCG
				// column.
				this.getSetter().set_dac_curve(salvo.getTCGFirstColumn()+curveIdx, tof, slope);
			}
		}
	}

	/**
	 * Starts from Short.MAX_VALUE and skips null curves, so a list of only null curves returns
	 * 32767.
	 */
	private double findMinOffset(final List<ITCGCurve> curves) {
		double min = Short.MAX_VALUE;

		for (final ITCGCurve curve : curves) {
			if (curve != null) {
				final double gainOffset = curve.getGainOffset();
				if (gainOffset < min) {
					min = gainOffset;
				}
			}
		}
		return min;
	}

	/**
	 * In both branches the VM aperture is the active reception count minus one, e.g. 15 for 16
	 * channels. With FMC on, gate 0 is given a raw full-depth window whose sample count comes from
	 * the sampling frequency and depth, and it is routed only to storage; with FMC off, all gate
	 * fields are zeroed. Each field is written at offsetTimeslot plus the local timeslot index.
	 */
	private void enableFMC(final ISalvoTFM salvo, final int offsetTimeslot, final boolean isFMCEnabled) {
		this.getSetter().set_staticParam_sum_vm(isFMCEnabled);
		for (int timeslotIdx=0; timeslotIdx<salvo.getTimeslotCount(); timeslotIdx++) {
			final ITimeslotTFM timeslotTFM = salvo.getTimeslot(timeslotIdx);
			final int timeslotSettingsIdx = offsetTimeslot + timeslotIdx;
			if (isFMCEnabled) {
				this.getSetter().set_dynamicParam_vm_aperture(timeslotSettingsIdx, timeslotTFM.getReceptionActiveChannels().size() - 1);
				this.getSetter().set_dynamicParam_gate_number_display(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_gate_number_storage(timeslotSettingsIdx, 1);
				this.getSetter().set_dynamicParam_fb_display_gate_select(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_fb_storage_gate_select(timeslotSettingsIdx, 0x1);
				final int gateHwId = 0;
				final int gateSwId = 0;
				this.getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, gateHwId, gateSwId);
				this.getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, gateHwId, true, false);
				this.getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, gateHwId, 1);
				this.getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, gateHwId, 0);
				final int sampleCount = this.tools.computeGateSampleCount(salvo.getTransducerReception().getSamplingFrequency(), salvo.getSamplingDepth(), 1);
				this.getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, gateHwId, sampleCount);
				this.getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, gateHwId, sampleCount);
			} else {
				this.getSetter().set_dynamicParam_vm_aperture(timeslotSettingsIdx, timeslotTFM.getReceptionActiveChannels().size() - 1);
				this.getSetter().set_dynamicParam_gate_number_display(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_gate_number_stream(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_gate_number_storage(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_fb_display_gate_select(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_fb_lossless_gate_select(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_fb_storage_gate_select(timeslotSettingsIdx, 0);
				this.getSetter().set_dynamicParam_w_id(timeslotSettingsIdx, 0, 0);
				this.getSetter().set_dynamicParam_w_mode(timeslotSettingsIdx, 0, false, false);
				this.getSetter().set_dynamicParam_w_dec_factor(timeslotSettingsIdx, 0, 0);
				this.getSetter().set_dynamicParam_w_start_depth(timeslotSettingsIdx, 0, 0);
				this.getSetter().set_dynamicParam_w_width(timeslotSettingsIdx, 0, 0);
				this.getSetter().set_dynamicParam_w_result_width(timeslotSettingsIdx, 0, 0);
			}
		}
	}

	@Override
	protected IAcquisitionInformationGeneratorTFM getAcquisitionInformationGenerator() {
		return (IAcquisitionInformationGeneratorTFM) super.getAcquisitionInformationGenerator();
	}

	@Override
	protected void setHeaderStorage(final IFullSettingsData data) {
		final int shotSize = this.getAcquisitionInformationGenerator().getShotBlockSizeForStream(EStream.STORAGE, data);
		final int maxSize = this.getAcquisitionInformationGenerator().getMaxBlockSizeForStream(EStream.STORAGE, data);
		final int fmcSize = this.getAcquisitionInformationGenerator().getFMCBlockSizeForStream(EStream.STORAGE, data);
		final int frameSize = this.getAcquisitionInformationGenerator().getFrameSize(EStream.STORAGE, data);
		// A block is selected only when its computed size is non-zero.
		this.getSetter().set_staticParam_fb_storage_block_select(maxSize != 0, shotSize != 0);
		this.getSetter().set_staticParam_size_frame_storage(frameSize);

		this.getSetter().set_staticParam_size_fmc_storage(fmcSize);
		this.getSetter().set_staticParam_addr_fmc_storage(this.getAcquisitionInformationGenerator().getFrameHeaderSize());

		this.getSetter().set_staticParam_addr_shot_storage(this.getAcquisitionInformationGenerator().getFrameHeaderSize()+fmcSize);
		this.getSetter().set_staticParam_size_shot_storage(shotSize);

		this.getSetter().set_staticParam_addr_max_storage(this.getAcquisitionInformationGenerator().getFrameHeaderSize()+fmcSize+shotSize);
		this.getSetter().set_staticParam_size_max_storage(maxSize);
	}
}

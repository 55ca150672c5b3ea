/*
 * One run of the HAL as its caller uses it: builds the Gekko platform on a HAL folder, configures one
 * TFM salvo built in code, runs a lossless acquisition and a recording, and saves the recording.
 * Usage: java -cp target/classes examples/GekkoExample.java <hal folder> <output folder> [--emulation]
 */
import fr.hcm.client.LocalHCMSystem;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EVisualizationStatus;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs the whole caller sequence on one platform. TFM is selected and opened before the settings
 * generator is fetched. Settings are configured, sent and exported before any acquisition starts.
 * Each acquisition is stopped before the next one starts. The firmware is closed and unselected
 * before dispose.
 */
public class GekkoExample {
	/**
	 * Timeslot t emits on channel t, so four timeslots use emission channels 0 to 3.
	 */
	static final int TIMESLOTS = 4;
	static final int CHANNELS = 16;
	/**
	 * With 16 channels and a 4 x 4 TOF grid, the TOF table holds 16 * 4 * 4 = 256 shorts, which is
	 * 512 bytes.
	 */
	static final int TOF_X = 4;
	static final int TOF_Z = 4;

	/**
	 * The record's generated accessors isOnCoder() and getStep() are the methods that implement
	 * ITrigger.
	 */
	record Trigger(boolean isOnCoder, double getStep) implements ITrigger {
	}

	/**
	 * The generated accessors getInputIndex() and getResolution() implement ICoder.
	 */
	record Coder(int getInputIndex, double getResolution) implements ICoder {
	}

	public static void main(String[] args) throws Exception {
		File halRoot = new File(args[0]);
		File outDir = new File(args[1]);
		// Emulation is on only when a third argument equals "--emulation" exactly. With fewer than
		// two arguments, args[0] or args[1] throws before the platform is built.
		boolean emulation = args.length > 2 && args[2].equals("--emulation");
		outDir.mkdirs();
		// This temporary folder becomes the platform's tmp root, where recordings are written
		// before saveAcquisitionFile copies one out.
		File tmpRoot = Files.createTempDirectory("gekko").toFile();

		// The platform is built outside the try so that finally can dispose it. If this
		// constructor throws, there is nothing to dispose.
		PlatformGekko platform = new PlatformGekko(halRoot, tmpRoot, EnumMuxUS.MUX_64_64, emulation, new LocalHCMSystem());
		try {
			System.out.println("Platform " + platform.getProperties().getPlatform() + ", PA channels " + platform.getProperties().getCountOfPAChannelMax()
					+ ", TFM available " + platform.isFirmwareAvailable(EnumFirmwareCategory.TFM));
			platform.selectFirmware(EnumFirmwareCategory.TFM);
			platform.openFirmware();
			System.out.println("TFM firmware " + Integer.toHexString(platform.getFirmwareProperties().getFwVersion()) + " opened: " + platform.isFirmwareOpened());

			ISettingsGenerator generator = platform.getSettingsGenerator();
			generator.configure(createSettings());
			// Sends the configured settings under id 42. The display frames read below carry this
			// id as a short at byte offset 4.
			generator.updateSettings(42);
			generator.exportSettings(outDir);
			IAcquisitionInformation info = generator.getAcquisitionInformation();
			System.out.println("Settings 42 sent and exported to " + outDir + ": display frame " + info.getDisplayFrameSize() + " B, lossless frame "
					+ info.getFrameStreamingSize() + " B, storage frame " + info.getStorageFrameSize() + " B, shots " + Arrays.toString(info.getShotCountPerSalvo()));

			platform.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
			for (int i = 0; i < 3; i++) {
				EVisualizationStatus status = platform.checkVisualizationStatus();
				// May return null when no frame is ready. Unlock is called only after a successful
				// lock, so every lock is paired with one unlock.
				ByteBuffer frame = platform.lockVisualizationData();
				if (frame != null) {
					// Both reads are absolute gets, so they leave the buffer's position unchanged.
					System.out.println("Display frame: status " + status + ", shot " + frame.getInt(0) + ", settings id " + frame.getShort(4));
					platform.unlockVisualizationData();
				}
			}
			int available = platform.getLosslessFrameAvailableCount();
			System.out.println("Lossless frames available " + available + " of " + platform.getLosslessFrameAvailableCountMax());
			// Reads at most 4 lossless frames, and fewer when fewer are available. With 0
			// available, the loop never locks.
			for (int i = 0; i < Math.min(available, 4); i++) {
				ByteBuffer ring = platform.lockLosslessFrame();
				// The frame starts at the ring buffer's current position, so the first byte is
				// read there with an absolute get.
				System.out.println("Lossless frame at " + ring.position() + ", first byte " + ring.get(ring.position()));
				platform.unlockLosslessFrame();
			}
			platform.stop();

			platform.start(EAcquisitionMode.RECORDING);
			for (int i = 0; i < 3; i++) {
				System.out.println("Trigger: " + platform.doOneTrigger() + ", status " + platform.checkAcquisitionStatus());
			}
			// Recording is stopped before its file is saved.
			platform.stop();
			File acquisition = new File(outDir, "acquisition.bin");
			platform.saveAcquisitionFile(acquisition);
			System.out.println("Recording saved to " + acquisition + " (" + acquisition.length() + " B)");

			// Sets five coder values, then adds 5 to input 0, whose value was just set to 10.
			platform.setCoderValues(new int[] { 10, 20, 30, 40, 50 });
			platform.incrementCoderValue(0, 5);
			System.out.println("Coders " + Arrays.toString(platform.getCoderValues(null)));

			platform.closeFirmware();
			platform.unselectFirmware();
		} catch (HALException e) {
			System.out.println("Refused by the HAL: " + e.getMessage());
		} finally {
			// Runs on success, on a HAL refusal and on any other exception thrown after
			// construction.
			platform.dispose();
			System.out.println("Disposed");
		}
	}

	/** One phased-array TFM salvo: timeslot t emits on channel t, all receive on channels 0-15, FMC on. */
	static FullSettingsDataGeneric createSettings() {
		// The salvo is created with 4 timeslot slots, which the loop below fills.
		SalvoTFM salvo = new SalvoTFM(TIMESLOTS);
		// The writer turns a PRF in MHz into 100 / prf ticks of 10 ns, so 0.001 would become
		// 100000.
		salvo.prf = 0.001;
		// With the 100 MHz sampling frequency below, the writer's delay conversion gives 1 x 100 =
		// 100 samples, and a depth of 10 would give 1000.
		salvo.samplingDelay = 1.;
		salvo.samplingDepth = 10.;
		salvo.analogicGainOnElementaryChannel = 10.;
		salvo.isFMCEnabled = true;
		// The flags are indexed by EStream ordinal. The three flags set here enable the
		// display-on-request, lossless and storage streams.
		salvo.isPixelDataEnabled[EStream.DISPLAY_ON_REQUEST.ordinal()] = true;
		salvo.isPixelDataEnabled[EStream.DISPLAY_LOSSLESS.ordinal()] = true;
		salvo.isPixelDataEnabled[EStream.STORAGE.ordinal()] = true;
		salvo.tofXCount = TOF_X;
		salvo.tofYCount = TOF_Z;
		// Each pixel axis is 4 times the TOF axis: 16 x 16 pixels from a 4 x 4 TOF grid.
		salvo.pixelXCount = 4 * TOF_X;
		salvo.pixelYCount = 4 * TOF_Z;
		salvo.isTOFERIdentical = true;
		// One table serves emission and reception because isTOFERIdentical is true. Its size is 2
		// bytes per entry, little-endian.
		salvo.tof = ByteBuffer.allocate(CHANNELS * TOF_X * TOF_Z * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < CHANNELS * TOF_X * TOF_Z; i++) {
			// Fills consecutive values from 100 to 355. The relative puts advance the position by
			// 2 bytes each.
			salvo.tof.putShort((short) (100 + i));
		}
		TransducerEmission emission = new TransducerEmission();
		emission.isPhasedArray = true;
		// The writer rounds the width to whole ns. The voltage setter writes the highest tension
		// among the salvoes, which is 50 here with one salvo.
		emission.pulseWidth = 100.;
		emission.pulseTension = 50.;
		TransducerReception reception = new TransducerReception();
		reception.isPhasedArray = true;
		reception.samplingFrequency = 100.;
		for (int c = 0; c < CHANNELS; c++) {
			// Identity mapping: logical channel c is physical channel c for both emission and
			// reception, for channels 0 to 15.
			emission.channelsMapping.put(c, c);
			reception.channelsMapping.put(c, c);
			reception.activeChannels.add(c);
		}
		salvo.transducerEmission = emission;
		salvo.transducerReception = reception;
		for (int t = 0; t < TIMESLOTS; t++) {
			TimeslotTFM timeslot = new TimeslotTFM();
			timeslot.emissionActiveChannels.add(t);
			// Each timeslot receives on all 16 active reception channels.
			timeslot.receptionActiveChannels.addAll(reception.activeChannels);
			salvo.timeslots[t] = timeslot;
		}
		FullSettingsDataGeneric data = new FullSettingsDataGeneric();
		data.salvoes.add(salvo);
		// The trigger is not on a coder, with a step of 0.
		data.trigger = new Trigger(false, 0.);
		// Coder input 0. The writer stores a resolution of 10 as round(10 * 1000) = 10000.
		data.coder = new Coder(0, 10.);
		return data;
	}
}

/*
 * Shared test fixtures: the caller's part of the settings (a TFM salvo built in code, trigger, coder,
 * TCG curve) and a Gekko platform on the shipped hal/ folder.
 */
package fr.m2m.hal;

import fr.hcm.client.LocalHCMSystem;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.settings.data.implementations.base.SalvoTFM;
import fr.m2m.hal.settings.data.implementations.base.TimeslotTFM;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EStream;
import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITCGPoint;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

public final class Fixtures {
	public static final File HAL_ROOT = new File("hal");
	/** Reception channels of every timeslot, and the channels of the TOF table. */
	public static final int CHANNELS = 16;
	public static final int TOF_X = 4;
	public static final int TOF_Z = 4;

	public record Trigger(boolean isOnCoder, double getStep) implements ITrigger {
	}

	public record Coder(int getInputIndex, double getResolution) implements ICoder {
	}

	public record Point(double getTime, double getGain) implements ITCGPoint {
	}

	public record Curve(List<Point> getPoints, double getGainOffset) implements ITCGCurve {
	}

	private Fixtures() {
	}

	/**
	 * One phased-array salvo: timeslot t emits on channel t with a delay of t * 0.01 µs and receives
	 * on channels 0-15; TOF grid 4 x 4 (pixels 16 x 16), identical in emission and reception, whose
	 * value for channel c and point p is c * 100 + p; pixel data on every stream; FMC on; one TCG
	 * curve from 0 dB at 0 µs to 20 dB at 10 µs with offset 2 dB.
	 */
	public static SalvoTFM salvo(int timeslotCount) {
		SalvoTFM salvo = new SalvoTFM(timeslotCount);
		salvo.prf = 0.001;
		salvo.samplingDelay = 1.;
		salvo.samplingDepth = 10.;
		salvo.analogicGainOnElementaryChannel = 10.;
		salvo.firstNumericGainOnSum = 2.;
		salvo.secondNumericGainOnSum = 1.;
		salvo.isFMCEnabled = true;
		for (EStream stream : EStream.values()) {
			salvo.isPixelDataEnabled[stream.ordinal()] = true;
		}
		salvo.tofXCount = TOF_X;
		salvo.tofYCount = TOF_Z;
		salvo.pixelXCount = 4 * TOF_X;
		salvo.pixelYCount = 4 * TOF_Z;
		salvo.isTOFERIdentical = true;
		salvo.tof = ByteBuffer.allocate(CHANNELS * TOF_X * TOF_Z * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int c = 0; c < CHANNELS; c++) {
			for (int p = 0; p < TOF_X * TOF_Z; p++) {
				salvo.tof.putShort((short) (c * 100 + p));
			}
		}
		salvo.tof.rewind();
		salvo.tcgCurves.add(new Curve(List.of(new Point(0., 0.), new Point(10., 20.)), 2.));

		TransducerEmission emission = new TransducerEmission();
		emission.isPhasedArray = true;
		emission.pulseWidth = 100.;
		emission.pulseTension = 50.;
		TransducerReception reception = new TransducerReception();
		reception.isPhasedArray = true;
		reception.samplingFrequency = 100.;
		for (int c = 0; c < CHANNELS; c++) {
			emission.activeChannels.add(c);
			emission.channelsMapping.put(c, c);
			reception.activeChannels.add(c);
			reception.channelsMapping.put(c, c);
		}
		salvo.transducerEmission = emission;
		salvo.transducerReception = reception;

		for (int t = 0; t < timeslotCount; t++) {
			TimeslotTFM timeslot = new TimeslotTFM();
			timeslot.emissionActiveChannels.add(t);
			timeslot.emissionDelays.put(t, t * 0.01);
			timeslot.receptionActiveChannels.addAll(reception.activeChannels);
			salvo.timeslots[t] = timeslot;
		}
		return salvo;
	}

	/** The given salvoes, a trigger on time and coder input 0 at 10 steps per mm. */
	public static FullSettingsDataGeneric settings(SalvoTFM... salvoes) {
		FullSettingsDataGeneric data = new FullSettingsDataGeneric();
		data.salvoes.addAll(List.of(salvoes));
		data.trigger = new Trigger(false, 0.);
		data.coder = new Coder(0, 10.);
		return data;
	}

	/** A Gekko platform on the shipped hal/ folder, on the 64/64 multiplexer. */
	public static PlatformGekko platform(File tmpRoot, boolean emulation) {
		return new PlatformGekko(HAL_ROOT, tmpRoot, EnumMuxUS.MUX_64_64, emulation, new LocalHCMSystem());
	}
}

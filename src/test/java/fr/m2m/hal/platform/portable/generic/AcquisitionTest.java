/*
 * Acquisition jobs of PlatformGekkoGeneric through PlatformGekko (TFM, configured in code) on the device
 * stand-in: visualization, lossless, recording, coders, monitoring, events and trigger, buffers export.
 */
package fr.m2m.hal.platform.portable.generic;

import static fr.m2m.hal.EAcquisitionMode.*;
import static fr.m2m.hal.EAcquisitionStatus.NO_ERROR;
import static fr.m2m.hal.EVisualizationStatus.DATA_READY;
import static fr.m2m.hal.IAcquisitionEngine.EAcquisitionEvent.*;
import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.Fixtures;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AcquisitionTest {

	/** TFM selected, opened, configured with one salvo and sent with settings id 7. */
	static PlatformGekko open(File tmp) {
		PlatformGekko p = Fixtures.platform(tmp, false);
		p.selectFirmware(EnumFirmwareCategory.TFM);
		p.openFirmware();
		p.getSettingsGenerator().configure(Fixtures.settings(Fixtures.salvo(4)));
		p.getSettingsGenerator().updateSettings(7);
		return p;
	}

	@Test
	void visualization(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		p.start(VISUALIZATION);
		assertEquals(DATA_READY, p.checkVisualizationStatus());
		ByteBuffer f = p.lockVisualizationData();
		int shot = f.getInt(0);
		assertEquals(7, f.getShort(4));
		assertThrows(HALException.class, p::lockVisualizationData);
		p.unlockVisualizationData();
		// the next frame: a later shot, with the settings id last sent
		p.getSettingsGenerator().updateSettings(8);
		assertEquals(DATA_READY, p.checkVisualizationStatus());
		f = p.lockVisualizationData();
		assertTrue(f.getInt(0) > shot);
		assertEquals(8, f.getShort(4));
		shot = f.getInt(0);
		p.unlockVisualizationData();
		// paused: the same frame again, though the device filled another
		p.pause();
		p.checkVisualizationStatus();
		assertEquals(shot, p.lockVisualizationData().getInt(0));
		p.unlockVisualizationData();
		p.resume();
		assertEquals(DATA_READY, p.checkVisualizationStatus());
		assertTrue(p.lockVisualizationData().getInt(0) > shot);
		p.unlockVisualizationData();
		assertEquals(NO_ERROR, p.checkAcquisitionStatus());
		p.stop();
		assertFalse(p.isStarted());
	}

	@Test
	void lossless(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		int size = p.getSettingsGenerator().getAcquisitionInformation().getFrameStreamingSize();
		p.start(VISUALIZATION_WITH_LOSSLESS);
		int max = p.getLosslessFrameAvailableCountMax();
		assertEquals(16777216 / size, max);
		// nothing counted yet: no frame to lock
		assertThrows(HALException.class, p::lockLosslessFrame);
		// read frames until the device, stopped by its overrun, has no more: past the ring's end,
		// each frame holding the stream's bytes (one counter byte per 4096-byte block)
		long offset = 0;
		byte first = 0;
		while (p.getLosslessFrameAvailableCount() > 0) {
			ByteBuffer b = p.lockLosslessFrame();
			int pos = b.position();
			assertEquals(offset % ((long) max * size), pos);
			if (offset == 0) {
				first = b.get(0);
			}
			assertEquals((byte) (first + offset / 4096), b.get(pos));
			assertEquals((byte) (first + (offset + size - 1) / 4096), b.get(pos + size - 1));
			p.unlockLosslessFrame();
			offset += size;
		}
		assertTrue(offset / size > max);
		assertThrows(HALException.class, p::lockLosslessFrame);
		// the overrun reported by checkStream restarts the stream from offset 0
		assertEquals(NO_ERROR, p.checkAcquisitionStatus());
		assertTrue(p.getLosslessFrameAvailableCount() > 0);
		assertEquals(0, p.lockLosslessFrame().position());
		p.unlockLosslessFrame();
		p.stop();
	}

	@Test
	void recording(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		File rec = new File(tmp, "recording.bin");
		p.start(RECORDING);
		assertTrue(p.doOneTrigger());
		long one = rec.length();
		assertTrue(one > 0);
		p.stop();
		// a new start resumes the same recording, whatever the mode asked
		p.start(VISUALIZATION);
		assertEquals(RECORDING, p.getCurrentMode());
		p.doOneTrigger();
		p.stop();
		File saved = new File(tmp, "saved.bin");
		p.saveAcquisitionFile(saved);
		assertEquals(2 * one, saved.length());
		assertFalse(rec.exists());
		assertFalse(p.isStarted());

		p.start(RECORDING);
		p.doOneTrigger();
		p.stop();
		p.deleteAcquisitionFile();
		assertFalse(rec.exists());
		assertFalse(p.isStarted());

		// paused: nothing recorded until resume turns it into RECORDING
		p.start(RECORDING_PAUSED);
		assertTrue(p.isPaused());
		assertFalse(p.doOneTrigger());
		p.resume();
		assertEquals(RECORDING, p.getCurrentMode());
		assertTrue(p.doOneTrigger());
		assertEquals(one, rec.length());
		p.stop();
		// an existing destination is refused and kept
		assertThrows(HALException.class, () -> p.saveAcquisitionFile(saved));
		assertEquals(2 * one, saved.length());
		// the refused save ended the recording: its file can still be deleted
		p.deleteAcquisitionFile();
		assertFalse(rec.exists());

		// snapshot: recorded, without a lossless ring to export
		p.start(RECORDING_SNAPSHOT);
		p.doOneTrigger();
		p.stop();
		assertEquals(one, rec.length());
		File dir = new File(tmp, "export");
		dir.mkdir();
		p.exportAllBuffers(dir);
		assertEquals(Set.of("displayFrame#0.bin", "displayFrame#1.bin"), Set.of(dir.list()));
	}

	@Test
	void coders(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		p.setCoderValues(new int[] { 1, 2, 3, 4, 5 });
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5 }, p.getCoderValues(null));
		assertTrue(p.resetCoder(4));
		assertTrue(p.incrementCoderValue(0, 10));
		assertTrue(p.decrementCoderValue(1, 3));
		p.setCoderValue(2, 100);
		assertArrayEquals(new int[] { 11, -1, 100, 4, 0 }, p.getCoderValues(new int[5]));
		assertEquals(100, p.getCoderValue(2));
		p.resetAllCoders();
		assertArrayEquals(new int[5], p.getCoderValues(null));
		// index outside 0-4, array not five long
		assertThrows(HALInvalidValueException.class, () -> p.resetCoder(5));
		assertThrows(HALInvalidValueException.class, () -> p.resetCoder(-1));
		assertThrows(HALInternalException.class, () -> p.setCoderValues(new int[6]));
		assertThrows(HALInternalException.class, () -> p.setCoderValues(new int[4]));
	}

	@Test
	void hardwareMonitoring(@TempDir File tmp) throws Exception {
		File dir = new File(tmp, "hm");
		PlatformGekko closed = Fixtures.platform(tmp, false);
		assertThrows(HALException.class, () -> closed.startHardwareMonitoring(dir, 10));
		PlatformGekko p = open(tmp);
		p.start(VISUALIZATION_WITH_LOSSLESS);
		p.getLosslessFrameAvailableCount();
		p.startHardwareMonitoring(dir, 10);
		assertThrows(HALException.class, () -> p.startHardwareMonitoring(dir, 10));
		File lossless = new File(dir, "HM_StreamLossless.log");
		for (int i = 0; i < 500 && !(lossless.exists() && Files.readAllLines(lossless.toPath()).size() > 2); i++) {
			Thread.sleep(10);
		}
		p.stopHardwareMonitoring();
		assertFalse(p.isHardwareMonitoringRunning());
		assertThrows(HALException.class, p::stopHardwareMonitoring);
		for (String name : new String[] { "Display", "Lossless", "Storage" }) {
			List<String> l = Files.readAllLines(new File(dir, "HM_Stream" + name + ".log").toPath());
			assertEquals("Stream " + name.toLowerCase() + " monitoring", l.get(0));
			assertEquals(6, l.get(1).split(";").length);
			assertEquals(6, l.get(2).split(";").length);
		}
		// the lossless throughput since start counts the block streamed
		assertTrue(Double.parseDouble(Files.readAllLines(lossless.toPath()).get(2).split(";")[0]) > 0);
		p.stop();
	}

	@Test
	void externalEventsAndTrigger(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		p.enableExternalAcquisitionEvents(true);
		p.start(VISUALIZATION);
		assertTrue(p.doOneTrigger());
		assertEquals(NoEvent, p.getExternalAcquisitionEvent());
		p.decrementCoderValue(0, 1);
		assertEquals(PauseEvent, p.getExternalAcquisitionEvent());
		p.pause();
		assertEquals(NoEvent, p.getExternalAcquisitionEvent());
		p.incrementCoderValue(0, 1);
		assertEquals(ResumeEvent, p.getExternalAcquisitionEvent());
		p.resume();
		assertEquals(NoEvent, p.getExternalAcquisitionEvent());
		p.stop();
		assertFalse(p.doOneTrigger());
	}

	@Test
	void externalEventsIgnoredInEmulation(@TempDir File tmp) {
		PlatformGekko emu = Fixtures.platform(tmp, true);
		try {
			emu.enableExternalAcquisitionEvents(true);
			emu.decrementCoderValue(0, 1);
			assertEquals(NoEvent, emu.getExternalAcquisitionEvent());
		} finally {
			emu.dispose();
		}
	}

	@Test
	void exportAllBuffers(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		File during = new File(tmp, "during");
		File after = new File(tmp, "after");
		during.mkdir();
		after.mkdir();
		p.start(RECORDING);
		p.exportAllBuffers(during);
		assertEquals(0, during.list().length);
		p.stop();
		p.exportAllBuffers(after);
		assertEquals(Set.of("displayFrame#0.bin", "displayFrame#1.bin", "ringBuffer.bin"), Set.of(after.list()));
		int size = p.getSettingsGenerator().getAcquisitionInformation().getFrameStreamingSize();
		assertEquals((long) p.getLosslessFrameAvailableCountMax() * size, new File(after, "ringBuffer.bin").length());
	}

	/** One acquisition at a time; stop, pause, resume and the visualization lock only when they apply. */
	@Test
	void acquisitionStateRules(@TempDir File tmp) {
		PlatformGekko p = open(tmp);
		assertThrows(HALException.class, p::stop);
		p.start(VISUALIZATION);
		assertThrows(HALException.class, () -> p.start(VISUALIZATION_WITH_LOSSLESS));
		assertEquals(VISUALIZATION, p.getCurrentMode());
		// no data checked yet: no frame, and no lock to release
		assertNull(p.lockVisualizationData());
		assertThrows(HALException.class, p::unlockVisualizationData);
		assertThrows(HALException.class, p::resume);
		p.pause();
		assertThrows(HALException.class, p::pause);
		p.stop();
		assertFalse(p.isPaused());
	}
}

/*
 * PlatformGekko on the shipped hal/ folder: start in hardware mode and in emulation, the firmware
 * lifecycle and gain linearization; session calls are read from the data provider's log (stderr).
 */
package fr.m2m.hal.platform.portable.gekko;

import static fr.m2m.hal.fw.EnumFirmwareCategory.TFM;
import static fr.m2m.hal.fw.EnumFirmwareCategory.TFMHR;
import static org.junit.jupiter.api.Assertions.*;

import fr.hcm.client.IHCMSystem;
import fr.hcm.client.LocalHCMSystem;
import fr.m2m.hal.Fixtures;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.ICPUProperties;
import fr.m2m.hal.platform.IHALPlatformProperties;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builds Gekko platforms from the shared fixtures and checks their properties, the emulator and
 * other child processes, the select/open/close order of firmware, and gain linearization.
 * Expectations come from two side channels: system properties set before a platform is built, and
 * the data provider's session lines, captured by redirecting System.err into an in-memory buffer.
 * The before and after hooks install and undo that redirection and clear the properties, so every
 * test starts from the same state. Calling log.reset before an action limits sessions() to the
 * calls that action makes.
 */
class PlatformGekkoTest {
	/**
	 * Lists every system property a test may set; restore clears each one so no value carries into
	 * later tests.
	 */
	private static final String[] PROPS = { "hal.stub.flash", "hal.hw.platformRevision", "hal.hw.cpuRevision",
			"hal.hw.calibrationDate" };
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream err;

	@BeforeEach
	void captureLog() {
		err = System.err;
		// Autoflush makes each println land in the buffer at once, so sessions() sees lines that
		// were logged just before it is called.
		System.setErr(new PrintStream(log, true));
	}

	@AfterEach
	void restore() {
		System.setErr(err);
		for (String p : PROPS) {
			System.clearProperty(p);
		}
	}

	/** Session calls logged since the last reset. */
	private List<String> sessions() {
		// Keeps only the lines that mention a session call and strips the logger prefix, so
		// expectations compare against text such as openSession(-1, -1, false) ->
		// DPC_Session_NoError.
		return log.toString().lines().filter(l -> l.contains("Session(")).map(l -> l.replace("[DataProvider] ", ""))
				.collect(Collectors.toList());
	}

	private static Set<ProcessHandle> children() {
		return ProcessHandle.current().children().collect(Collectors.toSet());
	}

	/** The one child started since before, running the named program. */
	private static ProcessHandle newChild(Set<ProcessHandle> before, String program) {
		// A process whose command line cannot be read counts as not matching. The assertion
		// requires exactly one new match, so a leftover or duplicate launch fails the test.
		List<ProcessHandle> l = ProcessHandle.current().children().filter(p -> !before.contains(p)
				&& p.info().commandLine().orElse("").contains(program)).collect(Collectors.toList());
		assertEquals(1, l.size(), program);
		return l.get(0);
	}

	private static File copyHal(File tmp) throws IOException {
		Path src = Fixtures.HAL_ROOT.toPath(), dst = tmp.toPath().resolve("hal");
		try (Stream<Path> s = Files.walk(src)) {
			// Files.walk yields each directory before its contents, so copying a directory first
			// creates it empty at the destination and its files can then be copied into it.
			// Resolving by string lets the relative path be used across file systems.
			for (Path p : (Iterable<Path>) s::iterator) {
				Files.copy(p, dst.resolve(src.relativize(p).toString()));
			}
		}
		return dst.toFile();
	}

	@Test
	void startsInHardwareMode(@TempDir File tmp) {
		System.setProperty("hal.hw.platformRevision", "1");
		System.setProperty("hal.hw.cpuRevision", "3");
		System.setProperty("hal.hw.calibrationDate", "2024-03-05");
		PlatformGekko platform = Fixtures.platform(tmp, false);
		PlatformGekkoGenericProperties p = (PlatformGekkoGenericProperties) platform.getProperties();
		// figures of platform.properties
		assertEquals(64, p.getCountOfPAChannelEmissionMax());
		assertEquals(4, p.getCountOfConvChannelReceptionMax());
		assertEquals(524288000, p.getStorageReservedSize());
		assertEquals(25, p.getMonoERSeparatedFIRFreqMax());
		assertEquals(20000, p.getPrfMax());
		// identification
		assertEquals(EnumPlatform.GEKKO, p.getPlatform());
		assertEquals(IHALPlatformProperties.Revision.B, p.getRevision());
		// Converts the stored calibration date to a local date in the system zone, so the
		// comparison holds whatever time of day the date carries.
		assertEquals(LocalDate.of(2024, 3, 5), p.getCalibrationDate().toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
		assertEquals(ICPUProperties.Revision.C, p.getCPUProperties().getRevision());
		assertTrue(p.getTouchScreenProperties().hasTestMode());
		assertTrue(p.getOSProperties().isRealSystem());
		assertTrue(platform.isFirmwareAvailable(TFM) && platform.isFirmwareAvailable(TFMHR));
		// the temporary session of the load
		assertEquals(List.of("openSession(-1, -1, false) -> DPC_Session_NoError", "closeSession() -> true"), sessions());
	}

	@Test
	void refusesEmissionCountBelowMuxLayout(@TempDir File tmp) throws IOException {
		File hal = copyHal(tmp);
		Path props = hal.toPath().resolve("Gekko/platform.properties");
		// Lowering the platform's phased-array emission maximum to 32 means the 64/64 multiplexer
		// layout no longer fits, and the constructor reports this as HALInternalException.
		Files.writeString(props, Files.readString(props).replace("EmissionMax=64", "EmissionMax=32"));
		assertThrows(HALInternalException.class, () -> new PlatformGekko(hal, tmp, EnumMuxUS.MUX_64_64, false, new LocalHCMSystem()));
		// the 32/32 layout fits
		assertEquals(32, new PlatformGekko(hal, tmp, EnumMuxUS.MUX_32_32, false, new LocalHCMSystem()).getProperties().getCountOfPAChannelEmissionMax());
	}

	@Test
	void startsInEmulation(@TempDir File tmp) throws Exception {
		Set<ProcessHandle> before = children();
		PlatformGekko platform = Fixtures.platform(tmp, true);
		ProcessHandle emulator = newChild(before, "Emulator.exe");
		assertEquals(EnumPlatform.GEKKO_EMU, platform.getProperties().getPlatform());
		// open launches FrameBuilder.exe and opens the session with the JVM's pid
		platform.selectFirmware(TFM);
		before = children();
		// Resetting here leaves only the sessions that openFirmware opens in the log.
		log.reset();
		platform.openFirmware();
		ProcessHandle frameBuilder = newChild(before, "FrameBuilder.exe");
		assertTrue(sessions().get(0).startsWith("openSession(" + ProcessHandle.current().pid() + ", -1, "));
		platform.closeFirmware();
		// Waits up to 5 seconds for FrameBuilder to exit after the close; get throws
		// TimeoutException if it is still running, which fails the test.
		frameBuilder.onExit().get(5, TimeUnit.SECONDS);
		IHCMSystem hcm = platform.getHCMSystem();
		platform.dispose();
		emulator.onExit().get(5, TimeUnit.SECONDS);
		assertNull(platform.getHCMSystem());
		assertFalse(hcm.isFullyInitialized());

		// a missing Emulator.exe fails with the launch error; Java looks programs up on the PATH the
		// JVM started with, so the example runs in a JVM whose PATH lacks stubs/bin
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"examples/GekkoExample.java", "hal", tmp.getPath(), "--emulation").redirectErrorStream(true);
		pb.environment().put("PATH", "/usr/bin:/bin");
		Process java = pb.start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe, and
		// redirectErrorStream puts the launch error into this text.
		String out = new String(java.getInputStream().readAllBytes());
		assertTrue(java.waitFor() != 0 && out.contains("Fail to launch <Emulator.exe>"), out);
	}

	@Test
	void firmwareLifecycle(@TempDir File tmp) throws Exception {
		// slot 0 holds this TFM, slot 1 another TFMHR build
		System.setProperty("hal.stub.flash", "0:1A03:63A1B2C4,1:1A04:63A1C3D6");
		PlatformGekko platform = Fixtures.platform(tmp, false);
		Field force = PlatformGekkoGeneric.class.getDeclaredField("forceReprogrammation");
		force.setAccessible(true);
		// A null target works because the field is static, so the change applies to every
		// PlatformGekkoGeneric in this JVM.
		force.setBoolean(null, true);
		platform.selectFirmware(TFM);
		assertThrows(HALException.class, () -> platform.selectFirmware(TFMHR));
		// two display frames of FrameSizeMaxDisplay bytes
		platform.exportAllBuffers(tmp);
		// 262144 bytes is 256 KiB per exported frame.
		assertEquals(262144, new File(tmp, "displayFrame#1.bin").length());
		log.reset();
		platform.openFirmware();
		assertThrows(HALException.class, platform::openFirmware);
		platform.forceFirmwareReprogrammation();
		platform.closeFirmware();
		assertFalse(platform.isFirmwareOpened());
		platform.unselectFirmware();
		assertThrows(HALException.class, () -> platform.selectFirmware(null));
		platform.selectFirmware(TFMHR);
		platform.openFirmware();
		// Expects exactly these five lines, in this order, from the first openFirmware onward; the
		// third argument is true in the first two openSession lines and false in the last.
		assertEquals(List.of("openSession(-1, 0, true) -> DPC_Session_NoError", "closeSession() -> true",
				"openSession(-1, -1, true) -> DPC_Session_NoError", "closeSession() -> true",
				"openSession(-1, -1, false) -> DPC_Session_NoError"), sessions());
		assertTrue(platform.isFirmwareOpened());
		platform.closeFirmware();
	}

	@Test
	void linearizesGainAfterOpen(@TempDir File tmp) {
		PlatformGekko platform = Fixtures.platform(tmp, false);
		platform.selectFirmware(TFM);
		platform.openFirmware();
		// 15 dB lies between the rows 10;0.2 and 20;0.35
		assertEquals(15.275, platform.linearizeConvAnalogicGain(0, 15, null)[0], 1e-9);
		platform.closeFirmware();
	}
}

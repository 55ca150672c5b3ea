/*
 * Base for firmware support objects that loads the firmware properties at construction and keeps
 * the root directory, settings generator and tools for later lookups. Frames are allocated and
 * released through the platform tools and sized by the properties' display-on-request limit.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic;

import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.base.EStream;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Generic implementation of {@link IFirmwareGenericSupport}
 * 
 * 
 */
public abstract class FirmwareGenericSupport implements IFirmwareGenericSupport {

	/** Properties filename */
	protected static final String FW_PROPERTIES_FILENAME = "fw.properties";

	/** Auto-generated properties filename */
	protected static final String FW_AUTO_GENERATED_PROPERTIES_FILENAME = "fw_auto_generated.properties";

	/** Settings file (CSV) */
	protected static final String FW_SETTINGS_CSV_FILENAME = "settings.csv";

	/** Group values file (CSV) */
	protected static final String FW_SETTINGS_GROUP_CSV_FILENAME = "groups.csv";

	/** The root path directory of the firmware */
	private final File fwRoot;

	/** The firmware properties */
	private final IHALFirmwareProperties fwProperties;

	/** the settings generator */
	private final ISettingsGenerator settingsGenerator;

	/** the platform tools */
	private final IPlatformTools tools;

	/** the firmware tools */
	private final IHALFirmwareTools fwTools;

	public FirmwareGenericSupport(File fwRoot, IHALFirmwareProperties fwProperties, IPlatformTools tools,
			IHALFirmwareTools fwTools, ISettingsGenerator settingsGenerator) {
		this.fwRoot = fwRoot;
		this.fwProperties = fwProperties;
		// Loading happens here, before any getter can be reached, so every constructed object has
		// had load called on its properties. Both files are expected directly under fwRoot, and a
		// load failure escapes the constructor.
		this.fwProperties.load(new File(fwRoot, FW_PROPERTIES_FILENAME), new File(fwRoot,
				FW_AUTO_GENERATED_PROPERTIES_FILENAME));
		this.settingsGenerator = settingsGenerator;
		this.tools = tools;
		this.fwTools = fwTools;
	}

	@Override
	public File getFwRootFile() {
		return fwRoot;
	}

	@Override
	public ISettingsGenerator getSettingsGenerator() {
		return settingsGenerator;
	}

	@Override
	public ByteBuffer createFrame() {
		// Every frame is sized for the DISPLAY_ON_REQUEST stream, whatever stream it is later used
		// for.
		int frameSize = fwProperties.getFrameSizeMax(EStream.DISPLAY_ON_REQUEST);
		// The size is logged in units of 1000 bytes, so a 250000-byte frame prints as 250.0 ko.
		System.err.println("Allocate buffer : " + (frameSize / 1000.0) + " ko");
		ByteBuffer frame = tools.allocateBuffer(frameSize);
		// Native byte order is set on each new buffer, so multi-byte values are read and written
		// in the host's order.
		frame.order(ByteOrder.nativeOrder());
		return frame;
	}

	@Override
	public void deleteFrame(ByteBuffer byteBuffer) {
		System.err.println("Free buffer: " + (byteBuffer.capacity() / 1000.0) + " ko");
		// Buffers passed here should come from createFrame, since they are handed back to the same
		// tools that allocated them.
		tools.releaseBuffer(byteBuffer);
	}

	@Override
	public IPlatformTools getTools() {
		return tools;
	}

	@Override
	public IHALFirmwareTools getFwTools() {
		return fwTools;
	}

	@Override
	public IHALFirmwareProperties getProperties() {
		return fwProperties;
	}

}

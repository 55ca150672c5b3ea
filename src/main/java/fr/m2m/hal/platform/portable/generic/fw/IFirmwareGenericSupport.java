package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformTools;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * This interface define the support elements for a firmware.
 * 
 * 
 */
public interface IFirmwareGenericSupport {
	/**
	 * Return the root path directory of the firmware.
	 * 
	 * @return the {@link File}
	 */
	public File getFwRootFile();

	/**
	 * Return the settings generator for the firmware
	 * 
	 * @return the settings generator
	 */
	public ISettingsGenerator getSettingsGenerator();

	/**
	 * Create a frame (allocate buffer)
	 * 
	 * @return the byte buffer
	 */
	public ByteBuffer createFrame();

	/**
	 * Free the allocation for a frame
	 */
	public void deleteFrame(ByteBuffer byteBuffer);

	/**
	 * Get the {@link IHALFirmwareProperties} for the firmware
	 * 
	 * @return the properties
	 */
	public IHALFirmwareProperties getProperties();

	/**
	 * Get the internal platform tools.
	 * 
	 * @return the internal platform tools
	 */
	public IPlatformTools getTools();

	/**
	 * Get the firmware tools.
	 * 
	 * @return the firmware tools
	 */
	public IHALFirmwareTools getFwTools();
}

/*
 * Platform property set for Gekko hardware. The constructor builds touch screen, CPU and OS
 * descriptors from HwIdentification, or emulation placeholders, and also fixes the platform
 * revision and calibration date. load must run before the channel counts, storage, FIR and PRF
 * values mean anything, because those fields stay zero until then. load reads them from a
 * properties file keyed by PropertyNames, loads the flash descriptor, and checks the counts
 * against the EnumMuxUS layout. The getters only return stored values.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.ICPUProperties;
import fr.m2m.hal.platform.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.IHALPlatformProperties;
import fr.m2m.hal.platform.IOSProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.ITouchScreenProperties;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;

public abstract class PlatformGekkoGenericProperties implements IPlatformProperties {
	
	private final boolean															useEmulation;
	private final ITouchScreenProperties									touchScreenProperties;
	private final ICPUProperties													cpuProperties;
	private final IOSProperties														osProperties;
	private final FlashDescriptor													flashDescriptor;

	/**
	 * Every non-final field from here through prfMax is filled only by load.
	 */
	private int																						countOfPAChannelMax;
	private int																						countOfPAChannelReceptionMax;
	private int																						countOfPAChannelEmissionMax;
	private int																						countOfConvChannelMax;
	private int																						countOfConvChannelEmissionMax;
	private int																						countOfConvChannelReceptionMax;
	private double																				storageSpeedMax;
	private double																				storageReservedFreeSpaceSize;
	private double																				monoERSeparatedFIRFreqMin;
	private double																				monoERSeparatedFIRFreqMax;
	private double																				paFIRFreqMin;
	private double																				paFIRFreqMax;
	private final IHALPlatformProperties.Revision					platformRevision;
	private final Date																		calibrationDate;
	private double 																				prfMin;
	private double	 																			prfMax;
  private final EnumMuxUS																enumMuxUS;  
	
	/**
	 * Keys read by load; each constant is passed directly to PropertiesHelper getInt or getDouble.
	 */
	public static enum PropertyNames {
		CountOfPAChannelMax,
		CountOfPAChannelReceptionMax,
		CountOfPAChannelEmissionMax,
		CountOfConvChannelMax,
		CountOfConvChannelEmissionMax,
		CountOfConvChannelReceptionMax,
		StorageSpeedMax,
		StorageReservedFreeSpaceSize,
		MonoERSeparatedFIRFreqMin,
		MonoERSeparatedFIRFreqMax,
		PaFIRFreqMin,
		PaFIRFreqMax,
		PrfMin,
		PrfMax
	}
	
	protected PlatformGekkoGenericProperties(boolean useEmulation, EnumMuxUS enumMuxUS) {
		this.useEmulation 				= useEmulation;
		this.enumMuxUS						= enumMuxUS;
		this.flashDescriptor 			= new FlashDescriptor();
		this.touchScreenProperties 	= createTouchScreenProperties(useEmulation);
		this.cpuProperties 					= createCPUProperties(useEmulation);
		this.osProperties 					= createOSProperties(useEmulation);

		// The hardware revision number is used as an index into the Revision enum, so any value at
		// or beyond the enum length is refused.
		int revision = HwIdentification.get().getPlatformRevision();
		if (revision >= IHALPlatformProperties.Revision.values().length)
			throw new HALInternalException("Invalid platform revision"); 
		this.platformRevision = IHALPlatformProperties.Revision.values()[revision];

		// A null date marks the platform as uncalibrated, and isCalibrated relies on this.
		this.calibrationDate = HwIdentification.get().isCalibrated() ? HwIdentification.get().getCalibrationDate() : null;
	}
	
	protected boolean useEmulation() {
		return useEmulation;
	}

	/**
	 * Overwrites every loaded value on each call and throws HALInternalException if the file
	 * cannot be read. The useEmulation parameter goes only to the flash descriptor, independently
	 * of the field set at construction.
	 */
	public void load(File fPropFile, FlashDescriptor.IFlashDescriptorService flashDescriptorService, boolean useEmulation) {
		PropertiesHelper props = new PropertiesHelper();
		try (FileInputStream in = new FileInputStream(fPropFile)) {
			props.load(in); // throws IOException
		} catch (IOException e) {
			throw new HALInternalException("Fail to load generic properties file \"" + fPropFile.getAbsolutePath() + "\" !");
		}
		
		countOfPAChannelMax 						= props.getInt(PropertyNames.CountOfPAChannelMax);
		countOfPAChannelReceptionMax 		= props.getInt(PropertyNames.CountOfPAChannelReceptionMax);
		countOfPAChannelEmissionMax 		= props.getInt(PropertyNames.CountOfPAChannelEmissionMax);
		countOfConvChannelMax 					= props.getInt(PropertyNames.CountOfConvChannelMax);
		countOfConvChannelEmissionMax 	= props.getInt(PropertyNames.CountOfConvChannelEmissionMax);
		countOfConvChannelReceptionMax 	= props.getInt(PropertyNames.CountOfConvChannelReceptionMax);
		storageSpeedMax 								= props.getDouble(PropertyNames.StorageSpeedMax);
		storageReservedFreeSpaceSize 		= props.getDouble(PropertyNames.StorageReservedFreeSpaceSize);
		monoERSeparatedFIRFreqMin 			= props.getDouble(PropertyNames.MonoERSeparatedFIRFreqMin);
		monoERSeparatedFIRFreqMax 			= props.getDouble(PropertyNames.MonoERSeparatedFIRFreqMax);
		paFIRFreqMin 										= props.getDouble(PropertyNames.PaFIRFreqMin);
		paFIRFreqMax 										= props.getDouble(PropertyNames.PaFIRFreqMax);
		prfMin 													= props.getDouble(PropertyNames.PrfMin);
		prfMax													= props.getDouble(PropertyNames.PrfMax);
		
		// init the flash device
		flashDescriptor.load(flashDescriptorService, useEmulation);

		// checking
		if (enumMuxUS.getCountOfPAChannelEmissionMax() > countOfPAChannelEmissionMax)
			throw new HALInternalException("Incoherent count of PA channel emission");
		if (enumMuxUS.getCountOfPAChannelReceptionMax() > countOfPAChannelReceptionMax)
			throw new HALInternalException("Incoherent count of PA channel reception");
	}


	private ITouchScreenProperties createTouchScreenProperties(boolean useEmulation) {

		return new ITouchScreenProperties() {
			// Under emulation -1 is stored, which means no touch screen and no test mode.
			final int touchScreenRevision = useEmulation ? -1 : HwIdentification.get().getTouchScreenRevision();

			public boolean hasTestMode() {
				// Only touch screen revisions 0 and 1 support test mode.
				switch (touchScreenRevision) {
				case 0:
				case 1:
					return true;
				default:
					return false;
				}
			}

			public boolean hasLinearizationMode() {
				return !useEmulation;
			}

			public boolean hasCalibrationMode() {
				return !useEmulation;
			}
			
      public boolean hasTouchScreen() {
        return touchScreenRevision >= 0;
      }
		};
	}

	private ICPUProperties createCPUProperties(boolean useEmulation) {
		
		return new ICPUProperties() {
			final int cpuRevision = useEmulation ? -1 : HwIdentification.get().getCPURevision();
			
			public ICPUProperties.Revision getRevision() {
				// Revisions 0 and 1 map to A, while 2 and the emulation value -1 map to B; any
				// other number, such as 3, falls to C.
				switch (cpuRevision) {
				case 0:
				case 1:
					return ICPUProperties.Revision.A;
				case -1:
				case 2:
					return ICPUProperties.Revision.B;
				default:
					return ICPUProperties.Revision.C;		
				}
			}
		};
	}
	
	private IOSProperties createOSProperties(boolean useEmulation) {
		return new IOSProperties() {
			final int osRevision = useEmulation ? -1 : HwIdentification.get().getOSRevision();
			
			public IOSProperties.Revision getRevision() {
				// Only revision 0 maps to A; emulation (-1) and every other number map to B.
				switch (osRevision) {
				case 0:
					return IOSProperties.Revision.A;
				case -1:
				case 1:
				default:
					return IOSProperties.Revision.B;
				}
			}
			
			public boolean hasWindowsAccessSession() {
				// True only on real hardware whose OS revision is not A.
				return !useEmulation && getRevision() != IOSProperties.Revision.A;
			}

			public boolean isRealSystem() {
				return !useEmulation;
			}
		};
	}

	public ITouchScreenProperties getTouchScreenProperties() {
		return touchScreenProperties;
	}

	public ICPUProperties getCPUProperties() {
		return cpuProperties;
	}

	public IOSProperties getOSProperties() {
		return osProperties;
	}
	
	@Override
	public int getCountOfPAChannelMax() {
		return countOfPAChannelMax;
	}
	@Override
	public int getCountOfPAChannelEmissionMax() {
		// Emission returns the value read from the file, whereas reception below returns the mux
		// layout's count.
		return countOfPAChannelEmissionMax;
	}
	@Override
	public int getCountOfPAChannelReceptionMax() {
		// Returns the EnumMuxUS count, which load guarantees is no larger than the file value
		// returned by getCountOfMUXPAChannelReceptionMax.
		return enumMuxUS.getCountOfPAChannelReceptionMax();
	}
	@Override
  public int getCountOfMUXPAChannelReceptionMax() {
    return countOfPAChannelReceptionMax;
  }

	public int getCountOfConvChannelMax() {
		return countOfConvChannelMax;
	}
	public int getCountOfConvChannelEmissionMax() {
		return countOfConvChannelEmissionMax;
	}
	public int getCountOfConvChannelReceptionMax() {
		return countOfConvChannelReceptionMax;
	}
	@Override
	public double getStorageSpeedMax() {
		return storageSpeedMax;
	}
	public double getStorageReservedSize() {
		return storageReservedFreeSpaceSize;
	}
	@Override
	public double getMonoERSeparatedFIRFreqMin() {
		return monoERSeparatedFIRFreqMin;
	}
	@Override
	public double getMonoERSeparatedFIRFreqMax() {
		return monoERSeparatedFIRFreqMax;
	}
	@Override
	public double getPaFIRFreqMin() {
		return paFIRFreqMin;
	}
	@Override
	public double getPaFIRFreqMax() {
		return paFIRFreqMax;
	}
	
	public IFirmwareAvailableInfo getFirmwareAvailableInfo() {
		// The flash descriptor itself serves as the firmware info, and its contents are set during
		// load.
		return flashDescriptor;
	}
	
	public IHALPlatformProperties.Revision getRevision() {
		return platformRevision;
	}
	
	public boolean isCalibrated() {
		// True only when HwIdentification reported calibration at construction time.
		return calibrationDate != null;
	}
	
	public Date getCalibrationDate() {
		return calibrationDate;
	}
	
	@Override
	public double getPrfMin() {
		return prfMin;
	}

	public double getPrfMax() {
		return prfMax;
	}

}

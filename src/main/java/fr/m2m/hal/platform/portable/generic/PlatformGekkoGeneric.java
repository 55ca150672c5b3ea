/*
 * Drives a capture device, or an emulator of it, through a native data provider. The constructor
 * reads the platform properties over a short session and registers one firmware support per
 * available category. The caller then selects a firmware, opens it, runs start, pause, resume and
 * stop on acquisitions, and consumes frames. Visualization frames use a two-slot double buffer,
 * and lossless frames use a ring buffer. Coder values pass through a shared direct buffer. An
 * optional background thread writes throughput statistics to log files until it is stopped.
 */
package fr.m2m.hal.platform.portable.generic;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.EVisualizationStatus;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.ISettingsGenerator;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.APlatformGeneric;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;
import fr.m2m.hal.platform.portable.generic.controller.IHardwareEpromManager;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class PlatformGekkoGeneric extends APlatformGeneric implements ISettingsAjuster, IPlatformAcquisitionEngine {
	/**
	 * Terminated and set to null by dispose, so getHCMSystem returns null after a successful
	 * dispose.
	 */
	private IHCMSystem hcmSystem;
	private final IDataProvider dataProvider;
	private final IHardwareEpromManager hardwareEpromManager;
	
	protected final File platformRoot;
	/**
	 * Set by selectFirmware and cleared by unselectFirmware. While it is null, frame allocation,
	 * the settings generator and the tools all throw.
	 */
	private IFirmwareGenericSupport currentFirmwareSupport;
	private EnumFirmwareCategory firmwareCategory;
	
	private static final String PLATFORM_PROPERTIES_FILENAME = "platform.properties";
	private final PlatformGekkoGenericProperties properties;
 	
	private static final String PLATFORM_CALIBRATION_PA_FILENAME = "Calibration/gainPA.csv";
    private final File defaultCalibrationGainPACsvFile;
    
    /**
     * Slot chosen from the platform properties for the selected firmware. A value of -1 is passed
     * to openSession and means no specific slot.
     */
    private int slotIdx=-1;
   
    /**
     * Tracks openFirmware and closeFirmware pairing only. isFirmwareOpened asks the data provider
     * for its session state instead.
     */
    private boolean firmwareOpened = false;
    
    private final boolean useEmulation;
    /**
     * Only started when emulation is on; stays null otherwise.
     */
    private Process procEmulator = null;
    
    private final EnumMuxUS enumMuxUS;
    
    /**
     * Keyed by category. The constructor refuses duplicates, so each category maps to exactly one
     * support.
     */
    private final Map<EnumFirmwareCategory, IFirmwareGenericSupport> fwSupportMap = new HashMap<>();

    /**
     * Static, so it is shared by every instance in the JVM. Only the first openFirmware passes
     * force=true; every later open passes false.
     */
    private static boolean forceReprogrammation = true;
    
 	/**
 	 * In hardware mode a temporary session with slot -1 must be open while the properties load,
 	 * because the flash descriptor service reads version and timestamp through the data provider.
 	 * The session is closed right after loading. The emulator starts before the firmware supports
 	 * are built, and the supports receive this object as their settings adjuster. The temporary
 	 * session is closed even when the load fails.
 	 */
 	protected PlatformGekkoGeneric(File halRoot, File tmpRoot, String platformDirName, EnumMuxUS enumMuxUS, boolean useEmulation, PlatformGekkoGenericProperties properties,
 			IHCMSystem hcmSystem,
 			List<EnumFirmwareCategory> categoryAvailable) {
 		super(halRoot, tmpRoot);
 		this.hcmSystem=hcmSystem;
 		this.useEmulation=useEmulation;
 		this.enumMuxUS=enumMuxUS;
 		
 		this.dataProvider=new DataProviderLogWrapper(new DataProvider());
 		
 		this.platformRoot=new File(halRoot, platformDirName);
        defaultCalibrationGainPACsvFile = new File(platformRoot, PLATFORM_CALIBRATION_PA_FILENAME);
		this.properties=properties;
		setPowerSaveMode(EnumPowerSaveMode.PSM_None);
		if(!useEmulation) {
			// Arguments -1, -1, false mean no JVM pid, no specific slot and no forced
			// reprogramming.
			if(!openSession(-1, -1, false)) {
				throw new HALOpenSessionException();	
			}
		}
		// Forwards per-slot flash queries to the data provider; used by properties.load below.
		FlashDescriptor.IFlashDescriptorService flashDescriptorService=new FlashDescriptor.IFlashDescriptorService() {
 			@Override
 			public int getFlashVersion(int slot) {
 				return getDataProvider().getFlashVersion(slot);
 			}	
			@Override
			public int getFlashTimestamp(int slot) {
 				return getDataProvider().getFlashTimestamp(slot);
			}
 		};
 		try {
 			this.properties.load(new File(platformRoot, PLATFORM_PROPERTIES_FILENAME), flashDescriptorService, useEmulation);
 		} finally {
 			if(!useEmulation) {
 				closeSession();
 			}
 		}
  		
 		this.hardwareEpromManager=this.createHardwareEpromManager(getDataProvider());

 		// Five 4-byte ints in native byte order; reused by every coder get or set call.
 		coderValueBB=ByteBuffer.allocateDirect(5*4);
 		coderValueBB.order(ByteOrder.nativeOrder());
  		
		
 		startEmulator();
 		
		for(EnumFirmwareCategory category:categoryAvailable) {
			File fwRoot=new File(platformRoot, createFWDirName(category));
    		IFirmwareGenericSupport fwSupport=createGekkoFWSupport(category, useEmulation, fwRoot, this, getDataProvider());
    		// A repeated category in categoryAvailable aborts construction rather than silently
    		// replacing the earlier support.
    		if(fwSupportMap.containsKey(category)) {
    			throw new HALInternalException("FW Category duplicated !");
    		}
    		fwSupportMap.put(category, fwSupport);
    	}
 		
	 }
 	
 	/**
 	 * True only for categories passed to the constructor. The category-taking getters below throw
 	 * NullPointerException for any other category.
 	 */
 	public boolean isFirmwareAvailable(EnumFirmwareCategory category) {
 		return fwSupportMap.containsKey(category);
 	}
 	
 	public IHALFirmwareProperties getFirmwareProperties(EnumFirmwareCategory category) {
		return fwSupportMap.get(category).getProperties();
	}
 	
	public IHALFirmwareTools getFirmwareTools(EnumFirmwareCategory category) {
		return fwSupportMap.get(category).getFwTools();
	}
	
	/**
	 * Times the power-save call and logs the elapsed milliseconds with the mode name. Returns the
	 * HCM system's own success flag.
	 */
	protected boolean setPowerSaveMode(EnumPowerSaveMode enumPowerSaveMode) {
		LogSettings.chrono.start();
		boolean res=getHCMSystem().setPowerSaveMode(enumPowerSaveMode);
		LogSettings.chrono.stop();
		LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE]["+enumPowerSaveMode.name()+"]"));
		return res;
	}
	
 	protected abstract IHardwareEpromManager createHardwareEpromManager(IDataProvider dataProvider);
 	 
 	 
 	protected File getDefaultCalibrationGainPACsvFile() {
		return defaultCalibrationGainPACsvFile;
	}

	public IHCMSystem getHCMSystem() {
		return hcmSystem;
	}
	 
	protected IHardwareEpromManager getHardwareEpromManager() {
		return hardwareEpromManager;
	}
	
	protected IDataProvider getDataProvider() {
		return dataProvider;
	}
	
	protected final boolean isEmulationMode() {
		return useEmulation;
	}
	
	public final EnumMuxUS getMuxUS() {
		return enumMuxUS;
	}
	
	
	
	protected abstract IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory category, boolean useEmulation, File fwRoot,
			ISettingsAjuster settingsAdjuster, IDataProvider dataProvider);
	
	
	
	/**
	 * Only one firmware can be selected at a time, so unselectFirmware must run before another
	 * category is chosen. The slot is looked up from the category index plus the support's
	 * firmware version and timestamp. Visualization frames are then reallocated through the new
	 * support, which is why currentFirmwareSupport must be set first. An unknown category leaves
	 * currentFirmwareSupport null, so selection can be retried.
	 */
	public void selectFirmware(EnumFirmwareCategory category) {
		if(currentFirmwareSupport!=null) {
			throw new HALException("Close previous firwmare before !");
		}
		this.currentFirmwareSupport=fwSupportMap.get(category);
		if(currentFirmwareSupport==null) {
			throw new HALException("Firwmare category <"+category+"> not supported !");
		}
		this.firmwareCategory=category;
    	this.slotIdx=properties.getFirmwareAvailableInfo().getSlot(category.getCategoryIndex(), 
    			currentFirmwareSupport.getProperties().getFwVersion(),
    			currentFirmwareSupport.getProperties().getFwTimestamp());
    	
    	initializeVisualizationFrames();
	}
	
	protected boolean openSession(int jvmPid, int slot, boolean force) {
		// Success means the provider returned DPC_Session_NoError; every other session error
		// becomes false.
		return getDataProvider().openSession(jvmPid, slot, force)==IDataProvider.EDPCSessionError.DPC_Session_NoError;
	}
	
	protected boolean closeSession() {
		return getDataProvider().closeSession();
	}
	

    /**
     * Requires a selected firmware, because the slot index and the frame builder path both come
     * from it. In emulation the frame builder is started, then the code waits 100 ms before the
     * session opens. Emulation passes the current process id, while hardware passes -1. The
     * hardware EEPROM is read only on the first open, and a failed read throws before
     * firmwareOpened is set. A failed open or read first closes what this call started.
     */
    public void openFirmware() {
    	if(firmwareOpened) {
    		throw new HALException("Firmware already opened !");
    	}
    	
    	NativeMethods.PeriodBegin(2);
    	startFrameBuilder();
    	try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
    	int pid=Kernel32.INSTANCE.GetCurrentProcessId();
    	// forceReprogrammation is true only for the first open in this JVM; it is cleared just
    	// after.
    	if(!openSession(useEmulation?pid:-1, slotIdx, forceReprogrammation)) {
    		stopFrameBuilder();
    		NativeMethods.PeriodEnd(2);
			throw new HALOpenSessionException();	
		}
    	forceReprogrammation=false;
    	

   		if(!getHardwareEpromManager().hasBeenRead()) {
   			if(!getHardwareEpromManager().read()) {
   				closeSession();
   				stopFrameBuilder();
   				NativeMethods.PeriodEnd(2);
   				throw new HALFlashAccessException();
   			}
   		}
    	
    	firmwareOpened=true; 
    }
    
    
    
    /**
     * Starts a child process and blocks until the child signals a named manual-reset event, or
     * until timeout milliseconds pass. The child receives the parent pid and the event name as its
     * first two arguments, and any extra args follow. The event name includes nameId and the
     * parent pid, so two parents or two kinds of child never share an event.
     */
    private Process launchProcessWithSynchro(String command, String[] args, String nameId, int timeout) {
    	final int pid = Kernel32.INSTANCE.GetCurrentProcessId();
    	final String eventName="CaptureProcessSynchro_"+nameId+"_ParentPID_"+pid;
    	
    	// Named event the child process signals once it is ready
    	WinNT.HANDLE hEvent=Kernel32.INSTANCE.CreateEvent(null, true, false, eventName);
    	
    	ProcessBuilder pb = new ProcessBuilder(command, ""+pid, eventName);
    	if(args!=null) {
			for(String arg:args) {
				pb.command().add(arg);
			}
		}
        pb.inheritIO();
    	final Process proc;
    	try {
			proc = pb.start();
		} catch (IOException e) {
			Kernel32.INSTANCE.CloseHandle(hEvent);
			throw new HALInternalException("Fail to launch <"+command+">", e);
		}
   		// WaitForSingleObject returns 0 when the event is signalled and 258 when the timeout
   		// elapses. Any other value is reported as a synchronisation error.
   		int result=Kernel32.INSTANCE.WaitForSingleObject(hEvent, timeout);
		Kernel32.INSTANCE.CloseHandle(hEvent);
		switch (result) {
		case 0: // WAIT_OBJECT_0
			break;
		case 258: // WAIT_TIMEOUT
			proc.destroy();
			throw new HALInternalException("Fail to launch <"+command+">; Ready timeout reached !");
		default:
			proc.destroy();
			throw new HALInternalException("Fail to launch <"+command+">; Synchro error !");
		}
		return proc;
    }
    
    /**
     * Does nothing on real hardware. In emulation it waits up to 3000 ms for Emulator.exe to
     * report it is ready.
     */
    private void startEmulator() {
    	if(!useEmulation) {
    		return;
    	}
    	procEmulator=launchProcessWithSynchro("Emulator.exe", null, "EMULATOR", 3000);
    }
    
    /**
     * Idempotent: calling it with no running emulator only resets the field.
     */
    private void stopEmulator() {
    	if(procEmulator!=null){
    		procEmulator.destroy();
    	}
    	procEmulator=null;
    }
   
    private Process procFrameBuilder=null;
    /**
     * Fixed at two because lockVisualizationData relies on a second switch exactly undoing the
     * first.
     */
    private static final int VISUALIZATION_FRAMES_COUNT=2;
    
    private void stopFrameBuilder() {
    	if(procFrameBuilder!=null){
    		procFrameBuilder.destroy();
    	}
    	procFrameBuilder=null;
    }
    
    protected enum FrameBuilderSignalType {
    	Normal,
		Frozen,
		Compatibility
	}
    
    /**
     * Returns Frozen only when the environment variable equals "1". Compatibility is never
     * returned here, but this method is protected, so a subclass can return it.
     */
    protected FrameBuilderSignalType getFrameBuilderSignalType() {
    	if("1".equals(System.getenv("TMPVAR_HAL_EMU_SIGNAL_FROZEN"))) {
			return FrameBuilderSignalType.Frozen;
		}
    	return FrameBuilderSignalType.Normal;
	}
    
    /**
     * Only runs in emulation. The executable is expected at <firmware
     * root>/<GEK_ARCH>/FrameBuilder.exe and is started with error-level logging plus the signal
     * option matching getFrameBuilderSignalType.
     */
    private void startFrameBuilder() {
    	if(!useEmulation) {
    		return;
    	}
    	File frameBuilderFile=new File(currentFirmwareSupport.getFwRootFile(), System.getenv("GEK_ARCH")+"/FrameBuilder.exe");
       	String[] args;
    	switch(getFrameBuilderSignalType()) {
    	case Normal:
    		args=new String[] {"-log=error"};
    		break;
    	case Frozen:
    		args=new String[] {"-log=error", "-signal=frozen"};
    		break;
    	case Compatibility:
    		args=new String[] {"-log=error", "-signal=compatibility"};
    		break;
		default:
			throw new HALInternalException("Invalid frame builder signal type !");
    	}
    	procFrameBuilder=launchProcessWithSynchro(frameBuilderFile.getAbsolutePath(), args, "FRAMEBUILDER", 3000);
    	
    }
	
	
	
	/**
	 * Closes the open session and reopens it with slot -1 and force=true. On hardware with no
	 * specific slot selected, it only logs and returns, leaving the session untouched.
	 */
	public void forceFirmwareReprogrammation() {
		if(!isFirmwareOpened()) {
			throw new HALException("Firmware must be opened before !");
		}
		if(!useEmulation && slotIdx==-1) {
			LogSettings.printLn("No specific slot to reprogram; Do nothing!");
			return;
		}
		dataProvider.closeSession();
    	int pid=Kernel32.INSTANCE.GetCurrentProcessId();
		if(dataProvider.openSession(useEmulation?pid:-1, -1, true)!=IDataProvider.EDPCSessionError.DPC_Session_NoError) {
			throw new HALOpenSessionException();	
		}
	}
	
	public boolean isFirmwareSelected() {
		return currentFirmwareSupport!=null;
	}
	 
	public boolean isFirmwareOpened() {
		return dataProvider!=null && dataProvider.isSessionOpened();
	}
	
	public EnumFirmwareCategory getFirmwareCategory() {
		return firmwareCategory;
	}
	
	/**
	 * Undoes openFirmware in reverse: closes the session, stops the frame builder, then calls
	 * PeriodEnd with the same argument PeriodBegin received. The selection is kept, so
	 * openFirmware can run again without reselecting.
	 */
	public void closeFirmware() {
		if(!firmwareOpened) {
    		throw new HALException("Firmware not opened !");
    	}
		dataProvider.closeSession();
		stopFrameBuilder();
		firmwareOpened=false;
		NativeMethods.PeriodEnd(2);
	}
	
	/**
	 * Does not free the visualization frames; the next selectFirmware deletes them through the
	 * newly selected support.
	 */
	public void unselectFirmware() {
		currentFirmwareSupport=null;
		slotIdx=-1;
		firmwareCategory=null;
	}
	
	/**
	 * The HCM system is terminated only when it reports full initialization. Otherwise the
	 * reference is kept.
	 */
	public void dispose() {
		stopEmulator();
		if(hcmSystem!=null && hcmSystem.isFullyInitialized()) {
	    	hcmSystem.terminateToggleApp();
	    	hcmSystem.terminate();
	    	hcmSystem = null;
	    }
	}
	
	
	
	
	/**
	 * For example, a category whose name is ABC maps to the directory FWABC under the platform
	 * root.
	 */
	protected String createFWDirName(EnumFirmwareCategory enumFirmwareCategory) {
		return "FW"+enumFirmwareCategory.name();
	}

	public ISettingsGenerator getSettingsGenerator() {
		if(currentFirmwareSupport==null) {
			throw new HALException("Open firwmare before !");
		}
		return currentFirmwareSupport.getSettingsGenerator();
	}
	
	/**
	 * Allocation and release of frames both go through the selected firmware support, so a frame
	 * must be deleted by the support that created it.
	 */
	private ByteBuffer createFrame() {
		if(currentFirmwareSupport==null) {
			throw new HALException("Open firwmare before !");
		}
		return currentFirmwareSupport.createFrame();
	 }
	
	 private void deleteFrame(ByteBuffer byteBuffer) {
		 if(currentFirmwareSupport==null) {
				throw new HALException("Open firwmare before !");
			}
		 currentFirmwareSupport.deleteFrame(byteBuffer);
	 }
	
	@Override
	public double[] linearizeConvAnalogicGain(int convRChIdx, double analogicGain, double[] cacheResult) {
		// Delegates to the EEPROM manager, which holds the calibration read when the firmware
		// opened.
		return getHardwareEpromManager().linearizeConvAnalogicGain(convRChIdx, analogicGain, cacheResult);
	}

	public IPlatformProperties getProperties() {
		return properties;
	}

	public IHALFirmwareTools getFirmwareTools() {
		if(currentFirmwareSupport==null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirmwareSupport.getFwTools();
	}
	
	public IPlatformTools getTools() {
		if(currentFirmwareSupport==null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirmwareSupport.getTools();
	}
	
	public IHALFirmwareProperties getFirmwareProperties() {
		if(currentFirmwareSupport==null) {
			throw new HALException("Select firwmare before !");
		}
		return currentFirmwareSupport.getProperties();
	}

	public IPlatformAcquisitionEngine getAcquisitionEngine() {
		return this;
	}

	/**
	 * Returns an existing HALException unchanged so it is not wrapped twice; anything else becomes
	 * the cause of a new HALException.
	 */
	private HALException wrapException(Throwable e) {
		if(e instanceof HALException) {
			return (HALException)e;
		}
		return new HALException(e);
	}
	
	/**
	 * Converts every Throwable, Errors included, into a HALException for the caller.
	 */
	public boolean doOneTrigger() {
		try {
			return getDataProvider().triggerAcquisition();
		} catch (Throwable e) {
			throw wrapException(e);
		}
	}
	
	/**
	 * Recording errors are checked only while isRecording is true. A checkRecord code of -3 means
	 * a full disk and -1 means a stream error. A lossless stream reporting -1 is restarted once
	 * from read offset 0. LOSSLESS_STREAM_ERROR is returned only if that restart also fails or if
	 * no lossless buffer exists.
	 */
	public EAcquisitionStatus checkAcquisitionStatus() {
		if(isRecording()) {
			int statusRecord=getDataProvider().checkRecord();
			if(statusRecord==-3) {
				return EAcquisitionStatus.DISK_FULL;
			}else if(statusRecord==-1) {
				return EAcquisitionStatus.RECORD_STREAM_ERROR;
			}
		}
		int statusStream=getDataProvider().checkStream();
		if(statusStream==-1) {
			// Restart the lossless stream once before reporting an error
			if(losslessStreamBuffer!=null) {
				getDataProvider().endStream();
				getDataProvider().beginStream(losslessStreamBuffer);
				losslessStreamBufferReadOffset=0;
				statusStream=getDataProvider().checkStream();
			}
			if(statusStream==-1) {
				return EAcquisitionStatus.LOSSLESS_STREAM_ERROR;
			}
		}
		return EAcquisitionStatus.NO_ERROR;
	}
	
	/**
	 * A DATA_READY result is cached until lockVisualizationData consumes it, so repeated checks do
	 * not query the provider again. Provider code -3 throws, -2 or 0 bytes give NO_DATA, -1 gives
	 * ERROR, and any positive byte count marks the write frame ready.
	 */
	public EVisualizationStatus checkVisualizationStatus() {
		if(visualizationFrameStatus!=null) {
			return visualizationFrameStatus;
		}
		int bytes=getDataProvider().checkDisplay();
		switch(bytes) {
		case -3:
			throw new RuntimeException();
		case -2:
		case 0:
			return EVisualizationStatus.NO_DATA;
		case -1:
			return EVisualizationStatus.ERROR;
		default:
			visualizationFrameStatus=EVisualizationStatus.DATA_READY;
			return visualizationFrameStatus;
		}
	}
	 
	
	private EAcquisitionMode acquisitionMode=null;
	private boolean acquisitionPaused=false;
	/**
	 * Two native frames: one being read by the caller and one being filled by the provider.
	 */
	private final ByteBuffer[] visualizationFrames=new ByteBuffer[VISUALIZATION_FRAMES_COUNT];
	private int visualizationFrameReadIdx;
	private int visualizationFrameWriteIdx;
	private boolean visualizationFrameReadLocked;
	private EVisualizationStatus visualizationFrameStatus;
	private int losslessFrameSize;
	/**
	 * Upper bound for the lossless ring buffer, rounded down to whole frames in start.
	 */
	private static final int LOSSLESS_STREAM_BUFFER_SIZE_MAX=16777216;
	private ByteBuffer losslessStreamBuffer;
	/**
	 * Byte position of the next unread lossless frame; it is always a multiple of
	 * losslessFrameSize.
	 */
	private int losslessStreamBufferReadOffset;
	/**
	 * Bytes the provider reported as readable at the last updateStream call.
	 */
	private int losslessDataAvailable;
	private boolean losslessFrameReadLocked;
	private boolean externalAcquisitionEventEnabled = false;
	/**
	 * Temporary recording target under the tmp root; it is moved away by saveAcquisitionFile or
	 * removed by deleteAcquisitionFile.
	 */
	private File recordingFile;
	
	
	/**
	 * Must not run while a reader holds a visualization frame, because existing frames are deleted
	 * and replaced by new ones from the current support.
	 */
	private void initializeVisualizationFrames() {
		if(visualizationFrameReadLocked) {
			throw new HALException("Visualization frame read lock already active !");
		}
		for(int i=0;i<visualizationFrames.length;i++) {
			if(visualizationFrames[i]!=null) {
				deleteFrame(visualizationFrames[i]);
			}
			visualizationFrames[i]=createFrame();
		}
	}
	
	/**
	 * With two frames this alternates the roles. For example, read=0 and write=1 becomes read=1
	 * and write=0.
	 */
	private void switchVisualizationFrameBuffers() {
		visualizationFrameReadIdx=visualizationFrameWriteIdx;
		visualizationFrameWriteIdx=(visualizationFrameWriteIdx+1)%visualizationFrames.length;
	}
	
	/**
	 * Asks the provider to fill the current write frame; only a result of 0 counts as success.
	 */
	private boolean requestVisualizationFrame() {
		return getDataProvider().requestDisplay(visualizationFrames[visualizationFrameWriteIdx])==0;
	}
	
	/**
	 * Ignored in emulation, so external events stay disabled there.
	 */
	public void enableExternalAcquisitionEvents(boolean enable) {
		if(isEmulationMode()) {
			return;
		}
		externalAcquisitionEventEnabled=enable;
		getDataProvider().setAcquisitionPauseResumeFromCoderEnable(externalAcquisitionEventEnabled);
	}

	/**
	 * Reports only a mismatch between the hardware pause flag and this object's pause flag. For
	 * example, hardware paused while this object is running gives PauseEvent, and the reverse
	 * gives ResumeEvent. The event lasts until pause or resume brings both flags into agreement.
	 */
	public IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent() {
		if(!externalAcquisitionEventEnabled){
			return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
		}
		boolean hardwarePaused=getDataProvider().isAcquisitionPaused();
		boolean paused=isPaused();
		if(hardwarePaused==paused) {
			return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
		}
		if(hardwarePaused) {
			return IAcquisitionEngine.EAcquisitionEvent.PauseEvent;
		}else {
			return IAcquisitionEngine.EAcquisitionEvent.ResumeEvent;
		}
	}

	
	/**
	 * A fresh start records the mode. A call while a recording mode is still set, as after stop in
	 * a recording mode, resumes that recording: the existing record file is not reopened and the
	 * coder is not reset, and the stored mode is used instead of the mode argument. Any other
	 * active mode throws.
	 */
	public void start(EAcquisitionMode mode) {
		boolean resumeRecording;
		if(acquisitionMode==null) {
			acquisitionMode=mode;
			resumeRecording=false;
		}else if(acquisitionMode.isRecordingMode()){
			resumeRecording=true;
		} else {
			throw new HALException("Acquisition already active !");
		}
		// Starting both indices at 0 and switching once gives read=0 and write=1, so the first
		// request fills frame 1.
		visualizationFrameWriteIdx=0;
		visualizationFrameReadIdx=0;
		switchVisualizationFrameBuffers();
		visualizationFrameStatus=null;
		if(!getDataProvider().beginDisplay()) {
			throw new HALException("Fail to start visualization stream !");
		}
		switch(acquisitionMode) {
		case VISUALIZATION:
			break;
		case VISUALIZATION_WITH_LOSSLESS: 
			losslessFrameSize=getSettingsGenerator().getAcquisitionInformation().getFrameStreamingSize();
			// Rounds the maximum down to whole frames. For example, a 1,000,000-byte frame gives
			// 16 frames, or 16,000,000 bytes, so wraparound never splits a frame. A frame larger
			// than 16,777,216 bytes gives 0, which throws.
			int bufferSize=(LOSSLESS_STREAM_BUFFER_SIZE_MAX/losslessFrameSize)*losslessFrameSize;
			if(bufferSize==0) {
				throw new HALException("Frame size too big. Can not allocate lossless stream buffer !");
			}
			losslessStreamBuffer=getTools().allocateBuffer(bufferSize);
			losslessStreamBuffer.order(ByteOrder.LITTLE_ENDIAN);
			losslessStreamBufferReadOffset=0;
			if(!getDataProvider().beginStream(losslessStreamBuffer)) {
				throw new HALException("Fail to start lossless stream !");
			}
			break;
		case RECORDING_PAUSED:
		case RECORDING:
		case RECORDING_SNAPSHOT:
			if(!resumeRecording) {
				//Allocate lossless only if not Record Snapshot
				if(acquisitionMode!=EAcquisitionMode.RECORDING_SNAPSHOT) {
					losslessFrameSize=getSettingsGenerator().getAcquisitionInformation().getFrameStreamingSize();
					bufferSize=(LOSSLESS_STREAM_BUFFER_SIZE_MAX/losslessFrameSize)*losslessFrameSize;
					if(bufferSize==0) {
						throw new HALException("Frame size too big. Can not allocate lossless stream buffer !");
					}
					losslessStreamBuffer=getTools().allocateBuffer(bufferSize);
					losslessStreamBuffer.order(ByteOrder.LITTLE_ENDIAN);
				}
				// Any leftover recording file is removed before the provider opens a new one with
				// the current free storage space as its limit.
				recordingFile=new File(getTmpRootFile(), "recording.bin");
				if(recordingFile.exists()) {
					recordingFile.delete();
				}
				if(!getDataProvider().openRecord(recordingFile.getAbsolutePath(), getStorageFreeSpace())) {
					throw new HALException("Fail to open recording file !");
				}
			}
			if(!getDataProvider().beginRecord()) {
				throw new HALException("Fail to start recording stream !");
			}
			//Start Lossless stream only if not Record Snapshot
			if(acquisitionMode!=EAcquisitionMode.RECORDING_SNAPSHOT) {
				losslessStreamBufferReadOffset=0;
				if(!getDataProvider().beginStream(losslessStreamBuffer)) {
					throw new HALException("Fail to start lossless stream !");
				}
			}
			if(!getDataProvider().resetStorageManager()) {
				throw new HALException("Fail to reset storage manager !");
			}
			break;
		default:
			throw new HALUnsupportedOperationException();
		}
		if(!resumeRecording) {
			// Mask 8 is the same bit resetCoder(3) uses; it is skipped when resuming a recording
			// so the time base continues.
			if(!getDataProvider().resetCoder(8)) {
				throw new HALException("Fail to reset time coder !");
			}
		}
		// Tested against the mode argument rather than the stored mode.
		if(mode==EAcquisitionMode.RECORDING_PAUSED) {
			pause();//Pause before starting acquisition
		}else {
			if(!getDataProvider().setAcquisitionPause(false)) {
				throw new HALException("Fail to remove pause acq !");
			}
		}
		if(!getDataProvider().startStopCoder(true)) {
			throw new HALException("Fail to pause meca coder !");
		}
		if(!getDataProvider().startAcquisition()) {
			throw new HALException("Fail to start acquisition !");
		}
		// The result is ignored; a failed request shows up later as no DATA_READY status.
		requestVisualizationFrame();
	}
	
	public EAcquisitionMode getCurrentMode() {
		return acquisitionMode;
	}
	
	public boolean isStarted() {
		return acquisitionMode!=null;
	}
	
	/**
	 * False for RECORDING_PAUSED and RECORDING_SNAPSHOT, so checkAcquisitionStatus skips the
	 * record checks in those modes.
	 */
	public boolean isRecording() {
		return getCurrentMode()==EAcquisitionMode.RECORDING && !isPaused();
	}
	
	/**
	 * Visualization needs no provider call. Visualization with lossless ends its stream. Recording
	 * modes stop the coder and set the hardware pause.
	 */
	public void pause() {
		if(acquisitionPaused) {
			throw new HALException("Acquisition already in pause mode !");
		}
		switch(getCurrentMode()) {
		case VISUALIZATION:
			break;
		case VISUALIZATION_WITH_LOSSLESS:
			if(!getDataProvider().endStream()) {
				throw new HALException("Fail to stop lossless stream !");
			}
			break;
		case RECORDING_PAUSED:
		case RECORDING:
		case RECORDING_SNAPSHOT:
			if(!getDataProvider().startStopCoder(false)) {
				throw new HALException("Fail to pause meca coder !");
			}
			if(!getDataProvider().setAcquisitionPause(true)) {
				throw new HALException("Fail to pause acquisition !");
			}
			break;
		default:
			throw new HALUnsupportedOperationException();
		}
		acquisitionPaused=true;
	}
	
	public boolean isPaused() {
		return acquisitionPaused;
	}
	
	/**
	 * Mirrors pause. The lossless stream restarts from offset 0 because data buffered before the
	 * pause is not kept. RECORDING_PAUSED becomes RECORDING, and the whole acquisition is stopped
	 * and restarted.
	 */
	public void resume() {
		if(!acquisitionPaused) {
			throw new HALException("Acquisition not in pause mode !");
		}
		switch(getCurrentMode()) {
		case VISUALIZATION:
			break;
		case VISUALIZATION_WITH_LOSSLESS:
			losslessStreamBufferReadOffset=0;
			if(!getDataProvider().beginStream(losslessStreamBuffer)) {
				throw new HALException("Fail to start lossless stream !");
			}
			break;
		case RECORDING_PAUSED:
			acquisitionMode=EAcquisitionMode.RECORDING;
			// Restart the complete acquisition
			if(!getDataProvider().stopAcquisition()) {
				throw new HALException("Fail to stop acquisition !");
			}
			if(!getDataProvider().setAcquisitionPause(false)) {
				throw new HALException("Fail to resume acquisition !");
			}
			if(!getDataProvider().startStopCoder(true)) {
				throw new HALException("Fail to pause meca coder !");
			}
			if(!getDataProvider().startAcquisition()) {
				throw new HALException("Fail to start acquisition !");
			}
			break;
		case RECORDING:
		case RECORDING_SNAPSHOT:
			if(!getDataProvider().setAcquisitionPause(false)) {
				throw new HALException("Fail to resume acquisition !");
			}
			if(!getDataProvider().startStopCoder(true)) {
				throw new HALException("Fail to pause meca coder !");
			}
			break;
		default:
			throw new HALUnsupportedOperationException();
		}
		acquisitionPaused=false;
	}
	
	/**
	 * Stops the coder, the acquisition and the display in that order before any mode-specific
	 * teardown. Visualization modes clear the mode here. Recording modes keep it set, and the
	 * record file open, until saveAcquisitionFile or deleteAcquisitionFile calls
	 * closeAcquisitionStream. Until then, another start resumes the same recording.
	 */
	public void stop() {
		if(acquisitionMode==null) {
			throw new HALException("Acquisition not active !");
		}
		if(!getDataProvider().startStopCoder(false)) {
			throw new HALException("Fail to pause meca coder !");
		}
		if(!getDataProvider().stopAcquisition()) {
			throw new HALException("Fail to stop acquisition !");
		}
		if(!getDataProvider().endDisplay()) {
			throw new HALException("Fail to stop visualization stream !");
		}
		switch(acquisitionMode) {
		case VISUALIZATION:
			acquisitionMode=null;
			break;
		case VISUALIZATION_WITH_LOSSLESS:
			if(!getDataProvider().endStream()) {
				throw new HALException("Fail to stop lossless stream !");
			}
			// The ring buffer was allocated through the tools in start and is released natively
			// here.
			NativeMethods.BufferRelease(losslessStreamBuffer);
			losslessStreamBuffer=null;
			acquisitionMode=null;
			break;
		case RECORDING_PAUSED:
		case RECORDING:
			//Stop Lossless stream only if not Record Snapshot
			if(!getDataProvider().endStream()) {
				throw new HALException("Fail to stop lossless stream !");
			}
			//No break here
		case RECORDING_SNAPSHOT:
			if(!getDataProvider().endRecord()) {
				throw new HALException("Fail to stop recording stream !");
			}
			break;
		default:
			throw new HALUnsupportedOperationException();
		}
		acquisitionPaused=false;
	}
	
	/**
	 * True only for a non-empty file, so an empty recording counts as nothing to save.
	 */
	public boolean acquisitionFileExists() {
		return recordingFile!=null && recordingFile.exists() && recordingFile.length()>0;
	}
	
	/**
	 * Releases the recording-mode ring buffer, closes the record file and clears the mode, which
	 * ends the resume-recording state that start checks for.
	 */
	private void closeAcquisitionStream() {
		if(losslessStreamBuffer!=null) {
			NativeMethods.BufferRelease(losslessStreamBuffer);
			losslessStreamBuffer=null;
		}
		if(!getDataProvider().closeRecord()) {
			throw new HALException("Fail to close recording file !");
		}
		acquisitionMode=null;
	}
	
	/**
	 * The stream is closed before the destination is validated, so even a rejected destination
	 * ends the recording. The file is moved with renameTo, which fails rather than overwriting,
	 * and a pre-existing destination is rejected before that.
	 */
	public void saveAcquisitionFile(File acquisitionFile) {
		if(acquisitionMode==null || !acquisitionMode.isRecordingMode()) {
			throw new HALException("Functionnality only available in a recording mode !");
		}
		closeAcquisitionStream();
		if(acquisitionFile==null) {
			throw new HALException("Invalid acquisition file to save !");
		}
		if(acquisitionFile.exists()) {
			throw new HALException("Acquisition file already exists !");
		}
		if(recordingFile!=null && recordingFile.exists()) {
			if(!recordingFile.renameTo(acquisitionFile)) {
				throw new HALException("Fail to save acquisition file !");
			}
		}else {
			throw new HALException("No acquisition file to save !");
		}
	}
	
	public void deleteAcquisitionFile() {
		if(acquisitionMode!=null && acquisitionMode.isRecordingMode()) {
			closeAcquisitionStream();
		}
		if(!recordingFile.delete()) {
			throw new HALException("Fail to delete acquisition file !");
		}
	}
	
	public ByteBuffer lockVisualizationData() {
		if(visualizationFrameReadLocked) {
			throw new HALException("Visualization frame read lock already active !");
		}
		// In recording modes, and whenever the acquisition is not paused, a new frame is required.
		// A paused visualization returns the previously read frame again. Consuming DATA_READY
		// swaps the buffers and asks the provider to fill the frame just released. If that request
		// fails, the second switch restores the previous indices, for example read=1 and write=0
		// back to read=0 and write=1.
		if(!isPaused() || getCurrentMode().isRecordingMode()) { // When paused outside recording, don't check if new data are available to let lock return the same data
			if(visualizationFrameStatus!=EVisualizationStatus.DATA_READY) {
				return null;
			}
			visualizationFrameStatus=null;
			switchVisualizationFrameBuffers();
			if(!requestVisualizationFrame()) {
				switchVisualizationFrameBuffers();
				return null;
			}
		}
		visualizationFrameReadLocked=true;
		// Rewound so the caller always reads from byte 0 of the frame.
		visualizationFrames[visualizationFrameReadIdx].rewind();
		return visualizationFrames[visualizationFrameReadIdx];
	}
	
	public void unlockVisualizationData() {
		if(!visualizationFrameReadLocked) {
			throw new HALException("Visualization frame read lock already inactive !");
		}
		visualizationFrameReadLocked=false;
	}
	
	public int getLosslessFrameAvailableCountMax() {
		// Whole frames the ring buffer can hold; for example, 16,000,000 / 1,000,000 = 16.
		return losslessStreamBuffer.capacity()/losslessFrameSize;
	}
	
	/**
	 * updateStream(0) consumes nothing and only refreshes the readable byte count, which is then
	 * floored to whole frames. For example, 2,500,000 bytes at 1,000,000 per frame gives 2.
	 */
	public int getLosslessFrameAvailableCount() {
		int readableBytes=getDataProvider().updateStream(0);
		if(readableBytes<0){
			throw new HALException("Fail to update lossless stream !");
		}else {
			losslessDataAvailable=readableBytes;
		}
		return losslessDataAvailable/losslessFrameSize;
	}
	
	/**
	 * Relies on the byte count cached by the last updateStream call, so the count or a previous
	 * unlock must have refreshed it. The whole ring buffer is returned, with its position at the
	 * frame to read; the caller reads losslessFrameSize bytes from there.
	 */
	public ByteBuffer lockLosslessFrame() {
		if(losslessFrameReadLocked) {
			throw new HALException("Lossless frame is already locked !");
		}
		if(losslessDataAvailable<losslessFrameSize) {
			throw new HALException("No available frame in lossless stream !");
		}
		losslessStreamBuffer.position(losslessStreamBufferReadOffset);
		losslessFrameReadLocked=true;
		return losslessStreamBuffer;
	}
	
	public void unlockLosslessFrame() {
		if(!losslessFrameReadLocked) {
			throw new HALException("Lossless frame is not locked !");
		}
		losslessFrameReadLocked=false;
		
		// Update read offset
		losslessStreamBufferReadOffset+=losslessFrameSize;
		//Loop back at beginning if over end.
		losslessStreamBufferReadOffset=losslessStreamBufferReadOffset%losslessStreamBuffer.capacity();
		// Hands the consumed frame back to the provider and gets back the bytes still readable.
		int readableBytes=getDataProvider().updateStream(losslessFrameSize);
		if(readableBytes<0){
			throw new HALException("Fail to update lossless stream !");
		}else {
			losslessDataAvailable=readableBytes;
		}
	}
	
	/**
	 * Refuses to export during an acquisition, because the provider could still be writing into
	 * the buffers. Only buffers that currently exist are written.
	 */
	public void exportAllBuffers(File rootFolder) {
		if(getDataProvider().isAcquisitionStarted()){
			LogSettings.printLn("Acquisition must be stopped before export all buffers!");
			return;
		}
		for(int i=0;i<VISUALIZATION_FRAMES_COUNT;i++) {
			if(visualizationFrames[i]!=null) {
				ByteBufferTools.writeToFile(new File(rootFolder, "displayFrame#"+i+".bin"), visualizationFrames[i], false);
			}
		}
		if(losslessStreamBuffer!=null) {
			ByteBufferTools.writeToFile(new File(rootFolder, "ringBuffer.bin"), losslessStreamBuffer, false);
		}
	}
	
	public void resetAllCoders() {
		// 0x1F sets bits 0 to 4, resetting all five coders at once.
		getDataProvider().resetCoder(0x1f);
	}
	
	public boolean resetCoder(int inputIndex) {
		// Convert the coder index into its bit mask
		int mask;
		switch(inputIndex) {
		case 0:
			mask=0x1;
			break;
		case 1:
			mask=0x2;
			break;
		case 2:
			mask=0x4;
			break;
		case 3:
			mask=0x8;
			break;
		case 4:
			mask=0x10;
			break;
		default:
			throw new HALInvalidValueException("InputId invalid <"+inputIndex+">!");
		}
		return getDataProvider().resetCoder(mask);
	}
	
	public boolean incrementCoderValue(int inputId, int value) {
		return getDataProvider().incrementCoder(inputId, value);
	}
	
	public boolean decrementCoderValue(int inputId, int value) {
		return getDataProvider().decrementCoder(inputId, value);
	}
	
	/**
	 * Holds five native-order ints; shared by the get and set calls below, so these calls must not
	 * run concurrently.
	 */
	private final ByteBuffer coderValueBB;
	
	public int[] getCoderValues(final int[] cacheResult) {
		coderValueBB.rewind();
		if(!getDataProvider().getCoderValues(coderValueBB)) {
			throw new HALInternalException("Failed to get coder values !");
		}
		IntBuffer coderValueIB=coderValueBB.asIntBuffer();
		final int[] outArray;
		if(cacheResult!=null && cacheResult.length==5) {
			outArray=cacheResult;
		}else {
			outArray=new int[5];
		}
		coderValueIB.get(outArray);
		return outArray;
	}
	
	public int getCoderValue(int inputId) {
		return getCoderValues(null)[inputId];
	}
	
	private final int[] coderValues=new int[5];
	/**
	 * For example, inputId 2 and value 100 write [0,0,100,0,0] and pass mask 0x4. An inputId
	 * outside 0 to 4 throws ArrayIndexOutOfBoundsException on the array.
	 */
	public void setCoderValue(int inputId, int value) {
		coderValueBB.rewind();
		IntBuffer coderValueIB=coderValueBB.asIntBuffer();
		Arrays.fill(coderValues, 0);
		coderValues[inputId]=value;
		coderValueIB.put(coderValues);
		// Only the selected coder is updated
		int mask=1<<inputId;
		if(!getDataProvider().setCoderValues(coderValueBB,mask)) {
			throw new HALInternalException("Failed to set coder values !");
		}
	}
	
	public void setCoderValues(int[] coders) {
		if(coders==null || coders.length!=5) {
			throw new HALInternalException("Failed to set coder values (Invalid array size)!");
		}
		coderValueBB.rewind();
		IntBuffer coderValueIB=coderValueBB.asIntBuffer();
		coderValueIB.put(coders);
		// Mask 0x1F tells the provider to apply all five coder slots.
		if(!getDataProvider().setCoderValues(coderValueBB,0x1F)) {
			throw new HALInternalException("Failed to set coder values !");
		}
	}
	/**
	 * Doubles as the run flag: non-null while monitoring, and cleared by stopHardwareMonitoring to
	 * end the thread's loop.
	 */
	private volatile File hardwareMonitoringLogDirectory = null;
	private Thread thHardwareMonitoring = null;
	/**
	 * Needs an open session and creates the log directory when it is missing. Each log file is
	 * truncated and starts with a title line and a semicolon-separated header. Every refreshPeriod
	 * milliseconds the thread appends one row per log.
	 */
	public void startHardwareMonitoring(final File logDirectory, final int refreshPeriod ) {
		if(isHardwareMonitoringRunning()) {
			throw new HALException("Monitoring already enabled");
		}
		if(!isFirmwareOpened()) {
			throw new HALException("Session not opened; can not start monitoring.");
		}
		this.hardwareMonitoringLogDirectory = logDirectory;
		if(!hardwareMonitoringLogDirectory.exists() && !hardwareMonitoringLogDirectory.mkdirs()) {
			throw new HALInternalException("Can not create log dir");
		}
		
		thHardwareMonitoring = new Thread(new Runnable() {
			@Override
			public void run() {
				// US symbols force '.' as the decimal separator, and the pattern keeps up to five
				// fraction digits. For example, 12.3456789 is written as 12.34568 and 3.0 as 3.
				DecimalFormat df = new DecimalFormat("0.#####");
				df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
				StringBuilder sb = new StringBuilder();
				// 24 bytes hold six little-endian floats, one per header column of each log.
				ByteBuffer bbMonitorDisplayStat = ByteBuffer.allocateDirect(24);
				ByteBuffer bbMonitorStreamStat = ByteBuffer.allocateDirect(24);
				ByteBuffer bbMonitorStorageStat = ByteBuffer.allocateDirect(24);
				bbMonitorDisplayStat.order(ByteOrder.LITTLE_ENDIAN);
				bbMonitorStreamStat.order(ByteOrder.LITTLE_ENDIAN);
				bbMonitorStorageStat.order(ByteOrder.LITTLE_ENDIAN);
				FloatBuffer fbMonitorDisplayStat = bbMonitorDisplayStat.asFloatBuffer();
				FloatBuffer fbMonitorStreamStat = bbMonitorStreamStat.asFloatBuffer();
				FloatBuffer fbMonitorStorageStat = bbMonitorStorageStat.asFloatBuffer();
				
				File displayLog = new File(hardwareMonitoringLogDirectory, "HM_StreamDisplay.log");
				File losslessLog = new File(hardwareMonitoringLogDirectory, "HM_StreamLossless.log");
				File storageLog = new File(hardwareMonitoringLogDirectory, "HM_StreamStorage.log");
				
				try (
						FileWriter fwDisplay = new FileWriter(displayLog, false);
						FileWriter fwLossless = new FileWriter(losslessLog, false);
						FileWriter fwStorage = new FileWriter(storageLog, false)
				) {
					fwDisplay.write("Stream display monitoring\n");
					fwDisplay.write("Average throughput since acquisition start (KiB/s);");
					fwDisplay.write("Average throughput since last monitoring (KiB/s);");
					fwDisplay.write("Peak throughput since acquisition start (KiB/s);");
					fwDisplay.write("Peak throughput since last monitoring (KiB/s);");
					fwDisplay.write("Percentage of buffers missed since acquisition start (%);");
					fwDisplay.write("Percentage of buffers missed since last monitoring (%)");
					fwDisplay.write("\n");
					
					fwLossless.write("Stream lossless monitoring\n");
					fwLossless.write("Average throughput since acquisition start (KiB/s);");
					fwLossless.write("Average throughput since last monitoring (KiB/s);");
					fwLossless.write("Peak throughput since acquisition start (KiB/s);");
					fwLossless.write("Peak throughput since last monitoring (KiB/s);");
					fwLossless.write("Percentage of firmware buffer usage since acquisition start (%);");
					fwLossless.write("Percentage of firmware buffer usage since last monitoring (%)");
					fwLossless.write("\n");

					fwStorage.write("Stream storage monitoring\n");
					fwStorage.write("Average throughput since acquisition start (KiB/s);");
					fwStorage.write("Average throughput since last monitoring (KiB/s);");
					fwStorage.write("Peak throughput since acquisition start (KiB/s);");
					fwStorage.write("Peak throughput since last monitoring (KiB/s);");
					fwStorage.write("Percentage of firmware buffer usage since acquisition start (%);");
					fwStorage.write("Percentage of firmware buffer usage since last monitoring (%)");
					fwStorage.write("\n");
					
					while(hardwareMonitoringLogDirectory!=null) {
						try {
							Thread.sleep(refreshPeriod);
						} catch (InterruptedException interrupted) {
							throw new RuntimeException(interrupted);
						}
						// Checked again after sleeping so a stop during the wait does not query
						// the provider one last time.
						if(hardwareMonitoringLogDirectory==null) {
							break;
						}
						
						getDataProvider().monitorDisplay(fbMonitorDisplayStat);
						getDataProvider().monitorStream(fbMonitorStreamStat);
						getDataProvider().monitorRecord(fbMonitorStorageStat);
						
						// The provider fills the float views from index 0, so they are rewound
						// before the six values are read back in header order.
						fbMonitorDisplayStat.rewind();
						fbMonitorStreamStat.rewind();
						fbMonitorStorageStat.rewind();
								
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorDisplayStat.get()));
						sb.append(";");
						sb.append("\n");
						fwDisplay.write(sb.toString());
						// Each row ends with a trailing ';' before the newline, one field more
						// than the header.
						sb.setLength(0);
						
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStreamStat.get()));
						sb.append(";");
						sb.append("\n");
						fwLossless.write(sb.toString());
						sb.setLength(0);
						
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append(df.format(fbMonitorStorageStat.get()));
						sb.append(";");
						sb.append("\n");
						fwStorage.write(sb.toString());
						sb.setLength(0);
						
						// Flushed every cycle so the logs stay readable while monitoring runs.
						fwDisplay.flush();
						fwLossless.flush();
						fwStorage.flush();
					}
				}
				catch (IOException ex) {
					throw new RuntimeException(ex);
				}
			}
		}, "HAL Hardware Monitoring");
		thHardwareMonitoring.start();
	}
	
	public boolean isHardwareMonitoringRunning() {
		return hardwareMonitoringLogDirectory!=null;
	}
	
	/**
	 * Clearing the flag lets the loop exit after its current sleep, so join can block for up to
	 * one refresh period.
	 */
	public void stopHardwareMonitoring() {
		if(!isHardwareMonitoringRunning()) {
			throw new HALException("Monitoring not enabled");
		}
		hardwareMonitoringLogDirectory = null;
		if(thHardwareMonitoring!=null) {
			try {
				thHardwareMonitoring.join();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			thHardwareMonitoring=null;
		}
	}
}

/*
 * Acquisition engine of a platform: starts, pauses, resumes and stops acquisitions and hands out
 * visualization and lossless frames and the recorded acquisition file.
 */
package fr.m2m.hal;

import java.io.File;
import java.nio.ByteBuffer;

public interface IAcquisitionEngine {

	/** External event read from the hardware pause flag. */
	enum EAcquisitionEvent {
		NoEvent,
		PauseEvent,
		ResumeEvent
	}

	boolean doOneTrigger();

	EAcquisitionStatus checkAcquisitionStatus();

	EVisualizationStatus checkVisualizationStatus();

	void enableExternalAcquisitionEvents(boolean enable);

	EAcquisitionEvent getExternalAcquisitionEvent();

	void start(EAcquisitionMode mode);

	EAcquisitionMode getCurrentMode();

	boolean isStarted();

	boolean isRecording();

	void pause();

	boolean isPaused();

	void resume();

	void stop();

	boolean acquisitionFileExists();

	void saveAcquisitionFile(File acquisitionFile);

	void deleteAcquisitionFile();

	ByteBuffer lockVisualizationData();

	void unlockVisualizationData();

	int getLosslessFrameAvailableCountMax();

	int getLosslessFrameAvailableCount();

	ByteBuffer lockLosslessFrame();

	void unlockLosslessFrame();
}

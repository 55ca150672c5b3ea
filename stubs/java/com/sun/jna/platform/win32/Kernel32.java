/*
 * Stand-in for JNA's Kernel32 (Windows' kernel32, which JNA cannot call on Linux): a named event is
 * signalled when a file of its name exists in /tmp; the process id is the JVM's.
 */
package com.sun.jna.platform.win32;

import java.io.File;

public class Kernel32 {

	public static final Kernel32 INSTANCE = new Kernel32();

	private static final int WAIT_OBJECT_0 = 0;
	private static final int WAIT_TIMEOUT = 258;
	private static final int WAIT_FAILED = -1;

	public int GetCurrentProcessId() {
		return (int) ProcessHandle.current().pid();
	}

	/** A leftover file of the same name is removed, so the event starts unsignalled. */
	public WinNT.HANDLE CreateEvent(Object lpEventAttributes, boolean bManualReset, boolean bInitialState, String lpName) {
		File file = new File("/tmp", lpName);
		file.delete();
		return new WinNT.HANDLE(file);
	}

	/** Polls every 10 ms until the event file exists (0) or the timeout elapses (258). */
	public int WaitForSingleObject(WinNT.HANDLE hHandle, int dwMilliseconds) {
		long deadline = System.currentTimeMillis() + dwMilliseconds;
		while (!hHandle.file.exists()) {
			if (System.currentTimeMillis() >= deadline) {
				return WAIT_TIMEOUT;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return WAIT_FAILED;
			}
		}
		return WAIT_OBJECT_0;
	}

	public boolean CloseHandle(WinNT.HANDLE hObject) {
		hObject.file.delete();
		return true;
	}
}

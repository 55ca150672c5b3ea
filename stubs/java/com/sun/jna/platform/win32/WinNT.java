/*
 * Stand-in for JNA's WinNT (Windows kernel types): only HANDLE, here a named event file of
 * Kernel32's stand-in.
 */
package com.sun.jna.platform.win32;

import java.io.File;

public interface WinNT {

	class HANDLE {
		final File file;

		HANDLE(File file) {
			this.file = file;
		}
	}
}

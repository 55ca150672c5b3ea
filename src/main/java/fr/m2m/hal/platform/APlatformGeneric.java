/*
 * Base of every platform: keeps the temporary folder where recordings are written.
 */
package fr.m2m.hal.platform;

import java.io.File;

public abstract class APlatformGeneric {
	private final File tmpRoot;

	protected APlatformGeneric(File halRoot, File tmpRoot) {
		this.tmpRoot = tmpRoot;
	}

	public File getTmpRootFile() {
		return tmpRoot;
	}

	/** Usable bytes left where recordings are written. */
	public long getStorageFreeSpace() {
		return tmpRoot.getUsableSpace();
	}
}

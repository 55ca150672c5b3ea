/*
 * Stand-in for the byte buffer tools of the outside "impact core" library: writes a buffer's bytes
 * from 0 to its limit to a file, leaving the buffer's position as it was.
 */
package fr.cea.impact.core.utils.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;

public class ByteBufferTools {

	public static void writeToFile(File file, ByteBuffer buffer, boolean append) {
		try {
			writeToFile(file.getAbsolutePath(), buffer, append);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static void writeToFile(String path, ByteBuffer buffer, boolean append) throws IOException {
		ByteBuffer view = buffer.duplicate();
		view.position(0);
		try (FileOutputStream out = new FileOutputStream(path, append)) {
			out.getChannel().write(view);
		}
	}
}

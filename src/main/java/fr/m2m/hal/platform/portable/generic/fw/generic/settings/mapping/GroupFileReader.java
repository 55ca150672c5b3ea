/*
 * Reads groups.csv ("name;size;count" per line, in buffer order) when constructed. Its CSV
 * line reader also serves settings.csv; blank lines and lines starting with '#' are skipped.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GroupFileReader {
	private final List<MappingGroup> groups = new ArrayList<>();

	public GroupFileReader(final String absolutePath) {
		for (final String[] cols : readCsv(absolutePath)) {
			this.groups.add(new MappingGroup(cols[0], Integer.parseInt(cols[1]), cols[2]));
		}
	}

	public List<MappingGroup> getGroups() {
		return this.groups;
	}

	/** Returns the ';'-separated, trimmed columns of each data line of the file. */
	public static List<String[]> readCsv(final String path) {
		final List<String[]> result = new ArrayList<>();
		try {
			for (final String line : Files.readAllLines(Paths.get(path))) {
				final String l = line.trim();
				if (!l.isEmpty() && !l.startsWith("#")) {
					final String[] cols = l.split(";");
					for (int i = 0; i < cols.length; i++) {
						cols[i] = cols[i].trim();
					}
					result.add(cols);
				}
			}
		} catch (final IOException e) {
			throw new HALInternalException("Fail to read \"" + path + "\" !", e);
		}
		return result;
	}
}

/*
 * EEPROM manager reading the analog gain calibration from a CSV file: one `gain;correction` row per
 * line, both in dB, gains rising. A first line that is not numeric is taken as a header.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

public class HardwareEpromManager implements IHardwareEpromManager {

	private final File csvFile;
	/** Null until a successful read. */
	private double[] gains;
	private double[] corrections;

	public HardwareEpromManager(File csvFile) {
		this.csvFile = csvFile;
	}

	@Override
	public boolean hasBeenRead() {
		return gains != null;
	}

	@Override
	public boolean read() {
		List<String> lines;
		try {
			lines = Files.readAllLines(csvFile.toPath());
		} catch (IOException e) {
			return false;
		}
		double[] g = new double[lines.size()];
		double[] c = new double[lines.size()];
		int count = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.isEmpty()) {
				continue;
			}
			String[] fields = line.split(";");
			try {
				g[count] = Double.parseDouble(fields[0].trim());
				c[count] = Double.parseDouble(fields[1].trim());
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				if (i == 0) {
					continue; // header
				}
				return false;
			}
			if (count > 0 && g[count] <= g[count - 1]) {
				return false;
			}
			count++;
		}
		if (count == 0) {
			return false;
		}
		corrections = Arrays.copyOf(c, count);
		gains = Arrays.copyOf(g, count);
		return true;
	}

	/**
	 * Returns {gain + correction}, the correction linearly interpolated in the table and held
	 * constant beyond its ends; no correction before a successful read.
	 */
	@Override
	public double[] linearizeConvAnalogicGain(int convRChIdx, double analogicGain, double[] cacheResult) {
		double[] result = cacheResult != null && cacheResult.length == 1 ? cacheResult : new double[1];
		result[0] = analogicGain + (gains == null ? 0 : correctionAt(analogicGain));
		return result;
	}

	private double correctionAt(double gain) {
		int last = gains.length - 1;
		if (gain <= gains[0]) {
			return corrections[0];
		}
		if (gain >= gains[last]) {
			return corrections[last];
		}
		int i = 0;
		while (gains[i + 1] < gain) {
			i++;
		}
		double ratio = (gain - gains[i]) / (gains[i + 1] - gains[i]);
		return corrections[i] + ratio * (corrections[i + 1] - corrections[i]);
	}

	@Override
	public void linearizePaAnalogicGain(IChunkDigitizationPASetter setter) {
		if (gains == null) {
			return;
		}
		for (int i = 0; i < corrections.length; i++) {
			setter.set_staticParam_gain_correction_pa(i, corrections[i]);
		}
	}
}

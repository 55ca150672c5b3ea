/*
 * Properties read by enum constant: the constant's name is the key. A missing or malformed value
 * throws an IllegalArgumentException naming the key.
 */
package fr.m2m.capture.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class PropertiesHelper extends Properties {
	private static final long serialVersionUID = 1L;

	public enum NumericFormat {
		DECIMAL,
		HEXADECIMAL
	}

	public int getInt(Enum<?> key) {
		return getInt(key, NumericFormat.DECIMAL);
	}

	/** Hexadecimal values hold up to 8 digits, so "1A" reads 26 and "FFFFFFFF" reads -1. */
	public int getInt(Enum<?> key, NumericFormat format) {
		String value = getValue(key);
		try {
			return format == NumericFormat.HEXADECIMAL ? Integer.parseUnsignedInt(value, 16) : Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid integer for property " + key.name() + ": " + value, e);
		}
	}

	public double getDouble(Enum<?> key) {
		return parseDouble(key, getValue(key));
	}

	/** Values separated by ',' or ';'. */
	public List<Double> getDoubleList(Enum<?> key) {
		List<Double> list = new ArrayList<>();
		for (String item : getValue(key).split("[,;]")) {
			if (!item.isBlank()) {
				list.add(parseDouble(key, item.trim()));
			}
		}
		return list;
	}

	private String getValue(Enum<?> key) {
		String value = getProperty(key.name());
		if (value == null) {
			throw new IllegalArgumentException("Missing property " + key.name());
		}
		return value.trim();
	}

	private static double parseDouble(Enum<?> key, String value) {
		try {
			return Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid number for property " + key.name() + ": " + value, e);
		}
	}
}

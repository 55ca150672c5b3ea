/*
 * Helpers for settings fields that pack one flag per channel into 16-bit words.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

public final class Tools {

	public enum EPAType {
		PA_64
	}

	/** Channel c is bit c % 16 of the 16-bit field fieldName_(c / 16), at index timeslotIdx. */
	public static void set_dynamicParam_bitField(final IBufferMapper mapper, final EPAType paType, final String fieldName, final int timeslotIdx, final int channelIdx, final boolean value) {
		final String name = fieldName + "_" + (channelIdx / 16);
		final int bit = 1 << (channelIdx % 16);
		final int word = mapper.getValue(name, timeslotIdx);
		mapper.setUnsignedValue(name, timeslotIdx, value ? (word | bit) : (word & ~bit));
	}
}

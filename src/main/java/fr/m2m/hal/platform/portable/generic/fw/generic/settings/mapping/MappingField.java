/*
 * One line of settings.csv: a named field of a group, at a bit offset inside the group's
 * element, with its width in bits (1 to 32) and its default value.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

public class MappingField {
	public final String name;
	public final String group;
	public final int offset;
	public final int bits;
	public final long defaultValue;

	public MappingField(final String name, final String group, final int offset, final int bits, final long defaultValue) {
		this.name = name;
		this.group = group;
		this.offset = offset;
		this.bits = bits;
		this.defaultValue = defaultValue;
	}
}

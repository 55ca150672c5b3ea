/*
 * One line of groups.csv: a named group, the size in bytes of one element, and the element
 * count: a number, "N" (one per timeslot) or "N*k".
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

public class MappingGroup {
	public final String name;
	public final int size;
	public final String count;

	public MappingGroup(final String name, final int size, final String count) {
		this.name = name;
		this.size = size;
		this.count = count;
	}
}

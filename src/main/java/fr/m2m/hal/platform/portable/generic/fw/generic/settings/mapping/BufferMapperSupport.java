/*
 * Settings buffer laid out from the groups of groups.csv and the fields of settings.csv: groups
 * in file order, each starting at a multiple of the alignment, in a direct little-endian buffer
 * holding every field's default. initialize(n) lays it out again for n timeslots.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BufferMapperSupport implements IBufferMapper {
	private final Map<String, MappingField> fields = new LinkedHashMap<>();
	private final List<MappingGroup> groups;
	private final int alignment;
	/** Group name to {start byte, element count, element size}. */
	private final Map<String, int[]> layout = new HashMap<>();
	private ByteBuffer buffer;

	public BufferMapperSupport(final List<MappingField> fields, final List<MappingGroup> groups, final int alignment) {
		for (final MappingField field : fields) {
			this.fields.put(field.name, field);
		}
		this.groups = groups;
		this.alignment = alignment;
		this.initialize(0);
	}

	/** Builds a new buffer for the timeslot count, with every field at its default. */
	public void initialize(final int timeslotCount) {
		this.layout.clear();
		int pos = 0;
		for (final MappingGroup group : this.groups) {
			pos = this.align(pos);
			final int count = count(group.count, timeslotCount);
			this.layout.put(group.name, new int[] { pos, count, group.size });
			pos += count * group.size;
		}
		this.buffer = ByteBuffer.allocateDirect(this.align(pos)).order(ByteOrder.LITTLE_ENDIAN);
		for (final MappingField field : this.fields.values()) {
			for (int i = 0; i < this.group(field)[1]; i++) {
				this.write(field, i, field.defaultValue);
			}
		}
	}

	public ByteBuffer getBuffer() {
		return this.buffer;
	}

	@Override
	public void setUnsignedValue(final String fieldName, final int index, final int value) {
		final MappingField field = this.field(fieldName);
		if (value < 0 || value >= 1L << field.bits) {
			throw new HALInvalidValueException(fieldName, value);
		}
		this.write(field, index, value);
	}

	@Override
	public void setSignedValue(final String fieldName, final int index, final int value) {
		final MappingField field = this.field(fieldName);
		if (value < -(1L << (field.bits - 1)) || value >= 1L << (field.bits - 1)) {
			throw new HALInvalidValueException(fieldName, value);
		}
		this.write(field, index, value);
	}

	@Override
	public int getValue(final String fieldName, final int index) {
		final MappingField field = this.field(fieldName);
		final int pos = this.position(field, index);
		final int shift = field.offset % 8;
		return (int) ((this.read(pos, (shift + field.bits + 7) / 8) >>> shift) & ((1L << field.bits) - 1));
	}

	/** "N" is the timeslot count, "N*k" k times it, anything else a number. */
	private static int count(final String count, final int timeslotCount) {
		if (count.equals("N")) {
			return timeslotCount;
		}
		if (count.startsWith("N*")) {
			return timeslotCount * Integer.parseInt(count.substring(2));
		}
		return Integer.parseInt(count);
	}

	private int align(final int pos) {
		return (pos + this.alignment - 1) / this.alignment * this.alignment;
	}

	private MappingField field(final String fieldName) {
		final MappingField field = this.fields.get(fieldName);
		if (field == null) {
			throw new HALInternalException("Unknown settings field \"" + fieldName + "\" !");
		}
		return field;
	}

	private int[] group(final MappingField field) {
		final int[] group = this.layout.get(field.group);
		if (group == null) {
			throw new HALInternalException("Unknown settings group \"" + field.group + "\" !");
		}
		return group;
	}

	/** Byte position of the first byte holding the field at this index. */
	private int position(final MappingField field, final int index) {
		final int[] group = this.group(field);
		if (index < 0 || index >= group[1]) {
			throw new HALInternalException("Index " + index + " out of range for settings field \"" + field.name + "\" !");
		}
		return group[0] + index * group[2] + field.offset / 8;
	}

	private long read(final int pos, final int byteCount) {
		long word = 0;
		for (int i = byteCount - 1; i >= 0; i--) {
			word = (word << 8) | (this.buffer.get(pos + i) & 0xFF);
		}
		return word;
	}

	private void write(final MappingField field, final int index, final long value) {
		final int pos = this.position(field, index);
		final int shift = field.offset % 8;
		final int byteCount = (shift + field.bits + 7) / 8;
		final long mask = ((1L << field.bits) - 1) << shift;
		final long word = (this.read(pos, byteCount) & ~mask) | ((value << shift) & mask);
		for (int i = 0; i < byteCount; i++) {
			this.buffer.put(pos + i, (byte) (word >>> (8 * i)));
		}
	}
}

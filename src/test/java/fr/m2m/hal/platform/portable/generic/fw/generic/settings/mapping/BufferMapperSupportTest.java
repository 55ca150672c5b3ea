/*
 * BufferMapperSupport layout and value rules, and the per-channel bit fields of Tools.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

import static org.junit.jupiter.api.Assertions.*;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.nio.ByteOrder;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Tests how BufferMapperSupport lays out groups and bit fields in one little-endian buffer, and
 * how the Tools helper spreads a per-channel bit across 16-bit fields named with a suffix.
 */
class BufferMapperSupportTest {
	/** Group s: one 3-byte element; group t: 4 bytes per timeslot, 8-aligned. */
	final BufferMapperSupport m = new BufferMapperSupport(List.of(
			new MappingField("u", "s", 4, 12, 0xABC), // straddles bytes 0-1
			new MappingField("sg", "s", 16, 8, 0),
			new MappingField("ch_0", "t", 0, 16, 0),
			new MappingField("ch_1", "t", 16, 16, 0)),
			List.of(new MappingGroup("s", 3, "1"), new MappingGroup("t", 4, "N*1")), 8);

	@Test
	void layoutDefaultsAndRanges() {
		// Three timeslots are used, which sizes the repeated group t.
		this.m.initialize(3);
		assertEquals(24, this.m.getBuffer().capacity()); // 3 -> 8, then 3 x 4 = 20 -> 24
		assertEquals(ByteOrder.LITTLE_ENDIAN, this.m.getBuffer().order());
		// The default 0xABC shifted up by the field's 4-bit offset gives 0xABC0 across bytes 0 and
		// 1.
		assertEquals(0xABC0, this.m.getBuffer().getShort(0) & 0xFFFF); // default, little-endian, at bit 4
		this.m.setUnsignedValue("ch_1", 2, 0x1234);
		// Byte 8 is where group t starts once group s is padded to 8 bytes; timeslot 2 adds 2 x 4
		// bytes, and ch_1 adds 2 more for its bit offset of 16.
		assertEquals(0x1234, this.m.getBuffer().getShort(8 + 2 * 4 + 2));
		this.m.setUnsignedValue("u", 0, 0xFFF);
		this.m.setSignedValue("sg", 0, -128);
		// -128 is stored as its 8-bit two's complement 0x80, and getValue returns the raw unsigned
		// bits.
		assertEquals(0x80, this.m.getValue("sg", 0));
		this.m.setSignedValue("sg", 0, 127);
		assertEquals(0xFFF, this.m.getValue("u", 0)); // neighbours kept
		// A 12-bit unsigned field ranges from 0 to 0xFFF.
		assertThrows(HALInvalidValueException.class, () -> this.m.setUnsignedValue("u", 0, 0x1000));
		assertThrows(HALInvalidValueException.class, () -> this.m.setUnsignedValue("u", 0, -1));
		assertThrows(HALInvalidValueException.class, () -> this.m.setSignedValue("sg", 0, 128));
		assertThrows(HALInvalidValueException.class, () -> this.m.setSignedValue("sg", 0, -129));
		assertThrows(HALInternalException.class, () -> this.m.setUnsignedValue("nope", 0, 1));
		// With three timeslots initialized, the valid indexes are 0 to 2.
		assertThrows(HALInternalException.class, () -> this.m.setUnsignedValue("ch_0", 3, 1));
		assertThrows(HALInternalException.class, () -> this.m.getValue("ch_0", -1));
		// Group s declares a single element, so index 1 is refused.
		assertThrows(HALInternalException.class, () -> this.m.setUnsignedValue("sg", 1, 1));
		// None of the refused writes changed sg, which still holds the last accepted value.
		assertEquals(127, this.m.getValue("sg", 0));
	}

	@Test
	void channelBitFields() {
		this.m.initialize(2);
		// Channel 17 falls in ch_1 as bit 17 - 16 = 1, channel 31 in ch_1 as bit 15, and channel 3
		// in ch_0 as bit 3, giving 0x8002 in ch_1.
		Tools.set_dynamicParam_bitField(this.m, Tools.EPAType.PA_64, "ch", 1, 17, true);
		Tools.set_dynamicParam_bitField(this.m, Tools.EPAType.PA_64, "ch", 1, 31, true);
		Tools.set_dynamicParam_bitField(this.m, Tools.EPAType.PA_64, "ch", 1, 3, true);
		assertEquals(0x8002, this.m.getValue("ch_1", 1));
		// Clearing channel 17 removes only bit 1 and keeps bit 15.
		Tools.set_dynamicParam_bitField(this.m, Tools.EPAType.PA_64, "ch", 1, 17, false);
		assertEquals(0x8000, this.m.getValue("ch_1", 1));
		assertEquals(1 << 3, this.m.getValue("ch_0", 1));
		assertEquals(0, this.m.getValue("ch_1", 0));
		// Channel 32 would need a ch_2 field, which this mapping lacks.
		assertThrows(HALInternalException.class, () -> Tools.set_dynamicParam_bitField(this.m, Tools.EPAType.PA_64, "ch", 0, 32, true));
	}
}

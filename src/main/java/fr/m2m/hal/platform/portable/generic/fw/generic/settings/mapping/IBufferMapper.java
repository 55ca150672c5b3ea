/*
 * Access by name and index to the fields of a settings buffer.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping;

public interface IBufferMapper {
	void setUnsignedValue(String fieldName, int index, int value);

	void setSignedValue(String fieldName, int index, int value);

	/** Raw bits of the field, zero-extended (a signed field is not sign-extended). */
	int getValue(String fieldName, int index);
}

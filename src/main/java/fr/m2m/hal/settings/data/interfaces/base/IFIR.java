/*
 * FIR filter applied to the received signals of a salvo.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface IFIR {
}

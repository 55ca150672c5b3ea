/*
 * No FIR filtering.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;

/**
 * Empty IFIR implementation with no state, used as SalvoTFM's default filter.
 */
public class FIROff implements IFIR {
}

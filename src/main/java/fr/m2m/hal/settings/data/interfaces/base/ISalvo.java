/*
 * Conventional (non TFM) salvo.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ISalvo extends ISalvoBase {
}

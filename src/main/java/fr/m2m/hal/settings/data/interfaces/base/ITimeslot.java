/*
 * Timeslot of a conventional (non TFM) salvo.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITimeslot extends ITimeslotBase {
}

/*
 * A TCG (time corrected gain) curve: points in rising time and a gain offset.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

public interface ITCGCurve {

	List<? extends ITCGPoint> getPoints();

	double getGainOffset();
}

/*
 * FIR filter helpers.
 */
package fr.m2m.tools;

public class FiltreFIRUtil {

	/** Default FIR band {min, max} in MHz around a central frequency in MHz: half to twice it. */
	public static double[] computeDefaultFIRFreqMinMax(final double transducerCentralFrequency) {
		return new double[] { transducerCentralFrequency / 2, transducerCentralFrequency * 2 };
	}
}

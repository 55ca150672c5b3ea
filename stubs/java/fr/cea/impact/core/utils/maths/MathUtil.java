/*
 * Stand-in for the maths tools of the outside "impact core" library.
 */
package fr.cea.impact.core.utils.maths;

import java.util.stream.IntStream;

public class MathUtil {

	/** 0, 1, ..., n-1. */
	public static Iterable<Integer> count(int n) {
		return () -> IntStream.range(0, n).iterator();
	}
}

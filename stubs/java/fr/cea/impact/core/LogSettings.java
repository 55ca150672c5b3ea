/*
 * Stand-in for the logging settings of the outside "impact core" library: prints log lines on the
 * standard error and times steps with one shared stopwatch.
 */
package fr.cea.impact.core;

public class LogSettings {

	public static final Chrono chrono = new Chrono();

	public static void printLn(String line) {
		System.err.println(line);
	}

	/** Stopwatch in milliseconds. */
	public static class Chrono {
		private long startNs;
		private long stopNs;

		public void start() {
			startNs = System.nanoTime();
		}

		public void stop() {
			stopNs = System.nanoTime();
		}

		public String getDeltaMsStr(String label) {
			return label + " " + ((stopNs - startNs) / 1000000) + " ms";
		}
	}
}

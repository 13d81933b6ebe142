/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: checks a
 * peer's SendingTime against the local clock.
 */
package se.fennevik.util;

public class TimeChecker {

	/** How far the two clocks may differ before it is worth a warning, in microseconds. */
	private static final long TOLERANCE_MICROS = 2000000L;

	/** "" when sendingTime (micros) is within the tolerance of nowMicros, else what is wrong with it. */
	public static String check(long nowMicros, long sendingTime) {
		long diff = sendingTime - nowMicros;
		if (Math.abs(diff) <= TOLERANCE_MICROS)
			return "";
		return (diff > 0 ? "is ahead of" : "is behind") + " local time by " + Math.abs(diff) / 1000 + " ms";
	}
}

/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: the wall
 * clock in microseconds.
 */
package se.fennevik.util;

import java.time.Instant;

public class NativeSystemTime {

	/** Microseconds since the epoch. */
	public static long getSystemTimeMicros() {
		Instant now = Instant.now();
		return now.getEpochSecond() * 1000000L + now.getNano() / 1000;
	}
}

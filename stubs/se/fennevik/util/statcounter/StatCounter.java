/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: times one
 * step of a loop with the nano timer and keeps the last time taken.
 */
package se.fennevik.util.statcounter;

import java.util.List;
import java.util.Locale;

public class StatCounter {

	private final String name;
	private long startTime;
	private long value;

	private StatCounter(String name) {
		this.name = name;
	}

	public static StatCounter newInstance(String name) {
		return new StatCounter(name);
	}

	public void startTimer() {
		startTime = System.nanoTime();
	}

	/** Keeps and returns the nanoseconds since startTimer. */
	public long setElapsedTime() {
		value = System.nanoTime() - startTime;
		return value;
	}

	/** Keeps the nanoseconds since startTimer less the time of a step measured by another counter. */
	public void setElapsedTimeWithSubtract(long subtract) {
		value = System.nanoTime() - startTime - subtract;
	}

	/** "name=1.234ms ..." for the last value of each counter. */
	public static String getValuesAsTime(List<StatCounter> counters) {
		StringBuilder str = new StringBuilder();
		for (StatCounter c : counters)
			str.append(str.length() == 0 ? "" : " ").append(c.name).append('=')
					.append(String.format(Locale.ROOT, "%.3fms", c.value / 1000000.0));
		return str.toString();
	}
}

/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: the
 * garbage collections between two updates, read from the JVM's garbage collector beans.
 */
package se.fennevik.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.Locale;

public class GCMonitor {

	private long lastUpdate;
	private long lastCount;
	private long lastTime;
	private long countDiff;
	private long timeDiff;

	/** Takes the collectors' totals when 100 ms or more have passed since the last time it did. */
	public void updateOncePer100Ms(long now) {
		if (now - lastUpdate < 100)
			return;
		lastUpdate = now;
		long count = 0;
		long time = 0;
		for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += Math.max(0, gc.getCollectionCount());
			time += Math.max(0, gc.getCollectionTime());
		}
		countDiff = count - lastCount;
		timeDiff = time - lastTime;
		lastCount = count;
		lastTime = time;
	}

	/** Collections between the last two updates. */
	public long getCountDiff() {
		return countDiff;
	}

	/** Collection time between the last two updates, in seconds with two decimals. */
	public String getTimeDiffAsTwoDigitString() {
		return String.format(Locale.ROOT, "%.2f", timeDiff / 1000.0);
	}
}

/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: logs at a
 * level chosen at run time.
 */
package se.fennevik.util.logging;

import org.slf4j.Logger;

public class LevelLogger {

	public enum Level {
		TRACE,
		DEBUG,
		INFO,
		WARN
	}

	public static void log(Logger log, Level level, String message) {
		switch (level) {
		case TRACE:
			log.trace(message);
			break;
		case DEBUG:
			log.debug(message);
			break;
		case INFO:
			log.info(message);
			break;
		default:
			log.warn(message);
			break;
		}
	}

	public static boolean isLoggable(Logger log, Level level) {
		switch (level) {
		case TRACE:
			return log.isTraceEnabled();
		case DEBUG:
			return log.isDebugEnabled();
		case INFO:
			return log.isInfoEnabled();
		default:
			return log.isWarnEnabled();
		}
	}
}

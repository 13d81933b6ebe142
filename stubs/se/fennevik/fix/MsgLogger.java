/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: picks the
 * logger a message is logged with, the message type's own for FIX messages.
 */
package se.fennevik.fix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fix.messages.StandardHeader;

public class MsgLogger {

	public static Logger getLogger(Object msg) {
		return getLogger(msg, LoggerFactory.getLogger(msg.getClass().getName()));
	}

	/** The FIX message's own logger, or the given one for any other message. */
	public static Logger getLogger(Object msg, Logger logger) {
		if (msg instanceof StandardHeader)
			return ((StandardHeader) msg).getLogger();
		return logger;
	}
}

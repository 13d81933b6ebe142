/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: describes
 * and logs the ends of socket connections.
 */
package se.fennevik.util;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;

public class ConnectionInfoLogger {

	/** "local->remote" (either part as asked for), "-" with no channel, "?" where not known. */
	public static String getHostPortStringFromSocketChannel(SocketChannel channel, boolean local, boolean remote) {
		if (channel == null)
			return "-";
		StringBuilder str = new StringBuilder();
		try {
			if (local)
				str.append(channel.getLocalAddress() != null ? channel.getLocalAddress() : "?");
			if (local && remote)
				str.append("->");
			if (remote)
				str.append(channel.getRemoteAddress() != null ? channel.getRemoteAddress() : "?");
		} catch (IOException e) {
			str.append("closed");
		}
		return str.toString();
	}

	public static void logAccepted(Logger log, String prefix, SocketChannel channel) {
		log.info(prefix + "Accepted connection " + getHostPortStringFromSocketChannel(channel, true, true));
	}

	public static void logConnecting(Logger log, String prefix, SocketAddress address) {
		log.info(prefix + "Connecting to " + address);
	}

	public static void logConnected(Logger log, String prefix, SocketChannel channel) {
		log.info(prefix + "Connected " + getHostPortStringFromSocketChannel(channel, true, true));
	}
}

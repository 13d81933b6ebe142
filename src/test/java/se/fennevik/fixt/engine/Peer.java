/*
 * Gives each engine its own Com and a listener that records every callback as a short string, such
 * as msg D 2 or disconnect TIMEOUT. Application messages are also kept in received. Acceptors keep
 * sessions in a map the Com looks up by user name. runUntil and runFor give each listed engine a
 * five-millisecond run in turn, so engines left off the list are not run by these loops.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.marketmodel.SessionLogoutStatus;

/** One engine on loopback, recording every listener call; tests drive several in turn. */
class Peer implements ComListener {

	final Com com;
	/**
	 * Keyed by the remote user name; accept fills it, and the Com gets its get method, which
	 * returns null for an unknown name.
	 */
	final Map<String, Session> sessions = new HashMap<String, Session>();
	/**
	 * Entries are appended in callback order, and tests compare or clear these lists whole.
	 */
	final List<String> events = new CopyOnWriteArrayList<String>();
	final List<StandardHeader> received = new CopyOnWriteArrayList<StandardHeader>();

	Peer() {
		com = new Com(1024, 200, false, null, null);
		com.setListener(this);
		com.registerSessionLookup(sessions::get);
	}

	/** An acceptor listening on a free loopback port. */
	static Peer acceptor(int port) throws IOException {
		Peer p = new Peer();
		// This call makes the engine take incoming connections on port; the tests point their
		// initiators at it.
		p.com.openClientSocket(new InetSocketAddress("localhost", port));
		return p;
	}

	/** A session this engine accepts, found by the initiator's user name. */
	Session accept(String localName, String userName) {
		Session s = new Session(com, localName, userName);
		sessions.put(userName, s);
		return s;
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free port, whose number is read before the socket
		// closes.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static InetSocketAddress local(int port) {
		return new InetSocketAddress("localhost", port);
	}

	/** Runs the engines in turn until the condition holds; fails after ten seconds. */
	static void runUntil(BooleanSupplier done, Peer... peers) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			// The failure lists every peer's events to show how far each got.
			if (System.currentTimeMillis() > end) {
				StringBuilder str = new StringBuilder("timed out;");
				for (Peer p : peers)
					str.append(' ').append(p.events);
				fail(str.toString());
			}
			for (Peer p : peers)
				p.com.run(5, null);
		}
	}

	/** Runs the engines in turn for the given time. */
	static void runFor(long millis, Peer... peers) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			for (Peer p : peers)
				p.com.run(5, null);
		}
	}

	boolean has(String event) {
		return events.contains(event);
	}

	@Override
	public void onMessageReceived(Session session, StandardHeader msg) {
		received.add(msg);
		// The format is the MsgType and then the MsgSeqNum, so an order numbered 2 gives msg D 2;
		// handled uses the same layout for session messages the engine consumed.
		events.add("msg " + msg.getMsgType() + " " + msg.getMsgSeqNum());
	}

	@Override
	public void onHandledMessageReceived(Session session, StandardHeader msg) {
		events.add("handled " + msg.getMsgType() + " " + msg.getMsgSeqNum());
	}

	@Override
	public void onSessionLogin(Session session, boolean reset) {
		events.add("login " + reset);
	}

	@Override
	public void onSessionLogout(Session session, SessionLogoutStatus reason) {
		events.add("logout " + reason);
	}

	@Override
	public void onSessionDisconnect(Session session, DisconnectStatus reason) {
		events.add("disconnect " + reason);
	}

	@Override
	public void onAlert(Session session, Alert alert) {
		events.add("alert " + alert.getCode());
	}
}

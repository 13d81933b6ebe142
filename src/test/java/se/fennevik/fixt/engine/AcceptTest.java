/*
 * Starts an acceptor that knows only user ORG-1 and logs a first initiator in under that name.
 * Then a second ORG-1 initiator and an ORG-2 initiator connect to the same port. Both latecomers
 * must see a remote disconnect, while the first pair stays ONLINE and the acceptor reports no
 * disconnect of its own.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The acceptor answers a known Hello and drops the rest. */
class AcceptTest {

	/**
	 * Builds an ORG to NGM initiator on the peer's engine, with the user name the acceptor finds
	 * sessions by, and starts a reset login.
	 */
	private static Session initiator(Peer peer, String userName, int port) throws Exception {
		Session s = new Session(peer.com, "ORG", "NGM");
		s.setUserName(userName);
		s.login(Peer.local(port), true);
		return s;
	}

	@Test
	void knownHelloIsAnsweredAndOthersAreDisconnected() throws Exception {
		int port = Peer.freePort();
		Peer acceptor = Peer.acceptor(port);
		Session accepted = acceptor.accept("NGM", "ORG-1");
		Peer known = new Peer();
		Session session = initiator(known, "ORG-1", port);
		Peer.runUntil(() -> known.has("login true") && accepted.getState() == SessionState.ONLINE, known, acceptor);

		Peer unknown = new Peer();
		initiator(unknown, "ORG-2", port);
		Peer again = new Peer();
		initiator(again, "ORG-1", port);
		// known is run here too, so its session keeps being served while the two others are turned
		// away.
		Peer.runUntil(() -> unknown.has("disconnect REMOTE_DISCONNECT") && again.has("disconnect REMOTE_DISCONNECT"),
				known, unknown, again, acceptor);
		assertEquals(SessionState.ONLINE, session.getState());
		assertEquals(SessionState.ONLINE, accepted.getState());
		assertTrue(acceptor.events.stream().noneMatch(e -> e.startsWith("disconnect")), acceptor.events.toString());
	}
}

/*
 * Checks how a session ends, using LogonTest.Link and the event strings Peer records. The cases
 * are an initiator Logout that first flushes queued orders, logout attempted before the session is
 * ONLINE, a local disconnect seen as remote by the acceptor, and a login to a port where nothing
 * listens.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Logout from the initiator, local disconnect and a refused connection. */
class LogoutDisconnectTest {

	@Test
	void logoutSendsQueuedMessagesFirstAndIsAnswered() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.ini.events.clear();
		l.acc.events.clear();
		for (int i = 0; i < 3; i++)
			l.is.write(MessagingTest.order("o" + i));
		// The three orders take 2 to 4, so the Logout is 5. The acceptor's reply is its own number
		// 2, shown as handled 5 2 on the initiator.
		l.is.logout();
		l.await("disconnect LOGOUT", "disconnect REMOTE_DISCONNECT");
		// The acceptor's Logout reply is handled after the initiator has disconnected
		assertEquals(List.of("logout null", "disconnect LOGOUT", "handled 5 2"), l.ini.events);
		assertEquals(List.of("msg D 2", "msg D 3", "msg D 4", "handled 5 5", "disconnect REMOTE_DISCONNECT"), l.acc.events);
	}

	@Test
	void logoutWhenNotOnlineThrows() throws Exception {
		// A new Link has only the acceptor listening and is not logged in. The second call comes
		// right after login starts, before any run, so the session cannot be ONLINE yet.
		LogonTest.Link l = new LogonTest.Link();
		assertThrows(IOException.class, l.is::logout);
		l.is.login(Peer.local(l.port), true);
		assertThrows(IOException.class, l.is::logout);
	}

	@Test
	void localDisconnectIsARemoteDisconnectAtThePeer() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.is.disconnect();
		l.await("disconnect LOCAL_DISCONNECT", "disconnect REMOTE_DISCONNECT");
		assertEquals(SessionState.OFFLINE, l.as.getState());
	}

	@Test
	void aClosedPortRefusesTheConnection() throws Exception {
		Peer ini = new Peer();
		Session is = new Session(ini.com, "ORG1", "NGM");
		// freePort has already closed its socket, so nothing listens on this port and the connect
		// fails.
		is.login(Peer.local(Peer.freePort()), true);
		Peer.runUntil(() -> !ini.events.isEmpty(), ini);
		assertEquals(List.of("disconnect CONNECTION_REFUSED"), ini.events);
	}
}

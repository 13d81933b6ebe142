package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import se.fennevik.fix.messages.StandardHeader;

/** Logon with reset, and resuming without one. */
class LogonTest {

	/** A Peer that also keeps the session messages the engine handled itself, and the state at each login. */
	static class Rec extends Peer {
		final List<StandardHeader> handled = new CopyOnWriteArrayList<StandardHeader>();
		final List<SessionState> loginStates = new CopyOnWriteArrayList<SessionState>();
		/** Written from inside onSessionLogin when set. */
		StandardHeader writeOnLogin;

		@Override
		public void onSessionLogin(Session session, boolean reset) {
			super.onSessionLogin(session, reset);
			loginStates.add(session.getState());
			try {
				if (writeOnLogin != null)
					session.write(writeOnLogin);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		@Override
		public void onHandledMessageReceived(Session session, StandardHeader msg) {
			super.onHandledMessageReceived(session, msg);
			handled.add(msg);
		}
	}

	/** An acceptor engine with session NGM:ORG1 and an initiator engine with session ORG1:NGM, on loopback. */
	static class Link {
		final int port = Peer.freePort();
		final Rec acc = new Rec();
		final Rec ini = new Rec();
		Session as = acc.accept("NGM", "ORG1");
		final Session is = new Session(ini.com, "ORG1", "NGM");

		Link() throws Exception {
			acc.com.openClientSocket(Peer.local(port));
		}

		void run(BooleanSupplier done) throws Exception {
			Peer.runUntil(done, ini, acc);
		}

		/** Runs until the initiator and the acceptor have seen these events. */
		void await(String iniEvent, String accEvent) throws Exception {
			run(() -> ini.has(iniEvent) && acc.has(accEvent));
		}

		/** Logs in and runs until both sides are ONLINE. */
		Link login(boolean reset) throws Exception {
			is.login(Peer.local(port), reset);
			run(() -> is.getState() == SessionState.ONLINE && as.getState() == SessionState.ONLINE);
			return this;
		}

		/** The initiator drops the connection; both sides see it, then the events are cleared. */
		void drop() throws Exception {
			is.disconnect();
			await("disconnect LOCAL_DISCONNECT", "disconnect REMOTE_DISCONNECT");
			ini.events.clear();
			acc.events.clear();
		}
	}

	static void assertNumbers(Session s, long nextSend, long nextExpected) {
		assertEquals(nextSend, s.getNextSendSeqNum());
		assertEquals(nextExpected, s.getNextExpectedSeqNum());
	}

	@Test
	void logonWithResetRestartsTheNumbers() throws Exception {
		Link l = new Link().login(true);
		l.is.write(MessagingTest.order("o0"));
		l.run(() -> l.acc.received.size() == 1);
		l.drop();
		l.login(true);
		assertTrue(l.ini.has("login true") && l.acc.has("login true"));
		// Each side's Logon took number 1
		assertNumbers(l.is, 2, 2);
		assertNumbers(l.as, 2, 2);
	}

	@Test
	void theAcceptorIsLoggingInWhileItsLogonFlushes() throws Exception {
		Link l = new Link().login(true);
		assertEquals(List.of(SessionState.LOGGING_IN), l.acc.loginStates);
		assertEquals(List.of(SessionState.ONLINE), l.ini.loginStates);
	}

	@Test
	void aMessageTheAcceptorWritesAtLoginGoesOutAtOnce() throws Exception {
		Link l = new Link();
		// No heartbeat or TestRequest within the wait: only the message itself may wake the writer.
		l.as.setHeartbeatInterval(60000);
		l.is.setTestRequestInterval(60000);
		l.acc.writeOnLogin = MessagingTest.report("r0");
		l.login(true);
		l.run(() -> l.ini.received.size() == 1);
		assertEquals(List.of("2r0"), MessagingTest.ids(l.ini.received));
	}

	@Test
	void resetLogonNotFromOneIsLoggedOut() throws Exception {
		Link l = new Link();
		l.is.login(Peer.local(l.port), true, 5L);
		l.await("disconnect LOGOUT", "disconnect REMOTE_DISCONNECT");
		assertEquals("logout null", l.ini.events.get(0));
	}

	@Test
	void resumeWithoutResetWhenTheNumbersFit() throws Exception {
		Link l = new Link().login(true);
		l.drop();
		l.login(false);
		assertTrue(l.ini.has("login false") && l.acc.has("login false"));
		assertNumbers(l.is, 3, 3);
		assertNumbers(l.as, 3, 3);
	}

	/** The initiator tries to resume; the acceptor answers Logout with a SessionStatus. */
	static void refused(Link l, Long nextExpected, String reason) throws Exception {
		l.ini.events.clear();
		l.acc.events.clear();
		l.is.login(Peer.local(l.port), false, nextExpected);
		l.await("disconnect LOGOUT", "disconnect REMOTE_DISCONNECT");
		assertEquals(List.of("logout " + reason, "disconnect LOGOUT"), l.ini.events.subList(0, 2));
	}

	@Test
	void resumeIsRefusedWhenTheNumbersDoNotFit() throws Exception {
		Link l = new Link().login(true);
		l.drop();
		// 100: the initiator expects a number below the acceptor's history
		refused(l, 0L, "REQUESTED_HISTORY_IS_NOT_AVAILABLE");
		// 101: the acceptor expects more than the initiator sends
		l.as.setNextExpectedSeqNum(100);
		refused(l, null, "INITIATORS_MSGSEQNUM_IS_TOO_LOW");
		l.as.setNextExpectedSeqNum(l.is.getNextSendSeqNum());
		// 102: the initiator expects more than the acceptor has sent
		refused(l, 100L, "INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH");
		// 103: the acceptor's session is new
		l.as = l.acc.accept("NGM", "ORG1");
		refused(l, null, "ACCEPTOR_HAS_LOST_THE_SESSION_STATE");
	}

	@Test
	void logonOrReplyFromAnotherUserIsDisconnected() throws Exception {
		Link l = new Link();
		l.as.setRemoteName("ORG2");
		l.is.login(Peer.local(l.port), true);
		l.await("disconnect REMOTE_DISCONNECT", "disconnect INVALID_MESSAGE_RECEIVED");
		Link m = new Link();
		m.as.setUserName("NGM2");
		m.is.login(Peer.local(m.port), true);
		m.await("disconnect INVALID_MESSAGE_RECEIVED", "disconnect REMOTE_DISCONNECT");
		assertTrue(m.acc.has("login true"));
	}
}

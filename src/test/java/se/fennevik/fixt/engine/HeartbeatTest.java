package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;

/**
 * Heartbeat and TestRequest when idle, and the idle disconnect. Com's idle monitor
 * checks every connection once a second, so intervals shorter than that act after about a second.
 */
class HeartbeatTest {

	@SuppressWarnings("unchecked")
	static <T> List<T> handled(LogonTest.Rec p, Class<T> type) {
		List<T> list = new ArrayList<T>();
		for (StandardHeader m : p.handled)
			if (type.isInstance(m))
				list.add((T) m);
		return list;
	}

	@Test
	void idleWriterSendsHeartbeatAndIdleReaderTestRequestAnsweredWithItsId() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.as.setHeartbeatInterval(100);
		l.run(() -> !handled(l.ini, Heartbeat.class).isEmpty());
		assertNull(handled(l.ini, Heartbeat.class).get(0).getTestReqID());
		assertTrue(handled(l.acc, TestRequest.class).isEmpty());

		l.as.setHeartbeatInterval(60000);
		l.is.setTestRequestInterval(100);
		l.run(() -> handled(l.ini, Heartbeat.class).stream().anyMatch(h -> h.getTestReqID() != null));
		String id = handled(l.acc, TestRequest.class).get(0).getTestReqID();
		assertTrue(handled(l.ini, Heartbeat.class).stream().anyMatch(h -> id.equals(h.getTestReqID())));
	}

	@Test
	void ignoredTestRequestsGetNoHeartbeat() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.as.setIgnoreTestRequest(true);
		l.is.setTestRequestInterval(100);
		l.run(() -> handled(l.acc, TestRequest.class).size() == 2);
		assertTrue(handled(l.ini, Heartbeat.class).isEmpty());
	}

	/**
	 * The idle limit is a 50 s constant in Connection, with no setter. Instead of waiting, the
	 * test moves the connection's last read (or state change) back; the engine's own idle
	 * monitor then finds it idle for that long.
	 */
	static void idleFor(Session s, String field, long millis) throws Exception {
		Field f = Connection.class.getDeclaredField(field);
		f.setAccessible(true);
		f.setLong(s.getConnection(), System.currentTimeMillis() - millis);
	}

	@Test
	void noReadsFor50sDisconnectsWithTimeout() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		// 45 s without reads: the monitor sends a TestRequest, which is answered, and stays connected
		idleFor(l.is, "lastReadActivity", 45000);
		l.run(() -> l.ini.has("handled 0 2"));
		assertEquals(SessionState.ONLINE, l.is.getState());
		idleFor(l.is, "lastReadActivity", 50000);
		l.await("disconnect TIMEOUT", "disconnect REMOTE_DISCONNECT");
	}

	@Test
	void noLogonWithin50sDisconnectsWithTimeout() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			Peer ini = new Peer();
			Session is = new Session(ini.com, "ORG1", "NGM");
			is.login(Peer.local(silent.getLocalPort()), true);
			Peer.runUntil(() -> is.getConnection().getState() == Connection.State.INITIATOR_AWAIT_FAST_HELLO, ini);
			idleFor(is, "lastStateChangeTime", 50000);
			Peer.runUntil(() -> ini.has("disconnect TIMEOUT"), ini);
		}
	}
}

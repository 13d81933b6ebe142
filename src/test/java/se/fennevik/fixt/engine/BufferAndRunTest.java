/*
 * Pits a small engine, tiny, against a normal acceptor, driving both through until, which
 * alternates five-millisecond runs. The first two tests write orders until tiny's buffers run
 * short. One test checks that a session's acknowledged history is what gets reclaimed. The other
 * checks that a session whose unsent data is taken drops its connection. The third talks to tiny
 * over a raw socket to read its Hello and see which event each run call stops on.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.fennevik.fixt.engine.Com.ComEventType.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fix.messages.NewOrderSingle;

/** Buffers reclaimed from a tiny pool, and Com.run's exit events and vendor id. */
class BufferAndRunTest {

	/**
	 * Initializers run in order, so the acceptor is listening on port before the constructor
	 * registers its session; JUnit builds a new instance, and so new engines, for each test.
	 */
	private final int port = Peer.freePort();
	private final Peer acc = Peer.acceptor(port);
	private final Peer rec = new Peer();
	private final Com tiny = new Com(64, 12, false, null, null);

	BufferAndRunTest() throws Exception {
		acc.accept("NGM", "ORG");
		tiny.setListener(rec);
	}

	/**
	 * Fails with both peers' events after ten seconds; until then it runs tiny and then the
	 * acceptor for up to 5 ms each.
	 */
	private void until(BooleanSupplier done) throws Exception {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean();) {
			assertTrue(System.currentTimeMillis() < end, acc.events + " " + rec.events);
			tiny.run(5, null);
			acc.com.run(5, null);
		}
	}

	/**
	 * With autoAcknowledge false, acknowledging is left to the test, as the first test does with
	 * setAckSeqNum; returns once both listeners have seen login true.
	 */
	private Session online(boolean autoAcknowledge) throws Exception {
		Session s = new Session(tiny, "ORG", "NGM");
		s.setAutoAcknowledge(autoAcknowledge);
		s.login(Peer.local(port), true);
		until(() -> acc.has("login true") && rec.has("login true"));
		return s;
	}

	@Test
	void poolTakesAcknowledgedHistoryFromTheSessionWithTheMost() throws Exception {
		Session s = online(false);
		for (int i = 0; i < 3; i++)
			s.write(new NewOrderSingle());
		// The Logon is 1 and the three orders are 2, 3 and 4, so msg D 4 means all three arrived.
		until(() -> acc.has("msg D 4"));
		Session other = new Session(tiny, "T", "X");
		other.setAutoAcknowledge(false);
		// other never logs in and does not auto-acknowledge, so only s has acknowledged history
		// the pool can take.
		assertTrue(s.setAckSeqNum(3));
		// Writes from other, at most 30 times, until s's lowest kept number rises; s must then
		// keep something from 2 to 4, while other keeps from 1.
		for (int i = 0; i < 30 && s.getMinMsgSeqNum() == 1; i++)
			other.write(new NewOrderSingle());
		assertEquals(1, other.getMinMsgSeqNum());
		assertTrue(s.getMinMsgSeqNum() > 1 && s.getMinMsgSeqNum() <= 4, "" + s.getMinMsgSeqNum());
		assertEquals(SessionState.ONLINE, s.getState());
	}

	@Test
	void sessionWhoseUnsentDataIsTakenDropsItsConnectionAndStillStores() throws Exception {
		Session s = online(true);
		for (int i = 0; i < 30 && s.getState() == SessionState.ONLINE; i++)
			s.write(new NewOrderSingle());
		assertTrue(rec.has("disconnect GENERIC_IO_ERROR"), rec.events.toString());
		until(() -> acc.has("disconnect REMOTE_DISCONNECT"));
		// The reloaded copy must have the same next send number, so the writes are stored even
		// though the connection was dropped.
		assertEquals(s.getNextSendSeqNum(), SessionStoreTest.storeAndLoad(s, tiny).getNextSendSeqNum());
	}

	@Test
	void runReturnsTheFirstExitEventOrNullAndHelloCarriesTheVendorId() throws Exception {
		tiny.setVendorIdExtra("extra");
		assertTrue(tiny.getVendorId().endsWith("/extra"));
		FastCodec codec = tiny.createFastCodec();
		try (ServerSocket server = new ServerSocket(0)) {
			Session s = new Session(tiny, "ORG", "NGM");
			s.login(Peer.local(server.getLocalPort()), true);
			// run returns the first event in the given set, here WRITE once the Hello goes out;
			// the socket is accepted afterwards from the backlog.
			assertEquals(WRITE, tiny.run(5000, EnumSet.of(WRITE)));
			try (Socket raw = server.accept()) {
				raw.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(raw.getInputStream());
				byte[] frame = new byte[in.readInt() & 0x7f]; // a short frame's prefix: 0 0 0 0x80|length
				in.readFully(frame);
				Hello hello = (Hello) codec.decodeMessage(new FastInputStream(new ByteArrayInputStream(frame)));
				assertEquals(tiny.getVendorId(), hello.getVendorId());
				assertEquals("ORG", hello.getSenderName());
				// Nothing arrives within 50 ms, so run returns null instead of an event.
				assertNull(tiny.run(50, EnumSet.of(READ, MSG_RECEIVED, DISCONNECT)));
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				codec.encodeMessage(new Hello("NGM", "peer"), new FastOutputStream(body));
				FastOutputStream out = new FastOutputStream(raw.getOutputStream());
				// Frames the reply the same way tiny framed its Hello: a uint28 length, then the
				// body.
				out.writeUInt28(body.size());
				body.writeTo(out);
				assertEquals(MSG_RECEIVED, tiny.run(5000, EnumSet.of(MSG_RECEIVED)));
				// Closing only the output side gives tiny an end of stream, which run returns as
				// DISCONNECT and the listener records as REMOTE_DISCONNECT.
				raw.shutdownOutput();
				assertEquals(DISCONNECT, tiny.run(5000, EnumSet.of(DISCONNECT)));
			}
		}
		// rec has no login event because the raw side sent a Hello but never a Logon.
		assertEquals("[disconnect REMOTE_DISCONNECT]", rec.events.toString());
	}
}

/*
 * Checks that a Session written with store and rebuilt from the stream keeps its names,
 * credentials, flags and sequence numbers, and that it logs in again on another Com and resends
 * what the acceptor did not get. Each test instance has its own acceptor Peer on a free loopback
 * port. online logs an initiator session in with a reset, and drop disconnects it and waits until
 * the acceptor has seen it. The tests also check that a message copied from another session, or
 * written as a ready FAST frame, takes the next send number.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fix.messages.NewOrderSingle;

/** A session stored and loaded, and messages copied or written raw. */
class SessionStoreTest {

	/**
	 * JUnit makes a new instance for each test method by default, so every test gets a fresh port
	 * and acceptor.
	 */
	private final int port = Peer.freePort();
	private final Peer acc = Peer.acceptor(port);
	private final Peer ini = new Peer();

	SessionStoreTest() throws Exception {
		acc.accept("NGM", "ORG-U");
	}

	private Session online(Peer p) throws Exception {
		Session s = new Session(p.com, "ORG", "NGM");
		s.setUserName("ORG-U");
		// The true asks for a reset logon; both peers then record "login true".
		s.login(Peer.local(port), true);
		Peer.runUntil(() -> acc.has("login true") && p.has("login true"), acc, p);
		return s;
	}

	private void drop(Session s) throws Exception {
		s.disconnect();
		Peer.runUntil(() -> acc.has("disconnect REMOTE_DISCONNECT"), acc);
	}

	static Session storeAndLoad(Session s, Com into) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The stream is closed before the bytes are read, so everything store wrote is in the
		// array.
		try (ObjectOutputStream os = new ObjectOutputStream(bytes)) {
			s.store(os);
		}
		// The stored session is disposed before the copy is built, so only the loaded session is
		// left using its Com.
		s.dispose();
		return new Session(into, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	void loadedSessionResumesAndResendsWhatThePeerMissed() throws Exception {
		Session s = online(ini);
		s.setLabel("L");
		s.setPassword("pw");
		s.setImportant(true);
		s.write(new NewOrderSingle());
		// The logon took number 1, so the first order goes out as 2.
		Peer.runUntil(() -> acc.has("msg D 2"), acc, ini);
		drop(s);
		// These two are written while disconnected and take 3 and 4, which the acceptor never
		// gets.
		s.write(new NewOrderSingle());
		s.write(new NewOrderSingle());
		Peer restarted = new Peer();
		Session l = storeAndLoad(s, restarted.com);
		// Logon 1 and orders 2 to 4 give a min of 1, a max of 4 and a next send of 5; only the
		// acceptor's logon 1 has been received, so 2 is expected next.
		assertEquals(List.of("L", "ORG", "NGM", "ORG-U", "pw", true, 1L, 4L, 5L, 2L),
				List.of(l.getLabel(), l.getLocalName(), l.getRemoteName(), l.getUserName(), l.getPassword(), l.isImportant(),
						l.getMinMsgSeqNum(), l.getMaxMsgSeqNum(), l.getNextSendSeqNum(), l.getNextExpectedSeqNum()));
		// The logon, number 1, is not resent, but order 4 is.
		assertTrue(l.isNoResendMessage(1) && !l.isNoResendMessage(4));
		l.login(Peer.local(port), false);
		Peer.runUntil(() -> acc.has("msg D 4") && restarted.has("login false"), acc, restarted);
		// The resume logon makes the acceptor receive the missed 3 and then 4.
		assertTrue(acc.has("login false") && acc.has("msg D 3"), acc.events.toString());
	}

	@Test
	void messageWrittenAfterTheLoadIsResentFirst() throws Exception {
		Session s = online(ini);
		drop(s);
		Session l = storeAndLoad(s, ini.com);
		// Logon 1 was sent before the store, so the first write after the load takes 2.
		assertEquals(2, l.write(new NewOrderSingle()));
		l.login(Peer.local(port), false);
		Peer.runUntil(() -> acc.has("msg D 2"), acc, ini);
	}

	@Test
	void sessionStoredBeforeItsFirstLogonStillLogsInWithReset() throws Exception {
		Session s = new Session(ini.com, "ORG", "NGM");
		s.setUserName("ORG-U");
		s.write(new NewOrderSingle());
		Session l = storeAndLoad(s, ini.com);
		l.login(Peer.local(port), false);
		Peer.runUntil(() -> acc.has("login true") && ini.has("login true"), acc, ini);
		// The login asked for no reset, yet both sides report a reset logon.
		assertEquals(2, l.getNextSendSeqNum());
	}

	@Test
	void copiedAndRawMessagesTakeTheNextNumbersAndResendAfterThem() throws Exception {
		Session s = online(ini);
		Session source = new Session(ini.com, "ORG", "NGM");
		source.write(new NewOrderSingle());
		// Copying message 1 of the other session takes this session's next number, 2.
		assertEquals(2, s.write(source, 1));
		NewOrderSingle raw = new NewOrderSingle();
		// The raw frame is not renumbered, so it has to carry the next number, 3, itself.
		raw.setMsgSeqNum(3);
		raw.setSenderCompID("ORG");
		raw.setTargetCompID("NGM");
		raw.setClOrdID("raw");
		ByteArrayOutputStream body = new ByteArrayOutputStream(), frame = new ByteArrayOutputStream();
		ini.com.createFastCodec().encodeMessage(raw, new FastOutputStream(body));
		// The frame is a four-group length prefix followed by the encoded body.
		new FastOutputStream(frame).writeUInt28(body.size());
		body.writeTo(frame);
		s.writeFastMessage(frame.toByteArray());
		Peer.runUntil(() -> acc.has("msg D 3"), acc, ini);
		// Index 1 is the raw message, since the copy came first.
		assertEquals("raw", ((NewOrderSingle) acc.received.get(1)).getClOrdID());
		drop(s);
		assertEquals(4, s.write(new NewOrderSingle()));
		s.login(Peer.local(port), false);
		Peer.runUntil(() -> acc.has("msg D 4") && ini.has("login false"), acc, ini);
		// The acceptor already had 2 and 3, so after the resume it only gets 4, and no number
		// reaches it twice.
		assertEquals(List.of("msg D 2", "msg D 3", "msg D 4"), acc.events.stream().filter(e -> e.startsWith("msg")).toList());
	}

	@Test
	void copiesFromASessionWithLargerBuffersArriveWhole() throws Exception {
		Session s = online(ini);
		Session source = new Session(new Com(4096, 4, false, null, null), "ORG", "NGM");
		for (int i = 0; i < 60; i++)
			source.write(MessagingTest.order("order-" + i));
		for (long n = 1; n <= 60; n++)
			s.write(source, n);
		Peer.runUntil(() -> acc.received.size() == 60, acc, ini);
		assertEquals("61order-59", MessagingTest.ids(acc.received).get(59));
	}
}

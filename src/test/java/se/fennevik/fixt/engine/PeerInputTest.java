/*
 * Plays the initiator by hand over a plain socket. Messages are encoded with the acceptor's own
 * codec and sent behind a uint28 length. read skips the acceptor's 4-byte prefix before decoding.
 * hello and logon bring the ORG-1 session to LOGGING_IN and then ONLINE, running only the
 * acceptor. The tests cover alerts, FAST Reset, malformed frames and trailing bytes.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.enumeration.ResetSeqNumFlag;

/** Alerts, Reset and bad input written to an acceptor by a raw peer that frames FAST by hand. */
class PeerInputTest {

	private final int port = Peer.freePort();
	private final Peer acceptor = Peer.acceptor(port);
	private final Session session = acceptor.accept("NGM", "ORG-1");
	private final Socket socket = new Socket("localhost", port);
	/**
	 * A FAST codec keeps state between messages, so each direction gets its own; the Reset test
	 * resets only encoder.
	 */
	private final FastCodec encoder = acceptor.com.createFastCodec();
	private final FastCodec decoder = acceptor.com.createFastCodec();
	private final FastInputStream in = new FastInputStream(socket.getInputStream());

	PeerInputTest() throws IOException {
		// Limits how long read's blocking decode can wait if fewer bytes arrive than it needs.
		socket.setSoTimeout(2000);
	}

	@AfterEach
	void close() throws IOException {
		socket.close();
	}

	/** Writes one frame holding msg, followed by extra bytes inside the frame. */
	private void send(Object msg, int extra) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		encoder.encodeMessage(msg, new FastOutputStream(body));
		// The zero bytes are counted in the length, so the frame is longer than the message inside
		// it.
		body.write(new byte[extra]);
		FastOutputStream out = new FastOutputStream(socket.getOutputStream());
		out.writeUInt28(body.size());
		body.writeTo(out);
	}

	private Object read() throws Exception {
		// Runs only the acceptor until bytes are readable, because this thread is the other end.
		// The IOException is rethrown unchecked since the supplier cannot throw it.
		Peer.runUntil(() -> {
			try {
				return socket.getInputStream().available() > 0;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, acceptor);
		in.skip(4);
		return decoder.decodeMessage(in);
	}

	/** The Hello an initiator sends: the acceptor attaches the session, which is then LOGGING_IN. */
	private void hello() throws Exception {
		send(new Hello("ORG-1", "raw"), 0);
		Peer.runUntil(() -> session.getState() == SessionState.LOGGING_IN, acceptor);
	}

	/** Hello and a reset Logon, as an initiator logs in. */
	private void logon() throws Exception {
		hello();
		Logon logon = new Logon();
		logon.setResetSeqNumFlag(ResetSeqNumFlag.Reset);
		// LogonTest shows a reset Logon numbered other than 1 gets logged out; the user name must
		// match the one the session was registered under.
		logon.setMsgSeqNum(1);
		logon.setNextExpectedMsgSeqNum(1);
		logon.setUsername("ORG-1");
		send(logon, 0);
		Peer.runUntil(() -> session.getState() == SessionState.ONLINE, acceptor);
	}

	private static Alert unauthorized() {
		Alert alert = new Alert();
		alert.setSeverity(Alert.Severity.FATAL);
		alert.setCode(Alert.Code.UNAUTHORIZED);
		return alert;
	}

	private static Heartbeat heartbeat(long msgSeqNum) {
		Heartbeat heartbeat = new Heartbeat();
		heartbeat.setMsgSeqNum(msgSeqNum);
		return heartbeat;
	}

	@Test
	void unauthorizedAlertWhileLoggingInFailsAuthentication() throws Exception {
		hello();
		send(unauthorized(), 0);
		Peer.runUntil(() -> acceptor.has("alert UNAUTHORIZED"), acceptor);
		// On a Hello-only session the alert fails authentication, and the disconnect is reported
		// before the alert.
		assertEquals(List.of("disconnect AUTHENTICATION_FAILED", "alert UNAUTHORIZED"), acceptor.events);
	}

	@Test
	void alertWhenOnlineOnlyReachesTheListener() throws Exception {
		logon();
		send(unauthorized(), 0);
		Peer.runUntil(() -> acceptor.has("alert UNAUTHORIZED"), acceptor);
		// handled A 1 is the raw Logon; once ONLINE, the alert is passed on with no disconnect.
		assertEquals(List.of("login true", "handled A 1", "alert UNAUTHORIZED"), acceptor.events);
		assertEquals(SessionState.ONLINE, session.getState());
	}

	@Test
	void resetMakesTheNextMessageCarryItsMsgSeqNum() throws Exception {
		logon();
		send(new Reset(), 0);
		// The acceptor's decoder starts over after a Reset, so encoder is reset to match and
		// heartbeat 2 is accepted.
		encoder.reset();
		send(heartbeat(2), 0);
		Peer.runUntil(() -> acceptor.has("handled 0 2"), acceptor);
		send(new Reset(), 0);
		// This time encoder is not reset, so heartbeat 3 is encoded against state the acceptor's
		// reset decoder no longer has, and it is rejected as invalid.
		send(heartbeat(3), 0);
		Peer.runUntil(() -> acceptor.has("disconnect INVALID_MESSAGE_RECEIVED"), acceptor);
	}

	@Test
	void lengthPrefixWithWrongStopBitsIsAnIoError() throws Exception {
		hello();
		// These raw bytes end in GENERIC_IO_ERROR rather than INVALID_MESSAGE_RECEIVED.
		socket.getOutputStream().write(new byte[] { 0, 0, 0, 2, (byte) 0xc0, (byte) 0x81 });
		Peer.runUntil(() -> acceptor.has("disconnect GENERIC_IO_ERROR"), acceptor);
	}

	@Test
	void unknownTemplateIsAnInvalidMessage() throws Exception {
		hello();
		// This frame is read as a body, but its template is unknown, so the result is
		// INVALID_MESSAGE_RECEIVED rather than an I/O error.
		socket.getOutputStream().write(new byte[] { 0, 0, 0, (byte) 0x82, (byte) 0xc0, (byte) 0xe3 });
		Peer.runUntil(() -> acceptor.has("disconnect INVALID_MESSAGE_RECEIVED"), acceptor);
	}

	@Test
	void bytesLeftOverGetARejectNamingTheMessage() throws Exception {
		logon();
		send(heartbeat(2), 1);
		Object msg;
		// Skips whatever the acceptor sends first, such as its Logon reply, until the Reject
		// arrives.
		while (!((msg = read()) instanceof Reject))
			;
		// The Reject names heartbeat 2, type 0. The session stays ONLINE and the listener sees
		// nothing after the Logon.
		assertEquals(2L, ((Reject) msg).getRefSeqNum());
		assertEquals("0", ((Reject) msg).getRefMsgType());
		assertEquals(SessionState.ONLINE, session.getState());
		assertEquals(List.of("login true", "handled A 1"), acceptor.events);
	}
}

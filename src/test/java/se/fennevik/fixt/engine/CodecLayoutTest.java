package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.fennevik.fast.io.FastCodec;
import se.fennevik.fast.io.FastCodecException;
import se.fennevik.fast.io.FastInputStream;
import se.fennevik.fast.io.FastOutputStream;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.TestRequest;
import se.fennevik.fix.messages.enumeration.GapFillFlag;
import se.fennevik.fix.messages.enumeration.ResetSeqNumFlag;
import se.fennevik.fix.messages.enumeration.SessionRejectReason;
import se.fennevik.fix.messages.enumeration.SessionStatus;

/** The FAST encoding as the engine's Com sets it up, and the stored-message layout Session relies on. */
class CodecLayoutTest {

	private final Com com = new Com(64, 50, false, null, null);
	private final FastCodec encoder = com.createFastCodec();
	private final FastCodec decoder = com.createFastCodec();

	private byte[] encode(Object msg) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		encoder.encodeMessage(msg, new FastOutputStream(bytes));
		return bytes.toByteArray();
	}

	private Object decode(byte[] bytes) throws Exception {
		return decoder.decodeMessage(new FastInputStream(new ByteArrayInputStream(bytes)));
	}

	@Test
	void benchMarkPrintsEveryMessage() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			new BenchMark().testSizes();
		} finally {
			System.setOut(stdout);
		}
		String[] sizes = out.toString().split("size: ");
		assertEquals(18, sizes.length);
		for (int i = 1; i < sizes.length; i++)
			assertTrue(Integer.parseInt(sizes[i].substring(0, sizes[i].indexOf(' '))) <= 200);
	}

	@Test
	void everyMessageDecodesToItsValues() throws Exception {
		List<Object> messages = new ArrayList<Object>();
		for (Method m : BenchMark.class.getDeclaredMethods()) {
			if (m.getName().startsWith("create") && Modifier.isStatic(m.getModifiers())) {
				m.setAccessible(true);
				messages.add(m.invoke(null));
			}
		}
		assertEquals(17, messages.size());
		Logon logon = new Logon();
		logon.setResetSeqNumFlag(ResetSeqNumFlag.Reset);
		logon.setUsername("user");
		logon.setPassword("");
		logon.setNextExpectedMsgSeqNum(7);
		logon.setHeartBtInt(30);
		logon.setDefaultApplVerID("FIXLatest");
		Logout logout = new Logout();
		logout.setSessionStatus(SessionStatus.SessionReset);
		logout.setText("Session has been reset");
		Heartbeat heartbeat = new Heartbeat();
		heartbeat.setTestReqID("AAAAAYw");
		TestRequest testRequest = new TestRequest();
		testRequest.setTestReqID("AAAAAYx");
		SequenceReset gapFill = new SequenceReset();
		gapFill.setGapFillFlag(GapFillFlag.GapFill);
		gapFill.setNewSeqNo(1L << 40);
		Reject reject = new Reject();
		reject.setRefSeqNum(12L);
		reject.setRefMsgType("4");
		reject.setSessionRejectReason(SessionRejectReason.Other);
		reject.setText("SequenceReset-Reset is not supported");
		Alert alert = new Alert();
		alert.setSeverity(Alert.Severity.ERROR);
		alert.setCode(Alert.Code.UNAUTHORIZED);
		alert.setValue(0);
		alert.setDescription("bad password");
		for (StandardHeader h : new StandardHeader[] { logon, logout, heartbeat, testRequest, gapFill, reject }) {
			h.setMsgSeqNum(5);
			h.setSenderCompID("ORG");
			h.setTargetCompID("NGM");
			h.setTargetSubID("");
			h.setSendingTime(-3);
			messages.add(h);
		}
		messages.add(new Hello("AC#1", "http://vendor.example/x"));
		messages.add(alert);
		for (Object msg : messages) {
			Object decoded = decode(encode(msg));
			assertEquals(msg.getClass(), decoded.getClass());
			assertEquals(msg.toString(), decoded.toString());
		}
	}

	@Test
	void msgSeqNumIsLeftOutOnlyWhenItIsThePreviousPlusOne() throws Exception {
		Heartbeat msg = new Heartbeat();
		msg.setMsgSeqNum(10);
		encoder.setDictionaryValue("global", "MsgSeqNum", 9);
		byte[] leftOut = encode(msg);
		msg.setMsgSeqNum(11);
		assertEquals(leftOut.length, encode(msg).length);
		msg.setMsgSeqNum(13);
		byte[] gap = encode(msg);
		assertEquals(leftOut.length + 1, gap.length);
		msg.setMsgSeqNum(14);
		encoder.reset();
		byte[] afterReset = encode(msg);
		assertEquals(leftOut.length + 1, afterReset.length);
		msg.setMsgSeqNum(15);
		encoder.resetDictionaryValue("global", "MsgSeqNum");
		assertEquals(leftOut.length + 1, encode(msg).length);

		assertThrows(FastCodecException.class, () -> decode(leftOut));
		assertEquals(13, ((Heartbeat) decode(gap)).getMsgSeqNum());
		assertEquals(14, ((Heartbeat) decode(leftOut)).getMsgSeqNum());
		decoder.reset();
		assertThrows(FastCodecException.class, () -> decode(leftOut));
		assertEquals(14, ((Heartbeat) decode(afterReset)).getMsgSeqNum());
	}

	/** Collects what Session.getMessage writes. */
	private static class Bytes extends OutputStreamEx {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		@Override
		public void write(int b) {
			bytes.write(b);
		}

		@Override
		public Object prepareFrameLength() {
			return null;
		}

		@Override
		public void writeFrameLength(Object handle) {
		}
	}

	@Test
	void storedMessagesReadBackWithTheirNumbers() throws Exception {
		Session session = new Session(com, "ORG", "NGM");
		for (int i = 0; i < 6; i++) {
			StandardHeader msg = i % 2 == 0 ? new NewOrderSingle() : new Heartbeat();
			assertEquals(i + 1, session.write(msg));
		}
		for (long seq = 1; seq <= 6; seq++) {
			assertEquals(seq % 2 == 0, session.isNoResendMessage(seq));
			Bytes out = new Bytes();
			session.getMessage(seq, out);
			byte[] frame = out.bytes.toByteArray();
			assertEquals(frame.length - 4, ((frame[0] << 21) | (frame[1] << 14) | (frame[2] << 7) | (frame[3] & 0x7f)));
			assertFalse((frame[3] & 0x80) == 0);
			decoder.reset();
			StandardHeader msg = (StandardHeader) decode(java.util.Arrays.copyOfRange(frame, 4, frame.length));
			assertEquals(seq, msg.getMsgSeqNum());
			assertEquals(seq % 2 == 0 ? "0" : "D", msg.getMsgType());
		}
	}
}

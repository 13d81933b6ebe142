/*
 * Sends application traffic over LogonTest.Link. order and report tag messages with an id, and ids
 * turns a received list into MsgSeqNum-plus-id strings so whole sequences compare at once. The
 * cases are two-way ordering, a write that fails to encode, gap logging, and resends on a login
 * without reset, including large or buffer-aligned ones. SequenceReset is tried in both modes.
 */
package se.fennevik.fixt.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.MDEntryIncr;
import se.fennevik.fix.messages.MarketDataIncrementalRefresh;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fix.messages.enumeration.GapFillFlag;

/** Application messages, resend on resume, SequenceReset. */
class MessagingTest {

	static NewOrderSingle order(String id) {
		NewOrderSingle o = new NewOrderSingle();
		o.setClOrdID(id);
		return o;
	}

	static ExecutionReport report(String id) {
		ExecutionReport r = new ExecutionReport();
		r.setOrderID(id);
		return r;
	}

	/** MsgSeqNum and id of each message, e.g. "2o0". */
	static List<String> ids(List<StandardHeader> msgs) {
		List<String> ids = new ArrayList<String>();
		for (StandardHeader m : msgs)
			ids.add(m.getMsgSeqNum() + (m instanceof NewOrderSingle ? ((NewOrderSingle) m).getClOrdID() : ((ExecutionReport) m).getOrderID()));
		return ids;
	}

	@Test
	void applicationMessagesGoBothWaysInOrder() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		for (int i = 0; i < 3; i++) {
			l.is.write(order("o" + i));
			l.as.write(report("r" + i));
		}
		l.run(() -> l.acc.received.size() == 3 && l.ini.received.size() == 3);
		// Each Logon took 1, so the three orders are 2 to 4 and the acceptor next expects 5.
		assertEquals(List.of("2o0", "3o1", "4o2"), ids(l.acc.received));
		assertEquals(List.of("2r0", "3r1", "4r2"), ids(l.ini.received));
		assertEquals(5, l.as.getNextExpectedSeqNum());
	}

	@Test
	void aMessageThatFailsToEncodeLeavesNothingInTheStreamOrTheStore() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		NewOrderSingle tooPrecise = order("o0");
		// The test expects the write with this 21-digit price to throw IOException.
		tooPrecise.setPrice(new BigDecimal("12345678901234567890.5"));
		assertThrows(IOException.class, () -> l.is.write(tooPrecise));
		// The valid order still gets number 2, so the failed write used no number.
		l.is.write(order("o0"));
		l.run(() -> l.acc.received.size() == 1);
		// The acceptor asks for 2 again on resume, so the stored copy is resent.
		l.drop();
		// Moving the acceptor back to 2 makes it ask for that number on resume; both copies read
		// 2o0, so the stored copy is the valid order.
		l.as.setNextExpectedSeqNum(2);
		l.login(false);
		l.run(() -> l.acc.received.size() == 2);
		assertEquals(List.of("2o0", "2o0"), ids(l.acc.received));
	}

	@Test
	void aGapInNumbersIsLogged() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		// The next order is 2 while the acceptor expects 5; the engine logs that on System.err,
		// which the test swaps for a buffer.
		l.as.setNextExpectedSeqNum(5);
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			l.is.write(order("o0"));
			l.run(() -> l.acc.received.size() == 1);
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Expected msgSeqNum: 5, got: 2"), log.toString());
	}

	@Test
	void resumeResendsWhatThePeerMissedWithGapFillsForAdminMessages() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.drop();
		for (int i = 0; i < 3; i++) {
			// Reports and heartbeats alternate from 2 to 7, so the reports are 2, 4 and 6 and the
			// heartbeats 3, 5 and 7.
			l.as.write(report("r" + i));
			l.as.write(new Heartbeat());
		}
		l.is.write(order("o0"));
		// Acceptor: 2..7 while offline, 8 its Logon; initiator: 2 while offline, 3 its Logon.
		// Both ONLINE means both resends have been written; stored gap fills and heartbeats go as gap fills.
		l.login(false);
		// The acceptor's Logon is 8, so the initiator next expects 9; the initiator's Logon is 3,
		// so the acceptor expects 4.
		l.run(() -> l.is.getNextExpectedSeqNum() == 9 && l.as.getNextExpectedSeqNum() == 4);
		assertEquals(List.of("2r0", "4r1", "6r2"), ids(l.ini.received));
		assertEquals(List.of("2o0"), ids(l.acc.received));
		// A is the Logon, 8 the resent reports and 4 the SequenceReset gap fills sent in place of
		// the heartbeats.
		assertEquals(List.of("login false", "handled A 8", "msg 8 2", "handled 4 3", "msg 8 4", "handled 4 5", "msg 8 6",
				"handled 4 7", "handled 4 8"), l.ini.events);
		assertEquals(List.of("login false", "handled A 3", "msg D 2", "handled 4 3"), l.acc.events);
		l.as.write(report("r3"));
		l.is.write(order("o1"));
		l.run(() -> l.ini.received.size() == 4 && l.acc.received.size() == 2);
		// New traffic continues from the resumed numbers: the acceptor's next report is 9 and the
		// initiator's next order is 4.
		assertEquals(List.of("9r3", "4o1"), ids(List.of(l.ini.received.get(3), l.acc.received.get(1))));
	}

	@Test
	void aResendWhoseGapFillEndsAtTheEndOfAHandshakeBufferGoesOn() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.drop();
		// With these sizes a gap fill ends exactly at the end of a 1024-byte handshake buffer.
		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 50; i++) {
			// Zero-padded ids give every report an id of the same length.
			String id = String.format("execution-%05d", i);
			// write returns the number it assigned, so each expected entry has the form ids
			// produces for the received report.
			expected.add(l.as.write(report(id)) + id);
			l.as.write(new Heartbeat());
		}
		l.login(false);
		// The 100 offline writes take 2 to 101, so an expected number of 102 means all of them
		// have been taken in.
		l.run(() -> l.is.getNextExpectedSeqNum() == 102 && l.as.getState() == SessionState.ONLINE);
		assertEquals(expected, ids(l.ini.received));
		assertEquals(SessionState.ONLINE, l.is.getState());
	}

	@Test
	void aFirstMissedMessageLargerThanTheBufferLeftIsResentWhole() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		l.drop();
		MarketDataIncrementalRefresh md = new MarketDataIncrementalRefresh();
		List<MDEntryIncr> entries = new ArrayList<MDEntryIncr>();
		// Forty entries with three strings each make one large message; reading the last entry's
		// SecurityID shows it arrived whole.
		for (int i = 0; i < 40; i++) {
			MDEntryIncr e = new MDEntryIncr();
			e.setMDEntryID("ENTRY-" + i);
			e.setSecurityID("SECURITY-" + i);
			e.setMDEntryBuyer("BUYER-" + i);
			entries.add(e);
		}
		md.setMDEntries(entries);
		l.as.write(md);
		l.login(false);
		l.run(() -> l.ini.received.size() == 1);
		assertEquals("SECURITY-39", ((MarketDataIncrementalRefresh) l.ini.received.get(0)).getMDEntries().get(39).getSecurityID());
	}

	@Test
	void sequenceResetGapFillMovesTheExpectedNumberAndResetModeIsRejected() throws Exception {
		LogonTest.Link l = new LogonTest.Link().login(true);
		SequenceReset gapFill = new SequenceReset();
		gapFill.setGapFillFlag(GapFillFlag.GapFill);
		// With the gap-fill flag, NewSeqNo 10 moves the acceptor's expected number to 10; the
		// SequenceReset itself is number 2.
		gapFill.setNewSeqNo(10);
		l.is.write(gapFill);
		l.run(() -> l.acc.has("handled 4 2"));
		assertEquals(10, l.as.getNextExpectedSeqNum());
		SequenceReset reset = new SequenceReset();
		// Without the flag this is a reset-mode SequenceReset. The acceptor answers with a Reject
		// naming type 4 and this write's number, and keeps expecting 10.
		reset.setNewSeqNo(20);
		long seq = l.is.write(reset);
		l.run(() -> l.ini.received.size() == 1);
		Reject reject = (Reject) l.ini.received.get(0);
		assertEquals("4", reject.getRefMsgType());
		assertEquals(seq, reject.getRefSeqNum());
		assertEquals(10, l.as.getNextExpectedSeqNum());
	}
}

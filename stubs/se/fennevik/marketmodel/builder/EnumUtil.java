/*
 * Stand-in for the maker's market model library (se.fennevik.marketmodel), which no registry
 * serves: turns FIX enumerations into the market model's.
 */
package se.fennevik.marketmodel.builder;

import se.fennevik.fix.messages.enumeration.SessionStatus;
import se.fennevik.marketmodel.SessionLogoutStatus;

public class EnumUtil {

	/** The logout reason a Logout's SessionStatus gives; IllegalArgumentException for one with none. */
	public static SessionLogoutStatus sessionStatusFromFix(SessionStatus status) {
		switch (status) {
		case RequestedHistoryNotAvailable:
			return SessionLogoutStatus.REQUESTED_HISTORY_IS_NOT_AVAILABLE;
		case MsgSeqNumTooLow:
			return SessionLogoutStatus.INITIATORS_MSGSEQNUM_IS_TOO_LOW;
		case NextExpectedMsgSeqNumTooHigh:
			return SessionLogoutStatus.INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH;
		case SessionReset:
			return SessionLogoutStatus.ACCEPTOR_HAS_LOST_THE_SESSION_STATE;
		default:
			throw new IllegalArgumentException("No logout status for " + status);
		}
	}
}

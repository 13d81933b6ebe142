/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * SessionStatus of a Logout, with the values 100 to 103 that the engine sends when it refuses to
 * resume a session. It travels as its ordinal.
 */
package se.fennevik.fix.messages.enumeration;

public enum SessionStatus {
	RequestedHistoryNotAvailable(100),
	MsgSeqNumTooLow(101),
	NextExpectedMsgSeqNumTooHigh(102),
	SessionReset(103);

	private final int value;

	private SessionStatus(int value) {
		this.value = value;
	}

	/** The status with this FIX value; null for null or a value with no status. */
	public static SessionStatus getSessionStatusByValue(Integer value) {
		if (value == null)
			return null;
		for (SessionStatus s : values()) {
			if (s.value == value)
				return s;
		}
		return null;
	}
}

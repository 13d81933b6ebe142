/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * session-level Reject.
 */
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.SessionRejectReason;

public class Reject extends StandardHeader {

	private Long RefSeqNum;
	private String RefMsgType;
	private SessionRejectReason SessionRejectReason;
	private String Text;

	public Long getRefSeqNum() {
		return RefSeqNum;
	}

	public void setRefSeqNum(Long RefSeqNum) {
		this.RefSeqNum = RefSeqNum;
	}

	public String getRefMsgType() {
		return RefMsgType;
	}

	public void setRefMsgType(String RefMsgType) {
		this.RefMsgType = RefMsgType;
	}

	public SessionRejectReason getSessionRejectReason() {
		return SessionRejectReason;
	}

	public void setSessionRejectReason(SessionRejectReason SessionRejectReason) {
		this.SessionRejectReason = SessionRejectReason;
	}

	public String getText() {
		return Text;
	}

	public void setText(String Text) {
		this.Text = Text;
	}

	@Override
	public String getMsgType() {
		return "3";
	}
}

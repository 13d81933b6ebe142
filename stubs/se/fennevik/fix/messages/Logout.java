/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX Logout.
 */
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.SessionStatus;

public class Logout extends StandardHeader {

	private SessionStatus SessionStatus;
	private String Text;

	public SessionStatus getSessionStatus() {
		return SessionStatus;
	}

	public void setSessionStatus(SessionStatus SessionStatus) {
		this.SessionStatus = SessionStatus;
	}

	public String getText() {
		return Text;
	}

	public void setText(String Text) {
		this.Text = Text;
	}

	@Override
	public String getMsgType() {
		return "5";
	}
}

/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * Heartbeat, sent when idle and in answer to a TestRequest.
 */
package se.fennevik.fix.messages;

public class Heartbeat extends StandardHeader {

	private String TestReqID;

	public String getTestReqID() {
		return TestReqID;
	}

	public void setTestReqID(String TestReqID) {
		this.TestReqID = TestReqID;
	}

	@Override
	public String getMsgType() {
		return "0";
	}
}

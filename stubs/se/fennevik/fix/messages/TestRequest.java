/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * TestRequest, which asks the peer for a Heartbeat.
 */
package se.fennevik.fix.messages;

public class TestRequest extends StandardHeader {

	private String TestReqID;

	public String getTestReqID() {
		return TestReqID;
	}

	public void setTestReqID(String TestReqID) {
		this.TestReqID = TestReqID;
	}

	@Override
	public String getMsgType() {
		return "1";
	}
}

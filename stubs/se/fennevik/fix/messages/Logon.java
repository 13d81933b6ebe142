/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIXT Logon.
 */
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.ResetSeqNumFlag;

public class Logon extends StandardHeader {

	private ResetSeqNumFlag ResetSeqNumFlag;
	private long NextExpectedMsgSeqNum;
	private int HeartBtInt;
	private String Username;
	private String Password;
	private String DefaultApplVerID;

	public ResetSeqNumFlag getResetSeqNumFlag() {
		return ResetSeqNumFlag;
	}

	public void setResetSeqNumFlag(ResetSeqNumFlag ResetSeqNumFlag) {
		this.ResetSeqNumFlag = ResetSeqNumFlag;
	}

	public long getNextExpectedMsgSeqNum() {
		return NextExpectedMsgSeqNum;
	}

	public void setNextExpectedMsgSeqNum(long NextExpectedMsgSeqNum) {
		this.NextExpectedMsgSeqNum = NextExpectedMsgSeqNum;
	}

	public int getHeartBtInt() {
		return HeartBtInt;
	}

	public void setHeartBtInt(int HeartBtInt) {
		this.HeartBtInt = HeartBtInt;
	}

	public String getUsername() {
		return Username;
	}

	public void setUsername(String Username) {
		this.Username = Username;
	}

	public String getPassword() {
		return Password;
	}

	public void setPassword(String Password) {
		this.Password = Password;
	}

	public String getDefaultApplVerID() {
		return DefaultApplVerID;
	}

	public void setDefaultApplVerID(String DefaultApplVerID) {
		this.DefaultApplVerID = DefaultApplVerID;
	}

	@Override
	public String getMsgType() {
		return "A";
	}
}

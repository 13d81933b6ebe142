/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * SequenceReset, in gap-fill or reset mode.
 */
package se.fennevik.fix.messages;

import se.fennevik.fix.messages.enumeration.GapFillFlag;

public class SequenceReset extends StandardHeader {

	private GapFillFlag GapFillFlag;
	private long NewSeqNo;

	public GapFillFlag getGapFillFlag() {
		return GapFillFlag;
	}

	public void setGapFillFlag(GapFillFlag GapFillFlag) {
		this.GapFillFlag = GapFillFlag;
	}

	public long getNewSeqNo() {
		return NewSeqNo;
	}

	public void setNewSeqNo(long NewSeqNo) {
		this.NewSeqNo = NewSeqNo;
	}

	@Override
	public String getMsgType() {
		return "4";
	}
}

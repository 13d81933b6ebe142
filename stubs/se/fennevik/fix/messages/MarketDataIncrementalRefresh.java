/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * MarketDataIncrementalRefresh.
 */
package se.fennevik.fix.messages;

import java.util.List;

public class MarketDataIncrementalRefresh extends StandardHeader {

	private List<MDEntryIncr> MDEntries;

	public List<MDEntryIncr> getMDEntries() {
		return MDEntries;
	}

	public void setMDEntries(List<MDEntryIncr> MDEntries) {
		this.MDEntries = MDEntries;
	}

	@Override
	public String getMsgType() {
		return "X";
	}
}

/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: an entry of a
 * MarketDataIncrementalRefresh.
 */
package se.fennevik.fix.messages;

import java.math.BigDecimal;

import se.fennevik.fix.messages.enumeration.LotType;
import se.fennevik.fix.messages.enumeration.MDEntryType;
import se.fennevik.fix.messages.enumeration.MDUpdateAction;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;

public class MDEntryIncr {

	private MDUpdateAction MDUpdateAction;
	private MDEntryType MDEntryType;
	private String MDEntryID;
	private String SecurityID;
	private SecurityIDSource SecurityIDSource;
	private BigDecimal MDEntryPx;
	private BigDecimal MDEntrySize;
	private String MDEntryBuyer;
	private String MDEntrySeller;
	private LotType LotType;
	private Integer MDEntryPositionNo;
	private Long TransactTime;

	public MDUpdateAction getMDUpdateAction() {
		return MDUpdateAction;
	}

	public void setMDUpdateAction(MDUpdateAction MDUpdateAction) {
		this.MDUpdateAction = MDUpdateAction;
	}

	public MDEntryType getMDEntryType() {
		return MDEntryType;
	}

	public void setMDEntryType(MDEntryType MDEntryType) {
		this.MDEntryType = MDEntryType;
	}

	public String getMDEntryID() {
		return MDEntryID;
	}

	public void setMDEntryID(String MDEntryID) {
		this.MDEntryID = MDEntryID;
	}

	public String getSecurityID() {
		return SecurityID;
	}

	public void setSecurityID(String SecurityID) {
		this.SecurityID = SecurityID;
	}

	public SecurityIDSource getSecurityIDSource() {
		return SecurityIDSource;
	}

	public void setSecurityIDSource(SecurityIDSource SecurityIDSource) {
		this.SecurityIDSource = SecurityIDSource;
	}

	public BigDecimal getMDEntryPx() {
		return MDEntryPx;
	}

	public void setMDEntryPx(BigDecimal MDEntryPx) {
		this.MDEntryPx = MDEntryPx;
	}

	public BigDecimal getMDEntrySize() {
		return MDEntrySize;
	}

	public void setMDEntrySize(BigDecimal MDEntrySize) {
		this.MDEntrySize = MDEntrySize;
	}

	public String getMDEntryBuyer() {
		return MDEntryBuyer;
	}

	public void setMDEntryBuyer(String MDEntryBuyer) {
		this.MDEntryBuyer = MDEntryBuyer;
	}

	public String getMDEntrySeller() {
		return MDEntrySeller;
	}

	public void setMDEntrySeller(String MDEntrySeller) {
		this.MDEntrySeller = MDEntrySeller;
	}

	public LotType getLotType() {
		return LotType;
	}

	public void setLotType(LotType LotType) {
		this.LotType = LotType;
	}

	public Integer getMDEntryPositionNo() {
		return MDEntryPositionNo;
	}

	public void setMDEntryPositionNo(Integer MDEntryPositionNo) {
		this.MDEntryPositionNo = MDEntryPositionNo;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long TransactTime) {
		this.TransactTime = TransactTime;
	}

	@Override
	public String toString() {
		return StandardHeader.fieldsToString(this);
	}
}

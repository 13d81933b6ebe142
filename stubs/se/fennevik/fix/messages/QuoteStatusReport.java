/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * QuoteStatusReport.
 */
package se.fennevik.fix.messages;

import java.math.BigDecimal;

import se.fennevik.fix.messages.enumeration.QuoteStatus;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;

public class QuoteStatusReport extends StandardHeader {

	private String QuoteID;
	private String QuoteMsgID;
	private String OrigQuoteMsgID;
	private String Account;
	private String SecurityID;
	private SecurityIDSource SecurityIDSource;
	private BigDecimal BidPx;
	private BigDecimal OfferPx;
	private BigDecimal BidSize;
	private BigDecimal OfferSize;
	private BigDecimal TotalBidSize;
	private BigDecimal TotalOfferSize;
	private QuoteStatus QuoteStatus;
	private String BidMDEntryID;
	private String OfferMDEntryID;
	private Long TransactTime;

	public String getQuoteID() {
		return QuoteID;
	}

	public void setQuoteID(String QuoteID) {
		this.QuoteID = QuoteID;
	}

	public String getQuoteMsgID() {
		return QuoteMsgID;
	}

	public void setQuoteMsgID(String QuoteMsgID) {
		this.QuoteMsgID = QuoteMsgID;
	}

	public String getOrigQuoteMsgID() {
		return OrigQuoteMsgID;
	}

	public void setOrigQuoteMsgID(String OrigQuoteMsgID) {
		this.OrigQuoteMsgID = OrigQuoteMsgID;
	}

	public String getAccount() {
		return Account;
	}

	public void setAccount(String Account) {
		this.Account = Account;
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

	public BigDecimal getBidPx() {
		return BidPx;
	}

	public void setBidPx(BigDecimal BidPx) {
		this.BidPx = BidPx;
	}

	public BigDecimal getOfferPx() {
		return OfferPx;
	}

	public void setOfferPx(BigDecimal OfferPx) {
		this.OfferPx = OfferPx;
	}

	public BigDecimal getBidSize() {
		return BidSize;
	}

	public void setBidSize(BigDecimal BidSize) {
		this.BidSize = BidSize;
	}

	public BigDecimal getOfferSize() {
		return OfferSize;
	}

	public void setOfferSize(BigDecimal OfferSize) {
		this.OfferSize = OfferSize;
	}

	public BigDecimal getTotalBidSize() {
		return TotalBidSize;
	}

	public void setTotalBidSize(BigDecimal TotalBidSize) {
		this.TotalBidSize = TotalBidSize;
	}

	public BigDecimal getTotalOfferSize() {
		return TotalOfferSize;
	}

	public void setTotalOfferSize(BigDecimal TotalOfferSize) {
		this.TotalOfferSize = TotalOfferSize;
	}

	public QuoteStatus getQuoteStatus() {
		return QuoteStatus;
	}

	public void setQuoteStatus(QuoteStatus QuoteStatus) {
		this.QuoteStatus = QuoteStatus;
	}

	public String getBidMDEntryID() {
		return BidMDEntryID;
	}

	public void setBidMDEntryID(String BidMDEntryID) {
		this.BidMDEntryID = BidMDEntryID;
	}

	public String getOfferMDEntryID() {
		return OfferMDEntryID;
	}

	public void setOfferMDEntryID(String OfferMDEntryID) {
		this.OfferMDEntryID = OfferMDEntryID;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long TransactTime) {
		this.TransactTime = TransactTime;
	}

	@Override
	public String getMsgType() {
		return "AI";
	}
}

/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * SecurityStatus.
 */
package se.fennevik.fix.messages;

import java.util.EnumSet;

import se.fennevik.fix.messages.enumeration.CorporateAction;
import se.fennevik.fix.messages.enumeration.DueToRelated;
import se.fennevik.fix.messages.enumeration.FinancialStatus;
import se.fennevik.fix.messages.enumeration.InViewOfCommon;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;
import se.fennevik.fix.messages.enumeration.SecurityTradingStatus;

public class SecurityStatus extends StandardHeader {

	private String SecurityID;
	private SecurityIDSource SecurityIDSource;
	private SecurityTradingStatus SecurityTradingStatus;
	private Integer HaltReason;
	private EnumSet<CorporateAction> CorporateAction;
	private EnumSet<FinancialStatus> FinancialStatus;
	private DueToRelated DueToRelated;
	private InViewOfCommon InViewOfCommon;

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

	public SecurityTradingStatus getSecurityTradingStatus() {
		return SecurityTradingStatus;
	}

	public void setSecurityTradingStatus(SecurityTradingStatus SecurityTradingStatus) {
		this.SecurityTradingStatus = SecurityTradingStatus;
	}

	public Integer getHaltReason() {
		return HaltReason;
	}

	public void setHaltReason(Integer HaltReason) {
		this.HaltReason = HaltReason;
	}

	public EnumSet<CorporateAction> getCorporateAction() {
		return CorporateAction;
	}

	public void setCorporateAction(EnumSet<CorporateAction> CorporateAction) {
		this.CorporateAction = CorporateAction;
	}

	public EnumSet<FinancialStatus> getFinancialStatus() {
		return FinancialStatus;
	}

	public void setFinancialStatus(EnumSet<FinancialStatus> FinancialStatus) {
		this.FinancialStatus = FinancialStatus;
	}

	public DueToRelated getDueToRelated() {
		return DueToRelated;
	}

	public void setDueToRelated(DueToRelated DueToRelated) {
		this.DueToRelated = DueToRelated;
	}

	public InViewOfCommon getInViewOfCommon() {
		return InViewOfCommon;
	}

	public void setInViewOfCommon(InViewOfCommon InViewOfCommon) {
		this.InViewOfCommon = InViewOfCommon;
	}

	@Override
	public String getMsgType() {
		return "f";
	}
}

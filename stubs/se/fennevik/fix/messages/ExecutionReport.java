/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * ExecutionReport.
 */
package se.fennevik.fix.messages;

import java.math.BigDecimal;

import se.fennevik.fix.messages.enumeration.DisplayMethod;
import se.fennevik.fix.messages.enumeration.DisplayWhen;
import se.fennevik.fix.messages.enumeration.ExecType;
import se.fennevik.fix.messages.enumeration.LotType;
import se.fennevik.fix.messages.enumeration.OrdStatus;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;
import se.fennevik.fix.messages.enumeration.Side;
import se.fennevik.fix.messages.enumeration.TimeInForce;

public class ExecutionReport extends StandardHeader {

	private String OrderID;
	private String ClOrdID;
	private String OrigClOrdID;
	private String ExecID;
	private ExecType ExecType;
	private OrdStatus OrdStatus;
	private String Account;
	private String SecurityID;
	private SecurityIDSource SecurityIDSource;
	private Side Side;
	private BigDecimal Price;
	private BigDecimal OrderQty;
	private BigDecimal DisplayQty;
	private BigDecimal RefreshQty;
	private DisplayMethod DisplayMethod;
	private DisplayWhen DisplayWhen;
	private TimeInForce TimeInForce;
	private BigDecimal LeavesQty;
	private BigDecimal CumQty;
	private BigDecimal AvgPx;
	private LotType LotType;
	private Long TransactTime;

	public String getOrderID() {
		return OrderID;
	}

	public void setOrderID(String OrderID) {
		this.OrderID = OrderID;
	}

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String ClOrdID) {
		this.ClOrdID = ClOrdID;
	}

	public String getOrigClOrdID() {
		return OrigClOrdID;
	}

	public void setOrigClOrdID(String OrigClOrdID) {
		this.OrigClOrdID = OrigClOrdID;
	}

	public String getExecID() {
		return ExecID;
	}

	public void setExecID(String ExecID) {
		this.ExecID = ExecID;
	}

	public ExecType getExecType() {
		return ExecType;
	}

	public void setExecType(ExecType ExecType) {
		this.ExecType = ExecType;
	}

	public OrdStatus getOrdStatus() {
		return OrdStatus;
	}

	public void setOrdStatus(OrdStatus OrdStatus) {
		this.OrdStatus = OrdStatus;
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

	public Side getSide() {
		return Side;
	}

	public void setSide(Side Side) {
		this.Side = Side;
	}

	public BigDecimal getPrice() {
		return Price;
	}

	public void setPrice(BigDecimal Price) {
		this.Price = Price;
	}

	public BigDecimal getOrderQty() {
		return OrderQty;
	}

	public void setOrderQty(BigDecimal OrderQty) {
		this.OrderQty = OrderQty;
	}

	public BigDecimal getDisplayQty() {
		return DisplayQty;
	}

	public void setDisplayQty(BigDecimal DisplayQty) {
		this.DisplayQty = DisplayQty;
	}

	public BigDecimal getRefreshQty() {
		return RefreshQty;
	}

	public void setRefreshQty(BigDecimal RefreshQty) {
		this.RefreshQty = RefreshQty;
	}

	public DisplayMethod getDisplayMethod() {
		return DisplayMethod;
	}

	public void setDisplayMethod(DisplayMethod DisplayMethod) {
		this.DisplayMethod = DisplayMethod;
	}

	public DisplayWhen getDisplayWhen() {
		return DisplayWhen;
	}

	public void setDisplayWhen(DisplayWhen DisplayWhen) {
		this.DisplayWhen = DisplayWhen;
	}

	public TimeInForce getTimeInForce() {
		return TimeInForce;
	}

	public void setTimeInForce(TimeInForce TimeInForce) {
		this.TimeInForce = TimeInForce;
	}

	public BigDecimal getLeavesQty() {
		return LeavesQty;
	}

	public void setLeavesQty(BigDecimal LeavesQty) {
		this.LeavesQty = LeavesQty;
	}

	public BigDecimal getCumQty() {
		return CumQty;
	}

	public void setCumQty(BigDecimal CumQty) {
		this.CumQty = CumQty;
	}

	public BigDecimal getAvgPx() {
		return AvgPx;
	}

	public void setAvgPx(BigDecimal AvgPx) {
		this.AvgPx = AvgPx;
	}

	public LotType getLotType() {
		return LotType;
	}

	public void setLotType(LotType LotType) {
		this.LotType = LotType;
	}

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long TransactTime) {
		this.TransactTime = TransactTime;
	}

	@Override
	public String getMsgType() {
		return "8";
	}
}

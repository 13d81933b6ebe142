/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FIX
 * NewOrderSingle.
 */
package se.fennevik.fix.messages;

import java.math.BigDecimal;

import se.fennevik.fix.messages.enumeration.DisplayMethod;
import se.fennevik.fix.messages.enumeration.DisplayWhen;
import se.fennevik.fix.messages.enumeration.SecurityIDSource;
import se.fennevik.fix.messages.enumeration.Side;
import se.fennevik.fix.messages.enumeration.TimeInForce;

public class NewOrderSingle extends StandardHeader {

	private String ClOrdID;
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
	private Long TransactTime;

	public String getClOrdID() {
		return ClOrdID;
	}

	public void setClOrdID(String ClOrdID) {
		this.ClOrdID = ClOrdID;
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

	public Long getTransactTime() {
		return TransactTime;
	}

	public void setTransactTime(Long TransactTime) {
		this.TransactTime = TransactTime;
	}

	@Override
	public String getMsgType() {
		return "D";
	}
}

/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the header
 * that every FIX message carries, and the base of every FIX message class.
 */
package se.fennevik.fix.messages;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StandardHeader {

	private long MsgSeqNum;
	private String SenderCompID;
	private String SenderSubID;
	private String TargetCompID;
	private String TargetSubID;
	private long SendingTime;

	/** The FIX MsgType of the message: "0" Heartbeat, "A" Logon, and so on. */
	public abstract String getMsgType();

	public long getMsgSeqNum() {
		return MsgSeqNum;
	}

	public void setMsgSeqNum(long MsgSeqNum) {
		this.MsgSeqNum = MsgSeqNum;
	}

	public String getSenderCompID() {
		return SenderCompID;
	}

	public void setSenderCompID(String SenderCompID) {
		this.SenderCompID = SenderCompID;
	}

	public String getSenderSubID() {
		return SenderSubID;
	}

	public void setSenderSubID(String SenderSubID) {
		this.SenderSubID = SenderSubID;
	}

	public String getTargetCompID() {
		return TargetCompID;
	}

	public void setTargetCompID(String TargetCompID) {
		this.TargetCompID = TargetCompID;
	}

	public String getTargetSubID() {
		return TargetSubID;
	}

	public void setTargetSubID(String TargetSubID) {
		this.TargetSubID = TargetSubID;
	}

	public long getSendingTime() {
		return SendingTime;
	}

	public void setSendingTime(long SendingTime) {
		this.SendingTime = SendingTime;
	}

	/** Null when the header holds what a received message needs, else the error text. */
	public String validate() {
		if (MsgSeqNum < 1)
			return "Invalid MsgSeqNum " + MsgSeqNum;
		if (SenderCompID == null)
			return "Missing SenderCompID";
		if (TargetCompID == null)
			return "Missing TargetCompID";
		return null;
	}

	/** A logger of the message's own type, so that messages can be logged type by type. */
	public Logger getLogger() {
		return LoggerFactory.getLogger(getClass().getName());
	}

	@Override
	public String toString() {
		return fieldsToString(this);
	}

	/** "Type[Field=value, ...]" with the fields that are set, the header's first. */
	static String fieldsToString(Object obj) {
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> c = obj.getClass(); c != Object.class; c = c.getSuperclass())
			classes.add(0, c);
		StringBuilder str = new StringBuilder(obj.getClass().getSimpleName()).append('[');
		String sep = "";
		for (Class<?> c : classes) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()))
					continue;
				try {
					f.setAccessible(true);
					Object value = f.get(obj);
					if (value != null) {
						str.append(sep).append(f.getName()).append('=').append(value);
						sep = ", ";
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return str.append(']').toString();
	}
}

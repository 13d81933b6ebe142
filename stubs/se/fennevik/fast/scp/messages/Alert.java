/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the SCP
 * Alert message, which reports a condition at the sender.
 */
package se.fennevik.fast.scp.messages;

public class Alert {

	public enum Severity {
		FATAL,
		ERROR,
		WARN,
		INFO
	}

	public enum Code {
		UNAUTHORIZED
	}

	private Severity severity;
	private Code code;
	private Integer value;
	private String description;

	public Severity getSeverity() {
		return severity;
	}

	public void setSeverity(Severity severity) {
		this.severity = severity;
	}

	public Code getCode() {
		return code;
	}

	public void setCode(Code code) {
		this.code = code;
	}

	public Integer getValue() {
		return value;
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "Alert[Severity=" + severity + ", Code=" + code + ", Value=" + value + ", Description=" + description + "]";
	}
}

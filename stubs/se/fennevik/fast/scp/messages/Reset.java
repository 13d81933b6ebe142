/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the SCP
 * Reset message, which tells the receiver to reset its decoder's dictionaries.
 */
package se.fennevik.fast.scp.messages;

public class Reset {

	@Override
	public String toString() {
		return "Reset[]";
	}
}

/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the Java
 * class that a template's (or a sequence's) application type stands for.
 */
package se.fennevik.fast.application;

public class AppType {

	private final String name;
	private final Class<?> type;

	public AppType(String name, Class<?> type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}
}

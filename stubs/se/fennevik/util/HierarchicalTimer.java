/*
 * Stand-in for the maker's util library (se.fennevik.util), which no registry serves: times
 * nested sections of a loop with the nano timer and prints them as a tree.
 */
package se.fennevik.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class HierarchicalTimer {

	private static final class Section {
		final String name;
		final Map<String, Section> children = new LinkedHashMap<String, Section>();
		String detail;
		long nanos;
		int count;

		Section(String name) {
			this.name = name;
		}

		Section child(String name) {
			return children.computeIfAbsent(name, Section::new);
		}
	}

	/** A section being timed and when it began. */
	private static final class Open {
		final Section section;
		final long startTime = System.nanoTime();

		Open(Section section) {
			this.section = section;
			section.count++;
		}

		void close() {
			section.nanos += System.nanoTime() - startTime;
		}
	}

	private final Section root;
	private final Deque<Open> entered = new ArrayDeque<Open>();
	private final Map<String, Open> started = new HashMap<String, Open>();

	public HierarchicalTimer(String name) {
		root = new Section(name);
	}

	private Section current() {
		return entered.isEmpty() ? root : entered.peek().section;
	}

	/** Opens a nested section; entering the innermost open section again keeps it open. */
	public void enter(String name) {
		if (!entered.isEmpty() && entered.peek().section.name.equals(name))
			return;
		entered.push(new Open(current().child(name)));
	}

	/** Closes the named section and those opened inside it; a section that is not open is ignored. */
	public void exit(String name) {
		boolean open = false;
		for (Open o : entered)
			open |= o.section.name.equals(name);
		while (open) {
			Open o = entered.pop();
			o.close();
			open = !o.section.name.equals(name);
		}
	}

	/** Starts timing a step inside the current section. */
	public void start(String name) {
		start(name, null);
	}

	/** Starts timing a step inside the current section, with a detail such as what it works on. */
	public void start(String name, String detail) {
		Section s = current().child(name);
		s.detail = detail;
		started.put(name, new Open(s));
	}

	public void stop(String name) {
		Open o = started.remove(name);
		if (o != null)
			o.close();
	}

	/** Forgets every time taken and every open section. */
	public void reset() {
		root.children.clear();
		entered.clear();
		started.clear();
	}

	@Override
	public String toString() {
		StringBuilder str = new StringBuilder(root.name);
		append(str, root);
		return str.toString();
	}

	private static void append(StringBuilder str, Section parent) {
		if (parent.children.isEmpty())
			return;
		String sep = "{";
		for (Section s : parent.children.values()) {
			str.append(sep).append(s.name);
			if (s.detail != null)
				str.append('[').append(s.detail).append(']');
			str.append('=').append(String.format(Locale.ROOT, "%.3fms", s.nanos / 1000000.0)).append('x').append(s.count);
			append(str, s);
			sep = ", ";
		}
		str.append('}');
	}
}

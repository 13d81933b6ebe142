/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: one FAST
 * template, as read from the XML template format of FAST 1.1.
 */
package se.fennevik.fast.template;

import java.util.List;

public class Template {

	/** A field of a template or of a sequence's group. */
	public static class Field {
		/** The XML element: uInt32, int32, uInt64, int64, string, decimal, sequence or templateRef. */
		public final String kind;
		public final String name;
		public final boolean optional;
		/** "dictionary:key" of an increment operator, or null for a field with no operator. */
		public final String incrementKey;
		/** The application type of a sequence's elements. */
		public final String typeRef;
		/** The group of a sequence. */
		public final List<Field> fields;

		public Field(String kind, String name, boolean optional, String incrementKey, String typeRef, List<Field> fields) {
			this.kind = kind;
			this.name = name;
			this.optional = optional;
			this.incrementKey = incrementKey;
			this.typeRef = typeRef;
			this.fields = fields;
		}
	}

	private final String name;
	private final Long id;
	private final String typeRef;
	private final List<Field> fields;

	public Template(String name, Long id, String typeRef, List<Field> fields) {
		this.name = name;
		this.id = id;
		this.typeRef = typeRef;
		this.fields = fields;
	}

	public String getName() {
		return name;
	}

	/** The id given in the template file, or null. */
	public Long getId() {
		return id;
	}

	/** The application type the template stands for; its own name when it names none. */
	public String getTypeRef() {
		return typeRef != null ? typeRef : name;
	}

	public List<Field> getFields() {
		return fields;
	}
}

/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: a set of
 * FAST templates, read from FAST 1.1 template XML with the JDK's DOM parser.
 */
package se.fennevik.fast.template;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Templates {

	private final List<Template> templates;

	public Templates(List<Template> templates, String namespace) {
		this.templates = templates;
	}

	public List<Template> getTemplates() {
		return templates;
	}

	/** Template name to id, for the templates that have an id. */
	public Map<String, Long> getTidMapping() {
		Map<String, Long> tidMapping = new HashMap<String, Long>();
		for (Template t : templates) {
			if (t.getId() != null)
				tidMapping.put(t.getName(), t.getId());
		}
		return tidMapping;
	}

	/** Reads a templates document, a resource beside owner: template elements holding field, sequence and templateRef elements. */
	public static Templates parse(Class<?> owner, String resource) {
		try (InputStream in = owner.getResourceAsStream(resource)) {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			List<Template> templates = new ArrayList<Template>();
			for (Element t : children(root)) {
				String id = t.getAttribute("id");
				templates.add(new Template(t.getAttribute("name"), id.isEmpty() ? null : Long.valueOf(id),
						typeRef(t), fields(t)));
			}
			return new Templates(templates, null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (Exception e) {
			throw new IllegalStateException("Could not read templates " + resource, e);
		}
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element)
				children.add((Element) n);
		}
		return children;
	}

	private static String typeRef(Element parent) {
		for (Element e : children(parent)) {
			if (e.getTagName().equals("typeRef"))
				return e.getAttribute("name");
		}
		return null;
	}

	private static List<Template.Field> fields(Element parent) {
		List<Template.Field> fields = new ArrayList<Template.Field>();
		for (Element e : children(parent)) {
			String kind = e.getTagName();
			if (kind.equals("typeRef") || kind.equals("length"))
				continue;
			String incrementKey = null;
			for (Element op : children(e)) {
				if (op.getTagName().equals("increment")) {
					String dictionary = op.getAttribute("dictionary");
					String key = op.getAttribute("key");
					incrementKey = (dictionary.isEmpty() ? "global" : dictionary) + ":"
							+ (key.isEmpty() ? e.getAttribute("name") : key);
				}
			}
			boolean sequence = kind.equals("sequence");
			fields.add(new Template.Field(kind, e.getAttribute("name"), "optional".equals(e.getAttribute("presence")),
					incrementKey, sequence ? typeRef(e) : null, sequence ? fields(e) : null));
		}
		return fields;
	}

	/** The same templates with each static templateRef replaced by the fields of the template it names. */
	public Templates normalize() {
		Map<String, Template> byName = new HashMap<String, Template>();
		for (Template t : templates)
			byName.put(t.getName(), t);
		List<Template> normalized = new ArrayList<Template>();
		for (Template t : templates)
			normalized.add(new Template(t.getName(), t.getId(), t.getTypeRef(), inline(t.getFields(), byName)));
		return new Templates(normalized, null);
	}

	private static List<Template.Field> inline(List<Template.Field> fields, Map<String, Template> byName) {
		List<Template.Field> inlined = new ArrayList<Template.Field>();
		for (Template.Field f : fields) {
			if (f.kind.equals("templateRef")) {
				Template ref = byName.get(f.name);
				if (ref == null)
					throw new IllegalArgumentException("Unknown template in templateRef: " + f.name);
				inlined.addAll(inline(ref.getFields(), byName));
			} else if (f.fields != null) {
				inlined.add(new Template.Field(f.kind, f.name, f.optional, f.incrementKey, f.typeRef, inline(f.fields, byName)));
			} else {
				inlined.add(f);
			}
		}
		return inlined;
	}
}

/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: builds
 * codecs from templates, application types and the template id mapping.
 */
package se.fennevik.fast.io;

import java.util.Collection;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.Templates;

public class FastCodecFactory {

	private Collection<AppType> appTypes;
	private Templates templates;
	private Map<String, Long> tidMapping;
	/** Compiled on the first createFastCodec and shared by every codec made after it. */
	private FastCodec.Catalog catalog;

	public void setAppTypes(Collection<AppType> appTypes) {
		this.appTypes = appTypes;
		catalog = null;
	}

	public void setTemplates(Templates templates) {
		this.templates = templates;
		catalog = null;
	}

	public void setTidMapping(Map<String, Long> tidMapping) {
		this.tidMapping = tidMapping;
		catalog = null;
	}

	public Map<String, Long> getTidMapping() {
		return tidMapping;
	}

	public FastCodec createFastCodec() {
		if (catalog == null)
			catalog = new FastCodec.Catalog(templates.normalize(), appTypes, tidMapping);
		return new FastCodec(catalog);
	}
}

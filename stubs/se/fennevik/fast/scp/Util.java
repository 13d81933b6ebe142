/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the Session
 * Control Protocol (SCP 1.1) templates, their application types and template ids.
 */
package se.fennevik.fast.scp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

public class Util {

	public static Collection<AppType> apptypesLevel2() {
		return Arrays.asList(new AppType("Reset", Reset.class), new AppType("Hello", Hello.class),
				new AppType("Alert", Alert.class));
	}

	public static List<Template> templatesLevel2() {
		try {
			return Templates.parse(Util.class.getResourceAsStream("templates.xml")).getTemplates();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static Map<String, Long> tidMappingLevel2() {
		Map<String, Long> tidMapping = new HashMap<String, Long>();
		for (Template t : templatesLevel2())
			tidMapping.put(t.getName(), t.getId());
		return tidMapping;
	}
}

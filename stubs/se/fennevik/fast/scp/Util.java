/*
 * Stand-in for the maker's FAST library (se.fennevik.fast), which no registry serves: the Session
 * Control Protocol (SCP 1.1) templates, their application types and template ids.
 */
package se.fennevik.fast.scp;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fast.scp.messages.Hello;
import se.fennevik.fast.scp.messages.Reset;
import se.fennevik.fast.template.Template;
import se.fennevik.fast.template.Templates;

public class Util {

	/** Read once: every Com asks for the templates and their ids. */
	private static final Templates TEMPLATES = Templates.parse(Util.class, "templates.xml");

	public static Collection<AppType> apptypesLevel2() {
		return Arrays.asList(new AppType("Reset", Reset.class), new AppType("Hello", Hello.class),
				new AppType("Alert", Alert.class));
	}

	public static List<Template> templatesLevel2() {
		return TEMPLATES.getTemplates();
	}

	public static Map<String, Long> tidMappingLevel2() {
		return TEMPLATES.getTidMapping();
	}
}

/*
 * Stand-in for the maker's FIX library (se.fennevik.fix), which no registry serves: the FAST
 * templates of the FIX messages (templates.xml), their application types and template ids.
 */
package se.fennevik.fix;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import se.fennevik.fast.application.AppType;
import se.fennevik.fast.template.Templates;
import se.fennevik.fix.messages.ExecutionReport;
import se.fennevik.fix.messages.Heartbeat;
import se.fennevik.fix.messages.Logon;
import se.fennevik.fix.messages.Logout;
import se.fennevik.fix.messages.MDEntryIncr;
import se.fennevik.fix.messages.MarketDataIncrementalRefresh;
import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fix.messages.OrderCancelReplaceRequest;
import se.fennevik.fix.messages.Quote;
import se.fennevik.fix.messages.QuoteStatusReport;
import se.fennevik.fix.messages.Reject;
import se.fennevik.fix.messages.SecurityStatus;
import se.fennevik.fix.messages.SequenceReset;
import se.fennevik.fix.messages.TestRequest;

public class Util {

	/** Read once: every Com asks for the templates and their ids. */
	private static final Templates TEMPLATES = Templates.parse(Util.class, "templates.xml");

	public static Collection<AppType> createAppTypes() {
		List<AppType> appTypes = new ArrayList<AppType>();
		for (Class<?> c : new Class<?>[] { Heartbeat.class, TestRequest.class, Reject.class, SequenceReset.class,
				Logout.class, Logon.class, NewOrderSingle.class, ExecutionReport.class, OrderCancelReplaceRequest.class,
				Quote.class, QuoteStatusReport.class, MarketDataIncrementalRefresh.class, MDEntryIncr.class,
				SecurityStatus.class })
			appTypes.add(new AppType(c.getSimpleName(), c));
		return appTypes;
	}

	public static Templates getDefaultTemplates() {
		return TEMPLATES;
	}

	public static Map<String, Long> getDefaultTidMapping() {
		return TEMPLATES.getTidMapping();
	}
}

/*
 * Receives session and message callbacks from Com, which rethrows any RuntimeException from them
 * wrapped in ComListenerException.
 */
package se.fennevik.fixt.engine;

import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.marketmodel.SessionLogoutStatus;

/**
 * Callbacks for session and message events from Com.
 */
public interface ComListener
{
	/**
	 * Called only for session messages whose class has no registered handler.
	 */
	void onMessageReceived(Session session, StandardHeader msg);

	void onHandledMessageReceived(Session session, StandardHeader msg);

	void onSessionLogin(Session session, boolean reset);

	void onSessionLogout(Session session, SessionLogoutStatus reason);

	void onSessionDisconnect(Session session, DisconnectStatus reason);

	void onAlert(Session session, Alert alert);
}

/*
 * Receives the session and message events that FixtService publishes. Each method is called on the
 * service's loop thread, one listener after another, and an exception thrown by one listener is
 * logged without reaching the others.
 */
package se.fennevik.fixt.engine.async;

import se.fennevik.fixt.engine.async.ComEvent.MessageReceived;
import se.fennevik.fixt.engine.async.ComEvent.SessionCreated;
import se.fennevik.fixt.engine.async.ComEvent.SessionDestroyed;
import se.fennevik.fixt.engine.async.ComEvent.SessionDisconnect;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogin;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogout;

public interface FixtServiceListener{
	
	void onSessionLogin(SessionLogin evt);
	
	void onSessionLogout(SessionLogout evt);
	
	void onSessionDisconnect(SessionDisconnect evt);
	
	void onSessionDestroyed(SessionDestroyed evt);
	
	void onSessionCreated(SessionCreated evt);
	
	void onMessageReceived(MessageReceived evt);
}

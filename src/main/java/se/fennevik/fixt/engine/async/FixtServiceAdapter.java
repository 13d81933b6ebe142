/*
 * Implements every FixtServiceListener method with an empty body, so a subclass overrides only the
 * events it needs and ignores the rest. Being abstract, it must be subclassed before it can be
 * registered with FixtService.addFixtServiceListener. The overrides run on the service's loop
 * thread, and an exception they throw is logged by the service and goes no further.
 */
package se.fennevik.fixt.engine.async;

import se.fennevik.fixt.engine.async.ComEvent.MessageReceived;
import se.fennevik.fixt.engine.async.ComEvent.SessionCreated;
import se.fennevik.fixt.engine.async.ComEvent.SessionDestroyed;
import se.fennevik.fixt.engine.async.ComEvent.SessionDisconnect;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogin;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogout;

/**
 * When FixtServiceListener gains a method, a matching empty override belongs here, or subclasses
 * that do not define it stop compiling.
 */
public abstract class FixtServiceAdapter implements FixtServiceListener{

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onSessionLogin(se.fennevik.fixt.engine.async.ComEvent.SessionLogin)
	 */
	@Override
	public void onSessionLogin(SessionLogin evt){}

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onSessionLogout(se.fennevik.fixt.engine.async.ComEvent.SessionLogout)
	 */
	@Override
	public void onSessionLogout(SessionLogout evt){}

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onSessionDisconnect(se.fennevik.fixt.engine.async.ComEvent.SessionDisconnect)
	 */
	@Override
	public void onSessionDisconnect(SessionDisconnect evt){}

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onSessionDestroyed(se.fennevik.fixt.engine.async.ComEvent.SessionDestroyed)
	 */
	@Override
	public void onSessionDestroyed(SessionDestroyed evt){}

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onSessionCreated(se.fennevik.fixt.engine.async.ComEvent.SessionCreated)
	 */
	@Override
	public void onSessionCreated(SessionCreated evt){}

	/*
	 * (non-Javadoc)
	 * @see se.fennevik.fixt.engine.async.FixtServiceListener#onMessageReceived(se.fennevik.fixt.engine.async.ComEvent.MessageReceived)
	 */
	@Override
	public void onMessageReceived(MessageReceived evt){}
}

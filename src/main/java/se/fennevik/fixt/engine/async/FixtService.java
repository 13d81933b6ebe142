/*
 * Runs a FIXT engine on a single worker thread, turning its blocking work into queued operations
 * and listener events. Public calls such as createSession, login or sendMessage only add a
 * Runnable to a queue and return at once. The loop thread runs any due timer tasks, gives the
 * engine one run with a timeout, and then drains the queue. Engine callbacks arrive through the
 * inner listener, which maps each engine Session to its SessionHandle through a shared map and
 * passes events on to every registered FixtServiceListener. The service must be started for queued
 * work to run, and stop only asks the loop to end after its current pass.
 */
package se.fennevik.fixt.engine.async;

import java.io.IOException;
import java.net.SocketAddress;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.Com;
import se.fennevik.fixt.engine.Com.ComEventType;
import se.fennevik.fixt.engine.ComListener;
import se.fennevik.fixt.engine.ComListenerException;
import se.fennevik.fixt.engine.DisconnectStatus;
import se.fennevik.fixt.engine.Session;
import se.fennevik.fixt.engine.async.ComEvent.MessageReceived;
import se.fennevik.fixt.engine.async.ComEvent.MessageSent;
import se.fennevik.fixt.engine.async.ComEvent.SessionCreated;
import se.fennevik.fixt.engine.async.ComEvent.SessionDestroyed;
import se.fennevik.fixt.engine.async.ComEvent.SessionDisconnect;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogin;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogout;
import se.fennevik.marketmodel.SessionLogoutStatus;

public class FixtService{
	
	/**
	 * Moves from STOPPED to RUNNING in start and from RUNNING to STOPPING in stop, and the loop
	 * thread alone sets it back to STOPPED when it exits.
	 */
	private enum State{
		STOPPED,
		RUNNING,
		STOPPING
	}
	
	private static final Logger log = LoggerFactory.getLogger(
			FixtService.class.getName());

	/**
	 * The notify methods iterate over a snapshot, so listeners may be added or removed from any
	 * thread, even during a notification.
	 */
	private final CopyOnWriteArrayList<FixtServiceListener> listeners =
		new CopyOnWriteArrayList<FixtServiceListener>();

	/**
	 * Unbounded, so add never blocks or fails for lack of room. Operations from any thread run in
	 * first-in, first-out order on the loop thread.
	 */
	private final LinkedBlockingQueue<Runnable> operations =
		new LinkedBlockingQueue<Runnable>();//unlimited unbound

	/**
	 * runLoop treats peek() as the next task due. Tasks due at the same time are all kept.
	 */
	private final PriorityBlockingQueue<TimerTask> timerTasks =
		new PriorityBlockingQueue<TimerTask>();

	private final Com engine;
	/**
	 * A plain HashMap, written by the create and destroy operations and read by the engine
	 * callbacks. It gives the bridge from engine sessions to the handles shown to users.
	 */
	private final Map<Session, SessionHandle> sessions = new HashMap<Session,
		SessionHandle>();
	/**
	 * Handed to engine.run on every pass, so it bounds how long queued operations and due timer
	 * tasks wait behind the engine.
	 */
	private long engineTimeout = 10L;
	
	private final AtomicReference<State> state =
		new AtomicReference<State>(State.STOPPED);
	
	public FixtService(Com engine){
    	this.engine = engine;
    	// Registers the inner listener, so every engine callback reaches this service; replacing
    	// the engine's listener elsewhere would cut off all events.
    	engine.setListener(new ComListenerImpl());
	}

	public void registerSessionLookup(){
		// Scans the registered sessions and returns the first one whose remote name equals the
		// argument, or null if none matches; a null argument therefore never matches.
		engine.registerSessionLookup(remoteName -> {
			for(Session s : sessions.keySet()){
				if(s.getRemoteName().equals(remoteName)){
					return s;
				}
			}
			return null;
		});
	}
	
	public void addFixtServiceListener(FixtServiceListener listener){
		listeners.add(listener);
	}
	
	public void removeFixtServiceListener(FixtServiceListener listener){
		listeners.remove(listener);
	}
	
	/**
	 * Each notify method calls the listeners in turn and logs any Throwable, so one failing
	 * listener neither skips the others nor ends the loop thread.
	 */
	private void notifySessionCreated(SessionCreated evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onSessionCreated(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	private void notifySessionDestroyed(SessionDestroyed evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onSessionDestroyed(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	private void notifySessionLogin(SessionLogin evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onSessionLogin(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	private void notifySessionLogout(SessionLogout evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onSessionLogout(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	private void notifySessionDisconnect(SessionDisconnect evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onSessionDisconnect(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	private void notifyMessageReceived(MessageReceived evt){
		for(FixtServiceListener listener : listeners){
			try{
				listener.onMessageReceived(evt);
			} catch(Throwable t){
				log.warn("Listener throwed exception", t);
			}
		}
	}
	
	/**
	 * Returns at once. The callback and the created event come later on the loop thread, and
	 * operations queued while the service is stopped wait until it is started.
	 */
	public void createSession(SessionConfig config,
			AsyncCallback<SessionCreated, Exception> callback){
		operations.add(new CreateSessionOp(config, callback));
	}
	
	public void destroySession(SessionHandle session,
			AsyncCallback<SessionDestroyed, Exception> callback){
		operations.add(new DestroySessionOp(session, callback));
	}
	
	/**
	 * The callback is given only the exceptions thrown while the login is being started. The
	 * login's outcome reaches the registered listeners as a SessionLogin event. Logout and
	 * disconnect below behave the same way.
	 */
	public void login(SessionHandle session, SocketAddress address,
			boolean reset, String password,
			AsyncCallback<SessionLogin, Exception> callback){
		operations.add(new SessionLoginOp(session, address, reset, password,
			callback));
	}
	
	public void logout(SessionHandle session,
			AsyncCallback<SessionLogout, Exception> callback){
		operations.add(new SessionLogoutOp(session, callback));
	}
	
	public void disconnect(SessionHandle session,
			AsyncCallback<SessionDisconnect, Exception> callback){
		operations.add(new SessionDisconnectOp(session, callback));
	}
	
	public void sendMessage(SessionHandle session, StandardHeader msg,
			AsyncCallback<MessageSent, Exception> callback){
		// Locks the message here and again in SendMessageOp.run while it is written, so code that
		// changes the message while holding its monitor cannot do so during either step.
		synchronized(msg){
			operations.add(new SendMessageOp(session, msg, callback));
		}
	}
	
	public void openSocket(SocketAddress address){
		operations.add(new OpenSocketOp(address));
	}
	
	/**
	 * Goes straight into the timer queue, not the operation queue. A task is checked only at the
	 * start of a loop pass, so it can run up to one pass late.
	 */
	public void addTask(TimerTask task){
		timerTasks.add(task);
	}
	
	public void start() throws IllegalStateException{
		// The compare-and-set lets only one caller win, so at most one loop thread exists, and a
		// second start throws until the loop has set STOPPED again.
		if(!state.compareAndSet(State.STOPPED, State.RUNNING)){
			throw new IllegalStateException("Cannot start service, is not "
					+ "stopped");
		}
		Thread t = new Thread("FixtEngine"){
			@Override
			public void run(){
				runLoop();
			}
		};
		t.start();
	}
	
	public void stop() throws IllegalStateException{
		// Only flips the state, and the loop finishes its current pass before it exits. Operations
		// still queued stay in the queue, so use waitStopped to know when the thread is done.
		if(!state.compareAndSet(State.RUNNING, State.STOPPING)){
			throw new IllegalStateException("Cannot stop service, is not running");
		}
	}
	
	public void waitStopped() throws InterruptedException{
		// Polls every 10 ms, and returns at once if the service was never started.
		while(state.get() != State.STOPPED){
			Thread.sleep(10L);
		}
	}
	
	public boolean isRunning(){
		// Still true while STOPPING, since the loop thread may be mid-pass.
		return state.get() != State.STOPPED;
	}
	
	private void runLoop(){
		// Passed to engine.run on every pass, together with the timeout.
		final Set<ComEventType> exitEvents = EnumSet.of(ComEventType.MSG_RECEIVED,
				ComEventType.DISCONNECT);
		try{
			while(state.get() == State.RUNNING){
				// Runs every task whose executionTime has passed, in time order, and stops at the
				// first one not yet due.
				while(timerTasks.isEmpty() == false){
					TimerTask currentTask = timerTasks.peek();
					if(currentTask.executionTime >
							System.currentTimeMillis()){
						break;
					}
					// The task is removed before it runs, so a task that adds itself again through
					// addTask is queued afresh. An exception from execute is not caught here and
					// ends the loop.
					timerTasks.remove(currentTask);
					currentTask.execute();
				}
				// Only these two exception types are logged and survive; any other exception from
				// the engine ends the loop.
				try{
					engine.run(engineTimeout, exitEvents);
				} catch(ComListenerException e){
					log.warn("FIXT engine listener throwed exception", e);
				} catch(IOException e){
					log.warn("FIXT engine throwed exception", e);
				}
				Runnable operation;
				// Drains until the queue is empty, including operations added while draining. Each
				// one is guarded, so a failing operation does not stop the rest.
				while((operation = operations.poll()) != null){
					try{
						operation.run();
					} catch(Throwable t){
						log.warn("Operation throwed exception", t);
					}
				}
			}
		} finally{
			// Runs even when the loop ends on an exception, so waitStopped returns and start can
			// be called again.
			state.set(State.STOPPED);
		}
	}
	
	/**
	 * Receives the callbacks that the engine makes from inside engine.run, on the loop thread.
	 * Each callback turns the engine session into its handle and notifies the listeners.
	 */
	private class ComListenerImpl implements ComListener{

		@Override
		public void onHandledMessageReceived(Session source,
				StandardHeader msg){
			// Messages the engine has already handled are reported exactly like ordinary received
			// messages.
			onMessageReceived(source, msg);
		}

		@Override
		public void onMessageReceived(Session source, StandardHeader msg){
			SessionHandle session = sessions.get(source);
			// A session missing from the map, for example one already destroyed, is logged and its
			// event is dropped.
			if(session == null){
				log.error("Got onMessageReceived for unknown session; source="
						+ source + ", msg=" + msg);
				return;
			}
			MessageReceived evt = new MessageReceived(session, msg);
			notifyMessageReceived(evt);
		}

		@Override
		public void onSessionLogin(Session source, boolean reset){
			SessionHandle session = sessions.get(source);
			if(session == null){
				log.error("Got onSessionLogin for unknown session; source="
						+ source);
				return;
			}
			SessionLogin evt = new SessionLogin(session, reset);
			notifySessionLogin(evt);
		}

		@Override
		public void onSessionLogout(Session source, SessionLogoutStatus reason){
			SessionHandle session = sessions.get(source);
			if(session == null){
				log.error("Got onSessionLogout for unknown session; source="
						+ source);
				return;
			}
			SessionLogout evt = new SessionLogout(session, reason);
			notifySessionLogout(evt);
		}

		/**
		 * Alerts produce no event for FixtService listeners.
		 */
		@Override
		public void onAlert(Session source, Alert alert){
			//not handled here
		}

		@Override
		public void onSessionDisconnect(Session source,
				DisconnectStatus reason){
			SessionHandle session = sessions.get(source);
			if(session == null){
				log.error("Got onSessionDisconnect for unknown session; "
						+ "source=" + source);
				return;
			}
			SessionDisconnect evt = new SessionDisconnect(session, reason);
			notifySessionDisconnect(evt);
		}		
	}
	
	private class CreateSessionOp implements Runnable{
		
		SessionConfig config;
		AsyncCallback<SessionCreated, Exception> callback;
		
		public CreateSessionOp(SessionConfig config,
				AsyncCallback<SessionCreated, Exception> callback){
			this.config = config;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				Session session = new Session(engine, config.getLocalName(),
						config.getRemoteName());
				session.setUserName(config.getUserName());
				session.setPassword(config.getDefaultPassword());
				SessionHandle handle = new SessionHandle(session);
				// The handle is put into the map before anyone is told, so events from the new
				// session can already find it. If the success callback throws, onError is called
				// as well, with the session still registered.
				sessions.put(session, handle);
				SessionCreated evt = new SessionCreated(handle);
				callback.onSuccess(evt);
				notifySessionCreated(evt);
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	private class DestroySessionOp implements Runnable{
		
		SessionHandle session;
		AsyncCallback<SessionDestroyed, Exception> callback;
		
		public DestroySessionOp(SessionHandle session,
				AsyncCallback<SessionDestroyed, Exception> callback){
			this.session = session;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				// If disconnect or dispose throws, the session stays in the map and only onError
				// is called.
				Session sess = session.getSession();
				sess.disconnect();
				sess.dispose();
				sessions.remove(sess);
				SessionDestroyed evt = new SessionDestroyed(session);
				callback.onSuccess(evt);
				notifySessionDestroyed(evt);
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	/**
	 * Static like the other operations below, so it uses only its handle and never touches the
	 * session map or the listeners.
	 */
	private static class SessionLoginOp implements Runnable{
		
		SessionHandle session;
		SocketAddress address;
		boolean reset;
		String password;
		AsyncCallback<SessionLogin, Exception> callback;
		
		public SessionLoginOp(SessionHandle session, SocketAddress address,
				boolean reset, String password,
				AsyncCallback<SessionLogin, Exception> callback){
			this.session = session;
			this.address = address;
			this.reset = reset;
			this.password = password;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				Session sess = session.getSession();
				// A null password keeps the one set at creation from the configuration's default.
				if(password != null){
					sess.setPassword(password);
				}
				sess.login(address, reset);
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	private static class SessionLogoutOp implements Runnable{
		
		SessionHandle session;
		AsyncCallback<SessionLogout, Exception> callback;
		
		public SessionLogoutOp(SessionHandle session,
				AsyncCallback<SessionLogout, Exception> callback){
			this.session = session;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				Session sess = session.getSession();
				sess.logout();
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	private static class SessionDisconnectOp implements Runnable{
		
		SessionHandle session;
		AsyncCallback<SessionDisconnect, Exception> callback;
		
		public SessionDisconnectOp(SessionHandle session,
				AsyncCallback<SessionDisconnect, Exception> callback){
			this.session = session;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				Session sess = session.getSession();
				sess.disconnect();
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	private static class SendMessageOp implements Runnable{
		
		SessionHandle session;
		StandardHeader message;
		AsyncCallback<MessageSent, Exception> callback;
		
		public SendMessageOp(SessionHandle session, StandardHeader message,
				AsyncCallback<MessageSent, Exception> callback){
			this.session = session;
			this.message = message;
			this.callback = callback;
		}

		@Override
		public void run(){
			try{
				synchronized(message){
					Session sess = session.getSession();
					sess.write(message);
					MessageSent evt = new MessageSent(session, message);
					// Reported only after write returns, and still under the message's lock; this
					// event goes to the callback and never to the listeners.
					callback.onSuccess(evt);
				}
			} catch(Exception e){
				callback.onError(e);
			}
		}		
	}
	
	private class OpenSocketOp implements Runnable{
		
		SocketAddress address;
		
		public OpenSocketOp(SocketAddress address){
			this.address = address;
		}

		@Override
		public void run(){
			try{
				// An IOException here is only logged, since this operation has no callback; any
				// other exception is logged by the loop.
				engine.openClientSocket(address);
			} catch(IOException e){
				log.error("Could not listen on port", e);
			}
		}		
	}
}

/*
 * Models the events that the async service reports about a session handle, as a closed family of
 * nested subclasses of one abstract base. Each subclass answers getType with its own constant and
 * overrides only its own toX method to return itself, while the base returns null for all the
 * rest. A caller can switch on getType and then take the typed view without a cast, or simply test
 * a toX result for null. All subclass constructors are package-private, so events can only be made
 * inside this package, as FixtService does.
 */
package se.fennevik.fixt.engine.async;

import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.DisconnectStatus;
import se.fennevik.marketmodel.SessionLogoutStatus;

public abstract class ComEvent{
	
	public enum Type{
		MESSAGE_RECEIVED,
		MESSAGE_SENT,
		SESSION_LOGIN,
		SESSION_LOGOUT,
		SESSION_DISCONNECT,
		SESSION_CREATE,
		SESSION_DESTROY
	}
	
	/**
	 * Set once at construction and shared by every event kind, so getSession needs no override in
	 * any subclass.
	 */
	private final SessionHandle session;
	
	/**
	 * Private, so only the nested classes below can extend ComEvent, and no other kind of event
	 * can appear.
	 */
	private ComEvent(SessionHandle session){
		this.session = session;
	}
	
	public abstract Type getType();
	
	/**
	 * Returns null for every event except MessageReceived, which overrides it to return itself;
	 * the other toX methods below follow the same pattern for their own subclass.
	 */
	public MessageReceived toMessageReceived(){
		return null;
	}
	
	public MessageSent toMessageSent(){
		return null;
	}
	
	public SessionLogin toSessionLogin(){
		return null;
	}
	
	public SessionLogout toSessionLogout(){
		return null;
	}
	
	public SessionDisconnect toSessionDisconnect(){
		return null;
	}
	
	public SessionCreated toSessionCreated(){
		return null;
	}
	
	public SessionDestroyed toSessionDestroyed(){
		return null;
	}
	
	public SessionHandle getSession(){
		return session;
	}
	
	public static class MessageReceived extends ComEvent{
		
		private final StandardHeader message;
		
		/**
		 * Package-private, so outside code receives these events but never creates them.
		 */
		MessageReceived(SessionHandle session, StandardHeader message){
			super(session);
			this.message = message;
		}
		
		@Override
		public Type getType(){
			return Type.MESSAGE_RECEIVED;
		}
		
		@Override
		public MessageReceived toMessageReceived(){
			return this;
		}
		
		public StandardHeader getMessage(){
			return message;
		}
	}
	
	/**
	 * The service creates this only for a send callback and never passes it to
	 * FixtServiceListener, which has no method for it.
	 */
	public static class MessageSent extends ComEvent{
		
		private final StandardHeader message;
		
		MessageSent(SessionHandle session, StandardHeader message){
			super(session);
			this.message = message;
		}
		
		@Override
		public Type getType(){
			return Type.MESSAGE_SENT;
		}
		
		@Override
		public MessageSent toMessageSent(){
			return this;
		}
		
		public StandardHeader getMessage(){
			return message;
		}
	}
	
	public static class SessionLogin extends ComEvent{
		
		/**
		 * Holds the reset flag as given by the engine's login callback, unchanged.
		 */
		private final boolean reset;
		
		SessionLogin(SessionHandle session, boolean reset){
			super(session);
			this.reset = reset;
		}
		
		@Override
		public Type getType(){
			return Type.SESSION_LOGIN;
		}
		
		@Override
		public SessionLogin toSessionLogin(){
			return this;
		}
		
		public boolean isReset(){
			return reset;
		}
	}
	
	public static class SessionLogout extends ComEvent{
		
		/**
		 * The logout status supplied by the engine, passed through unchanged.
		 */
		private final SessionLogoutStatus reason;
		
		SessionLogout(SessionHandle session, SessionLogoutStatus reason){
			super(session);
			this.reason = reason;
		}
		
		@Override
		public Type getType(){
			return Type.SESSION_LOGOUT;
		}
		
		@Override
		public SessionLogout toSessionLogout(){
			return this;
		}
		
		public SessionLogoutStatus getReason(){
			return reason;
		}
	}
	
	public static class SessionDisconnect extends ComEvent{
		
		private final DisconnectStatus reason;
		
		SessionDisconnect(SessionHandle session, DisconnectStatus reason){
			super(session);
			this.reason = reason;
		}
		
		@Override
		public Type getType(){
			return Type.SESSION_DISCONNECT;
		}
		
		@Override
		public SessionDisconnect toSessionDisconnect(){
			return this;
		}
		
		public DisconnectStatus getReason(){
			return reason;
		}
	}
	
	/**
	 * Carries nothing besides the handle, which is already in the service's session map when this
	 * event is created.
	 */
	public static class SessionCreated extends ComEvent{
		
		SessionCreated(SessionHandle session){
			super(session);
		}
		
		@Override
		public Type getType(){
			return Type.SESSION_CREATE;
		}
		
		@Override
		public SessionCreated toSessionCreated(){
			return this;
		}
	}
	
	public static class SessionDestroyed extends ComEvent{
		
		SessionDestroyed(SessionHandle session){
			super(session);
		}
		
		@Override
		public Type getType(){
			return Type.SESSION_DESTROY;
		}
		
		@Override
		public SessionDestroyed toSessionDestroyed(){
			return this;
		}
	}
}

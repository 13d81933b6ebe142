package se.fennevik.fixt.engine;

/**The state of a FIX(T) session connection. The session can be in any of
 * these 5 states at any given time.
 */
public enum SessionState{
	/**Either the initial state of a session i.e before {@link
	 * Session#login(SocketAddress, boolean)} is called, or the state
	 * after a logout, or an error is encountered during closing the session.
	 * A session can only perform logging in activities when in this state.
	 */
	OFFLINE,

	/**The state where login has been initiated, i.e after {@link
	 * Session#login(SocketAddress, boolean)} and before a logon response has
	 * been received. In this state no messages except those for logging out
	 * can be written to the session output.
	 */
	LOGGING_IN,

	/**The state where the remote side has asked to recover a number of
	 * messages. In this state no messages can be read from the session, and
	 * no messages except those for logging out may be written.
	 */
	MESSAGE_RETRANSMIT,

	/**The state in which the session is properly operating, and messages can
	 * be written freely to it.
	 */
	ONLINE,

	/**The state where session logout has been initiated, i.e. after {@link
	 * Session#logout()} until the remote side has responded. In this state, no
	 * messages except logout messages can be written to the session output.
	 */
	LOGGING_OUT
}

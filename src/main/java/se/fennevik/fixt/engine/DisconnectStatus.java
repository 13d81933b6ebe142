/*
 * Lists the reasons a session connection can end, carried by each session disconnect event.
 */
package se.fennevik.fixt.engine;

public enum DisconnectStatus{
	CONNECTION_REFUSED,
	UNRESOLVED_ADDRESS,
    INVALID_MESSAGE_RECEIVED,
    REMOTE_DISCONNECT,
    LOCAL_DISCONNECT,
    LOGOUT,
    TIMEOUT,
    GENERIC_IO_ERROR,
    AUTHENTICATION_FAILED
}

package se.fennevik.fixt.engine.async;

import se.fennevik.fixt.engine.Session;

/**
 * SessionHandle represents a session. This session object should be used to
 * represent a session from the client.
 */
public class SessionHandle {
    private final Session session;

    /**
     * Constructor. This is a package local constructor.
     */
    SessionHandle(Session session) {
        // The wrapped session is fixed for the handle's lifetime. Only this package can create a
        // handle or read the session back, so clients hold an opaque reference.
        this.session = session;
    }

    /**
     * @return the underlying {@link Session} instance.
     */
    Session getSession() {
        return session;
    }

    @Override
    public String toString() {
        return session.toString();
    }
}

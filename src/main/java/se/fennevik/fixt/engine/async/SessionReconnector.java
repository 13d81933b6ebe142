package se.fennevik.fixt.engine.async;

import java.net.SocketAddress;
import java.util.List;

import se.fennevik.fixt.engine.DisconnectStatus;

/**
 * Encapsules the transparent reconnect logic for a Fix session
 */
public class SessionReconnector {
    /**
     * Delay in milliseconds between a lost or rejected session and the next login attempt.
     */
    private static final int RECONNECT_TIMEOUT = 1000;

    // state of a session
    private static enum State {
        OFFLINE, LOGGING_IN, LOGGED_IN;
    }

    private final SessionHandle session;

    // There is no retry threshold. I.e. the session will continue to try to
    // logon forever when it is disconnected.
    private final SocketAddress[] addresses;

    // next address to try
    private int nextAddress;
    // Whether the next login should reset the session (if the session supports)
    // or not.
    private boolean resetNeeded;
    // The current state of the session
    private State state;
    private final FixtService engine;
    private final FixtServiceListenerImpl listener;

    /**
     * Constructor
     * 
     * @param session
     *            the session to reconnect
     * @param addresses
     *            the list of addresses to use for the reconnect
     * @param engine
     *            the engine instance that the session will run in
     */
    public SessionReconnector(SessionHandle session, List<SocketAddress> addresses, FixtService engine) {
        this.session = session;
        // Snapshot of the caller's list, so later changes to that list are not seen. An empty list
        // fails at once, because tryLogin below indexes addresses[0].
        this.addresses = addresses.toArray(new SocketAddress[addresses.size()]);
        this.engine = engine;
        nextAddress = 0;
        resetNeeded = false;
        state = State.OFFLINE;
        // register this class as a listener for this session.
        listener = new FixtServiceListenerImpl();
        // Registered before the first tryLogin, so events from that attempt reach the listener.
        engine.addFixtServiceListener(listener);

        // try to connect immediately
        tryLogin();
    }

    /**
     * Called when an address is said to be permanently invalid, or that we
     * failed to connect to it.
     */
    private void nextAddress() {
        // Cycles round-robin: with 3 addresses, index 2 wraps back to 0.
        nextAddress = (nextAddress + 1) % addresses.length;
    }

    /**
     * Execute the actual login attempt.
     */
    private void tryLogin() {
        // LOGGING_IN tells the listener that a following logout or disconnect is a failed attempt
        // rather than a lost session.
        state = State.LOGGING_IN;
        engine.login(session, addresses[nextAddress], resetNeeded, null,
                new AsyncCallback<ComEvent.SessionLogin, Exception>() {
            public void onSuccess(ComEvent.SessionLogin event) {
                // ignore, we will see the result of the login in the listener.
            }

            // An attempt that cannot even start moves to the next address, goes OFFLINE and is
            // tried again after the reconnect delay.
            public void onError(Exception error) {
                nextAddress();
                state = State.OFFLINE;
                scheduleReconnectTask();
            }
        });
    }

    /**
     * Called to schedule the next reconnect attempt
     */
    private void scheduleReconnectTask() {
        // executionTime is absolute wall-clock time, so retries are spaced RECONNECT_TIMEOUT after
        // the failure was seen.
        engine.addTask(new ReconnectTask(System.currentTimeMillis() + RECONNECT_TIMEOUT));
    }

    private class FixtServiceListenerImpl implements FixtServiceListener {

        public void onSessionLogin(ComEvent.SessionLogin evt) {
            // Identity comparison. The listener sees events for every session in the engine, so it
            // acts only on this exact handle.
            if (evt.getSession() != session) {
                // skip other sessions
                return;
            }

            // login was ok
            state = State.LOGGED_IN;
            // A successful login clears the reset flag, and the next search restarts from the
            // first address.
            resetNeeded = false;
            nextAddress = 0;
        }

        public void onSessionLogout(ComEvent.SessionLogout evt) {
            if (evt.getSession() != session) {
                // skip other sessions
                return;
            }

            // LOGGED_IN means an established session was lost, so the same address is retried.
            // LOGGING_IN means the attempt was rejected. In OFFLINE nothing is scheduled.
            if (state == State.LOGGED_IN) {
                scheduleReconnectTask();
            } else if (state == State.LOGGING_IN) {
                // login failed
                switch (evt.getReason()) {
                // Sequence-number or session-state rejections need a reset, so the next attempt
                // passes resetNeeded as true.
                case ACCEPTOR_HAS_LOST_THE_SESSION_STATE:
                case INITIATORS_MSGSEQNUM_IS_TOO_LOW:
                case INITIATORS_NEXTEXPECTEDMSGSEQNUM_IS_TOO_HIGH:
                case REQUESTED_HISTORY_IS_NOT_AVAILABLE:
                case INITIATIORS_MSGSEQNUM_MUST_BE_EQUAL_TO_ONE_WHEN_RESETTING:
                    // these are strongly bad, we have to reset to be able to
                    // log in again.
                    resetNeeded = true;
                    break;
                default:
                    break;
                }
                // Every rejected attempt moves on to the next address, whatever the reason.
                nextAddress();
                scheduleReconnectTask();
            }
        }

        public void onSessionCreated(ComEvent.SessionCreated evt) {
        }

        public void onSessionDisconnect(ComEvent.SessionDisconnect evt) {
            if (evt.getSession() != session) {
                // skip other sessions
                return;
            }

            // we got disconnected, what should we do?
            if (evt.getReason() == DisconnectStatus.LOGOUT) {
                // don't reconnect on normal logouts
                return;
            }
            // Same rule as logout: a lost established session retries the current address, while a
            // failed attempt advances to the next one.
            if (state == State.LOGGED_IN) {
                // try to log in again
                scheduleReconnectTask();

            } else if (state == State.LOGGING_IN) {
                // try the next address
                nextAddress();
                scheduleReconnectTask();
            }
        }

        public void onSessionDestroyed(ComEvent.SessionDestroyed evt) {
            if (evt.getSession() != session) {
                // skip other sessions
                return;
            }

            // After the session is destroyed, this reconnector handles no further events.
            engine.removeFixtServiceListener(listener);
        }

        public void onMessageReceived(ComEvent.MessageReceived evt) {
            // don't care
        }
    }

    /*
     * Code used to start another logon attempt after a timeout.
     */
    private class ReconnectTask extends TimerTask {
        /**
         * executionTime is an absolute time in milliseconds.
         */
        public ReconnectTask(long executionTime) {
            super(executionTime);
        }

        public void execute() {
            tryLogin();
        }
    }
}

/*
 * Logs one FIXT session in to a local port and prints what happens, as a hand-run check of the
 * library. main builds a Com, attaches a listener, creates and logs in a Session, then calls
 * Com.run repeatedly. Every callback on ComListenerImpl prints its event tagged with the session's
 * remote name, so the console shows the login, logout, disconnect and message traffic as it
 * occurs.
 */
package se.fennevik.fixt.engine.example;

import java.net.InetSocketAddress;
import java.util.EnumSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import se.fennevik.fast.scp.messages.Alert;
import se.fennevik.fix.messages.StandardHeader;
import se.fennevik.fixt.engine.Com;
import se.fennevik.fixt.engine.ComListener;
import se.fennevik.fixt.engine.DisconnectStatus;
import se.fennevik.fixt.engine.Session;
import se.fennevik.marketmodel.SessionLogoutStatus;

public class EngineTest {
    private static final Logger log = LoggerFactory.getLogger(EngineTest.class.getName());

    /**
     * Some convenience code to simplify testing of the library.
     */
    public static void main(String[] args) throws Exception {
        Com com = new Com(1024, 1000, true);
        // The listener is installed on com before the session is created and logged in.
        com.setListener(new ComListenerImpl());

        Session session = new Session(com, "ORG1-1", "NGM");
        session.setUserName("ORG1-1-1");
        session.setPassword("<password>");
        session.login(new InetSocketAddress("localhost", 20200), true);

        // The set passed to each run call holds only MSG_RECEIVED.
        Set<Com.ComEventType> exitEvents = EnumSet.of(Com.ComEventType.MSG_RECEIVED);

        // The loop always makes all 100 calls, whatever event type a call returns, and prints each
        // result.
        for (int i = 0; i < 100; i++) {
            System.out.println("Com.run #" + i);

            Com.ComEventType evt = com.run(100L, exitEvents);
            System.out.println("evt: " + evt);
        }

        // After the last run call the main thread waits ten seconds before main returns.
        Thread.sleep(10000);
    }

    private static class ComListenerImpl implements ComListener {
        public void onHandledMessageReceived(Session source, StandardHeader msg) {
            System.out.println("onHandledMessageReceived[" + source.getRemoteName() + "] msg=" + msg);
        }

        public void onMessageReceived(Session source, StandardHeader msg) {
            System.out.println("onMessageReceived[" + source.getRemoteName() + "] msg=" + msg);
        }

        public void onSessionLogin(Session source, boolean reset) {
            System.out.println("onSessionLogin[" + source.getRemoteName() + "] reset=" + reset);
        }

        public void onSessionDisconnect(Session source, DisconnectStatus reason) {
            System.out.println("onSessionDisconnect[" + source.getRemoteName() + "] reason=" + reason);
        }

        public void onSessionLogout(Session source, SessionLogoutStatus reason) {
            System.out.println("onSessionLogout[" + source.getRemoteName() + "] reason=" + reason);
        }

        public void onAlert(Session source, Alert alert) {
            System.out.println("onAlert[" + source.getRemoteName() + "] alert=" + alert);
        }
    }
}

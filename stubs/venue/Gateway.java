/*
 * Stand-in for the venue's FIXT gateway, which can't be had: a small acceptor built on the
 * engine's own FixtService, so that example.EngineTest and example.FastSocketTest have a peer.
 * It listens on localhost, ports 20200 and 20000 unless given as arguments, accepts the sessions
 * of ORG1-1-1 and AC#1 (local name NGM), and prints every event it gets.
 */
package venue;

import java.net.InetSocketAddress;

import se.fennevik.fixt.engine.Com;
import se.fennevik.fixt.engine.async.AsyncCallback;
import se.fennevik.fixt.engine.async.ComEvent;
import se.fennevik.fixt.engine.async.FixtService;
import se.fennevik.fixt.engine.async.FixtServiceListener;
import se.fennevik.fixt.engine.async.SessionConfig;

public class Gateway {

	public static void main(String[] args) throws Exception {
		FixtService service = new FixtService(new Com(1024, 1000, false));
		service.addFixtServiceListener(new Printer());
		service.registerSessionLookup();
		for (String remoteName : new String[] { "ORG1-1-1", "AC#1" }) {
			SessionConfig config = new SessionConfig();
			config.setLocalName("NGM");
			config.setRemoteName(remoteName);
			service.createSession(config, new AsyncCallback<ComEvent.SessionCreated, Exception>() {
				public void onSuccess(ComEvent.SessionCreated evt) {
				}

				public void onError(Exception error) {
					System.out.println("could not create session " + remoteName + ": " + error);
				}
			});
		}
		for (int i = 0; i < 2; i++) {
			int port = args.length > i ? Integer.parseInt(args[i]) : (i == 0 ? 20200 : 20000);
			service.openSocket(new InetSocketAddress("localhost", port));
			System.out.println("listening on localhost:" + port);
		}
		service.start();
		service.waitStopped();
	}

	private static class Printer implements FixtServiceListener {
		public void onSessionCreated(ComEvent.SessionCreated evt) {
			System.out.println("created " + evt.getSession());
		}

		public void onSessionLogin(ComEvent.SessionLogin evt) {
			System.out.println("login " + evt.getSession() + " reset=" + evt.isReset());
		}

		public void onMessageReceived(ComEvent.MessageReceived evt) {
			System.out.println("message " + evt.getSession() + " " + evt.getMessage());
		}

		public void onSessionLogout(ComEvent.SessionLogout evt) {
			System.out.println("logout " + evt.getSession() + " reason=" + evt.getReason());
		}

		public void onSessionDisconnect(ComEvent.SessionDisconnect evt) {
			System.out.println("disconnect " + evt.getSession() + " reason=" + evt.getReason());
		}

		public void onSessionDestroyed(ComEvent.SessionDestroyed evt) {
			System.out.println("destroyed " + evt.getSession());
		}
	}
}

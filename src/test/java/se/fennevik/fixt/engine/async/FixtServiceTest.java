/*
 * Runs two FixtService instances against each other on loopback, each on its own thread. A Side
 * wraps one service and puts every listener event and callback result as a string on a queue.
 * Tests check behaviour by calling await, which takes from that queue in order. Every Side goes
 * into the static sides list, and stopAll, run after each test and also by SessionReconnectorTest,
 * stops the services still running. The main test takes one session through create, a logout that
 * fails, login, send, logout, resume, disconnect and destroy, then through timer tasks and a stop.
 */
package se.fennevik.fixt.engine.async;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fixt.engine.Com;
import se.fennevik.fixt.engine.async.ComEvent.MessageReceived;
import se.fennevik.fixt.engine.async.ComEvent.SessionCreated;
import se.fennevik.fixt.engine.async.ComEvent.SessionDestroyed;
import se.fennevik.fixt.engine.async.ComEvent.SessionDisconnect;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogin;
import se.fennevik.fixt.engine.async.ComEvent.SessionLogout;

/** A FixtService on its own thread against a second FixtService that accepts on loopback. */
@Timeout(60)
class FixtServiceTest {

	/**
	 * The list is static so that stopAll can reach the Sides built by any test class; only stopAll
	 * empties it.
	 */
	static final List<Side> sides = new ArrayList<Side>();

	/** One service, recording its listener events and the callbacks it is given as strings. */
	static class Side implements FixtServiceListener {
		final FixtService service = new FixtService(new Com(1024, 200, false, null, null));
		final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		/**
		 * It is written by the callback and read by the test thread after await returns, so it
		 * must be volatile to be seen there.
		 */
		volatile SessionHandle handle;

		Side() {
			// The listener is added before start, so no event from the service can come before it.
			service.addFixtServiceListener(this);
			sides.add(this);
		}

		/** A started acceptor on the port, with a session for the initiator's user name INI-U. */
		static Side acceptor(int port) throws Exception {
			Side s = new Side();
			s.service.registerSessionLookup();
			s.service.start();
			s.service.openSocket(local(port));
			s.create("ACC", "INI-U", null);
			return s;
		}

		SessionHandle create(String local, String remote, String user) throws Exception {
			SessionConfig config = new SessionConfig();
			config.setLocalName(local);
			config.setRemoteName(remote);
			config.setUserName(user);
			service.createSession(config, cb());
			// Waiting for the creation callback means handle is set before it is returned. The
			// listener's "create" event must be queued after this callback, because the main test
			// awaits it afterwards.
			await("cb SESSION_CREATE");
			return handle;
		}

		<E extends ComEvent> AsyncCallback<E, Exception> cb() {
			return new AsyncCallback<E, Exception>() {
				public void onSuccess(E evt) {
					// Only a creation result sets the handle, so the results of later calls leave
					// it as it is.
					if (evt.toSessionCreated() != null)
						handle = evt.getSession();
					events.add("cb " + evt.getType());
				}

				public void onError(Exception error) {
					// A failed call is recorded by its message, as in "error Not connected".
					events.add("error " + error.getMessage());
				}
			};
		}

		/** Takes events until this one; fails after ten seconds, naming those it passed. */
		void await(String event) throws InterruptedException {
			List<String> passed = new ArrayList<String>();
			long end = System.currentTimeMillis() + 10000;
			String e;
			// Once the deadline has passed, the wait time is zero or less, so poll returns null at
			// once if the queue is empty and the loop ends in fail.
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (e.equals(event))
					return;
				// Events passed on the way are consumed and dropped, so a test must await its
				// events in the order they are queued.
				passed.add(e);
			}
			fail("no '" + event + "' after " + passed);
		}

		public void onSessionLogin(SessionLogin evt) { events.add("login " + evt.isReset()); }
		public void onSessionLogout(SessionLogout evt) { events.add("logout " + evt.getReason()); }
		public void onSessionDisconnect(SessionDisconnect evt) { events.add("disconnect " + evt.getReason()); }
		public void onSessionDestroyed(SessionDestroyed evt) { events.add("destroy"); }
		public void onSessionCreated(SessionCreated evt) { events.add("create"); }
		public void onMessageReceived(MessageReceived evt) {
			// A NewOrderSingle sent as number 2 is recorded as "received D 2".
			events.add("received " + evt.getMessage().getMsgType() + " " + evt.getMessage().getMsgSeqNum());
		}
	}

	static int freePort() throws Exception {
		// Port 0 makes the system pick an unused port. The socket is closed on return so that a
		// service can bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static InetSocketAddress local(int port) {
		return new InetSocketAddress("localhost", port);
	}

	@AfterEach
	void stop() throws Exception {
		stopAll();
	}

	/** Stops every service the test started. */
	static void stopAll() throws Exception {
		for (Side s : sides)
			if (s.service.isRunning()) {
				s.service.stop();
				// The wait makes sure the service thread has ended before the next test opens its
				// own services.
				s.service.waitStopped();
			}
		sides.clear();
	}

	@Test
	void aPrintedConfigHidesItsPassword() {
		SessionConfig config = new SessionConfig();
		config.setDefaultPassword("secret");
		// The config string is also the failure message, so a failure shows what was printed.
		assertFalse(config.toString().contains("secret"), config.toString());
	}

	@Test
	void runsSessionsThroughQueuedOperations() throws Exception {
		int port = freePort();
		Side acc = Side.acceptor(port);
		Side ini = new Side();
		// A listener before the recording one that throws on login.
		ini.service.removeFixtServiceListener(ini);
		ini.service.addFixtServiceListener(new FixtServiceAdapter() {
			public void onSessionLogin(SessionLogin evt) {
				throw new IllegalStateException("fails");
			}
		});
		ini.service.addFixtServiceListener(ini);
		ini.service.start();
		assertTrue(ini.service.isRunning());
		// A second start on a running service throws.
		assertThrows(IllegalStateException.class, ini.service::start);

		SessionHandle h = ini.create("INI", "ACC", "INI-U");
		ini.await("create");
		ini.service.logout(h, ini.cb());
		// Logging out a session that was never connected fails through onError.
		ini.await("error Not connected");
		ini.service.login(h, local(port), true, "pw", ini.cb());
		ini.await("login true");
		acc.await("login true");
		ini.service.sendMessage(h, new NewOrderSingle(), ini.cb());
		// The logon took number 1, so the order reaches the acceptor as 2.
		ini.await("cb MESSAGE_SENT");
		acc.await("received D 2");

		ini.service.logout(h, ini.cb());
		// A local logout gives a logout event with a null reason and then a LOGOUT disconnect,
		// while the acceptor sees a remote disconnect.
		ini.await("logout null");
		ini.await("disconnect LOGOUT");
		acc.await("disconnect REMOTE_DISCONNECT");
		// This login is a resume with no reset and no password, and it is reported as "login
		// false".
		ini.service.login(h, local(port), false, null, ini.cb());
		ini.await("login false");
		ini.service.disconnect(h, ini.cb());
		ini.await("disconnect LOCAL_DISCONNECT");
		acc.await("disconnect REMOTE_DISCONNECT");
		ini.service.destroySession(h, ini.cb());
		ini.await("cb SESSION_DESTROY");
		ini.await("destroy");

		// Two tasks due at the same time both run.
		long due = System.currentTimeMillis() + 20;
		for (int i = 0; i < 2; i++)
			ini.service.addTask(new TimerTask(due) {
				public void execute() {
					ini.events.add("task on " + Thread.currentThread().getName());
				}
			});
		ini.await("task on FixtEngine");
		ini.await("task on FixtEngine");
		ini.service.stop();
		ini.service.waitStopped();
		assertFalse(ini.service.isRunning());
		// Stopping a service that has already stopped throws, just as starting one twice does.
		assertThrows(IllegalStateException.class, ini.service::stop);
	}
}

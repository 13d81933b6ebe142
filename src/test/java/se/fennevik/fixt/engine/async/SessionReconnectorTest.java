package se.fennevik.fixt.engine.async;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.fennevik.fixt.engine.async.FixtServiceTest.freePort;
import static se.fennevik.fixt.engine.async.FixtServiceTest.local;

import java.net.SocketAddress;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import se.fennevik.fix.messages.NewOrderSingle;
import se.fennevik.fixt.engine.async.FixtServiceTest.Side;

/** A SessionReconnector on a FixtService against an accepting FixtService on loopback. */
@Timeout(60)
class SessionReconnectorTest {

	@AfterEach
	void stop() throws Exception {
		FixtServiceTest.stopAll();
	}

	/** A started service with the session INI, user INI-U, towards ACC. */
	static Side initiator() throws Exception {
		Side ini = new Side();
		ini.service.start();
		ini.create("INI", "ACC", "INI-U");
		return ini;
	}

	@Test
	void logsInAgainAfterLossAndResetsAfterRejection() throws Exception {
		int port = freePort();
		Side acc = Side.acceptor(port);
		Side ini = initiator();
		new SessionReconnector(ini.handle, List.<SocketAddress>of(local(port)), ini.service);
		ini.await("login true");

		long dropped = System.currentTimeMillis();
		acc.service.disconnect(acc.handle, acc.cb());
		ini.await("disconnect REMOTE_DISCONNECT");
		ini.await("login false");
		assertTrue(System.currentTimeMillis() - dropped >= 1000);

		// The acceptor's session is created anew, so the next resume logon is refused with 103.
		acc.service.destroySession(acc.handle, acc.cb());
		acc.create("ACC", "INI-U", null);
		ini.await("disconnect REMOTE_DISCONNECT");
		ini.await("logout ACCEPTOR_HAS_LOST_THE_SESSION_STATE");
		ini.await("login true");
	}

	@Test
	void movesOnToTheNextAddressWhenOneRefuses() throws Exception {
		int port = freePort();
		Side acc = Side.acceptor(port);
		Side ini = initiator();
		new SessionReconnector(ini.handle, List.<SocketAddress>of(local(freePort()), local(port)), ini.service);
		ini.await("disconnect CONNECTION_REFUSED");
		ini.await("login true");
		acc.await("login true");
	}

	@Test
	void keepsTryingAfterALoginThatCannotStart() throws Exception {
		int port = freePort();
		Side acc = Side.acceptor(port);
		Side ini = initiator();
		SessionHandle h = ini.handle;
		ini.service.login(h, local(port), true, null, ini.cb());
		ini.await("login true");
		// The session is still connected, so the reconnector's first login fails to start; the
		// message queued after it shows that it has run.
		new SessionReconnector(h, List.<SocketAddress>of(local(port)), ini.service);
		ini.service.sendMessage(h, new NewOrderSingle(), ini.cb());
		ini.await("cb MESSAGE_SENT");
		acc.service.disconnect(acc.handle, acc.cb());
		ini.await("disconnect REMOTE_DISCONNECT");
		ini.await("login false");
	}
}

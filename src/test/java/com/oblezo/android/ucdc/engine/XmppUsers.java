package com.oblezo.android.ucdc.engine;

import static org.junit.Assert.assertTrue;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;

/** The users the tests play against the app (alice): plain Smack clients on the local Prosody. */
final class XmppUsers {

	private static FileChannel lockFile;
	private static FileLock lock;

	private XmppUsers() {
	}

	/** One XMPP test class at a time on the machine: they share the users of the one server. */
	static void lock() throws Exception {
		lockFile = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "xmpp-tests.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		lock = lockFile.lock();
	}

	static void unlock() throws Exception {
		lock.release();
		lockFile.close();
	}

	/**
	 * Logs user in (password secret) as user@localhost/test-random (runs elsewhere on the same server
	 * use other resources), available.
	 */
	static XMPPConnection login(String user) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(user, "secret", "test-" + StringUtils.randomString(8));
		return conn;
	}

	/** Logs user in with an empty roster. */
	static XMPPConnection loginWithEmptyRoster(String user) throws Exception {
		XMPPConnection conn = login(user);
		Roster roster = conn.getRoster();
		for (RosterEntry entry : roster.getEntries()) {
			roster.removeEntry(entry);
		}
		return conn;
	}

	/** Waits up to 5 s for the condition. */
	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(what, condition.getAsBoolean());
	}
}

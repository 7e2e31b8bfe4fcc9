/*
 * Two checks of the project's own Presence and Roster classes against a live XMPP server. One
 * checks that an invisible presence sent to one user reaches them as a plain unavailable one,
 * carrying the sender's full address, with no error coming back. The other checks that
 * setGroupsToJid replaces a roster entry's groups as a whole set and keeps the entry's name. The
 * class-wide file lock makes other XMPP test classes on the machine wait, because they all log in
 * as the same server users.
 */
package com.oblezo.android.ucdc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.TreeSet;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The project's Presence and Roster (stubs/java) against Prosody. */
public class SmackReplacementsTest {

	@BeforeClass
	public static void lock() throws Exception {
		XmppUsers.lock();
	}

	@AfterClass
	public static void unlock() throws Exception {
		XmppUsers.unlock();
	}

	@Test
	public void invisibleGoesOnTheWireAsUnavailable() throws Exception {
		XMPPConnection bob = XmppUsers.login("bob");
		XMPPConnection carol = XmppUsers.login("carol");
		try {
			PacketCollector atCarol = carol.createPacketCollector(
					new AndFilter(new PacketTypeFilter(Presence.class), new FromContainsFilter("bob@localhost")));
			// Any error presence that comes back to bob is collected here, so the 300 ms wait
			// below can show that the server accepted the translated packet.
			PacketCollector errors = bob.createPacketCollector(
					p -> p instanceof Presence && ((Presence) p).getType() == Presence.Type.error);
			Presence invisible = new Presence(Presence.Type.invisible);
			invisible.setTo(carol.getUser());
			bob.sendPacket(invisible);
			// A null result after 5 s would fail on the cast-free getType call, so a missing
			// presence shows up as an error rather than a false pass.
			Presence seen = (Presence) atCarol.nextResult(5000);
			assertEquals(Presence.Type.unavailable, seen.getType());
			assertEquals(bob.getUser(), seen.getFrom());
			assertNull("no error back", errors.nextResult(300));
		} finally {
			bob.disconnect();
			carol.disconnect();
		}
	}

	@Test
	public void setGroupsToJidLeavesTheContactInExactlyTheseGroups() throws Exception {
		XMPPConnection bob = XmppUsers.login("bob");
		try {
			Roster roster = bob.getRoster();
			roster.createEntry("carol@localhost", "Carol", new String[] { "Work" });
			XmppUsers.await("entry", () -> roster.getEntry("carol@localhost") != null);
			RosterEntry entry = roster.getEntry("carol@localhost");

			roster.setGroupsToJid(entry, Arrays.asList("Family", "Friends"));
			// Once no entry is left in Work, the roster no longer reports that group at all, so
			// Work == null shows the old group was dropped and not just added to.
			XmppUsers.await("groups", () -> groups(roster.getEntry("carol@localhost")).equals("[Family, Friends]")
					&& roster.getGroup("Work") == null);
			assertEquals("Carol", roster.getEntry("carol@localhost").getName());

			// An empty list leaves the contact in no group; the entry is then removed so later
			// runs start with carol off bob's roster.
			roster.setGroupsToJid(entry, Arrays.<String>asList());
			XmppUsers.await("no group", () -> groups(roster.getEntry("carol@localhost")).equals("[]"));
			roster.removeEntry(entry);
		} finally {
			bob.disconnect();
		}
	}

	private static String groups(RosterEntry entry) {
		// A TreeSet sorts the names, so the string does not depend on server order: groups
		// {Friends, Family} give "[Family, Friends]".
		TreeSet<String> names = new TreeSet<String>();
		for (RosterGroup group : entry.getGroups()) {
			names.add(group.getName());
		}
		return names.toString();
	}
}

/*
 * Drives the program's XMPP side, logged in as alice, against a local server while plain Smack
 * clients play bob and carol. It covers login errors, roster and presence, chat with typing and
 * receipts, contact and subscription handling, group chat and vCard photos. setUp empties all
 * three users' rosters, then signs the program up with the CMS and loads its preferences and
 * database. Most tests then log in through login() or loginAsBobsFriend(); the latter first builds
 * a mutual subscription with a separate alice connection. All waiting is done by polling:
 * XmppUsers.await, eventually, and expect, which skips presences of other types. tearDown stops
 * the adapter and waits for its connection to close before bob and carol leave.
 */
package com.oblezo.android.ucdc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSPresence.ShowType;
import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.DBAdapter;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.contacts.SubscriptionContact;
import com.oblezo.android.ucdc.app.data.conversationType.SingleConversation;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.SRW;

import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.ChatStateManager;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The XMPP jobs of the program as alice (CMS code 123456) against Prosody, through XMPPAdapter,
 * its listeners and XMPPCallbackHandler; bob and carol are played by plain Smack clients.
 */
@RunWith(AppTestRunner.class)
public class XmppJobsTest {

	/**
	 * bob and carol are new connections for each test, opened in setUp and closed in tearDown.
	 */
	private Context app;
	private XMPPConnection bob;
	private XMPPConnection carol;

	/**
	 * The machine-wide file lock keeps other XMPP test classes off the shared server users until
	 * this class is done.
	 */
	@BeforeClass
	public static void lock() throws Exception {
		XmppUsers.lock();
	}

	@AfterClass
	public static void unlock() throws Exception {
		XmppUsers.unlock();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// alice's roster is cleared over a short-lived connection that is closed at once, leaving
		// the program to log in as alice itself.
		XmppUsers.loginWithEmptyRoster("alice").disconnect();
		bob = XmppUsers.loginWithEmptyRoster("bob");
		carol = XmppUsers.loginWithEmptyRoster("carol");
		BSService.initCms(app);
		CmsManager.getInstance().setUniqueUserIdentifier("unknown");
		// Signup with the CMS code is saved before Prefs.init, and the combined login result is
		// then set as the CLRW; the tests read and change the XMPP password through that CLRW.
		Prefs.saveSrw((SRW) CmsWrapper.signup("123456"));
		Prefs.init();
		Prefs.setClrw(new CLRW(CmsWrapper.combinedLogin()));
		DBAdapter.startDB();
	}

	@After
	public void tearDown() throws Exception {
		// The connection is taken before stop so the wait below can still check it afterwards; it
		// is null when the test never logged in, which the wait treats as closed.
		XMPPConnection app = XMPPAdapter.self.xmppConnection;
		XMPPAdapter.removeAllMucs();
		XMPPAdapter.stop(true);
		// the next test's data must not get this connection's last events
		XmppUsers.await("closed", () -> app == null || !app.isConnected());
		Thread.sleep(200);
		bob.disconnect();
		carol.disconnect();
	}

	/** As the service does on start and on network changes. */
	private void login() throws Exception {
		BSService.initXMPP();
		// Both the adapter's connection and the local user's own available presence are awaited,
		// so tests start only after the program has announced itself.
		XmppUsers.await("logged in", () -> XMPPAdapter.isConnected()
				&& UserInfo.getLocalUser().getPresence().getType() == Presence.Type.available);
	}

	/** alice and bob subscribed to each other, bob in alice's group Work, before alice logs in. */
	private void befriendBob() throws Exception {
		// A separate alice connection does the handshake in both directions: alice asks and bob
		// approves, then bob asks and alice approves. Both end with subscription type both, and
		// bob is in alice's group Work on the server.
		XMPPConnection alice = XmppUsers.login("alice");
		PacketCollector atAlice = from(alice, Presence.class, "bob@localhost");
		PacketCollector atBob = from(bob, Presence.class, "alice@localhost");
		alice.getRoster().createEntry("bob@localhost", "Bob", new String[] { "Work" });
		expect(atBob, Presence.Type.subscribe);
		answer(bob, "alice@localhost", Presence.Type.subscribed);
		bob.getRoster().createEntry("alice@localhost", "Alice", null);
		expect(atAlice, Presence.Type.subscribe);
		answer(alice, "bob@localhost", Presence.Type.subscribed);
		XmppUsers.await("both", () -> bob.getRoster().getEntry("alice@localhost") != null
				&& bob.getRoster().getEntry("alice@localhost").getType().toString().equals("both"));
		// alice's helper connection leaves before the program logs in, so the program gets this
		// roster from the server at login.
		alice.disconnect();
	}

	/** Logs in as a friend of bob's, once bob sees alice online. */
	private void loginAsBobsFriend() throws Exception {
		befriendBob();
		login();
		// Bob's view of alice going available shows that presence flows from the program to its
		// contacts before a test checks anything.
		XmppUsers.await("alice online", () -> bob.getRoster().getPresence("alice@localhost").isAvailable());
	}

	private static void answer(XMPPConnection from, String to, Presence.Type type) {
		Presence answer = new Presence(type);
		answer.setTo(to);
		from.sendPacket(answer);
	}

	/** Collects what conn gets from senders whose address contains from. */
	private static PacketCollector from(XMPPConnection conn, Class<? extends Packet> type, String from) {
		// FromContainsFilter matches on a substring, so "bob@localhost" also catches bob's full
		// addresses with a resource, and a room address catches every occupant of that room.
		return conn.createPacketCollector(new AndFilter(new PacketTypeFilter(type), new FromContainsFilter(from)));
	}

	/** The next presence of the type that the collector gets (within 5 s each). */
	private static Presence expect(PacketCollector collector, Presence.Type type) {
		Packet packet;
		// Packets of other types are dropped one by one, each with its own 5 s wait. The loop
		// stops at the first presence of the asked type, or at null after 5 s of silence, which
		// fails the assert below.
		while ((packet = collector.nextResult(5000)) != null && ((Presence) packet).getType() != type) {
			// skip
		}
		assertNotNull(type.toString(), packet);
		return (Presence) packet;
	}

	private static org.jivesoftware.smack.packet.Message nextMessage(PacketCollector collector) {
		org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) collector.nextResult(5000);
		assertNotNull("message", message);
		return message;
	}

	private static Message last(String conversation) {
		// The conversation is keyed by the local JID and a peer JID or room name; an empty one
		// yields null, so eventually keeps polling.
		java.util.List<Message> messages = MessageList.getInstance().getConversation(XMPPAdapter.getLocalJid(), conversation);
		return messages.isEmpty() ? null : messages.get(messages.size() - 1);
	}

	private static <T> T eventually(String what, Supplier<T> value) throws InterruptedException {
		// The supplier is called again after the wait, so the value returned is the one read then,
		// not the one that ended the wait.
		XmppUsers.await(what, () -> value.get() != null);
		return value.get();
	}

	@Test
	public void logsInAndShowsTheErrorForAWrongPassword() throws Exception {
		// The wrong password comes first. The error toast is posted to the main looper, so each
		// poll runs that looper before it reads the latest toast text.
		Prefs.getClrw().setXmppPassword("wrong");
		BSService.initXMPP();
		String expected = app.getString(R.string.xmpp_error_user_or_password);
		XmppUsers.await("toast", () -> {
			shadowOf(Looper.getMainLooper()).idle();
			return expected.equals(ShadowToast.getTextOfLatestToast());
		});
		assertFalse(XMPPAdapter.isConnected());

		// With the right password the same service start succeeds, and the local JID and the
		// server's MUC host are then known to the adapter.
		Prefs.getClrw().setXmppPassword("secret");
		login();
		assertEquals("alice@localhost", XMPPAdapter.getLocalJid());
		assertEquals("conference.localhost", XMPPAdapter.getMucHost());
	}

	@Test
	public void rosterComesWithItsContactsPresence() throws Exception {
		loginAsBobsFriend();
		Contact contact = ContactRoster.getInstance().getContact("bob@localhost");
		assertEquals("Bob", contact.getName());
		assertEquals(Arrays.asList("Work"), contact.getGroups());

		// An available presence with priority 5 and mode dnd must reach the program's contact as
		// ShowType.DND, together with its status text.
		bob.sendPacket(new Presence(Presence.Type.available, "in a meeting", 5, Presence.Mode.dnd));
		XmppUsers.await("dnd", () -> ContactRoster.getInstance().getContact("bob@localhost").getShowType() == ShowType.DND);
		assertEquals("in a meeting", ContactRoster.getInstance().getContact("bob@localhost").getStatusStr());
	}

	@Test
	public void myStatusReachesMyContacts() throws Exception {
		loginAsBobsFriend();
		ShowType[] shown = { ShowType.AWAY, ShowType.DND, ShowType.INVISIBLE, ShowType.AVAILABLE };
		// The expected mode for each entry of shown, in the same order. INVISIBLE and AVAILABLE
		// both show no mode, and they differ only in availability.
		Presence.Mode[] seen = { Presence.Mode.away, Presence.Mode.dnd, null, null };
		for (int i = 0; i < shown.length; i++) {
			UserInfo.getLocalUser().setStatus(shown[i], "status " + i);
			final int n = i;
			XmppUsers.await(shown[i].name(), () -> {
				Presence p = bob.getRoster().getPresence("alice@localhost");
				// A step passes when bob sees the expected mode and alice is unavailable exactly
				// for INVISIBLE. For example, at i = 2 bob must see mode null and isAvailable()
				// false.
				return p.getMode() == seen[n] && (shown[n] == ShowType.INVISIBLE) != p.isAvailable();
			});
		}
	}

	@Test
	public void chatsWithTypingAndReceipts() throws Exception {
		loginAsBobsFriend();
		// The collector exists before the program sends, so no message from alice can be missed.
		PacketCollector atBob = from(bob, org.jivesoftware.smack.packet.Message.class, "alice@localhost");
		Chat chat = bob.getChatManager().createChat("alice@localhost", null);
		// A composing chat state from bob must set the typing flag for bob in the program's
		// contacts table.
		ChatStateManager.getInstance(bob).setCurrentState(ChatState.composing, chat);
		XmppUsers.await("typing", () -> ContactsTable.isContactTyping("bob@localhost", XMPPAdapter.getLocalJid()));
		chat.sendMessage("hello alice");
		assertEquals("hello alice", eventually("received", () -> last("bob@localhost")).getBody());

		Contact contact = ContactRoster.getInstance().getContact("bob@localhost");
		assertTrue(new SingleConversation(contact).sendMessage("hi bob"));
		// The stored message's id is the packet id on the wire. The loop skips other messages from
		// alice, such as chat states, until it finds that one.
		String id = last("bob@localhost").getId();
		org.jivesoftware.smack.packet.Message got;
		do {
			got = nextMessage(atBob);
		} while (!id.equals(got.getPacketID()));
		assertEquals("hi bob", got.getBody());
		// The message stays marked not received until a receipt for its id comes back.
		assertFalse(last("bob@localhost").isRecived());
		org.jivesoftware.smack.packet.Message receipt = new org.jivesoftware.smack.packet.Message(got.getFrom(),
				org.jivesoftware.smack.packet.Message.Type.chat);
		// The receipt is a chat message back to alice carrying a VerifyMessageExtension with the
		// id of the message bob got.
		VerifyMessageExtension received = new VerifyMessageExtension(false);
		received.setId(got.getPacketID());
		receipt.addExtension(received);
		bob.sendPacket(receipt);
		XmppUsers.await("receipt", () -> last("bob@localhost").isRecived());
	}

	@Test
	public void managesContactsAndSubscriptions() throws Exception {
		login();
		PacketCollector atCarol = from(carol, Presence.class, "alice@localhost");
		// addUser must send carol a subscribe request; her approval then makes the contact appear
		// in the program's roster.
		assertTrue(XMPPAdapter.addUser("carol@localhost", "Carol"));
		expect(atCarol, Presence.Type.subscribe);
		answer(carol, "alice@localhost", Presence.Type.subscribed);
		eventually("added", () -> ContactRoster.getInstance().getContact("carol@localhost"));

		XMPPAdapter.updateUser("carol@localhost", "Caroline");
		XmppUsers.await("renamed", () -> "Caroline".equals(ContactRoster.getInstance().getContact("carol@localhost").getName()));
		// Groups are set through the adapter's own roster, and the program's contact must reflect
		// the change.
		XMPPAdapter.getRoster().setGroupsToJid(XMPPAdapter.getRoster().getEntry("carol@localhost"), Arrays.asList("Friends"));
		XmppUsers.await("grouped", () -> ContactRoster.getInstance().getContact("carol@localhost").getGroups().equals(Arrays.asList("Friends")));
		// carol withdraws her approval, alice asks again: carol stays in her group on the server
		answer(carol, "alice@localhost", Presence.Type.unsubscribed);
		// After carol's unsubscribed, alice's side of the subscription is none while the entry
		// itself stays on the roster.
		XmppUsers.await("withdrawn", () -> XMPPAdapter.getRoster().getEntry("carol@localhost").getType() == RosterPacket.ItemType.none);
		assertTrue(XMPPAdapter.addUser("carol@localhost", "Caroline"));
		expect(atCarol, Presence.Type.subscribe);
		// A fresh alice connection reads the roster straight from the server, to show that asking
		// again kept carol in Friends.
		XMPPConnection again = XmppUsers.login("alice");
		assertEquals(Arrays.asList("Friends"), again.getRoster().getEntry("carol@localhost").getGroups().stream().map(g -> g.getName()).collect(Collectors.toList()));
		again.disconnect();
		assertEquals(Arrays.asList("Friends"), ContactRoster.getInstance().getContact("carol@localhost").getGroups());
		assertTrue(XMPPAdapter.unsubscribeContact("carol@localhost"));
		assertTrue(XMPPAdapter.removeUser("carol@localhost"));
		XmppUsers.await("removed", () -> ContactRoster.getInstance().getContact("carol@localhost") == null);

		// requests from unknown users wait in the subscription list
		answer(bob, "alice@localhost", Presence.Type.subscribe);
		answer(carol, "alice@localhost", Presence.Type.subscribe);
		XmppUsers.await("requests", () -> ContactRoster.getInstance().getSubscriptionList().size() == 2);
		PacketCollector atBob = from(bob, Presence.class, "alice@localhost");
		atCarol = from(carol, Presence.class, "alice@localhost");
		for (SubscriptionContact request : ContactRoster.getInstance().getSubscriptionList()) {
			// bob's request is accepted and carol's denied; the expects below show that accepting
			// sends subscribed and then a subscribe back, while denying sends unsubscribed.
			XMPPAdapter.enableSubscription(request.getPresence(), request.getJid().equals("bob@localhost"));
		}
		expect(atBob, Presence.Type.subscribed);
		expect(atBob, Presence.Type.subscribe);
		expect(atCarol, Presence.Type.unsubscribed);
	}

	@Test
	public void groupChat() throws Exception {
		login();
		// rooms of their own: other runs on the same server may use the same users
		String teamName = "team" + System.nanoTime() % 100000;
		String bobsName = "bobs" + System.nanoTime() % 100000;
		// createChatRoom returns a room that alice has already joined.
		MultiUserChat muc = XMPPAdapter.createChatRoom(teamName);
		assertTrue(muc.isJoined());
		// The invitation comes from the room's address, so filtering on the room catches it at
		// bob.
		PacketCollector invitations = from(bob, org.jivesoftware.smack.packet.Message.class, teamName + "@conference.localhost");
		XMPPAdapter.inviteFriend(teamName, "bob@localhost", "Please join");
		String room = nextMessage(invitations).getFrom();
		assertEquals(teamName + "@conference.localhost", room);
		MultiUserChat bobInTeam = new MultiUserChat(bob, room);
		// This matches bob's own occupant presence in the room, whose nickname is bob@localhost,
		// so the kick shows up as unavailable.
		PacketCollector bobsPresence = from(bob, Presence.class, teamName + "@conference.localhost/bob@localhost");
		bobInTeam.join("bob@localhost");
		Conference team = eventually("conference", () -> ConferenceList.getInstance().getConference(teamName));
		eventually("participant", () -> team.getParticipantByJid("bob@localhost"));
		bobInTeam.sendMessage("hi team");
		assertEquals("hi team", eventually("room message", () -> last(teamName)).getBody());

		// A kick must reach bob as an unavailable presence and drop him from the program's
		// participant list.
		assertTrue(XMPPAdapter.kickUserFromGroupChat(teamName, "bob@localhost"));
		expect(bobsPresence, Presence.Type.unavailable);
		XmppUsers.await("gone", () -> team.getParticipantByJid("bob@localhost") == null);

		// invited by bob: the program joins, then leaves
		MultiUserChat bobs = new MultiUserChat(bob, bobsName + "@conference.localhost");
		bobs.join("bob@localhost");
		// Submitting an empty form accepts the default room configuration, so the new room opens
		// before alice is invited.
		bobs.sendConfigurationForm(new Form(Form.TYPE_SUBMIT));
		bobs.invite("alice@localhost", "come");
		// On bob's invitation the program joins the room by itself; no call from the test makes it
		// do so.
		XmppUsers.await("joined", () -> ConferenceList.getInstance().getConference(bobsName) != null
				&& ConferenceList.getInstance().getConference(bobsName).isJoind());
		assertTrue(occupants(bobs).contains("alice@localhost"));
		// removeMuc must make the program leave, and bob's occupant list then stops listing alice.
		XMPPAdapter.removeMuc(bobsName);
		XmppUsers.await("left", () -> !occupants(bobs).contains("alice@localhost"));
	}

	private static String occupants(MultiUserChat muc) {
		// Occupant addresses are joined with spaces, and the callers test for alice@localhost as a
		// substring of them.
		StringBuilder all = new StringBuilder();
		for (Iterator<String> it = muc.getOccupants(); it.hasNext();) {
			all.append(it.next()).append(' ');
		}
		return all.toString();
	}

	@Test
	public void loadsAContactsPhotoFromItsVCard() throws Exception {
		// bob's vCard with a photo is saved before alice logs in. downloadVcard must fetch it, and
		// the avatar must come back byte for byte.
		VCard card = new VCard();
		card.setFirstName("Bob");
		byte[] photo = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
		card.setAvatar(photo);
		card.save(bob);
		loginAsBobsFriend();
		Contact contact = ContactRoster.getInstance().getContact("bob@localhost");
		assertTrue(contact.downloadVcard());
		assertArrayEquals(photo, contact.getAvatar());
	}
}

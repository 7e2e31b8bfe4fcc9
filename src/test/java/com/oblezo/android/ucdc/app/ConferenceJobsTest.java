/*
 * Checks group chats and a chat outside the roster with the program logged in, using extra
 * accounts from ContactJobsTest.login. A room is created with a contact picked from the roster;
 * that contact receives the invitation, joins, and is removed from the participants screen, and a
 * JID typed by hand gets a chat message. The SIP peers lock and the XMPP lock are held for the
 * whole class and released in the reverse order. Around each test, screens are tracked and
 * destroyed, and rosters are forgotten both before the login and after the exit.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConferenceActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.activities.chat.MucParticipantsActivity;
import com.oblezo.android.ucdc.app.activities.chat.NotInListConversationActivity;
import com.oblezo.android.ucdc.app.activities.chat.PeekParticipantsActivity;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.miniphone.SipPeers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Group chats and a chat outside the roster (logged in as alice): create and invite, participants and kick. */
@RunWith(AppTestRunner.class)
public class ConferenceJobsTest {

	/** The program registers 1001 with kamailio: one SIP test class at a time on the machine. */
	@BeforeClass
	public static void lockPeers() throws Exception {
		SipPeers.lock();
		ContactJobsTest.lockXmpp();
	}

	@AfterClass
	public static void unlockPeers() throws Exception {
		ContactJobsTest.unlockXmpp();
		SipPeers.unlock();
	}

	private final List<XMPPConnection> users = new ArrayList<>();
	private final List<Activity> screens = new ArrayList<>();

	@Before
	public void loggedIn() throws Exception {
		Host.reset();
		// Tracking starts before anything opens a screen, so logOut can destroy every screen the
		// test created.
		ContactJobsTest.track(screens);
		StartJobsTest.exit();
		ContactJobsTest.forgetAll();
		StartJobsTest.logIn();
		assertTrue(Host.waitFor(XMPPAdapter::isConnected, 60000));
	}

	/** Leaves the rosters as found (the rooms end when their last occupant leaves). */
	@After
	public void logOut() throws Exception {
		// Screens are destroyed before the exit, and the extra connections are closed last, after
		// the rosters are forgotten.
		ContactJobsTest.destroy(screens);
		StartJobsTest.exit();
		ContactJobsTest.forgetAll();
		for (XMPPConnection user : users) {
			user.disconnect();
		}
	}

	private XMPPConnection user(String name) throws Exception {
		XMPPConnection conn = ContactJobsTest.login(name);
		users.add(conn);
		return conn;
	}

	@Test
	public void createdRoomInvitesThePickedContactWhoIsThenKicked() throws Exception {
		XMPPConnection carol = user("carol");
		// The queue listens for carol's subscribe requests before the entry is created, so the
		// request cannot be missed.
		LinkedBlockingQueue<Presence> asked = ContactJobsTest.presences(carol, Presence.Type.subscribe);
		// A separate alice connection adds carol; once carol answers subscribed, the program's
		// roster gains her too.
		user("alice").getRoster().createEntry("carol@localhost", "Carol", null);
		// Not asserted: the contact check below is the one that fails if the exchange stalls.
		Host.waitFor(() -> !asked.isEmpty(), 10000);
		ContactJobsTest.answer(carol, "alice@localhost", Presence.Type.subscribed);
		assertTrue(Host.waitFor(() -> ContactRoster.getInstance().getContact("carol@localhost") != null, 10000));
		LinkedBlockingQueue<String> invited = new LinkedBlockingQueue<>();
		// Registered before the room is created, so carol's invitation is captured.
		MultiUserChat.addInvitationListener(carol, new InvitationListener() {
			@Override
			public void invitationReceived(Connection conn, String room, String inviter, String reason, String password,
					Message message) {
				invited.add(room);
			}
		});

		Activity conference = Robolectric.buildActivity(ConferenceActivity.class).setup().get();
		Host.type(conference, R.id.conference_layout_name, "team");
		Activity peek = Host.press(conference, R.id.conference_layout_add);
		assertEquals(PeekParticipantsActivity.class, peek.getClass());
		ListView contacts = (ListView) peek.findViewById(R.id.participants_listview);
		// Row 0 is built from the adapter and must be Carol; ticking its box picks her.
		View row = contacts.getAdapter().getView(0, null, contacts);
		assertEquals("Carol", ((TextView) row.findViewById(R.id.participants_contact_name)).getText().toString());
		row.findViewById(R.id.participants_CheckBox).performClick();
		conference = Host.press(peek, R.id.participants_button_add);
		assertEquals(ConferenceActivity.class, conference.getClass());
		assertEquals("team", ((TextView) conference.findViewById(R.id.conference_tv_name)).getText().toString());
		// Back on the conference screen, the name and the one picked participant are shown.
		assertEquals(1, ((ListView) conference.findViewById(R.id.ListView_conference)).getAdapter().getCount());

		Activity chat = Host.press(conference, R.id.conference_button_create);
		assertEquals(ConversationActivity.class, chat.getClass());
		Host.waitFor(() -> !invited.isEmpty(), 10000);
		String room = invited.poll(1, TimeUnit.SECONDS);
		// The room JID is the typed name at the conference service of localhost.
		assertEquals("team@conference.localhost", room);

		MultiUserChat carolInRoom = new MultiUserChat(carol, room);
		LinkedBlockingQueue<Presence> left = new LinkedBlockingQueue<>();
		// Only the unavailable presence from carol's own occupant JID, room/carol, counts, which
		// is her leaving the room; the listener is added before she joins.
		carol.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				if (((Presence) packet).getType() == Presence.Type.unavailable && packet.getFrom().equals(room + "/carol")) {
					left.add((Presence) packet);
				}
			}
		}, new PacketTypeFilter(Presence.class));
		carolInRoom.join("carol");
		// Menu item 6 of the chat screen is expected to open the participants screen.
		shadowOf(chat).clickMenuItem(6);
		Activity participants = Host.follow(chat);
		assertEquals(MucParticipantsActivity.class, participants.getClass());
		ListView occupants = (ListView) participants.findViewById(R.id.participants_listview);
		// The adapter may still be null while occupants load; carol is expected as the only
		// occupant listed.
		assertTrue(Host.waitFor(() -> occupants.getAdapter() != null && occupants.getAdapter().getCount() == 1, 10000));

		// The context menu is built by hand from the row, so its first item can be selected
		// directly, as a long press would.
		ContextMenuBuilder menu = new ContextMenuBuilder(participants);
		occupants.getAdapter().getView(0, null, occupants).createContextMenu(menu);
		MenuItem remove = menu.getItem(0);
		assertEquals(participants.getString(R.string.remove_participant), remove.getTitle().toString());
		participants.onContextItemSelected(remove);
		// The removal must reach carol as her leaving presence, and then the list must empty.
		assertTrue("carol is out of the room", Host.waitFor(() -> !left.isEmpty(), 10000));
		assertTrue(Host.waitFor(() -> occupants.getAdapter().getCount() == 0, 10000));
	}

	@Test
	public void chatWithAJidNotInTheRosterSendsToIt() throws Exception {
		XMPPConnection carol = user("carol");
		LinkedBlockingQueue<String> carolGets = new LinkedBlockingQueue<>();
		carol.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				carolGets.add(((Message) packet).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity list = Host.press(home, R.id.home_layout_chat);
		// Menu item 7 of the conversations list is expected to open the screen for a JID outside
		// the roster.
		shadowOf(list).clickMenuItem(7);
		Activity notInList = Host.follow(list);
		assertEquals(NotInListConversationActivity.class, notInList.getClass());
		Host.type(notInList, R.id.not_in_list_jid_layout, "carol@localhost");
		Activity chat = Host.press(notInList, R.id.not_in_list_btn_chat);
		assertEquals(ConversationActivity.class, chat.getClass());
		// The typed JID becomes the selected conversation, to which the chat screen sends.
		assertEquals("carol@localhost", ConversationTypeList.getInstance().getSelectedConversation().getId());
		((TextView) chat.findViewById(R.id.conversation_message_et)).setText("hello stranger");
		chat.findViewById(R.id.conversation_send_btn).performClick();
		Host.waitFor(() -> !carolGets.isEmpty(), 10000);
		assertEquals("hello stranger", carolGets.poll(1, TimeUnit.SECONDS));
	}
}

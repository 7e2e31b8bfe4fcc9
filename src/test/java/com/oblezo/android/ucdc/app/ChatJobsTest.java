/*
 * Checks chat as seen in the program while other accounts talk to it over a local XMPP server:
 * Home's unread badge, the newest-first conversations list, sending from the chat screen, and the
 * participant list a Conference keeps. Each test logs the program in and waits for its XMPP
 * connection; the accounts opened through user are kept in users and disconnected after the test,
 * before the program exits.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationsListActivity;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.miniphone.SipPeersLock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Home's badges, the conversations list and chat, and the participants of group chats (logged in as alice). */
@RunWith(AppTestRunner.class)
public class ChatJobsTest extends SipPeersLock {

	/**
	 * Every extra account connection a test opens, so logOut can disconnect them all.
	 */
	private final List<XMPPConnection> users = new ArrayList<>();

	@Before
	public void loggedIn() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		StartJobsTest.logIn();
		assertTrue(Host.waitFor(XMPPAdapter::isConnected, 60000));
	}

	@After
	public void logOut() throws Exception {
		for (XMPPConnection user : users) {
			user.disconnect();
		}
		StartJobsTest.exit();
	}

	private XMPPConnection user(String name) throws Exception {
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		conn.login(name, "secret", "app-jobs");
		users.add(conn);
		return conn;
	}

	private static void send(XMPPConnection from, String body) {
		// Every message goes to alice@localhost, the account the program is logged in as.
		Message message = new Message("alice@localhost", Message.Type.chat);
		message.setBody(body);
		from.sendPacket(message);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void homeCountsUnreadMessagesUntilTheChatIsOpened() throws Exception {
		XMPPConnection bob = user("bob");
		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Counted before sending, since messages left unread by earlier tests may remain; the
		// badge must then show before + 2.
		long before = ConversationsTable.getAllUnreadMessages(XMPPAdapter.getLocalJid());
		send(bob, "hi");
		send(bob, "are you there?");
		assertTrue(Host.waitFor(() -> text(home, R.id.home_TextView_chat).equals(String.valueOf(before + 2)), 10000));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_alart_chat_layout).getVisibility());

		Activity list = Host.press(home, R.id.home_layout_chat);
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.conversation_ListView);
		// The row for the first child of the first group is built from the adapter and clicked,
		// and its conversation is checked to be bob's.
		View row = groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups);
		assertEquals("bob@localhost", ((ConversationType) groups.getExpandableListAdapter().getChild(0, 0)).getId());
		row.performClick();
		Activity chat = Host.follow(list);
		assertEquals(ConversationActivity.class, chat.getClass());
		// Opening the chat marks bob's two messages read, so the total falls back to before.
		assertEquals(before, ConversationsTable.getAllUnreadMessages(XMPPAdapter.getLocalJid()));

		Activity homeAgain = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A fresh Home shows the chat alert only if other unread messages were there before the
		// test.
		assertEquals(before == 0 ? View.GONE : View.VISIBLE, homeAgain.findViewById(R.id.home_alart_chat_layout).getVisibility());
	}

	@Test
	public void newestConversationComesFirstAndTheChatSendsToIt() throws Exception {
		XMPPConnection bob = user("bob");
		XMPPConnection carol = user("carol");
		LinkedBlockingQueue<String> carolGets = new LinkedBlockingQueue<>();
		carol.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				carolGets.add(((Message) packet).getBody());
			}
		}, new MessageTypeFilter(Message.Type.chat));
		send(bob, "first");
		// The pause makes carol's message the later one, so her conversation must come first.
		Thread.sleep(20);
		send(carol, "second");
		String local = XMPPAdapter.getLocalJid();
		assertTrue(Host.waitFor(() -> ConversationsTable.getConversations(local).size() == 2
				&& ConversationsTable.getConversations(local).get(0).getId().equals("carol@localhost"), 10000));
		assertEquals("bob@localhost", ConversationsTable.getConversations(local).get(1).getId());

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity list = Host.press(home, R.id.home_layout_chat);
		assertEquals(ConversationsListActivity.class, list.getClass());
		ExpandableListView groups = (ExpandableListView) list.findViewById(R.id.conversation_ListView);
		groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups).performClick();
		Activity chat = Host.follow(list);
		assertEquals(ConversationActivity.class, chat.getClass());
		assertEquals("carol@localhost", ConversationTypeList.getInstance().getSelectedConversation().getId());
		((TextView) chat.findViewById(R.id.conversation_message_et)).setText("hello carol");
		chat.findViewById(R.id.conversation_send_btn).performClick();
		// The wait is not asserted; if nothing arrives, poll returns null after 1 s and the
		// equality check fails instead.
		Host.waitFor(() -> !carolGets.isEmpty(), 10000);
		assertEquals("hello carol", carolGets.poll(1, TimeUnit.SECONDS));
		// The conversation at the top, carol's, has no unread messages after the reply was sent
		// from it.
		assertEquals(0L, (long) ConversationsTable.getConversations(local).get(0).getUnreadMessages());
	}

	@Test
	public void groupChatParticipantsAreKeptPerRoom() {
		// Runs without the server: participants are kept per room and keyed by JID.
		Conference room = new Conference("Team");
		room.addParticipant(new Contact("bob@localhost", "Bob"), null);
		room.addParticipant(new Contact("carol@localhost", "Carol"), null);
		// A participant of another room must not show in this room's list.
		new Conference("other").addParticipant(new Contact("dave@localhost", "Dave"), null);
		assertEquals(2, room.getParticipantsList("").size());
		assertEquals("carol@localhost", room.getParticipantsList("car").get(0).getJID());
		assertEquals("Carol", room.getParticipantByJid("carol@localhost").getName());

		// Adding a known JID again replaces its entry, so the count stays 2 and the new nickname
		// finds it.
		room.addParticipant(new Contact("bob@localhost", "Robert"), null);
		assertEquals(2, room.getParticipantsList("").size());
		assertEquals("bob@localhost", room.getParticipantByNickName("Robert").getJID());

		room.removeParticpant("bob@localhost");
		assertNull(room.getParticipantByJid("bob@localhost"));
		assertEquals(1, room.getParticipantsList("").size());
	}
}

package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.MyProfileDetailsActivity;
import com.oblezo.android.ucdc.app.activities.MyStatusActivity;
import com.oblezo.android.ucdc.app.activities.NotificationsActivity;
import com.oblezo.android.ucdc.app.activities.contacts.AddContactActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactDetailsActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactGroupActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactListActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactSearchActivity;
import com.oblezo.android.ucdc.app.activities.contacts.NewGroupActivity;
import com.oblezo.android.ucdc.app.activities.contacts.SubscriptionsActivity;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.miniphone.SipPeers;

import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The roster screens (logged in as alice): add, list, search, details, groups, subscriptions. */
@RunWith(AppTestRunner.class)
public class ContactJobsTest {

	/** The program registers 1001 with kamailio: one SIP test class at a time on the machine. */
	@BeforeClass
	public static void lockPeers() throws Exception {
		// Released in the reverse order in unlockPeers, so the two locks are held as one nested
		// pair for the whole class.
		SipPeers.lock();
		lockXmpp();
	}

	@AfterClass
	public static void unlockPeers() throws Exception {
		unlockXmpp();
		SipPeers.unlock();
	}

	/**
	 * Set by lockXmpp and kept open until unlockXmpp; it is null before lockXmpp runs, so
	 * unlockXmpp must not be called first.
	 */
	private static FileLock xmppLock;

	/** The machine lock the XMPP engine tests take: they use the same users of the one Prosody. */
	static void lockXmpp() throws Exception {
		// FileChannel.lock blocks while another process holds the lock on this file, so test
		// classes on the machine run one after another; CREATE makes the file on first use, and
		// WRITE is needed because an exclusive lock requires a writable channel.
		xmppLock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "xmpp-tests.lock"),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
	}

	static void unlockXmpp() throws Exception {
		// Closing the channel also releases the lock taken on it.
		xmppLock.channel().close();
	}

	/**
	 * Helper connections opened through user during one test, each disconnected in logOut.
	 */
	private final List<XMPPConnection> users = new ArrayList<>();
	/**
	 * Screens created and not yet destroyed, kept current by the callbacks that track registers.
	 */
	private final List<Activity> screens = new ArrayList<>();

	@Before
	public void loggedIn() throws Exception {
		Host.reset();
		// Registered before anything can start a screen, so every activity of the test lands in
		// screens for destroy.
		track(screens);
		// The program exits before the rosters are emptied and logs in after, so it starts every
		// test from an empty roster whatever an earlier test left.
		StartJobsTest.exit();
		forgetAll();
		StartJobsTest.logIn();
		// Setup fails unless the program's XMPP connection is up within 60000 ms.
		assertTrue(Host.waitFor(XMPPAdapter::isConnected, 60000));
	}

	@After
	public void logOut() throws Exception {
		// Screens go first, so their listeners are gone before the program exits and the rosters
		// change.
		destroy(screens);
		StartJobsTest.exit();
		forgetAll();
		// Connections made in forgetAll are closed there; only those from user are left to close
		// here.
		for (XMPPConnection user : users) {
			user.disconnect();
		}
	}

	/** Empties the rosters of alice, bob and carol (as the tests find them and leave them). */
	static void forgetAll() throws Exception {
		for (String name : new String[] {"alice", "bob", "carol"}) {
			// A fresh connection for each user, closed once its entries are removed; for alice it
			// sends no presence, as login decides.
			XMPPConnection conn = login(name);
			Roster roster = conn.getRoster();
			for (RosterEntry entry : roster.getEntries()) {
				// Each removal is sent to the server, so the change outlasts this short
				// connection.
				roster.removeEntry(entry);
			}
			conn.disconnect();
		}
	}

	/** Keeps the screens the test creates. */
	static void track(List<Activity> screens) {
		// The callbacks go on the Robolectric application, so they see every activity it creates,
		// including screens the program starts itself.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle state) {
				screens.add(activity);
			}
			public void onActivityStarted(Activity activity) {
			}
			public void onActivityResumed(Activity activity) {
			}
			public void onActivityPaused(Activity activity) {
			}
			public void onActivityStopped(Activity activity) {
			}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {
			}
			public void onActivityDestroyed(Activity activity) {
				// Removed on destroy, so a screen already destroyed during the test is not
				// destroyed a second time by destroy.
				screens.remove(activity);
			}
		});
	}

	/**
	 * Destroys the screens left (as the system does with finished ones), so that no listener they
	 * registered on the program's singletons acts in a later test.
	 */
	static void destroy(List<Activity> screens) {
		// Iterates over a copy: callActivityOnDestroy reaches onActivityDestroyed, which removes
		// the screen from the list and would break iteration over the original.
		for (Activity activity : new ArrayList<>(screens)) {
			InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
		}
	}

	static XMPPConnection login(String name) throws Exception {
		// Plain TCP to port 5222 with service name localhost; security mode disabled means no TLS
		// is negotiated.
		ConnectionConfiguration config = new ConnectionConfiguration("127.0.0.1", 5222, "localhost");
		config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		// Alice's second resource only reads her roster: the program takes the presence of her other resources.
		config.setSendPresence(!name.equals("alice"));
		XMPPConnection conn = new XMPPConnection(config);
		conn.connect();
		// Every test user logs in with the same password; the random six-character suffix gives
		// each connection its own resource, so several sessions of one user can be online at once.
		conn.login(name, "secret", "app-jobs-" + StringUtils.randomString(6));
		return conn;
	}

	private XMPPConnection user(String name) throws Exception {
		// Manual mode is a static default set before login, so this roster does not answer
		// subscribe requests by itself and they reach the presences queues; it also holds for
		// connections opened later.
		Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);
		XMPPConnection conn = login(name);
		users.add(conn);
		return conn;
	}

	/** The presence packets of a type the user gets. */
	static LinkedBlockingQueue<Presence> presences(XMPPConnection user, Presence.Type type) {
		// Only packets that arrive after the listener is added are queued, so callers create the
		// queue before the action that should produce them.
		LinkedBlockingQueue<Presence> got = new LinkedBlockingQueue<>();
		user.addPacketListener(new PacketListener() {
			@Override
			public void processPacket(Packet packet) {
				// The cast holds because the PacketTypeFilter passes only Presence packets;
				// presences of other types are dropped.
				if (((Presence) packet).getType() == type) {
					got.add((Presence) packet);
				}
			}
		}, new PacketTypeFilter(Presence.class));
		return got;
	}

	/**
	 * For example, answer(bob, "alice@localhost", subscribed) grants alice's request from bob's
	 * account.
	 */
	static void answer(XMPPConnection user, String to, Presence.Type type) {
		Presence presence = new Presence(type);
		presence.setTo(to);
		user.sendPacket(presence);
	}

	private static String name(ExpandableListView list, int group, int child) {
		// Builds a fresh child row from the adapter with no view to reuse, so it reads the
		// adapter's data rather than a row on screen.
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return ((TextView) row.findViewById(R.id.contacts_list_textview_name)).getText().toString();
	}

	private static String title(ExpandableListView list, int group) {
		// The same for a group header, requested as expanded.
		View row = list.getExpandableListAdapter().getGroupView(group, true, null, list);
		return ((TextView) row.findViewById(R.id.contacc_list_group_cell_tv)).getText().toString();
	}

	@Test
	public void addedContactIsAskedAndListedByAvailabilityAndByGroups() throws Exception {
		XMPPConnection bob = user("bob");
		// The queue is set before the add, since the subscribe request is only caught once
		// something listens for it.
		LinkedBlockingQueue<Presence> asked = presences(bob, Presence.Type.subscribe);
		Activity add = Robolectric.buildActivity(AddContactActivity.class).setup().get();
		// Text with a space is typed first, and the test expects the JID text view to stay empty
		// before a valid bare JID is entered.
		Host.type(add, R.id.add_contact_jid_layout, "bob smith");
		assertEquals("", ((TextView) add.findViewById(R.id.add_contact_jid_tv)).getText().toString());
		Host.type(add, R.id.add_contact_jid_layout, "bob@localhost");
		Host.type(add, R.id.add_contact_nickname_layout, "Bobby");
		add.findViewById(R.id.add_contact_add_btn).performClick();
		// The wait's result is not checked; if nothing came, poll returns null after one second
		// and the next line fails.
		Host.waitFor(() -> !asked.isEmpty(), 10000);
		// The request must come from alice's account, compared as a bare JID through getShortJid.
		assertEquals("alice@localhost", XMPPAdapter.getShortJid(asked.poll(1, TimeUnit.SECONDS).getFrom()));
		answer(bob, "alice@localhost", Presence.Type.subscribed);
		// Bob's helper connection sends presence, so once subscribed the program should list him
		// as available; both conditions are read from its ContactRoster.
		assertTrue(Host.waitFor(() -> ContactRoster.getInstance().getContact("bob@localhost") != null
				&& ContactRoster.getInstance().getContact("bob@localhost").getPresence().isAvailable(), 10000));

		Host.follow(add);
		Activity list = Robolectric.buildActivity(ContactListActivity.class).setup().get();
		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.ListView_contact_list);
		ExpandableListAdapter adapter = view.getExpandableListAdapter();
		// Default view: group 0 is the available group holding only Bobby, shown by nickname, and
		// group 1 is empty.
		assertEquals(list.getString(R.string.available), title(view, 0));
		assertEquals(1, adapter.getChildrenCount(0));
		assertEquals("Bobby", name(view, 0, 0));
		assertEquals(0, adapter.getChildrenCount(1));

		// After menu item Menu.FIRST + 4, the test expects group 0 to be other_contacts, still
		// holding Bobby.
		shadowOf(list).clickMenuItem(Menu.FIRST + 4);
		assertEquals(list.getString(R.string.other_contacts), title(view, 0));
		assertEquals("Bobby", name(view, 0, 0));

		shadowOf(list).clickMenuItem(Menu.FIRST + 1);
		Activity search = Host.follow(list);
		assertEquals(ContactSearchActivity.class, search.getClass());
		ListView found = (ListView) search.findViewById(R.id.search_listview);
		((TextView) search.findViewById(R.id.search_edittext)).setText("bob");
		assertEquals(1, found.getAdapter().getCount());
		View row = found.getAdapter().getView(0, null, found);
		assertEquals("Bobby", ((TextView) row.findViewById(R.id.contacts_list_textview_name)).getText().toString());
		((TextView) search.findViewById(R.id.search_edittext)).setText("carol");
		// carol is not in alice's roster, so nothing matches.
		assertEquals(0, found.getAdapter().getCount());
	}

	/** Alice (from a second resource, as the server keeps her roster) has bob with both subscriptions. */
	private XMPPConnection befriend(XMPPConnection bob) throws Exception {
		// A second alice session, kept in users so that logOut closes it; createEntry sends bob
		// the subscribe request that the queue below catches.
		XMPPConnection alice = user("alice");
		LinkedBlockingQueue<Presence> asked = presences(bob, Presence.Type.subscribe);
		alice.getRoster().createEntry("bob@localhost", "Bobby", null);
		Host.waitFor(() -> !asked.isEmpty(), 10000);
		// Bob grants it, and the program's own alice session should then get the roster push that
		// adds bob.
		answer(bob, "alice@localhost", Presence.Type.subscribed);
		// Only the contact's arrival is awaited, not his presence.
		assertTrue(Host.waitFor(() -> ContactRoster.getInstance().getContact("bob@localhost") != null, 10000));
		return alice;
	}

	@Test
	public void detailsRenameRegroupAndRemoveTheContactOnTheServer() throws Exception {
		XMPPConnection bob = user("bob");
		XMPPConnection alice = befriend(bob);
		// Details open for the JID passed as the jid extra.
		Activity details = Robolectric.buildActivity(ContactDetailsActivity.class,
				new Intent().putExtra("jid", "bob@localhost")).setup().get();
		assertEquals("Bobby", ((TextView) details.findViewById(R.id.contacts_details_textview_name)).getText().toString());
		// No save is pressed: the test expects the typed nickname to reach the server roster by
		// itself.
		Host.type(details, R.id.contact_details_nickname_layout, "Robert");
		assertTrue(Host.waitFor(() -> "Robert".equals(alice.getRoster().getEntry("bob@localhost").getName()), 10000));

		Activity groups = Host.press(details, R.id.contacts_details_layout_groups);
		assertEquals(ContactGroupActivity.class, groups.getClass());
		// Menu item 1 of the group screen leads to NewGroupActivity.
		shadowOf(groups).clickMenuItem(1);
		Activity newGroup = Host.follow(groups);
		assertEquals(NewGroupActivity.class, newGroup.getClass());
		Host.type(newGroup, R.id.add_group_layout, "Work");
		groups = Host.press(newGroup, R.id.add_group_btn);
		assertEquals(ContactGroupActivity.class, groups.getClass());
		ListView rows = (ListView) groups.findViewById(R.id.listView_groups);
		// The new group is expected as the last row, at index count - 1, for example row 0 when
		// Work is the only group.
		int last = rows.getAdapter().getCount() - 1;
		View row = rows.getAdapter().getView(last, null, rows);
		assertEquals("Work", ((TextView) row.findViewById(R.id.group_name)).getText().toString());
		// Checking Work and saving should leave bob in that one group on the server and return to
		// the details screen.
		row.findViewById(R.id.group_CheckBox).performClick();
		details = Host.press(groups, R.id.group_save);
		assertTrue(Host.waitFor(() -> alice.getRoster().getEntry("bob@localhost").getGroups().size() == 1
				&& alice.getRoster().getEntry("bob@localhost").getGroups().iterator().next().getName().equals("Work"), 10000));

		assertEquals(ContactDetailsActivity.class, details.getClass());
		details.findViewById(R.id.contacts_details_layout_unsubscribeContact).performClick();
		// Idling lets the confirmation dialog show before its positive button is pressed.
		Host.idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> alice.getRoster().getEntry("bob@localhost") == null, 10000));
		// On bob's side the entry may stay with subscription none rather than vanish, so both
		// outcomes pass.
		assertTrue(Host.waitFor(() -> bob.getRoster().getEntry("alice@localhost") == null
				|| bob.getRoster().getEntry("alice@localhost").getType() == RosterPacket.ItemType.none, 10000));
		// Finally, the program's own roster must drop bob.
		assertTrue(Host.waitFor(() -> ContactRoster.getInstance().getContact("bob@localhost") == null, 10000));
	}

	/** The intent of the program's "new notification" entry in the status bar. */
	private static Intent notificationIntent() {
		// Scans every notification posted to the shadow manager and returns the saved intent of
		// the first one whose content intent targets NotificationsActivity, or null if none does;
		// notifications without a content intent are skipped.
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			Intent intent = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
			if (intent != null && NotificationsActivity.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void notificationsListTheUnreadChatAndTheRequestThatIsAccepted() throws Exception {
		XMPPConnection carol = user("carol");
		// Both queues are set before carol acts, since accepting should send alice's grant and
		// also her own request back.
		LinkedBlockingQueue<Presence> granted = presences(carol, Presence.Type.subscribed);
		LinkedBlockingQueue<Presence> askedBack = presences(carol, Presence.Type.subscribe);
		Message hello = new Message("alice@localhost", Message.Type.chat);
		hello.setBody("add me");
		// A chat message plus a subscribe request give the program one unread chat and one pending
		// request.
		carol.sendPacket(hello);
		answer(carol, "alice@localhost", Presence.Type.subscribe);
		assertTrue(Host.waitFor(() -> !ContactRoster.getInstance().getSubscriptionList().isEmpty(), 10000));

		// Built with the notification's own intent, the screen should show the message and request
		// sections and hide missed calls.
		Activity pending = Robolectric.buildActivity(NotificationsActivity.class, notificationIntent()).setup().get();
		assertEquals(View.VISIBLE, pending.findViewById(R.id.notifications_new_message_layout).getVisibility());
		assertEquals(View.VISIBLE, pending.findViewById(R.id.notifications_subscription_layout).getVisibility());
		assertEquals(View.GONE, pending.findViewById(R.id.notifications_missed_call_layout).getVisibility());

		Activity requests = Host.press(pending, R.id.notifications_subscription_layout);
		assertEquals(SubscriptionsActivity.class, requests.getClass());
		ListView list = (ListView) requests.findViewById(R.id.subscriptions_listview);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("carol@localhost", ((TextView) row.findViewById(R.id.subscription_row_name_tv)).getText().toString());
		// Checks carol's row, the only one expected, then accepts the checked requests.
		row.findViewById(R.id.subscription_row_chk).performClick();
		requests.findViewById(R.id.subscriptions_accept_btn).performClick();
		// Alice is expected to send both subscribed and subscribe to carol; the wait's result is
		// not checked, so a missing packet shows up as a null poll below.
		Host.waitFor(() -> !granted.isEmpty() && !askedBack.isEmpty(), 10000);
		assertEquals("alice@localhost", XMPPAdapter.getShortJid(granted.poll(1, TimeUnit.SECONDS).getFrom()));
		assertEquals("alice@localhost", XMPPAdapter.getShortJid(askedBack.poll(1, TimeUnit.SECONDS).getFrom()));
		// Accepting should empty the program's list of pending requests.
		assertTrue(ContactRoster.getInstance().getSubscriptionList().isEmpty());
	}

	@Test
	public void myStatusReachesTheContactAndMyProfileShowsTheXsiName() throws Exception {
		XMPPConnection bob = user("bob");
		befriend(bob);
		// Bob adds alice too, so the subscription runs both ways and bob receives her presence.
		bob.getRoster().createEntry("alice@localhost", "Alice", null);
		assertTrue(Host.waitFor(() -> bob.getRoster().getEntry("alice@localhost").getType() == RosterPacket.ItemType.both, 10000));
		// Queues the available presences bob gets from this point on; their mode and status are
		// checked below.
		LinkedBlockingQueue<Presence> seen = presences(bob, Presence.Type.available);

		Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity status = Host.press(home, R.id.my_profile_cell_main_layout);
		assertEquals(MyStatusActivity.class, status.getClass());
		// Do not disturb plus a status text, sent when saved.
		status.findViewById(R.id.my_status_dnd_layout).performClick();
		((TextView) status.findViewById(R.id.my_status_edit_status)).setText("In a meeting");
		Host.press(status, R.id.my_status_save_btn);
		// Other available presences may come first, so the queue is searched for one in dnd mode
		// rather than polled.
		assertTrue(Host.waitFor(() -> seen.stream().anyMatch(p -> p.getMode() == Presence.Mode.dnd), 10000));
		Presence dnd = seen.stream().filter(p -> p.getMode() == Presence.Mode.dnd).findFirst().get();
		assertEquals("alice@localhost", XMPPAdapter.getShortJid(dnd.getFrom()));
		assertEquals("In a meeting", dnd.getStatus());

		// A new home screen is built, since the first one led to the status screen.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Activity profile = Host.press(home, R.id.home_my_profile_btn);
		assertEquals(MyProfileDetailsActivity.class, profile.getClass());
		// The profile should show the name "Alice Example" and the status text just saved.
		assertEquals("Alice Example", ((TextView) profile.findViewById(R.id.contacts_details_textview_name)).getText().toString());
		assertEquals("In a meeting", ((TextView) profile.findViewById(R.id.contacts_details_textview_status)).getText().toString());
	}
}

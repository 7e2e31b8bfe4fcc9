/*
 * Robolectric tests of the settings screens reached from Home after a fresh login. Each change
 * made on a screen goes through check or click, and both wait in settle until the screen's
 * progress dialog is gone. The result is then read back from the Xsi service over HTTP with xsi
 * and compared with JSON fragments built by active. Other tests drag codecs and capture the
 * resulting INVITE on a UDP socket, send a support mail with the gzipped log, open an SMS thread
 * and log out.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.settings.AddLocationActivity;
import com.oblezo.android.ucdc.app.activities.settings.BroadWorksActivity;
import com.oblezo.android.ucdc.app.activities.settings.CallForwardingActivity;
import com.oblezo.android.ucdc.app.activities.settings.CodecSettingsActivity;
import com.oblezo.android.ucdc.app.activities.settings.DndActivity;
import com.oblezo.android.ucdc.app.activities.settings.EditLocationActivity;
import com.oblezo.android.ucdc.app.activities.settings.RemoteOfficeActivity;
import com.oblezo.android.ucdc.app.activities.sms.SmsListActivity;
import com.oblezo.android.ucdc.app.activities.sms.SmsMessagesActivity;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.engine.MVCodecManager;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.SipPeersLock;

import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screens from Home (logged in as alice): Xsi services, BroadWorks Anywhere, codec order, log, SMS, exit. */
@RunWith(AppTestRunner.class)
public class SettingsJobsTest extends SipPeersLock {

	/**
	 * Home screen of the login made before each test; open starts every settings path from it.
	 */
	private Activity home;

	/**
	 * Resets the host, stops any program a previous test left running, then logs in again.
	 */
	@Before
	public void loggedIn() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		home = StartJobsTest.logIn();
	}

	@After
	public void logOut() throws Exception {
		StartJobsTest.exit();
	}

	/** Home → settings → the rows given, each pressed on the screen the one before opened. */
	private Activity open(int... rows) throws Exception {
		// Each press runs on the screen the previous press opened, so rows must be given in
		// navigation order. Settling happens only after the last one.
		Activity activity = Host.press(home, R.id.home_settings_btn);
		for (int row : rows) {
			activity = Host.press(activity, row);
		}
		settle();
		return activity;
	}

	/** Waits for the screen's task (its progress dialog) to end. */
	private static void settle() throws Exception {
		// Done when there is no latest dialog or it is no longer showing; fails after 30 seconds.
		// A dialog that was never shown also counts as done.
		assertTrue(Host.waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d == null || !d.isShowing();
		}, 30000));
	}

	private static void click(View view) throws Exception {
		view.performClick();
		settle();
	}

	/** The service as the Xsi stand-in has it now. */
	private static String xsi(String service) throws Exception {
		// Returns the raw JSON body of the service resource, fetched with basic authentication, so
		// callers match substrings of it.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:18081/com.broadsoft.xsi-actions/v2.0/user/alice/services/" + service).openConnection();
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:secret".getBytes("UTF-8")));
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	private static String active(boolean on) {
		// For example, active(true) gives "active":{"$":"true"}, the fragment callers look for in
		// a service's JSON.
		return "\"active\":{\"$\":\"" + on + "\"}";
	}

	/** Sets the box (sending the change) when it is not yet as wanted. */
	private static void check(Activity screen, int box, boolean on) throws Exception {
		CheckBox cb = (CheckBox) screen.findViewById(box);
		// Clicks only when the box differs, so a box already in the wanted state sends no request.
		// The assertion then proves that a click really flipped it.
		if (cb.isChecked() != on) {
			click(cb);
		}
		assertEquals(on, cb.isChecked());
	}

	@Test
	public void doNotDisturbCallForwardingAndRemoteOffice() throws Exception {
		Activity dnd = open(R.id.LinearLayout_xsi_settings, R.id.LinearLayout_dnd);
		assertEquals(DndActivity.class, dnd.getClass());
		check(dnd, R.id.dnd_checkbox_active, true);
		assertTrue(xsi("DoNotDisturb").contains(active(true)));
		check(dnd, R.id.dnd_checkbox_active, false);
		assertTrue(xsi("DoNotDisturb").contains(active(false)));

		// The forwarding and remote office screens are built directly rather than through the menu
		// rows, and settled before use.
		Activity cf = Robolectric.buildActivity(CallForwardingActivity.class).setup().get();
		settle();
		String[] services = { "CallForwardingAlways", "CallForwardingBusy", "CallForwardingNoAnswer", "CallForwardingNotReachable" };
		int[] numbers = { R.id.call_forwarding_layout_always_active, R.id.call_forwarding_layout_onBusy_acitve,
				R.id.call_forwarding_layout_onNoAnswer_active, R.id.call_forwarding_layout_onUnavailable_active };
		int[] boxes = { R.id.CheckBox_callForwarding_always, R.id.CheckBox_callForwarding_onBusy,
				R.id.CheckBox_callForwarding_noAnswer, R.id.CheckBox_callForwarding_unavailable };
		// Each service is switched off before its number is typed, and on only after the number is
		// set. So the server must report both the active flag and the typed number; for i = 2 that
		// is no-answer forwarding to 5558002.
		for (int i = 0; i < 4; i++) {
			check(cf, boxes[i], false);
			Host.type(cf, numbers[i], "555800" + i);
			settle();
			check(cf, boxes[i], true);
			String state = xsi(services[i]);
			assertTrue(state, state.contains(active(true)) && state.contains("\"forwardToPhoneNumber\":{\"$\":\"555800" + i + "\"}"));
		}
		// Second pass leaves all four forwarding services off on the server.
		for (int i = 0; i < 4; i++) {
			check(cf, boxes[i], false);
			assertTrue(xsi(services[i]).contains(active(false)));
		}

		Activity ro = Robolectric.buildActivity(RemoteOfficeActivity.class).setup().get();
		settle();
		Host.type(ro, R.id.remote_office_linearLayout_phoneNumber, "5558100");
		settle();
		check(ro, R.id.remote_office_checkbox, true);
		String state = xsi("RemoteOffice");
		assertTrue(state, state.contains(active(true)) && state.contains("\"remoteOfficeNumber\":{\"$\":\"5558100\"}"));
		// Switched off again, so later runs start from remote office off.
		check(ro, R.id.remote_office_checkbox, false);
	}

	private static int row(ListView list, int textId, String text) {
		// Returns the index of the first row whose text view shows the text, or -1. Rows come from
		// fresh getView calls with no recycled view, so off-screen rows count too.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void broadWorksAnywhereLocations() throws Exception {
		Activity bw = open(R.id.LinearLayout_xsi_settings, R.id.LinearLayout_broad);
		assertEquals(BroadWorksActivity.class, bw.getClass());
		ListView list = (ListView) bw.findViewById(R.id.ListView_broad);
		int home = row(list, R.id.broad_row_tv, "5550101");
		CheckBox box = (CheckBox) list.getAdapter().getView(home, null, list).findViewById(R.id.broad_row_checkbox);
		// The box is toggled twice, and each time the server must show the opposite state and then
		// the original one. The location ends as it started.
		boolean was = box.isChecked();
		click(box);
		assertTrue(xsi("BroadWorksAnywhere/location/5550101").contains(active(!was)));
		click(box);
		assertTrue(xsi("BroadWorksAnywhere/location/5550101").contains(active(was)));

		// The number ends in the clock's milliseconds mod 10000 and varies between runs; a
		// remainder of 42 gives the shorter 55542.
		String number = "555" + (System.currentTimeMillis() % 10000);
		Activity add = Host.press(bw, R.id.Broad_add);
		// Adding the already listed number must fail with the connection-problem toast and leave
		// the add screen without starting another activity.
		Host.type(add, R.id.location_layout_phoneNumber, "5550101");
		click(add.findViewById(R.id.location_button_save));
		assertEquals(add.getString(R.string.connection_problem), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		Host.type(add, R.id.location_layout_phoneNumber, number);
		Host.type(add, R.id.location_layout_description, "Desk");
		add.findViewById(R.id.location_button_save).performClick();
		settle();
		bw = Host.follow(add);
		settle();
		assertEquals(BroadWorksActivity.class, bw.getClass());
		assertTrue(row((ListView) bw.findViewById(R.id.ListView_broad), R.id.broad_row_tv, number) >= 0);
		assertTrue(xsi("BroadWorksAnywhere/location/" + number).contains("\"description\":{\"$\":\"Desk\"}"));

		// The edit screen lists the new location. Tapping it opens the add screen for a new
		// description, and saving there returns to the edit screen.
		Activity edit = Host.press(bw, R.id.Broad_edit);
		settle();
		list = (ListView) edit.findViewById(R.id.ListView_edit_location);
		int added = row(list, R.id.edit_location_phoneNumber, number);
		list.performItemClick(null, added, added);
		Activity description = Host.follow(edit);
		assertEquals(AddLocationActivity.class, description.getClass());
		Host.type(description, R.id.location_layout_description, "Office");
		description.findViewById(R.id.location_button_save).performClick();
		settle();
		edit = Host.follow(description);
		settle();
		assertEquals(EditLocationActivity.class, edit.getClass());
		assertTrue(xsi("BroadWorksAnywhere/location/" + number).contains("\"description\":{\"$\":\"Office\"}"));

		list = (ListView) edit.findViewById(R.id.ListView_edit_location);
		added = row(list, R.id.edit_location_phoneNumber, number);
		// The long-click listener is called directly with no row view, which deletes the location;
		// the list and the server must both lose it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, added, added);
		settle();
		assertEquals(-1, row(list, R.id.edit_location_phoneNumber, number));
		assertFalse(xsi("BroadWorksAnywhere").contains(number));
	}

	private static void touch(View view, int action, float x, float y) {
		// Sends a single-pointer event at the current uptime, with down and event time equal and
		// no meta state.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void codecOrderGoesIntoTheOffer() throws Exception {
		Activity codecs = open(R.id.LinearLayout_codecs);
		assertEquals(CodecSettingsActivity.class, codecs.getClass());
		// Payload types of the first two codecs are kept before the drag, to compare with the
		// saved order and the offer.
		int first = MVCodecManager.getUserCodecList().get(0).getCodec().getPreferredPt();
		int second = MVCodecManager.getUserCodecList().get(1).getCodec().getPreferredPt();
		ListView list = (ListView) codecs.findViewById(R.id.codecsLV);
		View row0 = list.getChildAt(0);
		View handle = row0.findViewById(R.id.draganddropicon);
		float x = handle.getLeft() + handle.getWidth() / 2f;
		// released over its own row, the codec stays where it was
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			touch(list, action, x, row0.getTop() + row0.getHeight() / 2f);
		Host.idle();
		row0 = list.getChildAt(0);
		// Drags row 0's handle to the middle of row 1. After saving, the SIP codec list must start
		// with the codec that was second.
		touch(list, MotionEvent.ACTION_DOWN, x, row0.getTop() + row0.getHeight() / 2f);
		float y = list.getChildAt(1).getTop() + list.getChildAt(1).getHeight() / 2f;
		touch(list, MotionEvent.ACTION_MOVE, x, y);
		touch(list, MotionEvent.ACTION_UP, x, y);
		codecs.findViewById(R.id.codec_settings_save).performClick();
		assertEquals(second, SIPAdapter.getCodecList().get(0).getPreferredPt());

		// the callee: a socket on 5077, where kamailio sends calls to that number
		try (DatagramSocket callee = new DatagramSocket(5077, InetAddress.getByName("127.0.0.1"))) {
			// A lost INVITE makes receive throw after 15 seconds instead of blocking the test.
			callee.setSoTimeout(15000);
			assertTrue(Host.waitFor(SIPAdapter::isRegistered, 20000));
			assertTrue(SIPAdapter.call("5077", null));
			DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
			String invite;
			// Any datagram not starting with INVITE is read and skipped.
			do {
				callee.receive(packet);
				invite = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
			} while (!invite.startsWith("INVITE"));
			SIPAdapter.hangupAllCalls();
			// (?s) lets the pattern span the message's lines. The payload list must begin with
			// second then first, and \b ends the match at a whole number. For example, with second
			// 8 and first 0, "RTP/AVP 8 0 101" passes but "RTP/AVP 8 01" does not.
			assertTrue(invite, invite.matches("(?s).*m=audio \\d+ RTP/AVP " + second + " " + first + "\\b.*"));
		}
	}

	@Test
	public void smsThreadLogsAndExit() throws Exception {
		String local = UserInfo.getAppUniqueId();
		// The message is stored for the app's own unique id, so it shows as a thread on the SMS
		// list.
		SmsTable.addSms(local, "5557777", "see you", System.currentTimeMillis(), true, true);
		Activity sms = Host.press(home, R.id.home_sms_btn);
		assertEquals(SmsListActivity.class, sms.getClass());
		ExpandableListView threads = (ExpandableListView) sms.findViewById(R.id.expandableListView1);
		threads.getExpandableListAdapter().getChildView(0, 0, false, null, threads).performClick();
		Activity thread = Host.follow(sms);
		assertEquals(SmsMessagesActivity.class, thread.getClass());
		assertEquals("5557777", ((TextView) thread.findViewById(R.id.new_sms_phone_number)).getText().toString());

		// The line is logged before the support screen opens, so the mailed log must contain it.
		android.util.Log.i("SettingsJobsTest", "a line for the support log");
		Activity support = open(R.id.LinearLayout_support);
		((TextView) support.findViewById(R.id.support_description)).setText("calls drop");
		support.findViewById(R.id.support_button_send_email).performClick();
		// getNextStartedActivity takes the mail intent off the queue. Its stream extra names a
		// gzip file, which is decompressed before searching.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("calls drop", mail.getStringExtra(Intent.EXTRA_TEXT));
		Uri file = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String sent = new String(new GZIPInputStream(new FileInputStream(file.getPath())).readAllBytes(), "UTF-8");
		assertTrue(sent.contains("a line for the support log"));

		assertTrue(SIPAdapter.isRegistered());
		Activity settings = Host.press(home, R.id.home_settings_btn);
		settings.findViewById(R.id.LinearLayout_logout).performClick();
		// Logout asks for confirmation; the positive button of the latest alert confirms it. The
		// program must then end logged out in the exit-only state and unregistered.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> !Prefs.isLoggedIn(), 10000));
		assertTrue(Prefs.isLoggedInWithExitOnly());
		assertFalse(SIPAdapter.isRegistered());
	}
}

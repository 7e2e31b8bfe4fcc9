/*
 * Feeds the program device events under Robolectric and checks its answers: ordered
 * NEW_OUTGOING_CALL broadcasts whose final result data tells whether the native call goes on, a
 * contact picked from an in-memory contacts provider, connectivity broadcasts that should stop and
 * restart SIP and XMPP, and an offline-mode login. Each test starts from Host.reset with the
 * program exited. After it, calls are hung up if the phone was set up, and the program exits
 * again. Started screens are read from the shadow application's queue, so tests drain it or peek
 * at it.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.CmsLoginActivity;
import com.oblezo.android.ucdc.app.activities.OfflineModeNotifiacationActivity;
import com.oblezo.android.ucdc.app.activities.XsiLoginActivity;
import com.oblezo.android.ucdc.app.activities.calls.CallIntersaptionActivity;
import com.oblezo.android.ucdc.app.activities.calls.DialerActivity;
import com.oblezo.android.ucdc.app.activities.calls.OutGoingCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.PhoneNumberSelectionActivity;
import com.oblezo.android.ucdc.engine.BSService;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.SipPeersLock;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.v5.SRW;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

/**
 * What the device hands the program: a call from the native dialer, a contact from the native
 * address book, a network change, and the offline mode that ends it.
 */
@RunWith(AppTestRunner.class)
public class NativeJobsTest extends SipPeersLock {

	/**
	 * The Robolectric application of the current test, set before each test.
	 */
	private Application app;


	@Before
	public void loggedOut() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void exit() throws Exception {
		// Calls are hung up only once the phone is initialized; tests that never logged in skip
		// this.
		if (SIPAdapter.isPhoneInitialized()) {
			SIPAdapter.hangupAllCalls();
		}
		StartJobsTest.exit();
	}

	private void logIn() throws Exception {
		StartJobsTest.logIn();
		// Both SIP registration and the XMPP connection must be up within 60000 ms.
		assertTrue(Host.waitFor(() -> SIPAdapter.isRegistered() && XMPPAdapter.isConnected(), 60000));
	}

	/** A call the user dials in the native dialer: its outgoing-call broadcast; the number it goes on with, or null. */
	private String nativeCall(String number) throws Exception {
		// A one-element array so the receiver can write to it; "unset" separates "no answer yet"
		// from a null result, which means the program cancelled the call.
		String[] nativeNumber = { "unset" };
		Intent call = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
		// Ordered broadcast with the number as initial result data; the program's receivers run
		// first and may change or clear it, then this final receiver records what is left.
		app.sendOrderedBroadcast(call, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				nativeNumber[0] = getResultData();
			}
		}, null, Activity.RESULT_OK, number, null);
		// Waits until the final receiver has run.
		assertTrue(Host.waitFor(() -> !"unset".equals(nativeNumber[0]), 10000));
		return nativeNumber[0];
	}

	@Test
	public void nativeCallIsCaughtAndGoesOverVoip() throws Exception {
		logIn();
		// While registered, the call is caught: null result data cancels the native call.
		assertNull("the native call is cancelled", nativeCall("1002"));

		Activity choice = Host.follow(null);
		assertEquals(CallIntersaptionActivity.class, choice.getClass());
		AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button takes the VoIP path: an outgoing-call screen and a SIP session to
		// 1002.
		popup.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertEquals(OutGoingCallActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("1002", SIPAdapter.getUserId(SIPAdapter.getSessions().get(0)));
	}

	/** Not registered, the native call goes on and the popup tells the user so. */
	@Test
	public void unregisteredNativeCallGoesOnWithAPopup() throws Exception {
		logIn();
		SIPAdapter.logout();
		assertTrue(Host.waitFor(() -> !SIPAdapter.isRegistered(), 10000));
		while (shadowOf(app).getNextStartedActivity() != null);
		// While unregistered, the number passes through unchanged.
		assertEquals("1002", nativeCall("1002"));
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertEquals(CallIntersaptionActivity.class.getName(), popup.getComponent().getClassName());
		assertTrue(popup.getBooleanExtra("UNREGISTER", false));
	}

	/** GSM in the popup places the native call, which the receiver then lets through once. */
	@Test
	public void gsmChoiceLetsTheNextNativeCallThroughOnce() throws Exception {
		logIn();
		assertNull(nativeCall("5550101"));
		Host.follow(null);
		// The positive button chooses GSM and starts ACTION_CALL for tel:5550101.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent gsm = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		assertEquals("tel:5550101", gsm.getDataString());
		// The next broadcast of that number passes unchanged and starts no screen; the one after
		// it is caught again, so the pass-through lasts for one call.
		assertEquals("5550101", nativeCall("5550101"));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertNull(nativeCall("5550101"));
	}

	/** The device's contacts provider, in memory: contacts, raw contacts and their data rows. */
	public static class Contacts extends ContentProvider {
		/**
		 * In-memory database made in onCreate; pickInDialer writes its rows directly.
		 */
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table contacts (_id integer primary key, display_name text, photo_id integer)");
			db.execSQL("create table raw_contacts (_id integer primary key, contact_id integer, account_name text, account_type text)");
			db.execSQL("create table data (_id integer primary key, raw_contact_id integer, contact_id integer, mimetype text,"
					+ " display_name text, data1 text, data2 text, data3 text, data5 text)");
			// The phones and emails views give each data kind its own name, which query takes from
			// the URI path.
			db.execSQL("create view phones as select * from data where mimetype = '" + ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE + "'");
			db.execSQL("create view emails as select * from data where mimetype = '" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + "'");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Paths drop the leading slash: contacts/7 selects that contact by ID and ignores the
			// given selection; any other path, with data/ removed, names the table or view, so
			// data/phones reads phones.
			String path = uri.getPath().substring(1);
			if (path.matches("contacts/\\d+")) {
				return db.query("contacts", projection, "_id = " + uri.getLastPathSegment(), null, null, null, sort);
			}
			return db.query(path.replace("data/", ""), projection, selection, args, null, null, sort);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Inserts into the table named by the path and appends the new row ID to the URI; a
			// failed insert gives ID -1.
			return ContentUris.withAppendedId(uri, db.insert(uri.getPath().substring(1), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Bob Sample (contact 7) in the device's contacts with these numbers; the dialer after he is picked in the address book. */
	private Activity pickInDialer(String... numbers) throws Exception {
		// Registered under the contacts authority, so the program's contact queries reach this
		// provider.
		Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		contacts.db.execSQL("insert into contacts values (7, 'Bob Sample', 0)");
		contacts.db.execSQL("insert into raw_contacts values (70, 7, 'phone', 'local')");
		for (String number : numbers) {
			// Each number becomes a phone data row of raw contact 70, in the order given.
			contacts.db.execSQL("insert into data (raw_contact_id, contact_id, mimetype, data1, data2) values (70, 7, ?, ?, '2')",
					new Object[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number });
		}
		// Logs in only after the provider holds its rows.
		logIn();
		Activity dialer = Robolectric.buildActivity(DialerActivity.class, new Intent()
				.putExtra(DialerActivity.DIALER_OPTION, DialerActivity.DialerOption.SIMPLE).putExtra(DialerActivity.PHONE_NUMBER, "")).setup().get();

		// The native button asks PhoneNumberSelectionActivity for a result; the test builds that
		// screen itself from the recorded intent.
		dialer.findViewById(R.id.dialer_nativeBtn).performClick();
		ShadowActivity.IntentForResult forNumber = shadowOf(dialer).getNextStartedActivityForResult();
		assertEquals(PhoneNumberSelectionActivity.class.getName(), forNumber.intent.getComponent().getClassName());
		Activity selection = Robolectric.buildActivity(PhoneNumberSelectionActivity.class, forNumber.intent).setup().get();
		ShadowActivity.IntentForResult pick = shadowOf(selection).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		// The address book answers the pick with the URI of contact 7, which the provider serves
		// through its contacts/ID branch.
		shadowOf(selection).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
		assertTrue(selection.isFinishing());
		// The selection's result code and intent are handed to the dialer by hand.
		shadowOf(dialer).receiveResult(forNumber.intent, shadowOf(selection).getResultCode(), shadowOf(selection).getResultIntent());
		return dialer;
	}

	@Test
	public void pickedNativeContactsNumberIsDialled() throws Exception {
		Activity dialer = pickInDialer("1002");
		assertEquals("1002", ((TextView) dialer.findViewById(R.id.dialer_et)).getText().toString());

		dialer.findViewById(R.id.dialer_call).performClick();
		assertEquals(OutGoingCallActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
		assertEquals("1002", SIPAdapter.getUserId(SIPAdapter.getSessions().get(0)));
	}

	/** A contact whose first number is empty comes back by name: the dialer offers his numbers to choose. */
	@Test
	public void contactWithoutFirstNumberIsOfferedHisNumbers() throws Exception {
		// With an empty first number, the test expects a choice dialog that lists one row, 1003,
		// leaving out the empty one.
		Activity dialer = pickInDialer("", "1003");
		Dialog numbers = ShadowDialog.getLatestDialog();
		LinearLayout rows = (LinearLayout) numbers.findViewById(R.id.select_favorite_list_layout);
		assertEquals(1, rows.getChildCount());
		rows.getChildAt(0).performClick();
		assertEquals("1003", ((TextView) dialer.findViewById(R.id.dialer_et)).getText().toString());
		// Choosing a row fills the dialer and closes the dialog.
		assertFalse(numbers.isShowing());
	}

	/** The device's connectivity broadcast after the network went down or came back. */
	private void networkChange(boolean up) throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set to WIFI, connected or disconnected, before the broadcast, so a
		// receiver that reads the manager sees the new state.
		NetworkInfo.State state = up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
		// EXTRA_NO_CONNECTIVITY is the opposite of up.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
	}

	@Test
	public void networkChangeStopsAndRestartsSipAndXmpp() throws Exception {
		logIn();
		networkChange(false);
		// Stopping must finish within 20 s; each service then gets 60 s to come back.
		assertTrue("stopped", Host.waitFor(() -> !SIPAdapter.isRegistered() && !XMPPAdapter.isConnected(), 20000));
		networkChange(true);
		assertTrue("SIP registered", Host.waitFor(SIPAdapter::isRegistered, 60000));
		assertTrue("XMPP connected", Host.waitFor(XMPPAdapter::isConnected, 60000));
	}

	@Test
	public void offlineModeTimeoutShowsTheNoticeWhoseButtonExits() throws Exception {
		BSService.initCms(app);
		// The signup result for 123456 is saved as the stored SRW, and Prefs is reloaded before
		// the timeout is set to 0.
		Prefs.saveSrw((SRW) CmsWrapper.signup("123456"));
		Prefs.init();
		Prefs.setOfflineModeTimout(0);
		Activity cms = Robolectric.buildActivity(CmsLoginActivity.class,
				new Intent().putExtra("returnFromXsiLogin", true)).setup().get();
		CmsWrapper.init("http://127.0.0.1:1/cms", "http://127.0.0.1:1/cms", app, app.getString(R.string.branch_name));
		Host.type(cms, R.id.unique_id_layout, "123456");
		Activity xsi = Host.press(cms, R.id.login_login_btn);
		assertEquals(XsiLoginActivity.class, xsi.getClass());

		Host.type(xsi, R.id.login_password_layout, "secret");
		// With a timeout of 0, the Xsi login is expected to end on the offline-mode notice.
		Activity notice = Host.press(xsi, R.id.login_login_btn);
		assertEquals(OfflineModeNotifiacationActivity.class, notice.getClass());
		// Its positive button finishes the notice and should kill the process, which the shadow
		// records.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertTrue(notice.isFinishing());
		assertTrue(Host.waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()), 10000));
	}
}

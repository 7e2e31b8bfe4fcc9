/*
 * Robolectric tests of the program's start, from launch through the code login and the Xsi login
 * to Home. exit, logIn and xsiLogin are static so the other test classes can reuse them for setup
 * and teardown. Each test here starts after a host reset and an exit, and ends with an exit. They
 * cover the launcher screen, a code refused with the locked reason, a full login with SIP and XMPP
 * up, and Back on the code login ending a running program.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.CmsLoginActivity;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.XsiLoginActivity;
import com.oblezo.android.ucdc.app.data.DBAdapter;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.SipPeersLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start of the program: launcher, provisioning code (CMS stand-in), Xsi login, Home. */
@RunWith(AppTestRunner.class)
public class StartJobsTest extends SipPeersLock {

	/**
	 * Reset and exit come before every test, so a test always starts from a stopped program.
	 */
	@Before
	public void loggedOut() throws Exception {
		Host.reset();
		exit();
	}

	@After
	public void exitAfter() throws Exception {
		exit();
	}

	/** The program's exit (SIP logout, XMPP and services stopped), so that no test finds it running. */
	public static void exit() throws Exception {
		// Does nothing unless the program is flagged as working. Otherwise it exits and waits up
		// to 10 seconds for the logged-out state. It then clears the flag and the database helper,
		// so the next start must create them anew.
		if (UcdcApplication.isApplicationWorking) {
			UcdcApplication.exitApplication();
			Host.waitFor(() -> !Prefs.isLoggedIn(), 10000);
			UcdcApplication.isApplicationWorking = false;
			// the process ends there: the next test's program opens its own database, not this one's
			ReflectionHelpers.setStaticField(DBAdapter.class, "dbHelper", null);
		}
	}

	/**
	 * As a user does it: the code 123456 on the CMS login (which signs up by itself with a stored
	 * code), the password on the Xsi login.
	 */
	public static Activity logIn() throws Exception {
		// Returns whatever screen the login button leads to; after a successful login, the tests
		// expect Home.
		Activity activity = xsiLogin();
		Host.type(activity, R.id.login_password_layout, "secret");
		return Host.press(activity, R.id.login_login_btn);
	}

	/** The program's start up to the Xsi login: the code 123456 on the CMS login, or the stored code. */
	public static Activity xsiLogin() throws Exception {
		// The code is typed only when the code field has a click listener. Otherwise the code
		// login is just followed on to the next screen. A launch that does not open the code login
		// returns its screen unchanged.
		Activity activity = Host.launch();
		if (activity instanceof CmsLoginActivity) {
			if (activity.findViewById(R.id.unique_id_layout).hasOnClickListeners()) {
				Host.type(activity, R.id.unique_id_layout, "123456");
				activity.findViewById(R.id.login_login_btn).performClick();
			}
			activity = Host.next(activity);
		}
		return activity;
	}

	@Test
	public void launchShowsTheCmsLogin() throws Exception {
		Activity activity = Host.launch();
		assertEquals(CmsLoginActivity.class, activity.getClass());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.login_login_btn).getVisibility());
	}

	@Test
	public void lockedCodeStaysOnTheCmsLoginWithTheReason() throws Exception {
		// Opened with returnFromXsiLogin, as the login tests here do before typing a code.
		Activity cms = Robolectric.buildActivity(CmsLoginActivity.class,
				new Intent().putExtra("returnFromXsiLogin", true)).setup().get();
		Host.type(cms, R.id.unique_id_layout, "222222");
		cms.findViewById(R.id.login_login_btn).performClick();
		// Waits up to 30 seconds for any toast. It must carry the locked-user text, and no
		// activity may be started.
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 30000));
		assertEquals(cms.getString(R.string.cms_error_USER_IS_LOCKED), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void codeAndXsiLoginReachHomeWithSipAndXmppUp() throws Exception {
		Activity cms = Robolectric.buildActivity(CmsLoginActivity.class,
				new Intent().putExtra("returnFromXsiLogin", true)).setup().get();
		Host.type(cms, R.id.unique_id_layout, "123456");
		Activity xsi = Host.press(cms, R.id.login_login_btn);
		assertEquals(XsiLoginActivity.class, xsi.getClass());
		assertEquals("alice", ((TextView) xsi.findViewById(R.id.login_name_tv)).getText().toString());

		Host.type(xsi, R.id.login_password_layout, "secret");
		Activity home = Host.press(xsi, R.id.login_login_btn);
		assertEquals(HomeActivity.class, home.getClass());
		// XMPP and SIP come up asynchronously after Home opens, so each is polled for up to a
		// minute.
		assertTrue("XMPP login", Host.waitFor(XMPPAdapter::isConnected, 60000));
		assertTrue("SIP registration", Host.waitFor(SIPAdapter::isRegistered, 60000));
		assertEquals("alice@localhost", XMPPAdapter.getLocalJid());
	}

	@Test
	public void backOnTheCmsLoginExitsTheRunningProgram() throws Exception {
		logIn();
		assertTrue(Host.waitFor(() -> SIPAdapter.isRegistered() && XMPPAdapter.isConnected(), 60000));
		Activity cms = Robolectric.buildActivity(CmsLoginActivity.class,
				new Intent().putExtra("returnFromXsiLogin", true)).setup().get();
		// Back is sent straight to onKeyDown on a fresh code-login screen while the program runs.
		// The program must log out, drop SIP and XMPP, and kill its own process.
		cms.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(Host.waitFor(() -> !Prefs.isLoggedIn(), 10000));
		assertFalse(SIPAdapter.isRegistered());
		assertFalse(XMPPAdapter.isConnected());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Clearing the flag makes the following exit skip a second exitApplication, since the
		// program already ended here.
		UcdcApplication.isApplicationWorking = false;
	}
}

package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.CmsLoginActivity;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.XsiLoginActivity;
import com.oblezo.android.ucdc.app.policies.OfflineMode;
import com.oblezo.android.ucdc.engine.BSService;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The start when the CMS or the Xsi server does not answer (CMS and Xsi stand-ins). */
@RunWith(AppTestRunner.class)
public class CmsNotRespondingTest extends SipPeersLock {

	private Application app;

	@Before
	public void loggedOut() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void exitAfter() throws Exception {
		StartJobsTest.exit();
		OfflineMode.closeTimer();
	}

	/** The code typed on the screen while the CMS does not answer. */
	private Activity signupWithoutCms() throws Exception {
		Activity cms = Robolectric.buildActivity(CmsLoginActivity.class,
				new Intent().putExtra("returnFromXsiLogin", true)).setup().get();
		CmsWrapper.init("http://127.0.0.1:1/cms", "http://127.0.0.1:1/cms", app, app.getString(R.string.branch_name));
		Host.type(cms, R.id.unique_id_layout, "123456");
		cms.findViewById(R.id.login_login_btn).performClick();
		return cms;
	}

	/** A user signed up earlier goes on to the Xsi login as often as the counter allows, then gets the message. */
	@Test
	public void storedUserGoesOnWhileTheCounterLasts() throws Exception {
		BSService.initCms(app);
		Prefs.saveSrw((SRW) CmsWrapper.signup("123456"));
		Prefs.init();
		Prefs.setCmsCounter(1);

		signupWithoutCms();
		assertTrue(Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(XsiLoginActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("cmsNotResponding", false));
		assertEquals(0, Prefs.getCmsCounter());

		signupWithoutCms();
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 30000));
		assertEquals(app.getString(R.string.cms_not_respond_error), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** A user who logged in before starts offline, for one Xsi credit, when the Xsi server does not answer. */
	@Test
	public void xsiDownStartsOfflineForACredit() throws Exception {
		StartJobsTest.logIn();
		StartJobsTest.exit();
		int credits = Prefs.getXsiCounter();
		Activity xsi = StartJobsTest.xsiLogin();
		((TextView) xsi.findViewById(R.id.login_xsi_host_tv)).setText("http://127.0.0.1:1");
		Host.type(xsi, R.id.login_password_layout, "secret");
		assertEquals(HomeActivity.class, Host.press(xsi, R.id.login_login_btn).getClass());
		assertEquals(credits - 1, Prefs.getXsiCounter());
		assertNotNull("offline timer", ReflectionHelpers.getStaticField(OfflineMode.class, "offlineModeTimer"));
	}

	/** A user who logged in before starts offline, for one CMS credit, while offline time is left. */
	@Test
	public void cmsDownStartsOfflineWhileTimeIsLeft() throws Exception {
		StartJobsTest.logIn();
		StartJobsTest.exit();
		int credits = Prefs.getCmsCounter();
		assertTrue(Prefs.getOfflineModeTimout() > 0);
		Activity xsi = Host.next(signupWithoutCms());
		Host.type(xsi, R.id.login_password_layout, "secret");
		assertEquals(HomeActivity.class, Host.press(xsi, R.id.login_login_btn).getClass());
		assertEquals(credits - 1, Prefs.getCmsCounter());
		assertNotNull("offline timer", ReflectionHelpers.getStaticField(OfflineMode.class, "offlineModeTimer"));
	}
}

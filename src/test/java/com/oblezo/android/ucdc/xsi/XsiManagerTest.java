/*
 * Logs in to a local Xsi server through the XsiManager singleton and checks the results it parses
 * and the errors it throws, calling it in the order the app's screens do. login runs before each
 * test and logs in again with the version from the string resources. The version-loop tests call
 * start themselves, which switches the manager's version part way through a test. The settings
 * tests share one pattern: fetch the service, change fields through the manager's setters, send
 * them with the matching update call, then fetch again and compare with what the server now
 * returns.
 */
package com.oblezo.android.ucdc.xsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.android.ucdc.xsi.data.CallLogsEntry;
import com.oblezo.android.ucdc.xsi.data.CallLogsInterface;
import com.oblezo.android.ucdc.xsi.data.CallStartInfo;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectory;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.android.ucdc.xsi.data.LocationInfo;
import com.oblezo.android.ucdc.xsi.data.UserProfile;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhere;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhereLocation;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Xsi jobs through XsiManager, as the screens call it, against the Xsi stand-in on 127.0.0.1:18081
 * (.ci/servers start). Each test sets the values it checks, so the order and earlier runs don't matter.
 */
@RunWith(AppTestRunner.class)
public class XsiManagerTest {
	/**
	 * Application context from Robolectric, used to read the host, the version and the expected
	 * toast text from resources.
	 */
	private Context context;
	/**
	 * The shared manager; after startXsi it holds the session and version that the later calls use
	 * without credentials.
	 */
	private XsiManagerInterface xsi;

	@Before
	public void login() throws Exception {
		context = RuntimeEnvironment.getApplication();
		xsi = XsiManager.getInstance();
		// Runs before every test, so a version changed or a login failed in one test is replaced
		// by a fresh login before the next.
		start(context.getString(R.string.xsi_version), "secret");
	}

	/**
	 * Sets the version before the login, as the login screen does, and returns the profile the
	 * server sends for the user.
	 */
	private UserProfile start(String version, String password) throws XsiException {
		// as XsiLoginActivity: the version from the settings, then the login
		xsi.setVersion(version);
		return xsi.startXsi(context.getString(R.string.base_xsi_host), "alice", password);
	}

	@Test
	public void loginGivesProfileOrTheErrorTheScreenShows() throws Exception {
		UserProfile profile = start("v2", "secret");
		assertEquals("Alice", profile.getFirstName());
		assertEquals("Example", profile.getLastName());
		assertEquals("1001", profile.getNumber());
		assertEquals("1001", profile.getExtension());
		// The version was given as v2 but reads back as v2.0 after the login.
		assertEquals("v2.0", xsi.getVersion());

		try {
			// Must throw; fail is reached only if startXsi returned a profile.
			start("v2", "wrong");
			fail("logged in with a wrong password");
		} catch (XsiException e) {
			// as XsiLoginActivity: the status gives the toast; no IOException, so no offline mode
			assertFalse(e.getCause() instanceof IOException);
			// The HTTP status from the exception picks the message, and printing it raises a toast
			// that Robolectric's ShadowToast records for the next assert.
			ErrorManager.setTempMessageXsi(e.getHttpStatusCode());
			ErrorManager.printTempMessageXsi();
			assertEquals(context.getString(R.string.xsi_error_user_or_password), ShadowToast.getTextOfLatestToast());
		}
		try {
			xsi.setVersion("v2");
			// Nothing listens on this port, so no HTTP exchange happens: the cause is an
			// IOException and the status code is -1.
			xsi.startXsi("http://127.0.0.1:9", "alice", "secret");
			fail("logged in to a closed port");
		} catch (XsiException e) {
			assertTrue(e.getCause() instanceof IOException);
			assertEquals(-1, e.getHttpStatusCode());
		}
	}

	@Test
	public void recentCallsComeGroupedByDirection() throws Exception {
		CallLogsInterface calls = xsi.getRecentCalls(1, 20);
		// The record count must equal the sum of the three direction lists.
		assertEquals(calls.getPlaced().size() + calls.getReceived().size() + calls.getMissed().size(), calls.getNumberOfRecords());
		assertFalse(calls.getPlaced().isEmpty());
		assertEquals(List.of("1003", "5559876"), numbers(calls.getReceived()));
		assertEquals("Carol Jones", calls.getReceived().get(0).getName());
		// the server's "Unavailable" name shows the number
		assertEquals("5559876", calls.getReceived().get(1).getName());
		CallLogsEntry missed = calls.getMissed().get(0);
		assertEquals("Dan Brown", missed.getName());
		// the server's time is an instant, whatever the device's zone
		TimeZone zone = TimeZone.getDefault();
		// GMT+02:00 is two hours off UTC, so a date read as local time would miss the expected
		// millisecond value by 7 200 000.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+02:00"));
		try {
			// Fetched again after the zone change, because dates parsed earlier were built under
			// the old default zone.
			assertEquals(Instant.parse("2026-12-16T10:20:00Z").toEpochMilli(), xsi.getRecentCalls(1, 20).getMissed().get(0).getDate().getTime());
		} finally {
			// Restored in finally so a failed assert does not leave the JVM-wide default zone
			// changed for later tests.
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Phone numbers of the entries in list order, so a whole list can be compared in one assert.
	 */
	private static List<String> numbers(List<CallLogsEntry> entries) {
		List<String> numbers = new ArrayList<>();
		for (CallLogsEntry entry : entries)
			numbers.add(entry.getPhoneNumber());
		return numbers;
	}

	@Test
	public void enterpriseDirectorySearchAndNextPage() throws Exception {
		// the list screen's first page: start 1, up to startIndex + 49
		EnterpriseDirectory found = xsi.getEnterpriseDirectory(null, "SMI", null, null, null, 1, 50);
		// The total comes from the server's count of matches, read from the same response as the
		// entries.
		assertEquals(3, found.getTotalAvailableRecords());
		List<EnterpriseDirectoryEntry> entries = found.getEntries();
		assertEquals("Erin", entries.get(0).getFirstName());
		assertEquals("5550505", entries.get(0).getMobile());
		assertEquals("Smithson", entries.get(1).getLastName());
		assertEquals("1011", entries.get(2).getNumber());
		// a department with '&' is sent encoded, as one value
		assertEquals(0, xsi.getEnterpriseDirectory(null, null, null, null, "Sales&Support", 1, 50).getTotalAvailableRecords());

		// the server pages by 5: the manager fetches on until it has the requested 8
		EnterpriseDirectory page = xsi.getEnterpriseDirectory(null, null, null, null, null, 1, 8);
		// At 5 a page the server needs two pages to give 8 entries, and the eighth entry sits at
		// list index 7.
		assertEquals(8, page.getEntries().size());
		assertEquals("heidi", page.getEntries().get(7).getUserId());
		// The next page starts at 9 = 1 + 8; with 12 records in all only 12 − 8 = 4 remain, fewer
		// than the 8 requested.
		EnterpriseDirectory next = xsi.getEnterpriseDirectory(null, null, null, null, null, 9, 8);
		assertEquals(4, next.getEntries().size());
		assertEquals("ivan", next.getEntries().get(0).getUserId());
		assertEquals(12, next.getTotalAvailableRecords());
	}

	@Test
	public void clickToDialStartsACallThatIsLogged() throws Exception {
		// BaseActivity.startClickToCall sends '+' as %2B
		CallStartInfo call = xsi.clickToDial("%2B15551234", null);
		assertTrue(call.getCallId().startsWith("callhalf-"));
		// The test relies on the call just made being first in the placed list, and the number
		// there is decoded back to '+'.
		assertEquals("+15551234", xsi.getRecentCalls(1, 20).getPlaced().get(0).getPhoneNumber());
	}

	@Test
	public void doNotDisturbReadAndChanged() throws Exception {
		// Fetched first, then changed through the setters and sent with one update call.
		xsi.getUserServicesDnd();
		xsi.setActiveDnd(true);
		xsi.setRingSplashDnd(true);
		xsi.updateUserServicesDnd();
		// Each check fetches again, so it compares what the server returns, not the values just
		// set.
		assertTrue(xsi.getUserServicesDnd().isActive());
		assertTrue(xsi.getUserServicesDnd().isRingSplash());
		xsi.setActiveDnd(false);
		// Only the active flag is changed and checked here.
		xsi.updateUserServicesDnd();
		assertFalse(xsi.getUserServicesDnd().isActive());
	}

	@Test
	public void callForwardingOfEachKind() throws Exception {
		// The always, busy, no-answer and not-reachable kinds each follow the same fetch, set,
		// update, fetch order.
		xsi.getUserServicesCallForwardingAlways();
		xsi.setActiveCallForwardingAlways(true);
		xsi.setForwardToPhoneNumberAlways("5557001");
		xsi.setRingSplashCallForwardingAlways(true);
		xsi.updateUserServicesCallForwardingAlways();
		assertTrue(xsi.getUserServicesCallForwardingAlways().isActive());
		assertEquals("5557001", xsi.getUserServicesCallForwardingAlways().getForwardToPhoneNumber());
		assertTrue(xsi.getUserServicesCallForwardingAlways().isRingSplash());
		// switched off, the server keeps the number
		xsi.setActiveCallForwardingAlways(false);
		xsi.updateUserServicesCallForwardingAlways();
		assertFalse(xsi.getUserServicesCallForwardingAlways().isActive());
		assertEquals("5557001", xsi.getUserServicesCallForwardingAlways().getForwardToPhoneNumber());

		// Busy forwarding is sent without a ring-splash setting.
		xsi.getUserServicesCallForwardingBusy();
		xsi.setActiveCallForwardingBusy(true);
		xsi.setForwardToPhoneNumberBusy("5557002");
		xsi.updateUserServicesCallForwardingBusy();
		assertEquals("5557002", xsi.getUserServicesCallForwardingBusy().getForwardToPhoneNumber());
		assertTrue(xsi.getUserServicesCallForwardingBusy().isActive());

		xsi.getUserServicesCallForwardingNoAnswer();
		xsi.setActiveCallForwardingNoAnswer(true);
		xsi.setForwardToPhoneNumberNoAnswer("5557003");
		// No-answer forwarding also carries a ring count, sent as 5 and read back.
		xsi.setNumberOfRingsCallForwardingNoAnswer(5);
		xsi.updateUserServicesCallForwardingNoAnswer();
		assertEquals(5, xsi.getUserServicesCallForwardingNoAnswer().getNumberOfRings());
		assertEquals("5557003", xsi.getUserServicesCallForwardingNoAnswer().getForwardToPhoneNumber());

		xsi.getUserServicesCallForwardingNotReachable();
		xsi.setActiveCallForwardingNotReachable(true);
		xsi.setForwardToPhoneNumberNotReachable("5557004");
		xsi.updateUserServicesCallForwardingNotReachable();
		assertEquals("5557004", xsi.getUserServicesCallForwardingNotReachable().getForwardToPhoneNumber());
		assertTrue(xsi.getUserServicesCallForwardingNotReachable().isActive());
	}

	@Test
	public void remoteOfficeInBothVersions() throws Exception {
		// Each pass logs in anew with that version, so the same steps run once against each
		// version's requests.
		for (String version : new String[] {"v2", "v1.0"}) {
			start(version, "secret");
			xsi.getUserServicesRemoteOffice();
			xsi.setActiveRemoteOffice(true);
			// The number differs per pass: '555' plus the version string's length gives 5552 for
			// v2 and 5554 for v1.0, so the second pass cannot pass on the first pass's value.
			xsi.setNumberRemoteOffice("555" + version.length());
			xsi.updateUserServicesRemoteOffice();
			assertTrue(xsi.getUserServicesRemoteOffice().isActive());
			assertEquals("555" + version.length(), xsi.getUserServicesRemoteOffice().getRemoteOfficeNumber());
			xsi.setActiveRemoteOffice(false);
			xsi.updateUserServicesRemoteOffice();
			// Turned off at the end of each pass, so no pass ends with the service left on.
			assertFalse(xsi.getUserServicesRemoteOffice().isActive());
		}
	}

	@Test
	public void anywhereLocationsListedAddedChangedToggledRemoved() throws Exception {
		for (String version : new String[] {"v2", "v1.0"}) {
			start(version, "secret");
			// A location the user already has on the server; getLocation finds it by phone number.
			assertEquals("Home", xsi.getUserServicesBroadWorksAnywhere().getLocation("5550101").getDescription());

			// a number of this run only, '+' as a user types it
			String number = "+1555" + System.nanoTime() % 1000000;
			// The object addLocation builds from the number, active flag and description is what
			// the add request sends.
			xsi.addUserServicesBroadWorksAnywhereLocation(xsi.addLocation(number, true, "Office"));
			try {
				xsi.addUserServicesBroadWorksAnywhereLocation(xsi.addLocation(number, true, "Office"));
				fail("added a location twice");
			} catch (XsiException e) {
				// A second add of the same number must fail with HTTP 409 Conflict, reported
				// through the exception's status code.
				assertEquals(409, e.getHttpStatusCode());
			}
			LocationInfo office = xsi.getUserServicesBroadWorksAnywhere().getLocation(number);
			assertTrue(office.isActive());

			// The full location is fetched from the summary entry, edited, then sent back under
			// its phone number.
			UserServicesBroadWorksAnywhereLocation location = xsi.getUserServicesBroadWorksAnywhereLocation(office);
			location.setDescription("Desk");
			xsi.updateUserServicesBroadWorksAnywhereLocation(office.getPhoneNumber(), location);
			assertEquals("Desk", xsi.getUserServicesBroadWorksAnywhere().getLocation(number).getDescription());

			// Off and then on again, so each toggle is a real change and the location ends active.
			toggle(number, false);
			toggle(number, true);

			// The alert-all flag belongs to the service as a whole, so it goes through the
			// service-level update and not a location update.
			xsi.setAlertAllLocationsForClickToDialCalls(true);
			xsi.updateUserServicesBroadWorksAnywhere();
			assertTrue(xsi.getUserServicesBroadWorksAnywhere().isAlertAllLocationsForClickToDialCalls());

			// Removed at the end so the next pass and later runs start without this number;
			// getLocation then gives null.
			xsi.removeUserServicesBroadWorksAnywhereLocation(number);
			assertNull(xsi.getUserServicesBroadWorksAnywhere().getLocation(number));
		}
	}

	/** LocationListAdapter's check box: fetch, set, update, fetch again. */
	private void toggle(String phoneNumber, boolean active) throws XsiException {
		UserServicesBroadWorksAnywhere anywhere = xsi.getUserServicesBroadWorksAnywhere();
		LocationInfo locationInfo = anywhere.getLocation(phoneNumber);
		UserServicesBroadWorksAnywhereLocation loc = xsi.getUserServicesBroadWorksAnywhereLocation(locationInfo);
		loc.setActive(active);
		xsi.updateUserServicesBroadWorksAnywhereLocation(locationInfo.getPhoneNumber(), loc);
		// Fetched again so the assert checks the flag the server stored.
		assertEquals(active, xsi.getUserServicesBroadWorksAnywhere().getLocation(phoneNumber).isActive());
	}
}

/*
 * Drives the call screens through Host as a user would, from login to Home, the dialer, the
 * outgoing and connected screens and back, against SIP parties that each test starts with
 * SipPeers. Results are read from three places: SIPAdapter for session, hold and conference state,
 * each party's own message log for what went over the wire, and the AudioEngine log tag for what
 * reached the voice engine. Every test starts logged out and ends by stopping the parties, hanging
 * up all calls and exiting, so no call or party carries into the next test.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.calls.ConnectedCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.DialerActivity;
import com.oblezo.android.ucdc.app.activities.calls.IncomingCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.OutGoingCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.VoiceMailCallActivity;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.miniphone.SipPeers;
import com.oblezo.miniphone.SipPeersLock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The call screens as a user goes through them (Home, dialer, call screens), logged in as 1001,
 * against kamailio and the SIPp parties (stubs/sip): each number 5070-5079 reaches the party on
 * that port, 1001 is called by the party on 5071, the notifier on 5078 sends the voice mail count.
 */
@RunWith(AppTestRunner.class)
public class CallJobsTest extends SipPeersLock {

	@Before
	public void loggedOut() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		// the exit ends the program's process, and with it the binding to its voice engine service
		AudioEngineConnection.getConnection().onServiceDisconnected(null);
	}

	@After
	public void exit() throws Exception {
		// As an @After method this runs even when a test fails midway, so the parties are stopped
		// and calls hung up before the exit.
		SipPeers.stopAll();
		SIPAdapter.hangupAllCalls();
		StartJobsTest.exit();
	}

	private static Activity logIn() throws Exception {
		Activity home = StartJobsTest.logIn();
		assertEquals(HomeActivity.class, home.getClass());
		// Every call test needs the registration before it dials; it is awaited for up to 60 s.
		assertTrue("SIP registration", Host.waitFor(SIPAdapter::isRegistered, 60000));
		return home;
	}

	/** Presses the dialer's keys of number, then call, and goes to the screen the program shows. */
	private static Activity dial(Activity dialer, String number) throws Exception {
		keys(dialer, number);
		return Host.press(dialer, R.id.dialer_call);
	}

	/**
	 * Each character picks its key by the resource name dialer_ plus the character, so only
	 * characters with such a button can be typed; getIdentifier answers 0 for any other.
	 */
	private static void keys(Activity dialer, String number) {
		for (char c : number.toCharArray())
			dialer.findViewById(dialer.getResources().getIdentifier("dialer_" + c, "id", dialer.getPackageName())).performClick();
	}

	/** Home → dialer → number → outgoing call screen → connected screen once the party answers. */
	private static Activity call(Activity home, String number) throws Exception {
		Activity dialer = Host.press(home, R.id.home_dialer_btn);
		assertEquals(DialerActivity.class, dialer.getClass());
		Activity calling = dial(dialer, number);
		assertEquals(OutGoingCallActivity.class, calling.getClass());
		Activity connected = Host.next(calling);
		assertEquals(ConnectedCallActivity.class, connected.getClass());
		return connected;
	}

	/** What the program told the voice engine. */
	private static String engineLog() {
		// Joins the messages of every AudioEngine log entry so far with newlines; callers search
		// it by substring, and waitFor builds it again on each try.
		return ShadowLog.getLogsForTag("AudioEngine").stream().map(l -> l.msg).collect(Collectors.joining("\n"));
	}

	@Test
	public void dialedCallIsAnsweredThenEnded() throws Exception {
		Process party = SipPeers.start("answer.xml", 5072, "5072");
		Activity connected = call(logIn(), "5072");
		assertTrue(SIPAdapter.isInActiveCall());
		assertTrue(ConnectedCallActivity.isActive());
		assertTrue(UserInfo.getLocalUser().isOnThePhone());
		Activity after = Host.press(connected, R.id.call_end);
		assertEquals(HomeActivity.class, after.getClass());
		SipPeers.done(party);
		// The log is read only after done(party), and the BYE in it shows that the hang-up reached
		// the far end.
		assertTrue(SipPeers.log(5072).contains("BYE sip:5072@127.0.0.1:5072"));
		assertTrue(SIPAdapter.getSessions().isEmpty());
		assertFalse(ConnectedCallActivity.isActive());
		// the subscription service's first call-info NOTIFY came at the login: the presence is back
		assertFalse("on the phone after the call", UserInfo.getLocalUser().isOnThePhone());
	}

	@Test
	public void incomingCallAnsweredThenOneRejected() throws Exception {
		Activity home = logIn();
		Process caller = SipPeers.start("call.xml", 5071, "1001");
		Activity ringing = Host.next(home);
		assertEquals(IncomingCallActivity.class, ringing.getClass());
		// Keeps only the ringing logs, tags starting with Ring plus MediaPlayer, and prints them
		// as the failure message if the ringtone did not play or any of them is an error.
		List<ShadowLog.LogItem> ring = ShadowLog.getLogs().stream().filter(l -> l.tag.startsWith("Ring") || l.tag.equals("MediaPlayer")).collect(Collectors.toList());
		assertTrue(ring.toString(), ring.stream().anyMatch(l -> l.msg.equals("ringtone play")) && ring.stream().noneMatch(l -> l.type == Log.ERROR));
		Activity connected = Host.press(ringing, R.id.call_incoming_accept_button);
		assertEquals(ConnectedCallActivity.class, connected.getClass());
		// the caller hangs up after 2 s
		SipPeers.done(caller);
		// The session list is awaited before the screen check, since the hang-up comes from the
		// far end.
		assertTrue(Host.waitFor(() -> SIPAdapter.getSessions().isEmpty(), 10000));
		assertEquals(HomeActivity.class, Host.next(connected).getClass());
		assertTrue("finished call screens destroyed", ringing.isDestroyed() && connected.isDestroyed());

		caller = SipPeers.start("call.xml", 5071, "1001");
		ringing = Host.next(home);
		assertEquals(IncomingCallActivity.class, ringing.getClass());
		assertEquals(HomeActivity.class, Host.press(ringing, R.id.call_incoming_reject_button).getClass());
		SipPeers.done(caller);
		assertTrue(SipPeers.log(5071).contains("SIP/2.0 486 Busy Here"));
		assertTrue(SIPAdapter.getSessions().isEmpty());
	}

	@Test
	public void inCallMuteHoldKeypadThenTransfer() throws Exception {
		Process party = SipPeers.start("answer.xml", 5073, "5073");
		Activity connected = call(logIn(), "5073");
		// The session id is kept so the hold state of this same call can be checked after the
		// screens change.
		String id = SIPAdapter.getActiveSessionID();

		connected.findViewById(R.id.call_option_mute).performClick();
		// Mute shows only in the engine log, as a setMute line for channel 0.
		assertTrue("muted", Host.waitFor(() -> engineLog().contains("AudioEngine.setMute channel=0 MUTE"), 5000));

		connected.findViewById(R.id.call_option_hold).performClick();
		assertTrue("held", Host.waitFor(() -> SIPAdapter.isHold(id), 5000));
		// The same button toggles: a second click resumes the call.
		connected.findViewById(R.id.call_option_hold).performClick();
		assertTrue("resumed", Host.waitFor(() -> !SIPAdapter.isHold(id), 5000));

		Activity keypad = Host.press(connected, R.id.call_option_keypad);
		assertEquals(DialerActivity.class, keypad.getClass());
		keypad.findViewById(R.id.dialer_5).performClick();
		assertTrue("DTMF", Host.waitFor(() -> engineLog().contains("AudioEngine.sendDtmf"), 5000));
		// Back on the keypad returns to the connected screen, which Host.follow picks up as the
		// screen that was started.
		keypad.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		connected = Host.follow(keypad);
		assertEquals(ConnectedCallActivity.class, connected.getClass());

		connected.findViewById(R.id.call_option_more).performClick();
		Activity transfer = Host.press(connected, R.id.call_more_transfer);
		assertEquals(DialerActivity.class, transfer.getClass());
		keys(transfer, "1003");
		// A plain click, not Host.press: the transfer only starts the connected screen again,
		// which is peeked at rather than followed.
		transfer.findViewById(R.id.dialer_call).performClick();
		assertEquals(ConnectedCallActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName());
		SipPeers.done(party);
		String log = SipPeers.log(5073);
		// The party's log must show both a sendonly offer and the REFER to 1003.
		assertTrue(log.contains("a=sendonly") && log.contains("Refer-To: <sip:1003@127.0.0.1>"));
		assertTrue(Host.waitFor(() -> SIPAdapter.getSessions().isEmpty(), 5000));
	}

	@Test
	public void addedCallIsMergedIntoAConference() throws Exception {
		Process first = SipPeers.start("answer.xml", 5074, "5074");
		Process second = SipPeers.start("answer.xml", 5075, "5075");
		Activity connected = call(logIn(), "5074");
		// Kept to check the first call's hold state once the second call is active.
		String firstId = SIPAdapter.getActiveSessionID();
		Activity dialer = Host.press(connected, R.id.call_option_add_call);
		assertEquals(DialerActivity.class, dialer.getClass());
		Activity calling = dial(dialer, "5075");
		assertEquals(OutGoingCallActivity.class, calling.getClass());
		connected = Host.next(calling);
		assertEquals(ConnectedCallActivity.class, connected.getClass());
		assertEquals(2, SIPAdapter.getSessions().size());
		// Starting the second call puts the first on hold.
		assertTrue("first call held", SIPAdapter.isHold(firstId));

		// With two sessions the add-call button merges them, and joining the conference resumes
		// the held call.
		connected.findViewById(R.id.call_option_add_call).performClick();
		assertTrue(SIPAdapter.isInConference());
		assertTrue("first call resumed", Host.waitFor(() -> !SIPAdapter.isHold(firstId), 5000));

		// One end press is expected to clear both sessions.
		Host.press(connected, R.id.call_end);
		SipPeers.done(first);
		SipPeers.done(second);
		assertTrue(SIPAdapter.getSessions().isEmpty());
	}

	@Test
	public void voiceMailCountLeadsToTheVoiceMailCall() throws Exception {
		logIn(); // the standing notifier on 5078 answers the subscriptions
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The voice mail notification is posted under id 103 once the count arrives, awaited for
		// up to 20 s.
		assertTrue("MWI", Host.waitFor(() -> shadowOf(nm).getNotification(103) != null, 20000));
		Notification n = shadowOf(nm).getNotification(103);
		// The notification's RemoteViews are applied to get real views, so the count text can be
		// read.
		TextView count = (TextView) n.contentView.apply(RuntimeEnvironment.getApplication(), null).findViewById(R.id.voice_mail_tv);
		assertTrue(count.getText().toString().startsWith("2 "));

		List<String> ended = new CopyOnWriteArrayList<String>();
		// Records the user id and code of each ended call; it is registered before the call starts
		// and removed in finally so it does not outlive the test.
		SIPCallbackHandler.CallTerminatedCallback cb = (info, user, reason, code, type, ms) -> ended.add(info.getUserId() + " " + code);
		SIPCallbackHandler.registerCallTerminatedCallback(cb);
		try {
			Intent intent = shadowOf(n.contentIntent).getSavedIntent();
			// The notification's saved intent starts the voice mail screen, which goes on to the
			// outgoing call screen.
			Activity calling = Host.follow(Robolectric.buildActivity(VoiceMailCallActivity.class, intent).setup().get());
			assertEquals(OutGoingCallActivity.class, calling.getClass());
			// kamailio knows no 8000
			assertTrue(Host.waitFor(() -> ended.contains("8000 404"), 10000));
		} finally {
			SIPCallbackHandler.unregisterCallTerminatedCallback(cb);
		}
	}
}

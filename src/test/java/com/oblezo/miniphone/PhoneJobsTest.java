/*
 * Runs SIP call flows through the shared Phone singleton, against the local SIP server and the
 * scripted parties that SipPeers starts, and checks them through callback events. The listener and
 * transfer callbacks turn each callback into a short text event on a queue; await reads that queue
 * until a given event arrives, so a test's awaits state the order it expects. setUp saves the
 * phone's listeners, codecs, accounts and user agent once, puts in the test's own and registers;
 * unlockPeers restores the saved state after the class, because the same Phone serves the rest of
 * the program. A file lock held for the whole class keeps other classes off the same ports and
 * users.
 */
package com.oblezo.miniphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.Transport;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The SIP jobs through Phone as SIPAdapter drives it that SipAdapterJobsTest does not run (call,
 * answer/reject, hold, blind transfer, SMS and logout are there), against kamailio on 127.0.0.1:5060
 * and SIPp parties (stubs/sip/*.xml; .ci/servers start runs kamailio and the answering party 1002).
 * The program is user 1004 here, so that a running program (1001) does not take the tests' calls.
 */
@RunWith(AppTestRunner.class)
public class PhoneJobsTest {
	/**
	 * Text events from every callback, in arrival order; cleared before each test and again after
	 * registering.
	 */
	private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	/**
	 * Sessions offered by incoming calls, taken by the tests that answer or ring them.
	 */
	private static final BlockingQueue<Session> incoming = new LinkedBlockingQueue<Session>();
	private static final Phone phone = Phone.instance();
	/**
	 * Set once setUp has saved the program's state and configured the phone. It stops a later test
	 * from saving the test setup as the program's, and tells unlockPeers there is something to
	 * restore.
	 */
	private static boolean ready;
	private static List<Account> savedAccounts;
	private static PhoneListener savedListener;
	private static TransferCallbacks savedTransfers;
	private static MWICallback savedMwi;
	/**
	 * The audio list at index 0 and the DTMF list at index 1.
	 */
	private static List<SupportedCodec>[] savedCodecs;
	private static String savedUserAgent;

	private static final PhoneListener listener = new PhoneListener() {
		public void callProgress(Session s, int code, SipResponse r) {
			events.add("progress " + code);
		}

		public void changedRTP(Session s, int gw, boolean initial) {
			List<com.oblezo.sdp.util.UsingCodec> a = s.getUsingAudioCodecs(true);
			// An empty audio codec list is reported as held; otherwise the event names the first
			// codec's MIME type and its remote host.
			events.add("rtp " + (a.isEmpty() ? "held" : a.get(0).getMime() + " " + a.get(0).getRemoteHost()));
		}

		public void incomingPRACK(Session s, SipRequest prack, SipResponse ok) {
		}

		public void incomingReinvite(Session s, boolean hold) {
			events.add("reinvite " + hold);
		}

		public void incomingSession(Session s, Session replaced) {
			incoming.add(s);
		}

		public void loginInProgress(Account a) {
		}

		public void loginStateChanged(Account a, int state, int old, int reason, SipResponse r) {
			// Events read 'login state reason', matched as the strings the tests await, such as
			// 'login 1 1' and 'login 0 3'.
			events.add("login " + state + " " + reason);
		}

		public int redirectConfirmation(Session s, String[] uris) {
			return 0;
		}

		public void terminated(Session s, int reason, SipMessage m) {
			// ' listed' is added while the ended session is still in the phone's list, so awaiting
			// plain 'end 4' also checks that the session was already removed.
			events.add("end " + reason + (phone.getSessions().contains(s) ? " listed" : ""));
		}

		public void reinviteFail(Session s, boolean re, int reason, SipResponse r) {
			events.add("reinvite failed");
		}
	};

	/** As SIPAdapter's transfer callbacks: success hangs up, an incoming REFER calls the target. */
	private static final TransferCallbacks transfers = new TransferCallbacks() {
		public void transferSuccessCallback(Session s, SipRequest notify) {
			events.add("transfer success");
			// Hangs up the transferred call once the transfer succeeds.
			hangup(s);
		}

		public void transferProgressCallback(Session s, int code, boolean initial, SipMessage m) {
			events.add("transfer progress " + code);
		}

		public void transferIncomingREFERCallback(Session s, String referTo, String name, Map<String, List<SipHeader>> h, SipRequest r) {
			events.add("refer " + referTo);
			try {
				// Holds the current call, calls the REFER target and links the two with
				// setTransfer; any failure answers the REFER with a 480 NOTIFY.
				s.hold(true, null);
				Session n = phone.makeCall(s.getAccount(), referTo, name, null, h, false, false);
				phone.setTransfer(s, n);
				n.startCalling();
			} catch (Exception e) {
				s.sendReferNotify(480, null);
			}
		}

		public void transferFailedCallback(Session s, int code, boolean initial, SipMessage m) {
			events.add("transfer failed " + code);
		}
	};

	@BeforeClass
	public static void lockPeers() throws Exception {
		// Blocks until no other class on the machine holds the lock.
		SipPeers.lock();
	}

	/** Gives the phone back as the program had it (same sandbox, same Phone). */
	@AfterClass
	public static void unlockPeers() throws Exception {
		// Restores only if setUp got as far as saving; otherwise the saved fields are still null.
		if (ready) {
			// Closes this test's registration before the program's accounts are put back.
			if (account().getRegistrationClient() != null)
				account().getRegistrationClient().close();
			phone.getAccounts().clear();
			phone.getAccounts().addAll(savedAccounts);
			phone.setPhoneListener(savedListener);
			phone.setTransferCallbacks(savedTransfers);
			phone.setMWICallback(savedMwi);
			phone.supportedAudioCodecs = savedCodecs[0];
			phone.supportedDtmfCodecs = savedCodecs[1];
			Phone.setUserAgent(savedUserAgent);
			ready = false;
		}
		// Unlocked last, after the phone is back as the program had it.
		SipPeers.unlock();
	}

	@After
	public void stopParties() throws Exception {
		// Kills any party a test left running, for example when an assert failed before
		// SipPeers.done.
		SipPeers.stopAll();
	}

	@Before
	public void setUp() throws Exception {
		events.clear();
		incoming.clear();
		if (!ready) {
			savedAccounts = new ArrayList<Account>(phone.getAccounts());
			savedListener = phone.phoneListener;
			savedTransfers = phone.transferCallbacks;
			savedMwi = phone.mwiCallback;
			// A raw List array, because Java cannot create an array of a generic type.
			savedCodecs = new List[] { phone.supportedAudioCodecs, phone.supportedDtmfCodecs };
			savedUserAgent = Phone.getUserAgent();
			// Fresh empty lists, so the codecs added below are the only ones offered.
			phone.supportedAudioCodecs = new CopyOnWriteArrayList<SupportedCodec>();
			phone.supportedDtmfCodecs = new CopyOnWriteArrayList<SupportedCodec>();
			phone.init();
			phone.setPhoneListener(listener);
			phone.setTransferCallbacks(transfers);
			// Counts come out as 'new/old'; 'mwi 2/8' means 2 new and 8 old messages.
			phone.setMWICallback((a, mwi) -> events.add("mwi " + mwi.getNewVoiceMsgCount() + "/" + mwi.getOldVoiceMsgCount()));
			Phone.setUserAgent("jobs-test");
			Phone.setAddUserAgentToAllMessages();
			phone.setZeroHostHold(true);
			phone.addSupportedAudioCodec(new SupportedCodec("PCMU/8000", 0));
			phone.addSupportedAudioCodec(new SupportedCodec("PCMA/8000", 8));
			SupportedCodec te = new SupportedCodec("telephone-event/8000", 101);
			te.setFmtp("0-15");
			phone.addSupportedDtmfCodec(te);
			// Port 0 lets the system pick a free local UDP port.
			phone.setListenPoint(InetAddress.getByName("127.0.0.1"), 0, Transport.UDP);
			account("secret1004");
			ready = true;
		}
		// Registers again unless the account is in state 1, the state in the 'login 1 1' event
		// that register waits for; the wrong-password test leaves it in another state.
		if (account().getState() != 1)
			register();
		// Drops the registration events so they cannot match or get in the way of the test's first
		// await.
		events.clear();
	}

	/** Registers (again): the latest registration of a user gets its calls. */
	private static void register() throws InterruptedException {
		phone.login(account(), true);
		await("login 1 1");
	}

	private static void account(String password) {
		// Only the password differs between calls of this helper.
		Phone.updateAccount("1004", "1004", password, "Test", "127.0.0.1", false, Transport.UDP, "127.0.0.1", 5060);
	}

	private static Account account() {
		return phone.getAccounts().get(0);
	}

	private static void await(String event) throws InterruptedException {
		// A 15 s limit for the whole wait, not for each poll.
		long end = System.currentTimeMillis() + 15000;
		String e;
		do {
			// Each poll waits only for the time left, but at least 1 ms; events that differ are
			// consumed and skipped, so an event that came before one already awaited can no longer
			// be found.
			e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			if (event.equals(e))
				return;
		} while (e != null);
		throw new AssertionError("no event: " + event);
	}

	/** As SIPAdapter.hangup. */
	private static void hangup(Session s) {
		// 486 Busy Here as the close status, then the session is freed so it leaves the phone's
		// list.
		s.setCloseStatusCode(486);
		s.hangup(false);
		phone.freeSession(s);
	}

	private static Session call(String number) throws Exception {
		Session s = phone.makeCall(account(), number, null);
		// Ringing, answer, then media with PCMU, in that order, since await throws away the events
		// it skips.
		await("progress 180");
		await("progress 200");
		await("rtp PCMU 127.0.0.1");
		assertTrue(s.isActive());
		return s;
	}

	@Test
	public void registerAnswersTheChallengeAndWrongPasswordFails() throws Exception {
		// setUp registered with 401 -> 200; now with a wrong password
		account("wrong");
		phone.login(account(), true);
		await("login 0 3");
		// The right password goes back so later tests can register.
		account("secret1004");
	}

	@Test
	public void incomingCallCancelledByTheCallerIsMissed() throws Exception {
		// Registers again so this phone holds the newest registration and gets the incoming call.
		register();
		Process p = SipPeers.start("cancel.xml", 5071, "1004");
		Session s = incoming.poll(10, TimeUnit.SECONDS);
		s.ringing();
		// Plain 'end 4' with no ' listed': the session is out of the list by the time the end is
		// reported.
		await("end 4");
		assertEquals(MiniphoneUtils.CallType.MISSED, MiniphoneUtils.getTerminatedCallType(s));
		SipPeers.done(p);
	}

	/** With two calls up, a third incoming call is refused as busy. */
	@Test
	public void thirdCallIsBusy() throws Exception {
		register();
		Process first = SipPeers.start("answer.xml", 5075, "5075");
		Process second = SipPeers.start("answer.xml", 5076, "5076");
		Session a = call("5075");
		Session b = call("5076");
		// Waits for the third caller's run to end; its log must show 486 Busy Here and no session
		// may have been offered.
		SipPeers.done(SipPeers.start("call.xml", 5071, "1004"));
		assertTrue(SipPeers.log(5071).contains("486 Busy Here"));
		assertTrue(incoming.isEmpty());
		hangup(a);
		hangup(b);
		SipPeers.done(first);
		SipPeers.done(second);
	}

	@Test
	public void outgoingCallRefusedEndsWithTheFinalResponse() throws Exception {
		Session s = phone.makeCall(account(), "4999", null);
		await("end 3");
		// The refusal's status comes from the first final response of the INVITE transaction, and
		// no session is left behind.
		SipResponse r = ((com.oblezo.sip.stack.transaction.ClientInviteTransaction) s.getDialog().getInitialTransaction()).getFinalResponses()[0];
		assertEquals(404, r.getStatusCode());
		assertTrue(phone.getSessions().isEmpty());
	}

	@Test
	public void attendedTransferReplacesTheActiveCall() throws Exception {
		Process held = SipPeers.start("answer.xml", 5075, "5075");
		Process active = SipPeers.start("answer.xml", 5076, "5076");
		Session h = call("5075");
		h.hold(true, null);
		// Waits for the hold to take effect before the second call starts.
		await("rtp held");
		Session a = call("5076");
		phone.attendedTransfer(h, a);
		await("transfer success");
		hangup(a);
		SipPeers.done(held);
		SipPeers.done(active);
		String d = a.getDialog().getCallId();
		// The held party's log must carry a Replaces parameter with the active call's Call-ID, '@'
		// escaped as %40, so the transfer named the active dialog.
		assertTrue(SipPeers.log(5075).contains("?Replaces=" + d.replace("@", "%40")));
	}

	@Test
	public void beingTransferredCallsTheTarget() throws Exception {
		register();
		Process p = SipPeers.start("transfer.xml", 5077, "1004");
		Session s = incoming.poll(10, TimeUnit.SECONDS);
		s.accept();
		await("refer sip:1002@127.0.0.1");
		await("end 4");
		SipPeers.done(p);
		// Only the new call to the target remains, because the transferred call already ended with
		// 'end 4'.
		assertEquals(1, phone.getSessions().size());
		Session n = phone.getSessions().get(0);
		assertTrue(n.isActive());
		hangup(n);
		// The transferring party got a NOTIFY with a sipfrag body reporting 200 OK.
		assertTrue(SipPeers.log(5077).contains("SIP/2.0 200 OK\r\n") && SipPeers.log(5077).contains("message/sipfrag"));
	}

	@Test
	public void dtmfByInfo() throws Exception {
		Process p = SipPeers.start("answer.xml", 5073, "5073");
		Session s = call("5073");
		// Event 11 for 200 ms goes out as an INFO whose body reads Signal=# and Duration=200.
		s.sendInfoDtmf(11, 200);
		// Gives the INFO time to reach the party before the hangup.
		Thread.sleep(300);
		hangup(s);
		SipPeers.done(p);
		assertTrue(SipPeers.log(5073).contains("Signal=#\r\nDuration=200"));
	}

	@Test
	public void voicemailCountFromMwiNotify() throws Exception {
		// Subscribes for 3600 s; the counts arrive in the NOTIFY.
		phone.subscribeMWI(account(), 3600);
		await("mwi 2/8");
	}

	@Test
	public void callInfoNotifyGivesTheOwnState() throws Exception {
		SubscriptionClient c = new SubscriptionClient(new SubscriptionCallbacks() {
			public void incomingNOTIFY(SubscriptionClient client, SipRequest notify) {
				events.add("call-info " + notify.getCallInfos()[0].getParameter("appearance-state"));
			}

			public void subscriptionChanged(SubscriptionClient client, boolean subscribed, Reason reason) {
			}
		}, "call-info", account(), 3600);
		// The NOTIFY's Call-Info header gives the appearance state, which must read active.
		c.subscribe(true);
		await("call-info active");
		c.close();
	}
}

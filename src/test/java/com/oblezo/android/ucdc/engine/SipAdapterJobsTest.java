package com.oblezo.android.ucdc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.app.StartJobsTest;
import com.oblezo.android.ucdc.app.activities.calls.IncomingCallActivity;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.RegistrationClient;
import com.oblezo.miniphone.SipPeers;
import com.oblezo.miniphone.SipPeersLock;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The SIP jobs through SIPAdapter as the program runs them: logged in with the provisioning code
 * (SIP user 1001 from the CMS stand-in, registered at kamailio with 401 then 200), against SIPp
 * parties (stubs/sip).
 */
@RunWith(AppTestRunner.class)
public class SipAdapterJobsTest extends SipPeersLock {

	@Before
	public void loggedIn() throws Exception {
		Host.reset();
		StartJobsTest.exit();
		StartJobsTest.logIn();
		assertTrue("SIP registration", Host.waitFor(SIPAdapter::isRegistered, 20000));
	}

	@After
	public void exit() throws Exception {
		SipPeers.stopAll();
		SIPAdapter.hangupAllCalls();
		StartJobsTest.exit();
	}

	/** The answer negotiated (SIPAdapter's CONNECTED state), as the connected call screen waits for it. */
	private static String established() throws Exception {
		assertTrue("call established", Host.waitFor(() -> SIPAdapter.getActiveSession() != null
				&& SIPAdapter.getSessionCallInfo(SIPAdapter.getActiveSessionID()).getCallState() == SessionCallInfo.CallState.CONNECTED, 10000));
		return SIPAdapter.getActiveSessionID();
	}

	/**
	 * The program shows its incoming call screen for a call (SIPCallbackHandler.incomingCall, once
	 * SIPAdapter has set the call up): its session id.
	 */
	private static String incomingCall() throws Exception {
		String[] id = new String[1];
		assertTrue("incoming call", Host.waitFor(() -> {
			Intent i;
			while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(IncomingCallActivity.class.getName()))
					id[0] = i.getStringExtra("session_id");
			}
			return id[0] != null;
		}, 10000));
		return id[0];
	}

	@Test
	public void outgoingCallThenHangup() throws Exception {
		Process p = SipPeers.start("answer.xml", 5072, "5072");
		assertTrue(SIPAdapter.call("5072", null));
		SIPAdapter.hangupCall(established());
		SipPeers.done(p);
		assertTrue(SIPAdapter.getSessions().isEmpty());
	}

	@Test
	public void incomingCallAcceptedThenOneRejected() throws Exception {
		Process p = SipPeers.start("call.xml", 5071, "1001");
		assertTrue(SIPAdapter.accept(incomingCall()));
		// the caller hangs up after 2 s
		assertTrue(Host.waitFor(() -> SIPAdapter.getSessions().isEmpty(), 10000));
		SipPeers.done(p);

		p = SipPeers.start("call.xml", 5071, "1001");
		SIPAdapter.reject(incomingCall());
		SipPeers.done(p);
		assertTrue(SipPeers.log(5071).contains("SIP/2.0 486 Busy Here"));
	}

	@Test
	public void holdResumeThenBlindTransfer() throws Exception {
		Process p = SipPeers.start("answer.xml", 5074, "5074");
		assertTrue(SIPAdapter.call("5074", null));
		String id = established();
		SIPAdapter.setHold(true, id, null);
		assertTrue(Host.waitFor(() -> SIPAdapter.isHold(id), 5000));
		SIPAdapter.setHold(false, id, null);
		assertTrue(Host.waitFor(() -> !SIPAdapter.isHold(id), 5000));
		SIPAdapter.blindTransfer(id, "1003");
		SipPeers.done(p);
		assertTrue(Host.waitFor(() -> SIPAdapter.getSessions().isEmpty(), 5000));
		String log = SipPeers.log(5074);
		// held with the zero host (c=0.0.0.0), then transferred
		assertTrue(log.contains("c=IN IP4 0.0.0.0\r\n") && log.contains("Refer-To: <sip:1003@127.0.0.1>"));
	}

	@Test
	public void smsGoesAsMessage() throws Exception {
		Process p = SipPeers.start("answer.xml", 5072, "5072");
		assertTrue(SIPAdapter.sendMessage("5072", "hello".getBytes(), "text/plain"));
		SipPeers.done(p);
		assertTrue(SipPeers.log(5072).contains("Content-Type: text/plain"));
	}

	@Test
	public void exitUnregisters() throws Exception {
		RegistrationClient rc = Phone.instance().getAccounts().get(0).getRegistrationClient();
		StartJobsTest.exit();
		assertFalse(SIPAdapter.isRegistered());
		// the REGISTER with Expires 0 was answered with 200
		assertTrue(rc.isReceivedOK());
	}

	/** A codec that the CMS sends as a map keeps its payload type, and its ptm sets the packet time. */
	@Test
	@SuppressWarnings("unchecked")
	public void codecSentAsAMapKeepsItsPayloadTypeAndPacketTime() throws Exception {
		List<Object> codecs = (List<Object>) (List<?>) Prefs.getClrw().getCodesFromCMS();
		HashMap<String, String> map = new HashMap<>();
		map.put("cdc", "PCMA");
		map.put("pt", "8");
		map.put("ptm", "30");
		Object sent = codecs.set(1, map);
		try {
			SIPAdapter.setCodecsForCms(false);
			SupportedCodec pcma = SIPAdapter.getCodecList().get(1);
			assertEquals("PCMA", pcma.getMime());
			assertEquals(8, pcma.getPreferredPt());
			assertEquals(30, pcma.getPTime());
		} finally {
			codecs.set(1, sent);
			SIPAdapter.setCodecsForCms(false);
		}
	}
}

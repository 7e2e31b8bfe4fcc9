/*
 * Runs call audio through AudioRTPSession and a bound AudioEngineService, with two sessions on
 * loopback. Each session sends RTP to its own test socket in peer, and next() can relay a packet
 * on to the other session's local port. setUp feeds a sine into the microphone, binds the service
 * and starts both sessions with PCMU and telephone-event. The tests then read packets to check
 * headers, level, muting, DTMF events, restart, speaker and volume, and the DSCP value.
 */
package com.oblezo.android.ucdc.media.rtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.RTCPStatistics;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.media.AudioServiceHost;
import com.oblezo.android.ucdc.media.service.AudioEngineService;
import com.oblezo.sdp.util.UsingCodec;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

/**
 * Call audio through the app's path: AudioRTPSession, the bound AudioEngineService and the AC
 * engine (the stand-in native library). Two sessions on 127.0.0.1 whose RTP goes through the
 * test's sockets, with a 1 kHz sine fed to the microphone.
 */
@RunWith(AppTestRunner.class)
public class AudioRTPSessionTest {
	private final DatagramSocket[] peer = new DatagramSocket[2];
	/**
	 * port[i] is session i's local RTP port; relayed packets from the other side are sent there.
	 */
	private final int[] port = new int[2];
	private final AudioRTPSession[] session = new AudioRTPSession[2];
	private ServiceController<AudioEngineService> service;

	@Before
	public void setUp() throws Exception {
		// Every AudioRecord gets its own source with n starting at 0. It yields amplitude 8000 at
		// 1 kHz over 16 kHz sampling, 16 samples per cycle, so the PCMU peak should come out near
		// 8000.
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInShortArray(short[] a, int off, int len, boolean blocking) {
				for (int i = 0; i < len; i++)
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * n++ / 16000));
				return len;
			}
		});
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(AudioEngineService.class).create();
		AudioServiceHost.bind(app, service.get());
		assertNotNull(AudioEngineConnection.getService());
		for (int i = 0; i < 2; i++) {
			peer[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			peer[i].setSoTimeout(2000);
			// A throwaway socket picks a free port that is then handed to the session.
			try (DatagramSocket s = new DatagramSocket()) {
				port[i] = s.getLocalPort();
			}
			session[i] = new AudioRTPSession();
			start(i);
		}
	}

	private void start(int i) {
		int remote = peer[i].getLocalPort();
		// PCMU at 8000 Hz with payload type 0 and 20 ms packets gives 160 payload bytes;
		// telephone-event uses payload type 101 with events 0-15.
		session[i].start(new UsingCodec("PCMU", 8000, null, "127.0.0.1", remote, port[i], 0, 20),
				new UsingCodec("telephone-event", 8000, "0-15", "127.0.0.1", remote, port[i], 101, 20),
				RTPSession.DuplexMode.BOTH, false);
	}

	@After
	public void tearDown() {
		for (AudioRTPSession s : session)
			if (s != null)
				s.close();
		service.destroy();
		for (DatagramSocket s : peer)
			if (s != null)
				s.close();
		ShadowAudioRecord.clearSource();
	}

	/** Next RTP packet session i sent; relayed to the other session when relay is set. */
	private byte[] next(int i, boolean relay) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		peer[i].receive(p);
		if (relay)
			peer[i].send(new DatagramPacket(p.getData(), p.getLength(), InetAddress.getLoopbackAddress(), port[1 - i]));
		byte[] b = new byte[p.getLength()];
		System.arraycopy(p.getData(), 0, b, 0, b.length);
		return b;
	}

	/** Peak of a PCMU payload. */
	private static int peak(byte[] rtp) {
		int max = 0;
		// The payload starts after the 12-byte RTP header. Each byte is expanded as G.711 mu-law.
		// For example, byte 0xFF gives u = 0 and t = 132, so the sample is 0. Byte 0x00 gives u =
		// 0xFF and t = 252 << 7 = 32256; the sign bit is set, so the sample is 132 - 32256 =
		// -32124.
		for (int i = 12; i < rtp.length; i++) {
			int u = ~rtp[i] & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			max = Math.max(max, Math.abs((u & 0x80) != 0 ? 0x84 - t : t - 0x84));
		}
		return max;
	}

	@Test
	public void audioFlowsBothWays() throws Exception {
		// a session that never started has no channel to close
		new AudioRTPSession().close();
		for (int n = 0; n < 20; n++) {
			for (int i = 0; i < 2; i++) {
				byte[] p = next(i, true);
				// 0x80 is RTP version 2 with no padding, extension or CSRCs, and payload type 0 is
				// PCMU.
				assertEquals(0x80, p[0] & 0xff);
				assertEquals(0, p[1] & 0x7f);
				assertEquals(12 + 160, p.length);
				// The first three rounds are not level-checked; from the fourth on, each packet
				// must carry the sine.
				if (n > 2)
					assertTrue("peak " + peak(p), peak(p) > 7000);
			}
		}
		for (int ch = 0; ch < 2; ch++) {
			RTCPStatistics st = new RTCPStatistics();
			assertEquals(0, AudioEngine.getNetworkStatistics(ch, st));
			assertTrue(st.packetsReceived >= 15);
			// Only payload bytes are counted, so bytes received are exactly 160 per packet.
			assertEquals(st.packetsReceived * 160, st.bytesReceived);
		}
	}

	@Test
	public void muteSendsSilence() throws Exception {
		session[0].setMute(true);
		int n = 0;
		// Packets already on their way may still be loud. Up to 50 are allowed before silence,
		// then five in a row must decode to 0, and after unmuting the level must return within the
		// same count.
		while (peak(next(0, false)) > 0)
			assertTrue(++n < 50);
		for (n = 0; n < 5; n++)
			assertEquals(0, peak(next(0, false)));
		session[0].setMute(false);
		while (peak(next(0, false)) < 7000)
			assertTrue(++n < 50);
	}

	@Test
	public void dtmfGoesOutAsRfc2833Events() throws Exception {
		session[0].sendDtmf(5);
		byte[] p;
		do {
			p = next(0, false);
		} while ((p[1] & 0x7f) != 101);
		// The first event packet carries the marker bit.
		assertEquals(0x80, p[1] & 0x80);
		int ends = 0;
		while ((p[1] & 0x7f) == 101) {
			// An event packet is the 12-byte header plus 4 bytes: event 5, a flags byte whose top
			// bit marks the end, and a 16-bit duration. The end duration of 800 is 100 ms at 8000
			// Hz.
			assertEquals(16, p.length);
			assertEquals(5, p[12]);
			if ((p[13] & 0x80) != 0) {
				ends++;
				assertEquals(800, ((p[14] & 0xff) << 8) | (p[15] & 0xff));
			}
			p = next(0, false);
		}
		// The end packet must be sent three times before audio packets resume.
		assertEquals(3, ends);
	}

	@Test
	public void holdStopsTheChannelAndResumeRestartsIt() throws Exception {
		next(0, false);
		session[0].close();
		try {
			// Only the 2 s socket timeout ends this loop, and it shows that the closed session has
			// stopped sending.
			while (true)
				next(0, false);
		} catch (SocketTimeoutException expected) {
		}
		start(0);
		assertEquals(12 + 160, next(0, false).length);
	}

	@Test
	public void speakerAndVolumeReachTheAudioDevices() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(0, AudioEngineConnection.getService().setLoudspeaker(true));
		assertTrue(am.isSpeakerphoneOn());
		assertTrue(AudioEngineConnection.getService().isLoudspeaker());
		session[1].close();
		start(1);
		// Restarting session 1 turns the speakerphone back off, as the assert expects.
		assertFalse(am.isSpeakerphoneOn());
		session[0].setVolume(-6);
		assertEquals(-6, session[0].getVolume());
	}

	@Test
	public void channelsAreMarkedWithTheConfiguredDscp() throws Exception {
		int dscp = Integer.parseInt(RuntimeEnvironment.getApplication().getString(R.string.setTos_dscp));
		Class<?> engine = Class.forName("com.oblezo.android.media.AudioEngineACAdapter");
		// The engine class is loaded by name and its static tos field must equal the setTos_dscp
		// resource.
		assertEquals(dscp, (int) ReflectionHelpers.<Integer>getStaticField(engine, "tos"));
	}
}

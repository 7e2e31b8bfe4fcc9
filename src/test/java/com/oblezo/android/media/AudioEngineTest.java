package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.Cyvarel.android.uc.AppTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Calls through AudioEngine (AC engine, the stand-in native library) on 127.0.0.1: two channels
 * whose RTP goes through the test's sockets, with a 1 kHz sine fed to the microphone.
 */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class AudioEngineTest {
	private final DatagramSocket[] peer = new DatagramSocket[2];
	private final int[] port = new int[2];

	@Before
	public void setUp() throws Exception {
		ShadowAudioRecord.setSourceProvider(r -> new ShadowAudioRecord.AudioRecordSource() {
			long n;

			@Override
			public int readInShortArray(short[] a, int off, int len, boolean blocking) {
				for (int i = 0; i < len; i++)
					a[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * n++ / 16000));
				return len;
			}
		});
		assertEquals(0, AudioEngine.init(RuntimeEnvironment.getApplication()));
		for (int i = 0; i < 2; i++) {
			peer[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			peer[i].setSoTimeout(2000);
			try (DatagramSocket s = new DatagramSocket()) {
				port[i] = s.getLocalPort();
			}
			assertEquals(i, AudioEngine.createChannel());
			AudioEngine.initCodec(i, "telephone-event", 101);
			assertEquals(i, start(i));
		}
	}

	private int start(int ch) {
		return AudioEngine.startChannel("127.0.0.1", peer[ch].getLocalPort(), port[ch], AudioEngine.CODEC_PCMU,
				(short) 0, true, 101, (short) 20, false);
	}

	@After
	public void tearDown() {
		AudioEngine.deinit();
		for (DatagramSocket s : peer)
			s.close();
		ShadowAudioRecord.clearSource();
	}

	/** Next RTP packet channel ch sent; relayed to the other channel when relay is set. */
	private byte[] next(int ch, boolean relay) throws Exception {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		peer[ch].receive(p);
		if (relay)
			peer[ch].send(new DatagramPacket(p.getData(), p.getLength(), InetAddress.getLoopbackAddress(), port[1 - ch]));
		byte[] b = new byte[p.getLength()];
		System.arraycopy(p.getData(), 0, b, 0, b.length);
		return b;
	}

	/** Peak of a PCMU payload. */
	private static int peak(byte[] rtp) {
		int max = 0;
		for (int i = 12; i < rtp.length; i++) {
			int u = ~rtp[i] & 0xff;
			int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
			max = Math.max(max, Math.abs((u & 0x80) != 0 ? 0x84 - t : t - 0x84));
		}
		return max;
	}

	@Test
	public void audioFlowsBothWays() throws Exception {
		for (int n = 0; n < 20; n++) {
			for (int ch = 0; ch < 2; ch++) {
				byte[] p = next(ch, true);
				assertEquals(0x80, p[0] & 0xff);
				assertEquals(0, p[1] & 0x7f);
				assertEquals(12 + 160, p.length);
				if (n > 2)
					assertTrue("peak " + peak(p), peak(p) > 7000);
			}
		}
		for (int ch = 0; ch < 2; ch++) {
			RTCPStatistics st = new RTCPStatistics();
			assertEquals(0, AudioEngine.getNetworkStatistics(ch, st));
			assertTrue(st.packetsReceived >= 15);
			assertEquals(st.packetsReceived * 160, st.bytesReceived);
			assertTrue(st.packetsSent >= 20);
		}
	}

	@Test
	public void muteSendsSilence() throws Exception {
		assertEquals(0, AudioEngine.setMute(0, true));
		int n = 0;
		while (peak(next(0, false)) > 0)
			assertTrue(++n < 50);
		for (n = 0; n < 5; n++)
			assertEquals(0, peak(next(0, false)));
		assertEquals(0, AudioEngine.setMute(0, false));
		while (peak(next(0, false)) < 7000)
			assertTrue(++n < 50);
	}

	@Test
	public void dtmfGoesOutAsRfc2833Events() throws Exception {
		assertEquals(0, AudioEngine.sendDtmf(0, 5, true));
		byte[] p;
		do {
			p = next(0, false);
		} while ((p[1] & 0x7f) != 101);
		assertEquals(0x80, p[1] & 0x80);
		int ends = 0;
		while ((p[1] & 0x7f) == 101) {
			assertEquals(16, p.length);
			assertEquals(5, p[12]);
			if ((p[13] & 0x80) != 0) {
				ends++;
				assertEquals(800, ((p[14] & 0xff) << 8) | (p[15] & 0xff));
			}
			p = next(0, false);
		}
		assertEquals(3, ends);
	}

	@Test
	public void stoppedChannelSendsNothingUntilStartedAgain() throws Exception {
		next(0, false);
		assertEquals(0, AudioEngine.stopChannel(0));
		try {
			while (true)
				next(0, false);
		} catch (SocketTimeoutException expected) {
		}
		assertEquals(0, start(0));
		assertEquals(12 + 160, next(0, false).length);
	}

	@Test
	public void busyOrStoppedChannelsAnswerErrors() {
		assertEquals(-1, start(0));
		assertEquals(0, AudioEngine.stopChannel(1));
		assertEquals(9, AudioEngine.sendDtmf(1, 5, true));
		assertEquals(1, start(1));
	}

	@Test
	public void loudspeakerReachesTheAudioManagerUntilTheNextStart() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(0, AudioEngine.setLoudspeaker(true));
		assertTrue(am.isSpeakerphoneOn());
		assertTrue(AudioEngine.isLoudspeaker());
		AudioEngine.stopChannel(1);
		start(1);
		assertFalse(am.isSpeakerphoneOn());
	}
}

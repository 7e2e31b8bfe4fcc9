package com.ixlator.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.Cyvarel.android.uc.AppTestRunner;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

/** The engine's calls on 127.0.0.1, with a 1 kHz sine fed to the microphone. */
@RunWith(AppTestRunner.class)
@Config(application = Application.class)
public class AudioEngineACTest {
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
		assertEquals(0, AcmveApi.init(RuntimeEnvironment.getApplication()));
		for (int i = 0; i < 2; i++) {
			peer[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			peer[i].setSoTimeout(2000);
			try (DatagramSocket s = new DatagramSocket()) {
				port[i] = s.getLocalPort();
			}
			Integer ch = new Integer(-1);
			assertEquals(0, AcmveApi.createAudioChannel(ch));
			assertEquals(i, ch.intValue());
			CodecAC codec = new CodecAC();
			codec.setCodecMIME("PCMU");
			codec.setCodecPt(0);
			AcmveApi.setRecvAudioCodecList(i, codec);
			start(i);
		}
	}

	private void start(int ch) {
		CodecAC codec = new CodecAC();
		codec.setCodecMIME("PCMU");
		codec.setCodecPt(0);
		codec.setPtime(20);
		assertEquals(0, AcmveApi.setSendAudioCodec(ch, codec));
		AddressAC local = new AddressAC();
		local.setRTPPort(port[ch]);
		assertEquals(0, AcmveApi.setLocalAddress(ch, local));
		AddressAC remote = new AddressAC();
		remote.setIPHost("127.0.0.1");
		remote.setRTPPort(peer[ch].getLocalPort());
		assertEquals(0, AcmveApi.setRemoteAddress(ch, remote));
		assertEquals(0, AcmveApi.setToneSendMode(ch, EnumsAC.DtmfMode.OUTOFBAND, 101));
		assertEquals(0, AcmveApi.startAudioChannel(ch));
	}

	@After
	public void tearDown() {
		AcmveApi.terminate();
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
			NetworkStatisticsAC st = new NetworkStatisticsAC();
			assertEquals(0, AcmveApi.getNetworkStatistics(ch, st));
			assertTrue(st.getReceivePacketCount() >= 15);
			assertTrue(st.getTransmitPacketCount() >= 20);
		}
	}

	@Test
	public void muteSendsSilence() throws Exception {
		assertEquals(0, AcmveApi.muteAudio(0, true));
		next(0, false);
		for (int n = 0; n < 5; n++)
			assertEquals(0, peak(next(0, false)));
		assertEquals(0, AcmveApi.muteAudio(0, false));
		next(0, false);
		next(0, false);
		assertTrue(peak(next(0, false)) > 7000);
	}

	@Test
	public void dtmfGoesOutAsRfc2833Events() throws Exception {
		assertEquals(0, AcmveApi.sendTone(0, 5, 100));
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
	public void stopEndsAndStartResumesTheSending() throws Exception {
		next(0, false);
		assertEquals(0, AcmveApi.stopAudioChannel(0));
		while (true) {
			try {
				next(0, false);
			} catch (java.net.SocketTimeoutException e) {
				break;
			}
		}
		start(0);
		assertTrue(peak(next(0, false)) >= 0);
	}

	@Test
	public void loudspeakerReachesTheAudioManager() {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		assertEquals(0, AcmveApi.setLoudspeaker(true));
		assertTrue(am.isSpeakerphoneOn());
		Boolean on = new Boolean(false);
		assertEquals(0, AcmveApi.getLoudspeakerMode(on));
		assertTrue(on);
	}
}

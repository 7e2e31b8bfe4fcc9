/*
 * Checks the audio engine's return codes for a channel that is already running, stopped, or
 * restarted. setUp initialises the engine and starts channels 0 and 1, each between a loopback
 * peer socket and a free local port, and tearDown deinitialises the engine before closing the
 * peers.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;

import com.Cyvarel.android.uc.AppTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The AC engine's answers for channels that are busy or stopped (the call audio itself: AudioRTPSessionTest). */
@RunWith(AppTestRunner.class)
public class AudioEngineTest {
	private final DatagramSocket[] peer = new DatagramSocket[2];
	/**
	 * Local ports come from a socket that is opened and closed at once, so the number is free
	 * again when startChannel gets it.
	 */
	private final int[] port = new int[2];

	@Before
	public void setUp() throws Exception {
		assertEquals(0, AudioEngine.init(RuntimeEnvironment.getApplication()));
		for (int i = 0; i < 2; i++) {
			peer[i] = new DatagramSocket(0, InetAddress.getLoopbackAddress());
			try (DatagramSocket s = new DatagramSocket()) {
				port[i] = s.getLocalPort();
			}
			// Channel ids are expected in creation order, so i is both the array index and the
			// channel.
			assertEquals(i, AudioEngine.createChannel());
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
	}

	@Test
	public void busyOrStoppedChannelsAnswerErrors() {
		assertEquals(-1, start(0));
		assertEquals(0, AudioEngine.stopChannel(1));
		assertEquals(9, AudioEngine.sendDtmf(1, 5, true));
		assertEquals(-1, AudioEngine.startChannel("127.0.0.1", peer[1].getLocalPort(), port[1], AudioEngine.CODEC_G729,
				(short) 18, true, 101, (short) 20, false));
		assertEquals(1, start(1));
	}
}

/*
 * Checks that the volume keys on the program's home screen, once logged in, step the in-call audio
 * stream. Each test starts logged out and the program exits after it.
 */
package com.oblezo.android.ucdc.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.app.StartJobsTest;
import com.oblezo.miniphone.SipPeersLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The volume keys on the program's screens step the in-call stream of the audio manager. */
@RunWith(AppTestRunner.class)
public class VolumeKeyTest extends SipPeersLock {

	@Before
	public void loggedOut() throws Exception {
		Host.reset();
		StartJobsTest.exit();
	}

	@After
	public void exit() throws Exception {
		StartJobsTest.exit();
	}

	@Test
	public void volumeKeysStepTheInCallStream() throws Exception {
		AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		Activity home = StartJobsTest.logIn();
		// The first key press must be handled by the screen; the level is read after it.
		assertTrue(press(home, KeyEvent.KEYCODE_VOLUME_DOWN));
		int down = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		press(home, KeyEvent.KEYCODE_VOLUME_DOWN);
		int down2 = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
		press(home, KeyEvent.KEYCODE_VOLUME_UP);
		// Two downs and one up: the second down must lower the level, and the up must bring it
		// back to the level after the first down, so each press is one step.
		assertTrue(down2 < down);
		assertEquals(down, am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	private static boolean press(Activity screen, int key) {
		// onKeyDown's return tells whether the screen consumed the key.
		return screen.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
	}
}

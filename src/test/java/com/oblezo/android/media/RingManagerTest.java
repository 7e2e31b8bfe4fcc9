/*
 * Checks that ringback and the call-waiting beep each start a MediaPlayer that plays, that
 * ringback loops and sets the voice-call stream to its maximum, and that the sound files are not
 * left open. It also checks that stopping a sound, or playing a message sound over the beep,
 * releases the player.
 */
package com.oblezo.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.android.infra.RingManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Ringback and the call-waiting beep play the raw files the application copied to its files at start, and leave them closed. */
@RunWith(AppTestRunner.class)
public class RingManagerTest {

	/** Whether this process has the file open. */
	private static boolean isOpen(File f) throws Exception {
		// Each entry in /proc/self/fd is a symbolic link to what that descriptor of this process
		// has open, and it is compared here with the file's canonical path.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				// An entry can vanish or be unreadable between listing and reading, so such
				// failures count as no match.
				if (Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath()))
					return true;
			} catch (Exception gone) {
			}
		}
		return false;
	}

	@Test
	public void ringbackAndWaitingBeepPlayTheirFilesInLoop() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		List<MediaPlayer> players = new ArrayList<>();
		// Players are collected in creation order: 0 is ringback, 1 the beep, 2 the message sound.
		ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		RingManager.startOutgoingCallRinging("call-1");
		assertEquals(1, players.size());
		assertTrue(players.get(0).isPlaying());
		assertTrue(players.get(0).isLooping());
		assertFalse(isOpen(ctx.getFileStreamPath("ringback.wav")));
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), am.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		RingManager.stopOutgoingCallRinging("call-1");
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

		RingManager.startIncomingCallBeeping();
		assertEquals(2, players.size());
		assertTrue(players.get(1).isPlaying());
		assertFalse(isOpen(ctx.getFileStreamPath("wait_call.wav")));
		// a message sound over the looping beep releases it
		RingManager.startPlayingIncomingMessageSound();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		// Stopping the beep is expected to release the message sound's player too.
		RingManager.stopIncomingCallBeeping();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
	}
}

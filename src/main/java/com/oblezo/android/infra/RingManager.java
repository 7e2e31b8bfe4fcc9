/*
 * Plays the call and message sounds, keeping all of its state in static fields; the public start
 * and stop methods lock on the class. Incoming ringing plays the default system ringtone on the
 * ring stream and mutes music while it rings. A RingtoneDurationTask checks every 100 ms until the
 * first play ends and measures how long it lasted. It then schedules a RepeatRingtoneTask that
 * replays the ringtone after each pause. The call-waiting beep, the ringback and the message sound
 * play app files through one shared MediaPlayer. Per-sound flags make a repeated start or stop do
 * nothing.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RingManager {
	
	private static final String TAG = "Ring";
	private static final long RINGTONE_PAUSE_MS = 1200;
	private static final long MIN_POSSIBLE_RINGTONE_DURATION = 1000;

	public static enum DeviceVibrateState {
		VIBRATE_ENABLED,
		VIBRATE_DISABLED
	}

	public static enum DeviceRingState {
		RING_ENABLED,
		RING_DISABLED
	}

	/**
	 * One Timer thread runs both the polling task and the repeat task, so their runs never overlap
	 * each other.
	 */
	private static final Timer timer = new Timer();
	private static Ringtone ringtone;
	private static RepeatRingtoneTask repeatRingtoneTask;
	private static RingtoneDurationTask ringtoneDurationTask;

	private static boolean isIncomingCallBeeping;
	private static boolean isOutgoingCallBeeping;

	private static String outgoingCallBeepingUid;
	private static MediaPlayer mediaPlayer = null;
	
	private static boolean playingRingtone = false;
	
	public static synchronized void startIncomingCallRinging(boolean loudspeaker) {
		// The flag is set only after play() succeeds, so a failed attempt leaves it false and the
		// next call tries again.
		if (!playingRingtone) {
			Context context = AndroidAdapter.getContext();
			
			try {
				Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				ringtone = RingtoneManager.getRingtone(context, ringtoneUri);
				if (ringtone == null) {
					Log.e(TAG, "cannot get ringtone for " + ringtoneUri);
				}
				else {
					Log.d(TAG, "ringtone play");
					
					/* mute the music */
					AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
					am.setStreamMute(AudioManager.STREAM_MUSIC, true);

					ringtone.setStreamType(AudioManager.STREAM_RING);
					ringtone.play();
					
					// Polls every 100 ms, starting at once, to learn the ringtone's length,
					// because the repeat period is built from that length.
					ringtoneDurationTask = new RingtoneDurationTask(); //kept in a field so stopping the ringing can cancel it
					timer.scheduleAtFixedRate(ringtoneDurationTask, 0, 100);
					
					playingRingtone = true;
				}
			}
			catch (Throwable t) {
				Log.e(TAG, "Oops", t);
			}
		}
	}
	
	static class RingtoneDurationTask extends TimerTask {
		final long startTime = System.currentTimeMillis();
		@Override
		public void run() {
			try {
				// The ringtone field is shared and static, so this reads whatever the latest start
				// put there.
				if (ringtone == null || !ringtone.isPlaying()) {
						
					//this is the end of this ringtone - we either start the next or cancel
					if (ringtone != null) {
						final long ringtoneDurationMs = System.currentTimeMillis() - startTime;
						// A play that lasted 1000 ms or less is not used as a length, so the
						// ringtone plays once and is never repeated.
						if (ringtoneDurationMs > MIN_POSSIBLE_RINGTONE_DURATION) {
							synchronized (RingManager.class) {
								// A stop clears this field under the same lock. The check keeps a
								// poll that was already running from scheduling repeats after
								// ringing has stopped or restarted.
								if (ringtoneDurationTask == this) {
									repeatRingtoneTask = new RepeatRingtoneTask();
									Log.d(TAG, "ringtone duration is " + ringtoneDurationMs + " ms");
									// The first replay comes after the pause, and each later one
									// after the pause plus the measured length. Example: a 3000 ms
									// ringtone replays at 1200 ms, then every 4200 ms. The length
									// can read up to about 100 ms long because of the polling
									// step.
									timer.scheduleAtFixedRate(repeatRingtoneTask, RINGTONE_PAUSE_MS, RINGTONE_PAUSE_MS + ringtoneDurationMs);
								}
							}
						}
						else {
							Log.d(TAG, "ringtone duration is " + ringtoneDurationMs + " ms - IS TOO SMALL");
						}
					}
					
					// The poller removes itself in every ending case, whether or not a repeat was
					// scheduled.
					cancel();
				}
			}
			catch (Throwable t) {
				Log.e(TAG, "ringtone play error:", t);
			}
		}
	}
	
	static class RepeatRingtoneTask extends TimerTask {
		@Override
		public void run() {
			try {
				Log.d(TAG, "ringtone play (in timer task)");
				// Runs on the timer thread without the class lock and replays the shared ringtone
				// field.
				ringtone.play();
			}
			catch (Throwable t) {
				Log.e(TAG, "ringtone play error:", t);
			}
		}
	}

	/**
	 * isInActiveCall chooses what comes back afterwards. If true, the voice-call stream is unmuted
	 * and music stays muted. If false, music is unmuted.
	 */
	public static synchronized void stopIncomingCallRinging(boolean isInActiveCall) {
		if (playingRingtone) {
			Context context = AndroidAdapter.getContext();
		
			// Both tasks are cancelled before stop(), so no timer run can restart the sound after
			// it.
			if (ringtoneDurationTask != null) {
				ringtoneDurationTask.cancel();
				ringtoneDurationTask = null;
			}
			
			if (repeatRingtoneTask != null) {
				repeatRingtoneTask.cancel();
				repeatRingtoneTask = null;
			}
			
			// This is not null here, because playingRingtone becomes true only after a non-null
			// ringtone was played.
			ringtone.stop();
			
			
			/* mute the music */
			AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			am.setStreamMute(AudioManager.STREAM_MUSIC, true);

	
			if (isInActiveCall) {
				am.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
			}
			else {
				restoreMusic();
			}
			
			playingRingtone = false;
		}
	}

	/* incoming call waiting beeping (mixed with the existing ringer), like waiting for call */
	public static synchronized void startIncomingCallBeeping() {
		// The beep and the ringback share the one MediaPlayer. Starting either one releases the
		// other's player, and stopping either one releases whatever player is current.
		if (!isIncomingCallBeeping) {
			isIncomingCallBeeping = true;
			startRingingMP("wait_call.wav", true);
		}
	}

	public static synchronized void stopIncomingCallBeeping() {
		if (isIncomingCallBeeping) {
			isIncomingCallBeeping = false;
			stopRingingMP();
		}
	}

	/* outgoing call beeping - ringback */
	public static synchronized void startOutgoingCallRinging(String uid) {
		if (!isOutgoingCallBeeping) {
			isOutgoingCallBeeping = true;
			outgoingCallBeepingUid = uid;
			startRingingMP("ringback.wav", true);
		}
	}

	public static synchronized void stopOutgoingCallRinging(String uid) {
		if (isOutgoingCallBeeping) {
			isOutgoingCallBeeping = false;
			outgoingCallBeepingUid = null;
			stopRingingMP();
		}
	}
	
	public static void stopMusic() {
		Context context = AndroidAdapter.getContext();
		/* mute music */
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC, true);
	}
	
	public static void restoreMusic() {
		/* unmute music */
		AudioManager am = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	/**
	 * Uses the voice-call stream, because useSpeaker is false.
	 */
	public static void startRingingMP(String fileName, boolean isLooping) {
		startRingingMP(fileName, isLooping, false);
	}
	
	public static synchronized void startRingingMP(String fileName, boolean isLooping, boolean useSpeaker) {
		Context context = AndroidAdapter.getContext();
			Log.i(TAG, "Start ringing (3) using media player...");
			// With useSpeaker, the ring stream keeps its current volume and the speakerphone is
			// turned on. Without it, the voice-call stream is raised to its maximum and the
			// speakerphone is turned off.
			int stramType = AudioManager.STREAM_VOICE_CALL;
			if (useSpeaker) {
				stramType = AudioManager.STREAM_RING;
			}
			try {
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int ringerMode = audioManager.getRingerMode();
				// In silent mode nothing is played and the current player, if any, is left
				// untouched.
				if (ringerMode != AudioManager.RINGER_MODE_SILENT) { /* not silent */
					/* make sure user will hear the music... */

					//we don't want to restore the volume but to use max one
					int volume = audioManager.getStreamMaxVolume(stramType); //max volume
					if (useSpeaker) {
						volume = audioManager.getStreamVolume(stramType); //current set volume
					}
					
					audioManager.setStreamVolume(stramType, volume, 0);
					audioManager.setSpeakerphoneOn(useSpeaker);
					
					// The previous player is released before being replaced, so at most one player
					// is held at a time.
					if (mediaPlayer != null) {
						mediaPlayer.release();
					}
					mediaPlayer = new MediaPlayer();

		
					mediaPlayer.reset();
					mediaPlayer.setAudioStreamType(stramType);
					// Reads the file from the app's private files directory. The stream is closed
					// once setDataSource returns, and the finally block closes it even when that
					// call throws.
					String path = context.getFileStreamPath(fileName).getAbsolutePath();
					FileInputStream fis = new FileInputStream(path);
					try {
						mediaPlayer.setDataSource(fis.getFD());
					}
					finally {
						fis.close();
					}
					mediaPlayer.setLooping(isLooping);
					mediaPlayer.prepare();
	
					Log.d(TAG, "Starting to play ringtone using media player");
					mediaPlayer.start();
				}
			}
			catch (Throwable e) {
				// Any failure releases and clears the player, so a later stopRingingMP finds
				// nothing to stop.
				Log.e(TAG, "media player error", e);

				if (mediaPlayer != null) {
					mediaPlayer.release();
				}
				mediaPlayer = null;
			}
	}

	/**
	 * The speaker is switched back, with the voice-call volume set to its maximum, only when the
	 * player was still playing. The player is released in either case.
	 */
	public static synchronized void stopRingingMP() {
		try {
			if (mediaPlayer != null) {
				if (mediaPlayer.isPlaying()) {
					Log.d(TAG, "Stopping media player");
					mediaPlayer.stop();
					setSpeaker(false);
				}
				
				Log.d(TAG, "Releasing media player");
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
		catch (IllegalStateException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * true selects the ring stream and false the voice-call stream. Each is set to its maximum
	 * volume, with the speakerphone matching.
	 */
	private static void setSpeaker(boolean enable) {
		int stramType = AudioManager.STREAM_VOICE_CALL;
		if (enable) {
			stramType = AudioManager.STREAM_RING;
		}
	
		try {
			AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
			int volume = audioManager.getStreamMaxVolume(stramType);
			audioManager.setStreamVolume(stramType, volume, 0);
			audioManager.setSpeakerphoneOn(enable);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startPlayingIncomingMessageSound() {
		Context context = AndroidAdapter.getContext();
		// The message sound plays once without looping, and only in normal ringer mode.
		if (shouldPlay()) {
			try {
				startRingingMP("toot_toot.wav", false);
			}
			catch (Exception t) {
				Log.e(TAG, "Could not play incoming message sound file", t);
			}
		}
	}
	
	/**
	 * true only for RINGER_MODE_NORMAL. Silent, vibrate and any other mode give false.
	 */
	private static boolean shouldPlay() {
		boolean result;
		Context context = AndroidAdapter.getContext();
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		int ringerMode = audioManager.getRingerMode();
		
		Log.d(TAG, "Audio manager ringer mode is " + ringerMode);
		switch (ringerMode) {
			case AudioManager.RINGER_MODE_NORMAL:
				result = true;
				break;
				
			case AudioManager.RINGER_MODE_SILENT:
				result = false;
				break;
				
			case AudioManager.RINGER_MODE_VIBRATE:
				result = false;
				break;
			
			default:
				result = false;
		}
		
		return result;
	}
	
	/**
	 * Returns current device ring state.
	 */
	public static DeviceRingState getDeviceRingState(Context context) {
		AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final DeviceRingState result;
		
		// Only normal mode counts as ringing. Silent, vibrate and any unknown mode all map to
		// RING_DISABLED.
		switch (audioService.getRingerMode()) {
			case AudioManager.RINGER_MODE_NORMAL: { //play ring - normal sound mode
				result = DeviceRingState.RING_ENABLED;
				break;
			}
			
			case AudioManager.RINGER_MODE_SILENT: { //silent mode
				result = DeviceRingState.RING_DISABLED;
				break;
			}
			
			case AudioManager.RINGER_MODE_VIBRATE: { //only vibrate (will not play ring)
				result = DeviceRingState.RING_DISABLED;
				break;
			}
			
			default: {
				result = DeviceRingState.RING_DISABLED;
			}
		}

		return result;
	}
	
	public static DeviceVibrateState getDeviceVibrateState(Context context) {
		AudioManager audioService = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		final DeviceVibrateState result;
		// Asks whether notifications should vibrate, which follows the vibrate setting and the ringer mode.
		int vibrateSetting = audioService.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION);
		
		if (audioService.shouldVibrate(AudioManager.VIBRATE_TYPE_NOTIFICATION)) {
			result = DeviceVibrateState.VIBRATE_ENABLED;
		}
		else {
			result = DeviceVibrateState.VIBRATE_DISABLED;
		}
		
		return result;
	}
}

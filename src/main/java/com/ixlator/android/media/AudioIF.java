/*
 * Manages one microphone recorder and one voice-call playback track at 16 kHz mono 16-bit PCM, all
 * held in static fields, for a caller that exchanges fixed 10 ms blocks. The expected order is
 * audioInit (fetches the AudioManager and picks a per-model final mode), then audioStart (builds
 * and starts both streams), then repeated audioHandler calls that write one output block and read
 * one input block, then audioStop and audioTerminate. audioSetLoudspeaker toggles the speakerphone
 * and, unless avoidReset is set, rebuilds running streams through audioReset. Lifecycle methods
 * are synchronized on the class, and the state flags are volatile so the unsynchronized getters
 * see current values.
 */
package com.ixlator.android.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.util.Log;

class AudioIF {
		private static final String model = Build.MODEL;
		private static final int version = Integer.parseInt(Build.VERSION.SDK);
	
		private static final int REC_AUDIO_SAMPLE_FREQ = 16000;		
		/**
		 * Playback runs at 16001 instead of 16000 when the device model is MB860; every other
		 * model plays at the recording rate.
		 */
		private static final int TRACK_AUDIO_SAMPLE_FREQ = model.equals("MB860") ? 16001 : REC_AUDIO_SAMPLE_FREQ;
		
		/**
		 * Multiplier on the platform's minimum buffer size for both streams; a 1280-byte minimum,
		 * for example, yields a 5120-byte buffer.
		 */
		private static final int MIN_BUFF_FACTOR = 4;
		private static final double BLOCK_LENGTH = 0.01; // 10 msec
		/**
		 * Samples per block: 16000 * 0.01 = 160 shorts, so each buffer passed to audioHandler must
		 * hold at least 160 samples.
		 */
		private static final int BLOCK_SIZE = (int)(REC_AUDIO_SAMPLE_FREQ * BLOCK_LENGTH);
		
		private static AudioManager mAudioManager = null;
		private static volatile AudioRecord recorder = null;
		private static volatile AudioTrack player = null;
	
		/**
		 * Highest STREAM_VOICE_CALL volume index; getMaxVolume returns it, and it stays 0 until
		 * audioInit runs.
		 */
		private static int maxVolume;
		/**
		 * Set by audioInit and cleared by audioTerminate; audioStart, getVolume, setVolume and
		 * audioSetLoudspeaker return -1 while it is false.
		 */
		private static volatile boolean audioInitialized = false;
		/**
		 * Becomes true once both streams have been created, and is cleared once audioStop or
		 * audioReset has released them.
		 */
		private static volatile boolean audioStarted = false;
		/**
		 * Mode applied after the streams are running: MODE_IN_CALL for the models listed in
		 * audioInit, MODE_NORMAL otherwise.
		 */
		private static int audioManagerMode;
		/**
		 * When true, audioSetLoudspeaker only restores MODE_NORMAL instead of calling audioReset.
		 */
		private static volatile boolean avoidReset = false;		
	
		/**
		 * Starts at 0; on API 9 and later each new track is created with it and it is then
		 * overwritten with that track's session id, so later tracks reuse the first track's
		 * session.
		 */
		private static int sessionId = 0;
	
		/**
		 * Plays pcmOutBuffer and then fills pcmInBuffer, one block each, raising the calling
		 * thread to display priority on every call. Returns how many of the two streams are
		 * missing, from 0 to 2; a failed read or write is only logged and does not change the
		 * count. After audioStop, for example, both streams are null, so it returns 2 and touches
		 * neither buffer.
		 */
		static synchronized int audioHandler(short[] pcmInBuffer, short[] pcmOutBuffer) {
			int ret = 0;
			
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			
			if (player != null) {				
				if (playAudioData(pcmOutBuffer) < 0) {
					AudioEngineAC.nDebugPrint(new String("***Failed to write tracker samples !!!"));
				}
			}
			else {
				ret++;
			}
			
			if (recorder != null) {	
				if (getAudioData(pcmInBuffer) < 0) {
					AudioEngineAC.nDebugPrint(new String("***Failed to read recorder samples !!!"));
				}
			}
			else {
				ret++;
			}
	
			return ret;
		}
	
		/**
		 * Does nothing and returns 0 unless audio is started. Otherwise it stops and releases both
		 * streams, recreates them with the same parameters as audioStart, forces MODE_NORMAL, then
		 * starts playback before recording and reapplies MODE_IN_CALL when audioManagerMode asks
		 * for it. A stop failure returns -1 before anything is released; a creation failure
		 * returns -1 with audioStarted false.
		 */
		public static synchronized int audioReset() {
			boolean resetAudio = false;
	
			AudioEngineAC.nDebugPrint(new String("Audio - Reset"));
	
			// stop
			if (audioStarted) {
				try {
					recorder.stop();
					player.stop();
					player.flush();			
					// Set only when both stop calls succeed, which makes it the flag for the start
					// block below.
					resetAudio = true;
				}
				catch(IllegalStateException e) {
					AudioEngineAC.nDebugPrint(new String("Failed to stop audio interface !!!"));
					return -1;
				}			
	
				AudioEngineAC.nDebugPrint(new String("Audio Stopped From Reset"));
				
				if (recorder != null)
					recorder.release();
				recorder = null; 
				if (player != null)
					player.release();
				player = null;
				audioStarted = false;
	
				AudioEngineAC.nDebugPrint(new String("Audio Released"));
	
				// init
				try {
					// init the recorder
					int bufferSize = AudioRecord.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	
					if (bufferSize < 0 ) {
						AudioEngineAC.nDebugPrint(new String("***Failed to get min recorder buffer size !!!"));
						return -1;
					}
	
					recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR);
					if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
						recorder.release();
						recorder = null;
						AudioEngineAC.nDebugPrint(new String("Failed to initialize audio input !!!"));
						return -1;
					}
				}
				catch(IllegalArgumentException e) {
					AudioEngineAC.nDebugPrint(new String("Failed to initialize audio record interface !!!"));
					return -1;
				}
	
				try {
					// init the player
					int bufferSize = AudioTrack.getMinBufferSize(TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					
					if (bufferSize < 0 ) {
						AudioEngineAC.nDebugPrint(new String("***Failed to get min traker buffer size !!!"));
						return -1;
					}
	
					if (version < 9)
						player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR, AudioTrack.MODE_STREAM);
					else
					{
						player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR, AudioTrack.MODE_STREAM, sessionId);
						sessionId = player.getAudioSessionId();
					}	  					
						
					if (player.getState() != AudioTrack.STATE_INITIALIZED) {
						player.release();
						player = null;
						AudioEngineAC.nDebugPrint(new String("Failed to initialize audio output !!!"));
						return -1;
					}
				}
				catch(IllegalArgumentException e) {
					AudioEngineAC.nDebugPrint(new String("Failed to initialize audio track interface !!!"));
					return -1;
				}
	
				if (mAudioManager.getMode() != AudioManager.MODE_NORMAL) {
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
					AudioEngineAC.nDebugPrint(new String("AudioManager Mode: NORMAL"));
				}
				audioStarted = true;
	
				AudioEngineAC.nDebugPrint(new String("Audio Initialized"));		
			}
	
			// Reached with resetAudio true only when the rebuild above succeeded, since every
			// failure there returns early.
			if (resetAudio) {
				// start
				try {			
					player.flush();
					player.play();			
					recorder.startRecording();		
				}
				catch(IllegalStateException e) {
					AudioEngineAC.nDebugPrint(new String("Failed to start audio interface !!!"));
					return -1;
				}
	
				if (audioManagerMode == AudioManager.MODE_IN_CALL) {
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					AudioEngineAC.nDebugPrint(new String("AudioManager Mode: MODE_IN_CALL"));
				}
	
				AudioEngineAC.nDebugPrint(new String("Audio Started From Reset"));			
			}
				
			return 0;
		}
	
		/**
		 * Repeated calls are logged and ignored, returning 0 like the first. It reads the
		 * AudioManager from AudioEngineAC._context, so that context must be set first, and chooses
		 * audioManagerMode by device model.
		 */
		static synchronized int audioInit() {
			if (audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("Audio interface already initialized"));
			}
	
			else {
				mAudioManager = (AudioManager)AudioEngineAC._context.getSystemService(Context.AUDIO_SERVICE);
				maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
	
				if (model.equals("HTC Legend") || model.equals("HTC Desire")|| model.equals("DROIDX") )
					audioManagerMode = AudioManager.MODE_IN_CALL;
				else
					audioManagerMode = AudioManager.MODE_NORMAL;
				audioInitialized = true;
	
				AudioEngineAC.nDebugPrint(new String("Audio Initialized"));
			}
	
			return 0;
		}
	
	
		/**
		 * Stops audio when it is started, or when a recorder is still held after a failed
		 * audioStart, then leaves the manager in MODE_NORMAL with the speakerphone off. Returns 0
		 * whether or not init had happened; audioManagerMode and sessionId are not cleared.
		 */
		static synchronized int audioTerminate() {
			if (!audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("Audio interface not initialized"));
			}
			else {
				if (audioStarted || recorder != null) {
					audioStop();
					AudioEngineAC.nDebugPrint(new String("deinit:: audioStarted == true"));
				}
	
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				mAudioManager.setSpeakerphoneOn(false);
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
	
				audioInitialized = false;
	
				AudioEngineAC.nDebugPrint(new String("Audio Released"));
			}
	
			return 0;
		}
	
		/**
		 * Returns -1 if audioInit has not run, and returns 0 without change if audio is already
		 * started. Otherwise it switches mode, builds a recorder and a track with four times the
		 * minimum buffer, replacing any left from earlier, starts playback before recording, and
		 * applies audioManagerMode. audioStarted is set only at the end, so it stays false on any
		 * -1 return.
		 */
		static synchronized int audioStart() {
			if (!audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("***Failed: Audio interface not initialized, cant't start audio !!!"));
				return -1;
			}
	
			if (audioStarted) {
				AudioEngineAC.nDebugPrint(new String("***Failed: Audio already started !!!"));
				return 0;
			}
	
			// Refreshed here; audioInit also sets it, and setVolume clamps against it.
			maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);			
	
			mAudioManager.setMode(AudioManager.MODE_NORMAL);						
	
			// speaker mute release
			try
			{
				// The mode was just set to NORMAL, so this normally picks MODE_IN_CALL. MB525 and
				// Milestone instead stay in MODE_NORMAL while the speaker, mute and Bluetooth SCO
				// settings are cleared.
				int mode = mAudioManager.getMode();
				if (mode != AudioManager.MODE_IN_CALL && !model.equals("MB525") && !model.equals("Milestone"))
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
				else
					mAudioManager.setMode(AudioManager.MODE_NORMAL);
	
				mAudioManager.setSpeakerphoneOn(false);
				mAudioManager.setMicrophoneMute(false);
				mAudioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL,false);
				mAudioManager.setBluetoothScoOn(false);
	
			}catch(IllegalStateException e) {
				// An IllegalStateException here is only logged; stream setup still proceeds.
				AudioEngineAC.nDebugPrint(new String("start audio disable speaker error !!!"));				 
			}		
	
	
			try {
				// init the recorder
				int bufferSize = AudioRecord.getMinBufferSize(REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
	
				if (bufferSize < 0 ) {
					AudioEngineAC.nDebugPrint(new String("***Failed to get min recorder buffer size !!!"));
					return -1;
				}
	
				// Any recorder left by an earlier failed start is released before it is replaced.
				if (recorder != null)
					recorder.release();
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, REC_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR);
				if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
					recorder.release();
					recorder = null;
					AudioEngineAC.nDebugPrint(new String("***Failed to initialize audio input !!!"));
					return -1;
				}
			}
			catch(IllegalArgumentException e) {
				AudioEngineAC.nDebugPrint(new String("Failed to initialize audio record interface !!!"));
				return -1;
			}
	
	
	
			try {
				// init the player
				int bufferSize = AudioTrack.getMinBufferSize(TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
				
	
				if (bufferSize < 0 ) {
					AudioEngineAC.nDebugPrint(new String("***Failed to get min tracker buffer size !!!"));
					return -1;
				}
	
				if (player != null)
					player.release();
				if (version < 9)
					player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR, AudioTrack.MODE_STREAM);	 
				else
				{
					player = new AudioTrack(AudioManager.STREAM_VOICE_CALL, TRACK_AUDIO_SAMPLE_FREQ, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize * MIN_BUFF_FACTOR, AudioTrack.MODE_STREAM, sessionId);
					sessionId = player.getAudioSessionId();
				}
				
				player.setPlaybackRate(TRACK_AUDIO_SAMPLE_FREQ);
	
				if (player.getState() != AudioTrack.STATE_INITIALIZED) {
					player.release();
					player = null;
					AudioEngineAC.nDebugPrint(new String("***Failed to initialize audio output !!!"));
					return -1;
				}
			}
			catch(IllegalArgumentException e) {
				AudioEngineAC.nDebugPrint(new String("Failed to initialize audio track interface !!!"));
				return -1;
			}
	
	
			// start
			try {					
				// flush discards any queued output, and the track starts before the recorder, so
				// output is already running when recording begins.
				player.flush();			
				player.play();				
				recorder.startRecording();
			}
			catch(IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("Failed to start audio interface !!!"));				 
				return -1;
			}
	
			// The final mode comes from audioManagerMode, chosen in audioInit, and overrides the
			// temporary mode set above.
			if (audioManagerMode == AudioManager.MODE_IN_CALL) 
			{				
				mAudioManager.setMode(AudioManager.MODE_IN_CALL);					
				AudioEngineAC.nDebugPrint(new String("AudioManager Mode: MODE_IN_CALL"));
			}
			else {				
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				AudioEngineAC.nDebugPrint(new String("AudioManager Mode: NORMAL"));
			}
	
			audioStarted = true;
	
			AudioEngineAC.nDebugPrint(new String("\nAudio Started"));		
	
			return 0;
		}
	
		/**
		 * Stops recording and then playback, discarding queued output, but only if audio is
		 * started. A stop failure returns -1 with both streams still held. Otherwise both are
		 * released and nulled, which also happens when audio was never started, and 0 is returned.
		 */
		static synchronized int audioStop() {
			if (audioStarted) {
				try {
					recorder.stop();
					player.stop();
					player.flush();
				}
				catch(IllegalStateException e) {
					AudioEngineAC.nDebugPrint(new String("Failed to stop audio interface !!!"));				
					return -1;
				}
	
				AudioEngineAC.nDebugPrint(new String("Audio Stopped"));
			}

			// release the audio interfaces
			if (recorder != null)
				recorder.release();
			recorder = null;
	
			if (player != null)
				player.release();
			player = null;
	
			audioStarted = false;
	
			AudioEngineAC.nDebugPrint(new String("\nAudio Stopped"));		
	
			return 0;
		}
	
		/**
		 * Reads one 160-sample block into audioData. It is not synchronized and assumes recorder
		 * is non-null, which audioHandler checks; returns the sample count or a negative error
		 * code from AudioRecord.read.
		 */
		static int getAudioData(short[] audioData) {
			return recorder.read(audioData, 0, BLOCK_SIZE);
		}
	
		/**
		 * Writes the first 160 samples of audioData; like getAudioData it relies on the caller's
		 * null check and returns AudioTrack.write's count or error code.
		 */
		static int playAudioData(short[] audioData) {
			return player.write(audioData, 0, BLOCK_SIZE);
		}
	
		static int getBlockSize() {
			return BLOCK_SIZE;
		}
	
		static int getMaxVolume() {
			return maxVolume;
		}
	
		/**
		 * Returns the current voice-call volume index, or -1 before audioInit.
		 */
		static int getVolume() {
			if (!audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("Audio interface not initialized, can't get current volume"));
				return -1;
			}
	
			int vol = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
	
			return vol;
		}
	
		/**
		 * Clamps only from above. With maxVolume 5, a request of 7 sets 5, while values below the
		 * maximum, negative ones included, pass through unchanged; FLAG_VIBRATE accompanies the
		 * change.
		 */
		static int setVolume(int volume) {
			if (!audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("Audio interface not initialized, can't set volume"));
				return -1;
			}
			
			if (volume > maxVolume)
				volume = maxVolume;
			
			AudioEngineAC.nDebugPrint(new String("New Volume: " + Integer.toString(volume)));
			
			int flag = AudioManager.FLAG_VIBRATE;
			mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, flag);
			
			return 0;
		}

		/**
		 * Any value other than 1 turns the speakerphone off. It switches to MODE_IN_CALL first
		 * unless already there or on MB525 or Milestone, logs the resulting state, then either
		 * restores MODE_NORMAL or calls audioReset. Because audioReset returns 0 when audio is
		 * stopped, changing the speaker while idle succeeds.
		 */
		static synchronized int audioSetLoudspeaker(int nSpeaker) {
			if (!audioInitialized) {
				AudioEngineAC.nDebugPrint(new String("Audio interface not initialized, can't set speaker"));
				return -1;
			}
	
			boolean speaker = false;
	
			if (nSpeaker == 1)
				speaker = true;
			try {
				int mode = mAudioManager.getMode();			
	
				if ((mode != AudioManager.MODE_IN_CALL) && !model.equals("MB525") && !model.equals("Milestone")) {
					mAudioManager.setMode(AudioManager.MODE_IN_CALL);
					AudioEngineAC.nDebugPrint(new String("AudioManager Mode: MODE_IN_CALL"));
				}								
	
				mAudioManager.setSpeakerphoneOn(speaker);				
			}
	
			catch (IllegalStateException e) {
				AudioEngineAC.nDebugPrint(new String("\nsetLoudspeaker - error\n"));
				return -1;
			}
	
			Log.d("AC_DEBUG", "\nSpeaker status (after setSpeakerphone):");
			Log.d("AC_DEBUG", "*************************\n");
	
			Log.d("AC_DEBUG", "AudioManager.isSpeakerphoneOn: " + mAudioManager.isSpeakerphoneOn());
			Log.d("AC_DEBUG", "*************************\n");     
	
	
			if (avoidReset) {
				mAudioManager.setMode(AudioManager.MODE_NORMAL);
				AudioEngineAC.nDebugPrint(new String("AudioManager Mode: MODE_NORMAL"));
			}
			else if (audioReset() != 0) {
				AudioEngineAC.nDebugPrint(new String("Failed to set speaker"));
				return -1;
			}
	
			return 0;
		}
	
		/**
		 * Returns 1 if the speakerphone is on, else 0. It has no init guard, so audioInit must
		 * have run or mAudioManager is null.
		 */
		static int audioIsLoudspeaker() {
			boolean ret = mAudioManager.isSpeakerphoneOn();
	
			return ret ? 1:0;
		}
	
		/**
		 * Unsynchronized read of the volatile flag.
		 */
		static boolean isAudioActive() {
			return audioStarted;
		}
}

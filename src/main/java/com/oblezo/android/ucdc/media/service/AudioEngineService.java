/*
 * Runs the voice engine inside an Android service. On creation it configures and initialises the
 * static AudioEngine from string resources, then starts a watchdog thread. The binder handed to
 * clients forwards each call straight to AudioEngine. The engine type decides the setup order: for
 * AC, engine modes are applied after init, and one channel per allowed SIP session is created with
 * VAD settings and the codec list; for other types, modes are applied before init. The watchdog
 * polls the activity manager for the app's own package process and, once it is gone, terminates
 * channels, deinitialises the engine and stops the service.
 */
package com.oblezo.android.ucdc.media.service;

import android.app.ActivityManager;
import android.app.ActivityManager.ProcessErrorStateInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.media.AudioEngine.VeType;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.sdp.util.SupportedCodec;

import java.util.List;

public class AudioEngineService extends Service {
	private static final String TAG = "AudioEngineService";
	
	private static final int DEFAULT_VOLUME = 200;

	/**
	 * Identity of the current watchdog; the thread loops only while this field still points at it,
	 * so nulling it is the stop signal. Volatile so the worker sees a change made from another
	 * thread.
	 */
	private volatile Thread checkAppRunningthread;

	/**
	 * Stub returned by onBind. Every method passes straight through to the static AudioEngine; the
	 * TOS, VAD, NS, AGC and EC setters also log their arguments.
	 */
	private final IBinder mBinder = new IAudioEngineService.Stub() {
		@Override
		public int getMaxVolume() {
			return AudioEngine.getMaxVolume();
		}

		@Override
		public int getMinVolume() {
			return AudioEngine.getMinVolume();
		}

		@Override
		public int getVolume(int channel) {
			return AudioEngine.getVolume(channel);
		}

		@Override
		public void setTOS(boolean diffservEnable, int diffservCode) {
			Log.d(TAG, "Setting TOS: Enable = " + diffservEnable + ", DSCP = "
					+ diffservCode);

			AudioEngine.setTOS(diffservEnable, diffservCode);
		}

		@Override
		public void setVADStatus(int channel, boolean enable, int mode,
				boolean disableDTX) {
			Log.d(TAG, "Setting VAD status: Enable = " + enable + ", Mode = "
					+ mode + ", Disable DTX = " + disableDTX);

			AudioEngine.setVADStatus(channel, enable, mode, disableDTX);
		}

		@Override
		public void setNSStatus(boolean enable, int mode) {
			Log.d(TAG, "Setting Noise Suppression status: Enable = " + enable
					+ ", Mode = " + mode);

			AudioEngine.setNSStatus(enable, mode);
		}

		@Override
		public void setAGCStatus(boolean enable, int mode) {
			Log.d(TAG, "Setting AGC status: Enable = " + enable + ", Mode = "
					+ mode);

			AudioEngine.setAGCStatus(enable, mode);
		}

		@Override
		public void setECStatus(boolean enable, int ecMode, int aesMode,
				int aesAttenuation) {
			Log.d(TAG, "Setting Echo Cancellation status: Enable = " + enable
					+ ", Mode = " + ecMode + ", AES Mode = " + aesMode
					+ ", Attenuation = " + aesAttenuation);

			AudioEngine.setECStatus(enable, ecMode, aesMode, aesAttenuation);
		}

		@Override
		public boolean isFilePlaying() {
			return AudioEngine.isFilePlaying();
		}

		@Override
		public boolean isLoudspeaker() {
			return AudioEngine.isLoudspeaker();
		}

		@Override
		public int playDtmf(int dtmfTone) {
			return AudioEngine.playDtmf(dtmfTone);
		}

		@Override
		public int sendDtmf(int channel, int dtmfTone, boolean useOutOf2833) {
			return AudioEngine.sendDtmf(channel, dtmfTone, useOutOf2833);
		}

		@Override
		public int setEncryption(boolean setOn) {
			return AudioEngine.setEncryption(setOn);
		}

		@Override
		public int setHold(int channel, boolean enableHold) {
			return AudioEngine.setHold(channel, enableHold);
		}

		@Override
		public int setLoudspeaker(boolean enable) {
			return AudioEngine.setLoudspeaker(enable);
		}

		@Override
		public int setMute(int channel, boolean enableMute) {
			return AudioEngine.setMute(channel, enableMute);
		}

		@Override
		public int setVolume(int volume) {
			return AudioEngine.setVolume(volume);
		}

		@Override
		public int startChannel(String remoteIpAddr, int rxPort, int txPort,
				int codec, int payloadType, boolean dtmfEnabled,
				int dtmf2833PayloadType, int ptime, boolean useVad) {
			// payloadType and ptime are narrowed to short by a plain cast, so values above 32767
			// wrap (40000 becomes -25536), while typical values such as a ptime of 20 pass
			// unchanged.
			return AudioEngine.startChannel(remoteIpAddr, rxPort, txPort,
					codec, (short) payloadType, dtmfEnabled, dtmf2833PayloadType, (short) ptime, useVad);
		}

		@Override
		public int startPlayFile(String wavFile, boolean loop) {
			return AudioEngine.startPlayFile(wavFile, loop);
		}

		@Override
		public int stopChannel(int channel) {
			return AudioEngine.stopChannel(channel);
		}

		@Override
		public int stopPlayFile() {
			return AudioEngine.stopPlayFile();
		}

		@Override
		public void addToConference(int channel) throws RemoteException {
			AudioEngine.addToConference(channel);
		}

		@Override
		public void removeFromConference(int channel) throws RemoteException {
			AudioEngine.removeFromConference(channel);
			
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "AudioEngineService created");
		
		Log.d(TAG, "Calling AudioEngine.init()...");

		// Initialisation runs synchronously before the watchdog exists; errors inside it are only
		// logged, so the service still starts.
		initAudioEngine();

		startCheckAppRunningThread();

		super.onCreate();
	}
	
	/**
	 * Reads TOS, noise suppression, AGC and echo cancellation settings from string resources and
	 * pushes them to the engine. An enable flag is true only for the exact string "1", so "true"
	 * or "yes" disable it. Numeric modes go through Integer.parseInt, whose NumberFormatException
	 * on a non-numeric resource propagates to the catch in initAudioEngine.
	 */
	private void setEngineModes() {
		int diffservCode = Integer.parseInt(getString(R.string.setTos_dscp));
		boolean diffservEnable = getString(R.string.setTos_enable).equals("1");
		AudioEngine.setTOS(diffservEnable, diffservCode);

		int nsMode = Integer.parseInt(getString(R.string.setNSStatus_nsmode));
		boolean nsEnable = getString(R.string.setNSStatus_enable).equals("1");
		AudioEngine.setNSStatus(nsEnable, nsMode);

		int agcMode = Integer.parseInt(getString(R.string.setAGCStatus_agcmode));
		boolean agcEnable = getString(R.string.setAGCStatus_enable).equals("1");
		AudioEngine.setAGCStatus(agcEnable, agcMode);

		int ecMode = Integer.parseInt(getString(R.string.setECStatus_ecmode));
		int aesMode = Integer.parseInt(getString(R.string.setECStatus_aesmode));
		int aesAttn = Integer.parseInt(getString(R.string.setECStatus_aesattn));
		boolean ecEnable = getString(R.string.setECStatus_enable).equals("1");
		AudioEngine.setECStatus(ecEnable, ecMode, aesMode, aesAttn);
	}
	
	/**
	 * Follows the same resource convention as setEngineModes but applies per channel; called for
	 * each channel created in initAudioEngine.
	 */
	private void setVadStatus(int channel) {
		boolean vadEnable = getString(R.string.setVADStatus_enable).equals("1");
		int vadMode = Integer.parseInt(getString(R.string.setVADStatus_vadmode));
		boolean disableDtx = getString(R.string.setVADStatus_disableDTX).equals("1");

		AudioEngine.setVADStatus(channel, vadEnable, vadMode, disableDtx);
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "AudioEngineService destroyed");

		// The watchdog is retired before deinit so its loop stops re-checking; an in-progress
		// sleep is cut short by the interrupt.
		stopCheckAppRunningThread();

		AudioEngine.deinit();

		super.onDestroy();
	}

	private void startCheckAppRunningThread() {
		final String packageName = getPackageName();

		// Polls every 5 seconds and shuts the engine down once the app process is gone
		checkAppRunningthread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Captured so the loop can tell whether it is still the registered watchdog after
				// the field has been cleared or replaced.
				Thread thisThread = Thread.currentThread();

				while (checkAppRunningthread == thisThread) {

					ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);	
	
					boolean found = false;
	
					List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
					if (appProcessList != null) {
						// The loop does not break on a match; found only records that at least one
						// process named after the package exists.
						for (RunningAppProcessInfo appInfo : appProcessList) {
							if (packageName.equals(appInfo.processName)) {
								found = true;
							}
						}
					}
	
					// A process listed in an error state still counts as present, so the engine is
					// torn down only when the package appears in neither list.
					if (!found) {
						List<ProcessErrorStateInfo> errorStateList = am.getProcessesInErrorState();
						if (errorStateList != null) {
							for (ProcessErrorStateInfo errorStateInfo : errorStateList) {
								if (packageName.equals(errorStateInfo.processName)) {
									found = true;
								}
							}
						}
	
						if (! found) {
							Log.i(TAG, "Did not find process: " + packageName
									+ " !!! Stopping AudioEngineService");
	
							stopOpenChannels();
	
							// Returning ends the thread; the field keeps referencing it until
							// stopCheckAppRunningThread clears it.
							return;
						}
					}
	
					try {
						Thread.sleep(5000);
					} catch (InterruptedException exc) {
						Log.i(TAG, "startCheckAppRunningThread was interrupted");
					}
				} 
			}
		});

		checkAppRunningthread.start();
	}

	/**
	 * Runs on the watchdog thread. For AC, it terminates indices 0 to n-1, where n is the same
	 * session limit used to create channels; with a limit of 2, channels 0 and 1 are terminated.
	 * Other engine types go straight to deinit.
	 */
	private void stopOpenChannels() {
		int nrOfChannels = UcdcApplication.getMaxNrOfSipSessions();

		if (AudioEngine.getVeType() == VeType.AC) {
			for (int i = 0; i < nrOfChannels; i++) {
				AudioEngine.terminateChannel(i);
			}
		}

		AudioEngine.deinit();

		stopSelf();
	}

	/**
	 * Clears the field first so the worker's loop check fails, then interrupts it to cut short the
	 * 5-second sleep. A null field, meaning no thread was started, is tolerated.
	 */
	private void stopCheckAppRunningThread() {
		Thread runningThread = checkAppRunningthread;
		checkAppRunningthread = null;
		if (runningThread != null) {
			runningThread.interrupt();
		}
	}


	private void initAudioEngine() {

		try {

			String veTypeStr = getString(R.string.ve_type);

			try {
				// valueOf needs the exact enum constant name, case included; on a mismatch the
				// engine keeps whatever type it already reports.
				VeType veType = VeType.valueOf(veTypeStr);
				AudioEngine.setVeType(veType);
			} catch(IllegalArgumentException exc) {
				Log.w(TAG, "Invalid Voice Engine type specified: " + veTypeStr	+ ". Using default type " + AudioEngine.getVeType());
			}

			// Non-AC engines receive their modes before init; AC engines receive them after init,
			// together with the channel setup below.
			if (AudioEngine.getVeType() != VeType.AC) {
				setEngineModes();
			}
			
			int retCode = AudioEngine.init(this);
			
			int nrOfChannels = UcdcApplication.getMaxNrOfSipSessions();
			// A nonzero code is only logged; the channel setup below still proceeds.
			if (retCode != 0) {
				Log.e(TAG, "Audio engine initialization error: " + retCode);
			}

			if (AudioEngine.getVeType() == VeType.AC) {

				setEngineModes();

				for (int i = 0; i < nrOfChannels; i++) {

					int channel = AudioEngine.createChannel();

					setVadStatus(channel);

					// The codec list is parsed again for each channel, and every supported codec
					// is registered on that channel with its preferred payload type.
					List<SupportedCodec> supportedCodecs = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);
					for (SupportedCodec supportedCodec : supportedCodecs) {
						AudioEngine.initCodec(channel, supportedCodec.getMime(), supportedCodec.getPreferredPt());
					}
				}
			}
		} catch (Exception e) {
			// Any exception, including a bad numeric resource, abandons the remaining steps and is
			// logged at info level; the service keeps running.
			Log.i(TAG, "ERROR in Audio Engine initialization !!!", e);
		} 
	}
}

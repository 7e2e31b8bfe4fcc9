package com.ixlator.android.media;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.ixlator.android.media.auxiliary.AGCParamsAC;
import com.ixlator.android.media.auxiliary.AJBParamsAC;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.ICEWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.MLRParamsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.ixlator.android.media.auxiliary.RTAParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.RtcpXrAlertsParamsAC;
import com.ixlator.android.media.auxiliary.RtcpXrReportWrapperCallbackAC;
import com.ixlator.android.media.auxiliary.SILKParamsAC;
import com.ixlator.android.media.auxiliary.SRTPParamsAC;
import com.ixlator.android.media.auxiliary.SocketParamsAC;
import com.ixlator.android.media.auxiliary.TransportAddressAC;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static front for the native AudioEngineAC library. Every native method is declared static
 * synchronized, so each native call holds the AudioEngineAC class lock. Audio I/O through nRead,
 * nWrite and nVoiceEngineCall therefore waits while any other engine call is running, and the
 * other way round. Wrappers declared synchronized hold that same lock for their whole body. Most
 * wrappers return the native int status unchanged, and ErrorCodeToString gives its text. Getters
 * hand back data through the object passed in (Integer, Boolean, CodecAC and the like), not
 * through the return value.
 */
public class AudioEngineAC {

	/**
	 * Model strings compared by VEgetModel. Only constants that are tested there affect its
	 * result; a model matching none of them gets device_DEFAULT.
	 */
	public static final String HTC_DESIRE = "HTC Desire";
	public static final String SONY_ERICSSON_X10i = "x10i";
	public static final String SONY_ERICSSON_X10a = "x10a";
	public static final String HTC_DESIRE_HD = "Desire HD";
	public static final String HTC_LEGEND = "HTC Legend";
	public static final String DROIDX = "DROIDX";
	public static final String SAMSUNG_GALAXY_S = "GT-I9000";
	public static final String MOTODEFY = "MB525";
	public static final String ATRIX = "MB860";
	public static final String MILESTONE = "Milestone";
	public static final String HTC_INCREDIBLE = "ADR6300";
	public static final String LG_P500h = "LG-P500h";
	public static final String DELL_STREAK = "Dell Streak";
	public static final String SAMSUNG_GALAXY_TABLET = "gt-p1000";
	
	
	
	/**
	 * Read once when the class loads; VEgetModel compares model against the constants above.
	 */
	private static final String model = Build.MODEL;
	private static final String OSVersionRelease = Build.VERSION.RELEASE;
	private static final String OSVersionSDK = Build.VERSION.SDK;
	private static final String manufacturer = Build.MANUFACTURER;
	private static final String board = Build.BOARD;
	private static final String cpu_abi = Build.CPU_ABI;
	private static final String device = Build.DEVICE;
	private static final String product = Build.PRODUCT;


	

	/**
	 * Byte length of the stored data file and of the buffers in VEgetStoredStats and
	 * VEsetStoredStats.
	 */
	public static final int ACMVE_STORED_DATA_SIZE = 1806;

	private static final String TAG = "AC_INFO";

	private static boolean debugPrintOn = false;

	/**
	 * Checked only by setVolume, getVolume and getMaxVolume; the other wrappers call native code
	 * without it. init sets it, and terminate clears it only when nTerminate returns 0.
	 */
	private static boolean voiceEngineInitialized = false;

	/**
	 * Used only for the stored data file. init does not set it; VEsetContext does, and terminate
	 * sets it back to null.
	 */
	public static Context _context = null;
	/**
	 * File in the app's private storage, opened through _context.
	 */
	public static String AcmveStoredDataFileName = "AcmveStoredDataFile.dat";

	// ////////////////////////////////////////////////////////////////
	// /////////// static, native functions for Voice Engine//////////
	// ////////////////////////////////////////////////////////////////
	/** Prints debug information to ACAPP output window */
	public static native void nDebugPrint(String message);

	/** Prints info information to ACAPP output window */
	public static native void nInfoPrint(String message);

	/** Retrieves current Statistics information */
	synchronized public static native int nGetVeStatistics();

	/**
	 * Function that implements the read - Just a call forwarder to the lib
	 * level.
	 * 
	 * @param ch
	 *            The channel index
	 * @param samples
	 *            The buffer to be filled with socket data
	 */
	synchronized public static native void nRead(int ch, short[] samples);

	/**
	 * Function that implements the Write - Just a call forwarder to the lib
	 * level.
	 * 
	 * @param ch
	 *            The channel index
	 * @param samples
	 *            The buffer to be sent to the socket
	 */
	synchronized public static native void nWrite(int ch, int size, short[] samples);

	/**
	 * Passes audio buffers to the Voice Engine
	 */
	synchronized public static native void nVoiceEngineCall(short[] inSamples, short[] outSamples);

	/**
	 * for the QAtest --- START RECORDING
	 */
	synchronized public static native int nStartQaSession();

	/**
	 * for the QAtest --- STOP RECORDING
	 */
	synchronized public static native int nStopQaSession();

	/** Initializes the Voice Engine object */
	synchronized private static native int nInit(Context auxData);

	/** Terminates the Voice Engine object */
	synchronized private static native int nTerminate();

	/**
	 * Create an Audio Channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nCreateAudioChannel(Integer ch);

	/**
	 * Destroy an Audio Channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nDestroyAudioChannel(int ch);

	/**
	 * Sets local address. A socket is allocated, but is not started
	 * 
	 * @param ch
	 * @param localAddress
	 */
	synchronized private static native int nSetLocalAddress(int ch, AddressAC localAddress);

	/**
	 * Gets local address
	 * 
	 * @param ch
	 * @param localAddress
	 */
	synchronized private static native int nGetLocalAddress(int ch, AddressAC localAddress);

	/**
	 * Sets remote address
	 * 
	 * @param ch
	 * @param remoteAddress
	 */
	synchronized private static native int nSetRemoteAddress(int ch, AddressAC remoteAddress);

	/**
	 * Gets remote address
	 * 
	 * @param ch
	 * @param remoteAddress
	 */
	synchronized private static native int nGetRemoteAddress(int ch, AddressAC remoteAddress);
	
	/**
	 * Sets RTCP Mode
	 * 
	 * @param ch
	 * @param RTCPMeanInterval
	 */
	synchronized private static native int nEnableRTCP(int ch, int RTCPMeanInterval);

	/**
	 * Gets RTCP Mode
	 * 
	 * @param ch
	 * @param RTCPMeanInterval
	 */
	synchronized private static native int nGetRTCPMode(int ch, Integer RTCPMeanInterval);

	/**
	 * Gets network statistics
	 * 
	 * @param ch
	 * @param NetParams
	 */
	synchronized private static native int nGetNetworkStatistics(int ch,
			NetworkStatisticsAC NetParams);

	/**
	 * Start audio channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nStartAudioChannel(int ch);

	/**
	 * Stop audio channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nStopAudioChannel(int ch);

	/**
	 * Hold audio channel
	 * 
	 * @param ch
	 * @param holdMode
	 */
	synchronized private static native int nHoldAudioChannel(int ch, int holdMode);

	/**
	 * Gets hold audio channel mode
	 * 
	 * @param ch
	 * @param holdMode
	 */
	synchronized private static native int nGetHoldAudioChannelMode(int ch, Integer holdMode);

	/**
	 * Sets the RX codecs data to the channel
	 * 
	 * @param ch
	 * @param codecData
	 *            list
	 */
	synchronized private static native int nSetRecvAudioCodecList(int ch, CodecAC codecData);

	/**
	 * Gets audio codec
	 * 
	 * @param ch
	 * @param codecData
	 */
	synchronized private static native int nGetRecvAudioCodec(int ch, CodecAC codecData);

	/**
	 * Sets send audio codec
	 * 
	 * @param ch
	 * @param sndData
	 */
	synchronized private static native int nSetSendAudioCodec(int ch, CodecAC sndData);

	/**
	 * Gets send audio codec
	 * 
	 * @param ch
	 * @param sndData
	 */
	synchronized private static native int nGetSendAudioCodec(int ch, CodecAC sndData);
	
	/**
	 * Sets Conference feature
	 * 
	 * @param ch
	 * @param Enable/Disable
	 * @param ConferenceParams
	 */
	synchronized private static native int nSetConference(int ch, boolean enable, ConferenceParamsAC ConferenceParams);

	/**
	 * Gets Conference feature
	 * 
	 * @param ch
	 * @param Enable/Disable
	 * @param ConferenceParams
	 */
	synchronized private static native int nGetConference(int ch, Boolean enable, ConferenceParamsAC ConferenceParams);

	/**
	 * Creates an ICE transaction on the channel using STUN and TURN
	 * @param ch Channel Id
	 * @param transactionIndex Transaction Id - to be filled by the core
	 * @param transportAddress Specifies TURN address or NULL
	 * @param socketParams Defines how ACMVE core will treat the allocated socket
	 * @param externalSocket Whether the socket is external
	 */
	synchronized private static native int nSetICETransaction(int ch, Integer transactionIndex, TransportAddressAC transportAddress,
			SocketParamsAC socketParams, boolean externalSocket);
	
	/**
	 * Closes an ICE transaction on the channel - will send deallocate if TURN allocated
	 * @param ch Channel Id
	 * @param transactionIndex Transaction Id
	 * @param enableCloseSocket Control how the created socket will be treated
	 */
	synchronized private static native int nCloseICETransaction(int ch, int transactionIndex, boolean enableCloseSocket);
	
	/**
	 * Receives messages from ICE module
	 * @param ch Channel Id
	 * @param transactionIndex Transaction Id - assigned by the core
	 * @param message Holds pointer to received message
	 * @param messageSizeBytes Holds size of the received message
	 */
	synchronized private static native int nSendICEMessage(int ch, int transactionIndex, short[] message, int messageSizeBytes);
	
	/**
	 * Sets preferred Candidate for a channel
	 * @param ch Channel Id
	 * @param transactionIndex Transaction Id
	 * @param usePrivate Candidate to use
	 */
	synchronized private static native int nSetICECandidate(int ch, int transactionIndex, int usePrivate);
	
	/**
	 * Registers an ICE wrapper
	 * @param callback Core callback object
	 */
	synchronized private static native int nRegisterICEWrapperCallback(ICEWrapperCallbackAC callback);
	
	/**
	 * Removes an ICE wrapper
	 */
	synchronized private static native int nRemoveICEWrapperCallback();
	
	/**
	 * Mute the audio
	 * 
	 * @param ch
	 * @param muteState
	 */
	synchronized private static native int nMuteAudio(int ch, boolean muteState);

	/**
	 * Gets the Mute state
	 * 
	 * @param ch
	 * @param muteState
	 */
	synchronized private static native int nGetMuteAudioState(int ch, Boolean muteState);

	/**
	 * Sets the volume corresponding to transmitted audio
	 * 
	 * @param gain
	 */
	synchronized private static native int nSetVolumeTX(int gain);

	/**
	 * Gets the volume corresponding to transmitted audio
	 * 
	 * @param gain
	 */
	synchronized private static native int nGetVolumeTX(Integer gain);

	/**
	 * Sets the volume corresponding to played back audio - this is NOT the
	 * volume of our speaker!
	 * 
	 * @param gain
	 */
	synchronized private static native int nSetVolumeRX(int gain);

	/**
	 * Gets the volume corresponding to played back audio - this is NOT the
	 * volume of our speaker!
	 * 
	 * @param gain
	 */
	synchronized private static native int nGetVolumeRX(Integer gain);

	/**
	 * Sets the Android Speaker Volume
	 * 
	 * @param volume
	 *            -
	 */
	public static int setVolume(int volume) {
		// Returns 2, which ErrorCodeToString names "Voice Engine Not Initialized", when the engine
		// is not marked initialized. Otherwise it returns 0 whatever AudioIF.setVolume does.
		int retCode = 0;
		if (voiceEngineInitialized == false) {
			AudioEngineAC
					.nInfoPrint(new String(
							"AC Audio Engine is not initialized, can't set volume :-("));
			retCode = 2;
		} else
			AudioIF.setVolume(volume);
		return retCode;
	}

	/**
	 * Gets the system volume
	 * 
	 * @param volume
	 *            - Integer to the staus of current volume
	 * @return- Native lib function!. the return value is kept in the input any
	 *          way!
	 */
	public static int getVolume(Integer volume) {
		// Same initialization check and code 2 as setVolume. Otherwise the volume from AudioIF
		// goes to nSetIntegerValue together with the caller's Integer, and that call's status is
		// returned.
		int retCode = 0;
		if (voiceEngineInitialized == false) {
			AudioEngineAC
					.nInfoPrint(new String(
							"AC Audio Engine is not initialized, can't get volume :-("));
			retCode = 2;
		} else
			retCode = AudioEngineAC.nSetIntegerValue(volume,
					AudioIF.getVolume());
		return retCode;
	}

	/**
	 * Gets the system's maximal volume
	 * 
	 * @param volume
	 *            - Integer to the staus of current volume
	 * @return- Native lib function!. the return value is kept in the input any
	 *          way!
	 */
	public static int getMaxVolume(Integer volume) {
		// Same pattern as getVolume, with AudioIF.getMaxVolume as the source.
		int retCode = 0;
		if (voiceEngineInitialized == false) {
			AudioEngineAC
					.nInfoPrint(new String(
							"AC Audio Engine is not initialized, can't get max volume :-("));
			retCode = 2;
		} else
			retCode = AudioEngineAC.nSetIntegerValue(volume,
					AudioIF.getMaxVolume());
		return retCode;
	}

	/**
	 * Switch to loudspeaker or regular speaker
	 * 
	 * @param enable
	 *            /disable
	 */
	synchronized private static native int nSetLoudspeaker(boolean enable);

	/**
	 * Gets Loudspeaker mode
	 * 
	 * @param enable
	 *            /disable
	 */
	synchronized private static native int nGetLoudspeaker(Boolean enable);

	/**
	 * Enables DTMF feedback
	 * 
	 * @param ch
	 * @param feedbackStatus
	 *            -true/false
	 */
	synchronized private static native int nSetToneFeedback(int ch, boolean feedbackStatus);

	/**
	 * Sets the DMTF transmission method. Does not enable the feature!
	 * 
	 * @param ch
	 * @param mode
	 *            transmission method (RFC2833 or In_band)
	 * @param DTMFPt
	 */
	synchronized private static native int nSetToneSendMode(int ch, int mode, int DTMFPt);

	/**
	 * Calls specific DTMF using a specific method
	 * 
	 * @param ch
	 * @param toneCode
	 * @param toneDurationMs
	 */
	synchronized private static native int nSendTone(int ch, int toneCode, int toneDurationMs);

	/**
	 * Stops transmission of ongoing DTMF event
	 * 
	 * @param ch
	 */
	synchronized private static native int nStopSendTone(int ch);

	/**
	 * Plays a tone
	 * 
	 * @param toneCode
	 * @param toneDurationMS
	 */
	synchronized private static native int nPlayTone(int toneCode, int toneDurationMS);

	/**
	 * Stops playing a tone
	 * 
	 */
	synchronized private static native int nStopPlayTone();

	/**
	 * Plays a file
	 * 
	 * @param FileName
	 * @param FileType
	 * @param MixOption
	 * @param Time
	 */
	synchronized private static native int nPlayFile(String fileName, short fileType, short mixOption,
			int time);

	/**
	 * Pauses a file that is being played
	 * 
	 */
	synchronized private static native int nPausePlayFile(boolean pause);

	/**
	 * Stops playing a file
	 * 
	 */
	synchronized private static native int nStopPlayFile();

	/**
	 * Is a file playing
	 * 
	 */
	synchronized private static native int nIsPlayFileActive(Boolean mode);

	/**
	 * Sends a file
	 * 
	 * @param ch
	 * @param FileName
	 * @param FileType
	 * @param MixOption
	 * @param StartPosition
	 */
	synchronized private static native int nSendFile(int ch, String fileName, short fileType,
			short mixOption, int time);

	/**
	 * Pauses a file that is being sent
	 * 
	 * @param ch
	 */
	synchronized private static native int nPauseSendFile(int ch, boolean pause);

	/**
	 * Stops playing a file that is being sent
	 * 
	 * @param ch
	 */
	synchronized private static native int nStopSendFile(int ch);

	/**
	 * Is there a file that is being sent
	 * 
	 * @param ch
	 */
	synchronized private static native int nIsSendFileActive(int ch, Boolean mode);

	/**
	 * Starts recording played out audio to a file
	 * 
	 * @param FileName
	 * @param FileType
	 * @param FileSr
	 */
	synchronized private static native int nStartRecordingPlayout(String fileName, short fileType,
			int fileSr, int fileSize);

	/**
	 * Stops recording played out audio to a file
	 * 
	 */
	synchronized private static native int nStopRecordingPlayout();

	/**
	 * Starts recording voice received at mic
	 * 
	 * @param FileName
	 * @param FileType
	 * @param SampleRate
	 */
	synchronized private static native int nStartRecordingMicrophone(String fileName, short fileType,
			int fileSr, int fileSize);

	/**
	 * Stops voice record
	 * 
	 */
	synchronized private static native int nStopRecordingMicrophone();

	/**
	 * starts rx RTP packets
	 */
	synchronized private static native int nStartRecordingRxRTP(int ch, String filePath, int fileSize);

	/**
	 * stops rx RTP packets
	 */
	synchronized private static native int nStopRecordingRxRTP(int ch);

	/**
	 * stops rx and tx RTP packets
	 */
	synchronized private static native int nStopRecordingCallData();

	/**
	 * starts tx RTP packets
	 */
	synchronized private static native int nStartRecordingTxRTP(int ch, String filePath, int fileSize);

	/**
	 * starts tx and rx RTP packets
	 */
	synchronized private static native int nStartRecordingCallData(String filePath, int fileSize);

	/**
	 * stops tx RTP packets
	 */
	synchronized private static native int nStopRecordingTxRTP(int ch);

	/**
	 * sets the gain control
	 */
	synchronized public static native int nSetGainControl(int type);

	/**
	 * writes gain control data to the audio engine
	 */
	synchronized private static native int nWriteGainCtrlData(byte[] bufGain);

	/**
	 * sets the predefined gain
	 */
	synchronized public static native int nSetPredefinedGain(int outputGainDB);

	/**
	 * Retrieves QoS status
	 * 
	 * @param ch
	 * @param status
	 */
	synchronized private static native int nGetQoSStatus(int ch, Integer status);

	/**
	 * Sets EC feature
	 * 
	 * @param enable
	 * @param ECParams
	 */
	synchronized private static native int nSetEC(boolean enable, ECParamsAC ECParams);

	/**
	 * Gets EC status
	 * 
	 * @param enable
	 * @param ECParams
	 */
	synchronized private static native int nGetEC(Boolean enable, ECParamsAC ECParams);

	/**
	 * Sets VAD feature
	 * 
	 * @param ch
	 * @param enable
	 * @param VADParams
	 */
	synchronized private static native int nSetVad(int ch, boolean enable, VADParamsAC VADParams);

	/**
	 * Gets VAD status
	 * 
	 * @param ch
	 * @param enable
	 * @param VADParams
	 */
	synchronized private static native int nGetVad(int ch, Boolean enable, VADParamsAC VADParams);

	/**
	 * Enables RTCPXR functionality
	 * 
	 * @param ch
	 * @param enableReports
	 * @param enablePackets
	 */
	synchronized private static native int nSetRTCPXR(int ch, boolean enableReports, boolean enablePackets);
	
	/**
	 * Sets RTCPXRAlerts functionality
	 * 
	 * @param ch
	 * @param enable
	 * @param rtcpxrAlertsParams
	 */
	synchronized private static native int nSetRTCPXRAlerts(int ch, boolean enable, 
			RtcpXrAlertsParamsAC rtcpxrAlertsParams);
	

	/**
	 * Registeres RTCPXR Alerts wrapper callback
	 * 
	 * @param callbacks
	 */
	synchronized private static native int nRegisterRtcpXrAlertWrapperCallback(RtcpXrAlertWrapperCallbackAC callbacks);
	
	/**
	 * Registeres RTCPXR reports wrapper callback
	 * 
	 * @param callbacks
	 */
	synchronized private static native int nRegisterRtcpXrReportWrapperCallback(RtcpXrReportWrapperCallbackAC callbacks);
	
	/**
	 * Removes RTCPXR Alerts wrapper callback
	 */
	synchronized private static native int nRemoveRtcpXrAlertWrapperCallback();
	
	/**
	 * Removes RTCPXR reports wrapper callback
	 */
	synchronized private static native int nRemoveRtcpXrReportWrapperCallback();
	
	/**
	 * Sets Tx SRTP to be used in channel
	 * 
	 * @param ch
	 * @param SRTPParams
	 */
	synchronized private static native int nSetTxSRTP(int ch, SRTPParamsAC SRTPParams, char[] ckey);
	
	/**
	 * Sets Rx SRTP to be used in channel
	 * 
	 * @param ch
	 * @param SRTPParams
	 */
	synchronized private static native int nSetRxSRTP(int ch, SRTPParamsAC SRTPParams, char[] ckey);
	
	/**
	 * Stops Tx SRTP in channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nStopTxSRTP(int ch);
	
	/**
	 * Stops Rx SRTP in channel
	 * 
	 * @param ch
	 */
	synchronized private static native int nStopRxSRTP(int ch);
	
	/**
	 * Enables Multiple line redundancy functionality
	 * 
	 * @param ch
	 * @param MLParams
	 */
	synchronized private static native int nSetMLRedundancy(int ch, MLRParamsAC MLParams);
	
	/**
	 * Gets Multiple line redundancy config
	 * 
	 * @param ch
	 * @param MLRParams
	 */
	synchronized private static native int nGetMLRedundancy(int ch, MLRParamsAC MLRParams);
	
	
	/**
	 * Sets RTA functionality
	 * 
	 * @param ch
	 * @param RTAParams
	 */
	synchronized private static native int nSetRTAConfig(int ch, RTAParamsAC RTAParams);

	/**
	 * Gets RTA config
	 * 
	 * @param ch
	 * @param RTAParams
	 */
	synchronized private static native int nGetRTAConfig(int ch, RTAParamsAC RTAParams);
	
	/**
	 * Sets SILK functionality
	 * 
	 * @param ch
	 * @param SILKParams
	 */
	synchronized private static native int nSetSILKConfig(int ch, SILKParamsAC SILKParams);
	
	/**
	 * Gets SILK config
	 * 
	 * @param ch
	 * @param SILKParams
	 */
	synchronized private static native int nGetSILKConfig(int ch, SILKParamsAC SILKParams);
	
	/**
	 * Sets AJB configuration per channel
	 * 
	 * @param ch
	 * @param AJBParams
	 */
	synchronized private static native int nSetAJB(int ch, AJBParamsAC AJBParams);
	
	/**
	 * Gets AJB configuration per channel
	 * 
	 * @param ch
	 * @param AJBParams
	 */
	synchronized private static native int nGetAJB(int ch, AJBParamsAC AJBParams);
	
	/**
	 * Sets TX AGC mode
	 * 
	 * @param enable
	 * @param AGCMode
	 */
	synchronized private static native int nSetTxAGC(boolean enable, AGCModeAC AGCMode);
	
	/**
	 * Sets Rx AGC mode per channel
	 * 
	 * @param ch
	 * @param enable
	 * @param AGCMode
	 */
	synchronized private static native int nSetRxAGC(int ch, boolean enable, AGCModeAC AGCMode);
	
	/**
	 * Gets TX AGC mode
	 * 
	 * @param enable
	 * @param AGCMode
	 */
	synchronized private static native int nGetTxAGC(Boolean enable, AGCModeAC AGCMode);
	
	/**
	 * Gets RX AGC mode per channel
	 * 
	 * @param ch
	 * @param enable
	 * @param AGCMode
	 */
	synchronized private static native int nGetRxAGC(int ch, Boolean enable, AGCModeAC AGCMode);

	/**
	 * Sets TX AGC configuration
	 * 
	 * @param AGCParams
	 */
	synchronized private static native int nSetTxAGCConfig(AGCParamsAC AGCParams);
		
	/**
	 * Sets RX AGC configuration
	 * 
	 * @param ch
	 * @param AGCParams
	 */
	synchronized private static native int nSetRxAGCConfig(int ch, AGCParamsAC AGCParams);
		
	/**
	 * Gets TX AGC configuration
	 * 
	 * @param AGCParams
	 */
	synchronized private static native int nGetTxAGCConfig(AGCParamsAC AGCParams);
	
	/**
	 * Gets RX AGC configuration
	 * 
	 * @param ch
	 * @param AGCParams
	 */
	synchronized private static native int nGetRxAGCConfig(int ch, AGCParamsAC AGCParams);
	
	/**
	 * Registers Audio Callback
	 * @param audioCallback
	 */
	synchronized private static native int nRegisterAudioCallback(AudioCallbackAC audioCallback);
	
	/**
	 * Removes Audio Callback
	 */
	synchronized private static native int nRemoveAudioCallback();
	
	/**
	 * Enables or disables Audio Callback notifications for an event type
	 * @param eventType Event to enable or disable
	 * @param enable True to enable, false to disable
	 */
	synchronized private static native int nSetAudioCallbackStatus(int eventType, boolean enable);
	
	/**
	 * Register Encryption callbacks
	 */
	synchronized private static native int nRegisterEncryptionCallbacks(EncryptionCallbacksAC callback);
	
	/**
	 * Remove Encryption callbacks
	 */
	synchronized private static native int nRemoveEncryptionCallbacks();
	
	/**
	 * Enables or disables Encryption Callback notifications for a channel
	 * @param channel channel
	 * @param enable True to enable, false to disable
	 */
	synchronized private static native int nSetEncryptionCallbacksStatus(int channel, boolean enable);
	
	/**
	 * Return true if specific QA recording service is initialized
	 * 
	 * @param ch
	 * @param recInst
	 */
	synchronized private static native boolean nIsQaRecordingInitialized(int ch, int recInst);
	
	/**
	 * Prepare QA recording
	 * 
	 * @param ch
	 * @param recInst
	 * @param qaPath
	 */
	synchronized private static native int nPrepareQaRecording(int ch, int recInst, String qaPath);
	
	/**
	 * Start QA recording
	 * 
	 * @param ch
	 * @param recInst
	 */
	synchronized private static native int nStartQaRecording(int ch, int recInst);
	
	/**
	 * Stop QA Recording
	 * 
	 * @param ch
	 * @param recInst
	 */
	synchronized private static native int nStopQaRecording(int ch, int recInst);
	
	/**
	 * Reads audio engine statistics into the buffer
	 */
	synchronized private static native int nReadAcmveStats(byte[] statsBuf);
	
    /**
     * Enables or disables the Advanced Jitter Buffer on a channel
     */
	synchronized private static native int nSetAdvancedJBEnable(int ch, boolean AdvJBEnable);    

	/**
	 * Sets Integer Value - used for return value in Java
	 */
	synchronized private static native int nSetIntegerValue(Integer i, int val);

	/**
	 * Sets Boolean Value - used for return value in Java
	 */
	synchronized private static native int nSetBooleanValue(Boolean b, boolean val);

	/**
	 * Sets Short Value - used for return value in Java
	 * 
	 * @param S
	 *            - input value
	 * @param val
	 *            - input value
	 */
	synchronized private static native int nSetShortValue(Short S, short val);
	
	/**
	 * Maps Build.MODEL to a fixed device id, or 0 when the model is not listed. The ids are plain
	 * numbers returned as they are, so renumbering them changes what every caller receives.
	 * Matching ignores case: a model reported as "X10I" still gives 4. The model is also logged
	 * through nInfoPrint, which needs the native library loaded.
	 */
	static synchronized int VEgetModel()
	{
		int device;
		
		final int device_DEFAULT = 0;
		final int device_HTC_DESIRE = 2;
		final int device_HTC_DESIRE_HD = 3;
		final int device_SONY_ERICSSON_X10i = 4;
		final int device_SONY_ERICSSON_X10a = 5;
		final int device_HTC_LEGEND = 6;
		final int device_DROIDX = 7;
		final int device_SAMSUNG_GALAXY_S = 8;
		final int device_MOTODEFY = 9;
		final int device_MILESTONE = 10;
		final int device_HTC_INCREDIBLE = 11;
		final int device_LG_P500h = 12;
		
		
		
		nInfoPrint(new String( "Android Device: " + model + "\n\n" ));
		
		    // Each test compares the whole string, so the order of the tests does not change the
		    // result. A model string with any extra characters falls through to device_DEFAULT.
		    if (model.equalsIgnoreCase(HTC_DESIRE))
				device = device_HTC_DESIRE;
			else if (model.equalsIgnoreCase(HTC_DESIRE_HD))
				device = device_HTC_DESIRE_HD;
			else if (model.equalsIgnoreCase(SONY_ERICSSON_X10i))
				device = device_SONY_ERICSSON_X10i;
			else if (model.equalsIgnoreCase(SONY_ERICSSON_X10a))
				device = device_SONY_ERICSSON_X10a;
			else if (model.equalsIgnoreCase(HTC_LEGEND))
				device = device_HTC_LEGEND;
			else if (model.equalsIgnoreCase(DROIDX))
				device = device_DROIDX;
			else if (model.equalsIgnoreCase(SAMSUNG_GALAXY_S))
				device = device_SAMSUNG_GALAXY_S;
			// the Atrix uses the Defy setting
			else if (model.equalsIgnoreCase(ATRIX))
				device = device_MOTODEFY;
			else if (model.equalsIgnoreCase(MILESTONE))
				device = device_MILESTONE;
			else if (model.equalsIgnoreCase(HTC_INCREDIBLE))
				device = device_HTC_INCREDIBLE;
			else if (model.equalsIgnoreCase(LG_P500h))
				device = device_LG_P500h;
			else
				device = device_DEFAULT;
		return device;
	}
	
	
	/**
	 * Copies the first bufSize bytes of the stored data file into buf. buf must hold at least
	 * bufSize bytes, and bufSize must not exceed ACMVE_STORED_DATA_SIZE; otherwise the copy loop
	 * throws ArrayIndexOutOfBoundsException. Needs _context set through VEsetContext. After
	 * terminate it is null, and openFileInput then throws NullPointerException, which the
	 * IOException handler does not catch.
	 */
	static synchronized void VEgetStoredStats(int bufSize, byte[] buf)
	{
		byte[] bufTemp;
		
		
		// A new byte array starts zeroed, so anything not read from the file reaches buf as 0.
		bufTemp = new byte[ACMVE_STORED_DATA_SIZE];
		
		FileInputStream inFile;
		// If the file cannot be opened, for instance before any VEsetStoredStats has run, the
		// exception is swallowed and buf receives only zeros.
		try {
			inFile = _context.openFileInput(AudioEngineAC.
							AcmveStoredDataFileName);

			// One read may return fewer bytes than the buffer length, and the bytes not read stay
			// zero. For example, a 1000-byte file with bufSize 1806 gives 806 trailing zeros.
			try {
				inFile.read(bufTemp);
			} finally {
				inFile.close();
			}

		} catch (IOException e) {
			
		}
		
		for (int i = 0; i < bufSize; i++)
			buf[i] = bufTemp[i];
	}
	
	/**
	 * Saves ACMVE_STORED_DATA_SIZE bytes from the native engine into the app-private file that
	 * VEgetStoredStats reads back. Like VEgetStoredStats it needs _context, so it must run before
	 * terminate clears it.
	 */
	static synchronized void VEsetStoredStats()
	{
		FileOutputStream outFile;
		
		try {
			// MODE_PRIVATE without MODE_APPEND replaces the existing file as soon as it is opened.
			// A failure later in this block leaves the old contents already gone.
			outFile = _context.openFileOutput(
					AudioEngineAC.AcmveStoredDataFileName,
					android.content.Context.MODE_PRIVATE);

			byte []bufTemp = new byte[ACMVE_STORED_DATA_SIZE];
			
			// The buffer handed to the native side is ACMVE_STORED_DATA_SIZE bytes, the same size
			// VEgetStoredStats reads back. Keep both tied to the constant.
			nReadAcmveStats(bufTemp);
			
			try {
				outFile.write(bufTemp);
			} finally {
				outFile.close();
			}
		} catch (IOException e) {
			// Failure is reported only through nInfoPrint; callers get no status back.
			nInfoPrint(new String("Failed to save ACMVE data"));
		}
		
	}
	
	static synchronized void VEsetContext(Context context)
	{
		// There is no null check. Passing null leaves the stored-data methods in the same state as
		// after terminate.
		_context = context;
	}
	
	// /////////////////////////////////////////////////////////////////
	// /////// init,terminate and other High level functions////////////
	// /////////////////////////////////////////////////////////////////
	/**
	 * Load the native Library
	 */
	static {
		// Runs once, the first time the class is used. A load failure is only logged, so the class
		// still initializes. The first call to any native method then throws UnsatisfiedLinkError,
		// including the nInfoPrint calls made by init and by the volume methods.
		Log.d(TAG, "\n\n\nLoading Native Library...");
		try {
			System.loadLibrary("AudioEngineAC");
		} catch (Error e) {

			Log.e(TAG, "Cannot Load Native Library !!!", e);
		}
	}

	/**
	 * Initializes the Audio Engine
	 * 
	 * @param context
	 *            The application context
	 * @return ACMVE_INIT_FAILED if Init failed, ACMVE_OK otherwise
	 */
	public static int init(Context context) {
		int retCode;
		// A second init returns 0 and does nothing more. nInit runs only while the flag is false.
		if (voiceEngineInitialized) {
			AudioEngineAC
					.nInfoPrint(new String(
							"AC Voice Engine Already Initialized"));
			retCode = 0;
		} else {
			// Printed through the native library, once for each init that reaches nInit.
			AudioEngineAC.nInfoPrint(new String( "**** ACMVE - Jar" + "\t\t" + "3.10.0.2"+ "\t****" ));
			retCode = nInit(context);
			if (retCode == 0) {
				voiceEngineInitialized = true;
			}
		}
		return retCode;
	}

	/**
	 * Terminates the Audio Engine and frees allocated resources
	 */
	synchronized public static int terminate() {
		
		// _context is cleared whatever nTerminate returns, but voiceEngineInitialized is cleared
		// only when it returns 0. After a failed terminate the engine still counts as initialized,
		// so init returns 0 without calling nInit again. The stored-data methods then fail until
		// VEsetContext is called.
		final int ret = nTerminate();
		_context = null;
		
		if (ret == 0) {
			voiceEngineInitialized = false;
		}
		return ret;
	}

	/**
	 * Creates a media channel
	 * 
	 * @param newChannelNumber
	 *            - resulting channel number
	 * @return ACMVE_CREATE_FAILED
	 * @return ACMVE_ALLOC_CHANNEL_FAILED
	 */
	synchronized public static int createAudioChannel(Integer newChannelNumber) {

		int retCode;
		// The new channel number comes back through newChannelNumber; the return value is only the
		// status.
		retCode = nCreateAudioChannel(newChannelNumber);
		return retCode;
	}

	/**
	 * Destroys an audio channel
	 */
	synchronized public static int destroyAudioChannel(int ch) {

		int retCode = nDestroyAudioChannel(ch);
		return retCode;
	}

	/**
	 * @param localAddress
	 * @return ACMVE_NO_SUCH_CHANNEL if ch is invalid, ACMVE_SOCKET_FAILED if
	 *         socket operation failed
	 */
	public static int setLocalAddress(int ch, AddressAC localAddress) {
		int retCode = nSetLocalAddress(ch, localAddress);
		return retCode;
	}

	/**
	 * @param address
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getLocalAddress(int ch, AddressAC address) {
		int retCode = nGetLocalAddress(ch, address);
		return retCode;
	}

	/**
	 * @param remoteAddress
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int setRemoteAddress(int ch, AddressAC remoteAddress) {
		int retCode = nSetRemoteAddress(ch, remoteAddress);
		return retCode;
	}

	/**
	 * @param remoteAddress
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getRemoteAddress(int ch, AddressAC remoteAddress) {
		int retCode = nGetRemoteAddress(ch, remoteAddress);
		return retCode;
	}

	/**
	 * @param RTCPMeanInterval
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int enableRTCP(int ch, int RTCPMeanInterval) {
		int retCode = nEnableRTCP(ch, RTCPMeanInterval);
		return retCode;
	}

	/**
	 * @param RTCPMeanInterval
	 */
	public static int getRTCPMode(int ch, Integer RTCPMeanInterval) {
		int retCode = nGetRTCPMode(ch, RTCPMeanInterval);
		return retCode;
	}

	/**
	 * @param NetParams
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getNetworkStatistics(int ch, NetworkStatisticsAC NetParams) {
		int retCode = nGetNetworkStatistics(ch, NetParams);
		return retCode;
	}

	/**
	 * Starts an existing audio channel
	 * 
	 * @param ch
	 *            - channel number
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_START_FAILED -
	 *         any other error
	 */
	public static int startAudioChannel(int ch) {
		// The loudspeaker is switched off after every start, even when the start fails. Any
		// loudspeaker choice made before this call is lost, so setLoudspeaker(true) has to come
		// after it. The status of setLoudspeaker is dropped; only the start status is returned.
		int retCode = nStartAudioChannel(ch);
		setLoudspeaker( false );
		return retCode;
	}

	/**
	 * Stops an existing audio channel
	 * 
	 * @param ch
	 *            - channel number
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_STOP_FAILED - any
	 *         other error
	 */
	public static int stopAudioChannel(int ch) {
		int retCode = nStopAudioChannel(ch);
		return retCode;
	}

	/**
	 * Hold an audio channel
	 * 
	 * @param ch
	 *            - channel number
	 * @param mode
	 *            - hold mode
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_PM_ERROR - any
	 *         other error
	 */
	public static int holdAudioChannel(int ch, EnumsAC.HoldMode mode) {
		// mode must not be null; only its getValue result reaches the native side.
		int retCode = nHoldAudioChannel(ch, mode.getValue());
		return retCode;
	}

	/**
	 * Gets hold audio channel mode
	 * 
	 * @param ch
	 *            - channel number
	 * @param mode
	 *            - hold mode
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_PM_ERROR - any
	 *         other error
	 */
	public static int getHoldAudioChannelMode(int ch, Integer mode) {
		int retCode = nGetHoldAudioChannelMode(ch, mode);
		return retCode;
	}

	/**
	 * Sets the RX codecs data to the channel
	 * 
	 * @param ch
	 * @param codecData
	 *            The object containing the codecs info
	 * @return ##ACMVE_NULL - codec is null or already exists##
	 *         ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int setRecvAudioCodecList(int ch, CodecAC codecData) {
		int retCode = nSetRecvAudioCodecList(ch, codecData);
		return retCode;
	}

	/**
	 * Gets the RX codecs
	 * 
	 * @param ch
	 * @param codecData
	 *            -OUTPUT codec data
	 * @return ##ACMVE_NULL - codec is null or already exists##
	 *         ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getRecvAudioCodec(int ch, CodecAC codecData) {
		int retCode = nGetRecvAudioCodec(ch, codecData);
		return retCode;
	}

	/**
	 * Sets the send codec
	 * 
	 * @param ch
	 * @param sndData
	 *            The object containing the codecs info
	 * @return ##ACMVE_NULL - codec is null or already exists##
	 *         ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int setSendAudioCodec(int ch, CodecAC sndData) {
		int retCode = nSetSendAudioCodec(ch, sndData);
		return retCode;
	}

	/**
	 * Gets the Send codc
	 * 
	 * @param ch
	 * @param sndData
	 *            -OUTPUT codec data
	 * @return ##ACMVE_NULL - codec list is null ## ACMVE_NO_SUCH_CHANNEL
	 */
	public static int getSendAudioCodec(int ch, CodecAC sndData) {
		int retCode = nGetSendAudioCodec(ch, sndData);
		return retCode;
	}

	/**
	 * Sets Conference feature
	 * 
	 * @param ch
	 * @param Enable/Disable
	 * @param ConferenceParams
	 *            The object containing the conference info
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int setConference(int ch, boolean enable,
			ConferenceParamsAC ConferenceParams) {
		int retCode = nSetConference(ch, enable, ConferenceParams);
		return retCode;
	}

	/**
	 * Gets Conference feature
	 * 
	 * @param ch
	 * @param Enable/Disable
	 * @param ConferenceParams
	 *            The object containing the conference info
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getConference(int ch, Boolean enable,
			ConferenceParamsAC ConferenceParams) {
		int retCode = nGetConference(ch, enable, ConferenceParams);
		return retCode;
	}
	
	/**
	 * Creates an ICE transaction on the channel using STUN and TURN
	 * @param ch channel
	 * @param transactionIndex Transaction Id - to be filled by the core
	 * @param transportAddress Specifies TURN address or NULL
	 * @param socketParams Defines how ACMVE core will treat the allocated socket
	 * @param externalSocket Whether the socket is external
	 */
	public static int setICETransaction(int ch, Integer transactionIndex,
			TransportAddressAC transportAddress, SocketParamsAC socketParams,
			boolean externalSocket) {
		return nSetICETransaction(ch, transactionIndex, transportAddress, socketParams, externalSocket);
	}
	
	/**
	 * Closes an ICE transaction on the channel - will send deallocate if TURN allocated
	 * @param ch channel
	 * @param transactionIndex Transaction Id
	 * @param enableCloseSocket Control how the created socket will be treated 
	 */
	public static int closeICETransaction (int ch, int transactionIndex, boolean enableCloseSocket) {
		return nCloseICETransaction(ch, transactionIndex, enableCloseSocket);
	}
	
	/**
	 * Receives messages from ICE module
	 * @param ch channel
	 * @param transactionIndex Transaction Id - assigned by the core
	 * @param message Holds pointer to received message
	 * @param messageSizeBytes Holds size of the received message
	 */
	public static int sendICEMessage(int ch, int transactionIndex, short[] message, 
			int messageSizeBytes) {
		// messageSizeBytes is forwarded unchanged and is not checked against message.length here.
		return nSendICEMessage(ch, transactionIndex, message, messageSizeBytes);
	}
	
	/**
	 * Sets preferred Candidate for a channel
	 * @param ch channel
	 * @param transactionIndex Transaction Id
	 * @param useAsRTP Candidate to use as RTP
	 */
	public static int setICECandidate(int ch, int transactionIndex, 
			int useAsRTP) {
		// useAsRTP reaches the native side unchanged, as its usePrivate argument.
		return nSetICECandidate(ch, transactionIndex,useAsRTP);
	}
	
	/**
	 * Registers an ICE wrapper
	 * @param callback Core callback object
	 */
	public static int registerICEWrapperCallback (ICEWrapperCallbackAC callback) {
		return nRegisterICEWrapperCallback(callback);
	}
	
	/**
	 * Removes an ICE wrapper
	 */
	public static int removeICEWrapperCallback() {
		return nRemoveICEWrapperCallback();
	}
	

	/**
	 * Mute audio
	 * 
	 * @param ch
	 * @param muteState
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int muteAudio(int ch, boolean muteState) {

		int retCode = nMuteAudio(ch, muteState);
		return retCode;
	}

	/**
	 * Gets Mute State
	 * 
	 * @param ch
	 * @param muteState
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid
	 */
	public static int getMuteAudioState(int ch, Boolean muteState) {
		int retCode = nGetMuteAudioState(ch, muteState);
		return retCode;
	}

	/**
	 * Sets the volume corresponding to transmitted audio
	 * 
	 * @param gain
	 *            in db
	 */
	public static int setVolumeTX(int gain) {
		int retCode = nSetVolumeTX(gain);
		return retCode;
	}

	/**
	 * Gets the volume corresponding to transmitted audio
	 * 
	 * @param gain
	 *            - 0 is equivalent to -80 dB relative to full scale signal, 255
	 *            is equivalent to +32 dB relative to full scale signal, other
	 *            values correspond to (gain+80)dB.
	 */
	public static int getVolumeTX(Integer gain) {
		int retCode = nGetVolumeTX(gain);
		return retCode;
	}

	/**
	 * Set the volume value corresponding to Playing audio
	 * 
	 * @param gain
	 *            - 0 is equivalent to -80 dB relative to full scale signal, 255
	 *            is equivalent to +32 dB relative to full scale signal, other
	 *            values correspond to (gain+80)dB.
	 */
	public static int setVolumeRX(int gain) {
		int retCode = nSetVolumeRX(gain);
		return retCode;
	}

	/**
	 * Get the volume value corresponding to Playing audio
	 * 
	 * @param gain
	 *            (value is translated into dB by acmve level) - 0 is equivalent
	 *            to -80 dB relative to full scale signal, 255 is equivalent to
	 *            +32 dB relative to full scale signal, other values correspond
	 *            to (gain+80)dB.
	 */
	public static int getVolumeRX(Integer gain) {
		int retCode = nGetVolumeRX(gain);
		return retCode;
	}

	/**
	 * Switch to loudspeaker or regular speaker
	 * 
	 * @param enable
	 *            /disable
	 * @return ACMVE_OK
	 */
	synchronized public static int setLoudspeaker(boolean enable) {

		// Synchronized like the native call it makes; startAudioChannel also calls it after every
		// start.
		int retCode = nSetLoudspeaker(enable);
		return retCode;
	}

	/**
	 * Gets loudspeaker mode
	 * 
	 * @param enable /disable
	 * @return ACMVE_OK
	 */
	public static int getLoudspeakerMode(Boolean enable) {

		int retCode = nGetLoudspeaker(enable);
		return retCode;
	}

	/**
	 * Enables DTMF feedback
	 * 
	 * @param ch
	 * @param feedbackStatus
	 *            -true/false
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_DTMF_FAILED any
	 *         other error, ACMVE_ALREADY_EXISTS no need to change
	 */
	public static int setToneFeedback(int ch, boolean feedbackStatus) {
		int retCode = nSetToneFeedback(ch, feedbackStatus);
		return retCode;
	}

	/**
	 * Set the DMTF transmission method. Does not enable the feature!
	 * 
	 * @param ch
	 * @param mode
	 *            transmission method (RFC2833 or In_band)
	 * @param DTMFPt
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_DTMF_ failure,
	 *         etc.
	 */
	public static int setToneSendMode(int ch, EnumsAC.DtmfMode mode, int DTMFPt) {
		// mode must not be null; its getValue result is passed with DTMFPt unchanged.
		int retCode = nSetToneSendMode(ch, mode.getValue(), DTMFPt);
		return retCode;
	}

	/**
	 * Calls specific DTMF using a specific method
	 * 
	 * @param ch
	 * @param toneCode
	 * @param toneDurationMs
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_DTMF_FAILED -
	 *         wrong state for this function, etc.
	 */
	public static int sendTone(int ch, int toneCode, int toneDurationMs) {
		int retCode = nSendTone(ch, toneCode, toneDurationMs);
		return retCode;
	}

	/**
	 * Stops transmission of ongoing DTMF event
	 * 
	 * @param ch
	 * @return ACMVE_NO_SUCH_CHANNEL - if ch is invalid, ACMVE_DTMF_FAILED any
	 *         other error
	 */
	public static int stopSendTone(int ch) {
		int retCode = nStopSendTone(ch);
		return retCode;
	}

	/**
	 * Plays a tone
	 * 
	 * @param toneCode
	 * @param toneDurationMS
	 */
	public static int playTone(int toneCode, int toneDurationMS) {

		int retCode = nPlayTone(toneCode, toneDurationMS);
		return retCode;
	}

	/**
	 * Stops playing a tone
	 */
	public static int stopPlayTone() {

		int retCode = nStopPlayTone();
		return retCode;
	}

	/**
	 * Plays a file
	 * 
	 * @param FileName
	 * @param FileType
	 * @param MixOption
	 * @param StartPosition
	 */
	public static int playFile(String fileName, EnumsAC.FileType fileType,
			EnumsAC.MixOption mixOption, int time) {

		// fileType and mixOption must not be null; their getValue results are passed as the native
		// shorts, and time is passed unchanged.
		int retCode = nPlayFile(fileName, fileType.getValue(),
				mixOption.getValue(), time);
		return retCode;
	}

	/**
	 * Pauses a file that is being played
	 * 
	 * @param pause
	 */
	public static int pausePlayFile(boolean pause) {
		int retCode = nPausePlayFile(pause);
		return retCode;
	}

	/**
	 * Stops playing a file
	 */
	public static int stopPlayFile() {

		int retCode = nStopPlayFile();
		return retCode;
	}

	/**
	 * Is a file playing
	 * 
	 * @param mode
	 */
	public static int isPlayFileActive(Boolean mode) {
		int retCode = nIsPlayFileActive(mode);
		return retCode;
	}

	/**
	 * @param ch
	 * @param FileName
	 * @param FileType
	 * @param MixOption
	 * @param StartPosition
	 */
	public static int sendFile(int ch, String fileName, EnumsAC.FileType fileType,
			EnumsAC.MixOption mixOption, int time) {

		int retCode = nSendFile(ch, fileName, fileType.getValue(),
				mixOption.getValue(), time);
		return retCode;
	}

	/**
	 * Pauses a file that is being sent
	 * 
	 * @param ch
	 * @param pause
	 */
	public static int pauseSendFile(int ch, boolean pause) {
		int retCode = nPauseSendFile(ch, pause);
		return retCode;
	}

	/**
	 * Stops playing a file that is being sent
	 * 
	 * @param ch
	 */
	public static int stopSendFile(int ch) {
		int retCode = nStopSendFile(ch);
		return retCode;
	}

	/**
	 * Is there a file that is being sent
	 * 
	 * @param ch
	 * @param mode
	 */
	public static int isSendFileActive(int ch, Boolean mode) {
		int retCode = nIsSendFileActive(ch, mode);
		return retCode;
	}

	/**
	 * Starts recording audio to a file
	 * 
	 * @param FileName
	 * @param FileType
	 * @param FileSr
	 */
	public static int startRecordingPlayout(String fileName, EnumsAC.FileType fileType,
			int fileSr, int fileSize) {
		// fileType must not be null; fileSr and fileSize pass through unchanged.
		return nStartRecordingPlayout(fileName, fileType.getValue(), fileSr,
				fileSize);
	}

	/**
	 * Stops recording audio to a file
	 */
	public static int stopRecordingPlayout() {
		return nStopRecordingPlayout();
	}

	/**
	 * Record voice from Mic
	 * 
	 * @param FileName
	 * @param FileType
	 * @param SampleRate
	 */
	public static int startRecordingMicrophone(String fileName,
			EnumsAC.FileType fileType, int fileSr, int fileSize) {
		return nStartRecordingMicrophone(fileName, fileType.getValue(), fileSr,
				fileSize);
	}

	/**
	 * Stops voice Recording
	 */
	public static int stopRecordingMicrophone() {
		return nStopRecordingMicrophone();
	}

	/**
	 * Records rx RTP packets
	 */
	public static int startRecordingRxRTP(int ch, String filePath, int fileSize) {
		return nStartRecordingRxRTP(ch, filePath, fileSize);
	}

	/**
	 * Stops recording rx RTP packets
	 */
	public static int stopRecordingRxRTP(int ch) {
		return nStopRecordingRxRTP(ch);
	}

	/**
	 * Stops recording rx and tx RTP packets
	 */
	public static int stopRecordingCallData() {
		return nStopRecordingCallData();
	}

	/**
	 * Starts recording tx RTP packets
	 */
	public static int startRecordingTxRTP(int ch, String filePath, int fileSize) {
		return nStartRecordingTxRTP(ch, filePath, fileSize);
	}

	/**
	 * Starts recording tx and rx RTP packets
	 */
	public static int startRecordingCallData(String filePath, int fileSize) {
		return nStartRecordingCallData(filePath, fileSize);
	}

	/**
	 * Stops recording tx RTP packets
	 */
	public static int stopRecordingTxRTP(int ch) {
		return nStopRecordingTxRTP(ch);
	}

	/**
	 * Get QoS status
	 * 
	 * @param ch
	 * @param QoSStatus
	 */
	public static int getQoSStatus(int ch, Integer QoSStatus) {
		return nGetQoSStatus(ch, QoSStatus);
	}

	/**
	 * Sets EC feature
	 * 
	 * @param ECParams
	 */
	public static int setEC(boolean enable, ECParamsAC ECParams) {

		int retCode = nSetEC(enable, ECParams);
		return retCode;
	}

	/**
	 * Gets EC status
	 * 
	 * @param enable
	 * @param ECParams
	 */
	public static int getEC(Boolean enable, ECParamsAC ECParams) {

		int retCode = nGetEC(enable, ECParams);
		return retCode;
	}

	/**
	 * Sets VAD feature
	 * 
	 * @param VADParams
	 */
	public static int setVad(int ch, boolean enable, VADParamsAC VADParams) {
		
		int retCode = nSetVad(ch, enable, VADParams);
		return retCode;
	}

	/**
	 * Gets VAD status
	 * 
	 * @param ch
	 * @param enable
	 * @param VADParams
	 */
	public static int getVad(int ch, Boolean enable, VADParamsAC VADParams) {

		int retCode = nGetVad(ch, enable, VADParams);
		return retCode;
	}

	/**
	 * Enables RTCPXR functionality
	 * 
	 * @param ch
	 * @param enableReports
	 * @param enablePackets
	 */
	public static int SetRTCPXR(int ch, boolean enableReports, boolean enablePackets) {
		
		int retCode = nSetRTCPXR(ch, enableReports, enablePackets);
		return retCode;
	}
	
	/**
	 * Sets RTCPXRAlerts functionality
	 * 
	 * @param ch
	 * @param enable
	 * @param RTCPXRAlertsParams
	 */
	public static int SetRTCPXRAlerts(int ch, boolean enable, 
			RtcpXrAlertsParamsAC RTCPXRAlertsParams) {

		int retCode = nSetRTCPXRAlerts(ch, enable, RTCPXRAlertsParams);
		return retCode;
	}
		
	/**
	 * Registers RTCPXR alert callback
	 * 
	 * @param callbacks
	 */
	public static int RegisterRtcpXrAlertWrapperCallback(
			RtcpXrAlertWrapperCallbackAC callbacks) {
		
		return nRegisterRtcpXrAlertWrapperCallback(callbacks);
	}
	
	/**
	 * Registers RTCPXR report callback
	 * 
	 * @param callbacks
	 */
	public static int RegisterRtcpXrReportWrapperCallback(
			RtcpXrReportWrapperCallbackAC callbacks) {
		
		return nRegisterRtcpXrReportWrapperCallback(callbacks);
	}
	
	/**
	 * Removes RTCPXR alert callback
	 */
	public static int RemoveRtcpXrAlertWrapperCallback() {
		
		return nRemoveRtcpXrAlertWrapperCallback();
	}
	
	/**
	 * Removes RTCPXR report callback
	 */
	public static int RemoveRtcpXrReportWrapperCallback() {
		
		return nRemoveRtcpXrReportWrapperCallback();
	}
	
	
	
	/**
	 * Sets Tx SRTP to be used in channel
	 * 
	 * @param ch
	 * @param SRTPParams
	 */
	public static int SetTxSRTP(int ch, SRTPParamsAC SRTPParams) {
		
		// SRTPParams must not be null. Its key field is read here, before the native call, and
		// passed as a separate argument.
		int retCode = nSetTxSRTP(ch, SRTPParams, SRTPParams.key);
		return retCode;
	}
	
	/**
	 * Sets Rx SRTP to be used in channel
	 * 
	 * @param ch
	 * @param SRTPParams
	 */
	public static int SetRxSRTP(int ch, SRTPParamsAC SRTPParams) {
		
		// As in SetTxSRTP, for the receive direction. A null SRTPParams throws
		// NullPointerException here.
		int retCode = nSetRxSRTP(ch, SRTPParams, SRTPParams.key);
		return retCode;
	}

	/**
	 * Stops Tx SRTP in channel
	 * 
	 * @param ch
	 */
	public static int StopTxSRTP(int ch) {
		
		int retCode = nStopTxSRTP(ch);
		return retCode;
	}

	/**
	 * Stops Rx SRTP in channel
	 * 
	 * @param ch
	 */
	public static int StopRxSRTP(int ch) {
		
		int retCode = nStopRxSRTP(ch);
		return retCode;
	}
	
	/**
	 * Enables Multiple line redundancy functionality
	 * 
	 * @param ch
	 * @param MLRParams
	 */
	public static int SetMLRedundancy(int ch, MLRParamsAC MLRParams) {
		
		int retCode = nSetMLRedundancy(ch, MLRParams);
		return retCode;
	}
	
	/**
	 * Gets Multiple line redundancy config
	 * 
	 * @param ch
	 * @param MLRParams
	 */
	public static int GetMLRedundancy(int ch, MLRParamsAC MLRParams) {
		
		int retCode = nGetMLRedundancy(ch, MLRParams);
		return retCode;
	}
	
	/**
	 * Sets RTA functionality
	 * 
	 * @param ch
	 * @param RTAParams
	 */
	public static int SetRTAConfig(int ch, RTAParamsAC RTAParams) {
		
		int retCode = nSetRTAConfig(ch, RTAParams);
		return retCode;
	}

	/**
	 * Gets RTA config
	 * 
	 * @param ch
	 * @param RTAParams
	 */
	public static int GetRTAConfig(int ch, RTAParamsAC RTAParams) {
		
		int retCode = nGetRTAConfig(ch, RTAParams);
		return retCode;
	}
	
	/**
	 * Sets SILK functionality
	 * 
	 * @param ch
	 * @param SILKParams
	 */
	public static int SetSILKConfig(int ch, SILKParamsAC SILKParams) {
		
		int retCode = nSetSILKConfig(ch, SILKParams);
		return retCode;
	}

	/**
	 * Gets SILK config
	 * 
	 * @param ch
	 * @param SILKParams
	 */
	public static int GetSILKConfig(int ch, SILKParamsAC SILKParams) {
		
		int retCode = nGetSILKConfig(ch, SILKParams);
		return retCode;
	}
	
	/**
	 * Sets AJB configuration per channel
	 * 
	 * @param ch
	 * @param AJBParams
	 */
	public static int setAJB(int ch, AJBParamsAC AJBParams) {
		int retCode = nSetAJB(ch, AJBParams);
		return retCode;
	}
	
	/**
	 * Gets AJB configuration per channel
	 * 
	 * @param ch
	 * @param AJBParams
	 */
	public static int getAJB(int ch, AJBParamsAC AJBParams) {
		int retCode = nGetAJB(ch, AJBParams);
		return retCode;
	}
	
	/**
	 * Sets TX AGC mode
	 * 
	 * @param enable
	 * @param AGCMode
	 */
	public static int setTxAGC(boolean enable, AGCModeAC AGCMode) {
		return nSetTxAGC(enable, AGCMode);
	}
	
	/**
	 * Sets RX AGC mode per channel
	 * 
	 * @param ch
	 * @param AGCMode
	 */
	public static int setRxAGC(int ch, boolean enable, AGCModeAC AGCMode) {
		return nSetRxAGC(ch, enable, AGCMode);
	}

	/**
	 * Gets TX AGC mode
	 * 
	 * @param enable
	 * @param AGCMode
	 */
	public static int getTxAGC(Boolean enable, AGCModeAC AGCMode) {
		return nGetTxAGC(enable, AGCMode);
	}
	
	/**
	 * Gets AGC Rx mode per channel
	 * 
	 * @param ch
	 * @param AGCMode
	 */
	public static int getRxAGC(int ch, Boolean enable, AGCModeAC AGCMode) {
		return nGetRxAGC(ch, enable, AGCMode);
	}

	/**
	 * Sets TX AGC configuration
	 * 
	 * @param AGCParams
	 */
	public static int setTxAGCConfig(AGCParamsAC AGCParams) {
		return nSetTxAGCConfig(AGCParams);
	}
	
	/**
	 * Sets RX AGC configuration per channel
	 * 
	 * @param ch
	 * @param AGCParams
	 */
	public static int setRxAGCConfig(int ch,AGCParamsAC AGCParams) {
		return nSetRxAGCConfig(ch,AGCParams);
	}

	/**
	 * Gets TX AGC configuration
	 * 
	 * @param AGCParams
	 */
	public static int getTxAGCConfig(AGCParamsAC AGCParams) {
		return nGetTxAGCConfig(AGCParams);
	}
	
	/**
	 * Gets AGC Rx configuration per channel
	 * 
	 * @param ch
	 * @param AGCParams
	 */
	public static int getRxAGCConfig(int ch,AGCParamsAC AGCParams) {
		return nGetRxAGCConfig(ch, AGCParams);
	}
	
	/**
	 * Registers Audio Callback
	 * @param audioCallback
	 */
	public static int RegisterAudioCallback(AudioCallbackAC audioCallback) {
		return nRegisterAudioCallback(audioCallback);
	}
	
	/**
	 * Removes Audio Callback
	 */
	public static int RemoveAudioCallback() {
		return nRemoveAudioCallback();
	}
	
	/**
	 * Enables or disables Audio Callback notifications for an event type
	 * @param eventType Event to enable or disable
	 * @param enable True to enable, false to disable
	 */
	public static int SetAudioCallbackStatus(int eventType, boolean enable) {
		return nSetAudioCallbackStatus(eventType, enable);
	}
	
	/**
	 * Register Encryption callbacks
	 */
	public static int RegisterEncryptionCallbacks(EncryptionCallbacksAC callback) {
		return nRegisterEncryptionCallbacks(callback);
	}
	
	
	/**
	 * Remove Encryption callbacks
	 */
	public static int RemoveEncryptionCallbacks() {
		return nRemoveEncryptionCallbacks();
	}
	
	/**
	 * Enables or disables Encryption Callback notifications for a channel
	 * @param channel channel
	 * @param enable True to enable, false to disable
	 */
	public static int SetEncryptionCallbacksStatus(int channel, boolean enable) {
		return nSetEncryptionCallbacksStatus(channel, enable);
	}
	
	/**
     * Returns true if the QA recording instance is initialized
     */
    public static boolean isQaRecordingInitialized(int ch, int recInst) {
		// Returns the native boolean directly, not a status code like the other QA wrappers.
		return nIsQaRecordingInitialized(ch, recInst);
	}
    
    /**
     * Prepares QA recording
     */
    public static int prepareQaRecording(int ch, int recInst, String qaPath) {
		return nPrepareQaRecording(ch, recInst, qaPath);
	}
	
    /**
     * Starts QA recording
     */
    public static int startQaRecording(int ch, int recInst) {
		return nStartQaRecording(ch, recInst);
	}
    
	
	/**
     * Stop QA recording
     */
    public static int stopQaRecording(int ch, int recInst) {
		return nStopQaRecording(ch, recInst);
	}
	
	/**
	 * Sets gain control
	 */
	public static int setGainControl(int type) {
		// nSetGainControl and nSetPredefinedGain are public themselves, so these wrappers are not
		// the only way to reach them; both just forward.
		return nSetGainControl(type);
	}
	
	public static int setPredefinedGain(int gain) {
		return nSetPredefinedGain(gain);
	}
    
	// /////////////////////////////////////////////////
	// ////////// auxiliary functions/////////////////
	// //////////////////////////////////////////////
	/**
	 * convert integer error to String
	 * 
	 * @param retCode
	 *            -the integer error message
	 * @return String error message
	 */
	public static String ErrorCodeToString(int retCode) {
		// Only 0 to 16 and -1 to -3 have names; any other value gives "Unknown Error". Code 2 is
		// also what the volume wrappers in this class return on their own.
		String res = "Unknown Error";
		switch (retCode) {

		case 0:
			res = "No Error";
			break;
		case 1:
			res = "Voice Engine Allocation Error";
			break;
		case 2:
			res = "Voice Engine Not Initialized";
			break;
		case 3:
			res = "Initialization Error";
			break;
		case 4:
			res = "Channel Creation Error";
			break;
		case 5:
			res = "Destroy Channel Error";
			break;
		case 6:
			res = "No Channel Available";
			break;
		case 7:
			res = "Channel Start Error";
			break;
		case 8:
			res = "Channel Stop Error";
			break;
		case 9:
			res = "Voice Engine Dtmf Error";
			break;
		case 10:
			res = "Voice Engine Socket Error";
			break;
		case 11:
			res = "Start Audio Error";
			break;
		case 12:
			res = "Invalid Parameters";
			break;
		case 13:
			res = "No Channel Created";
			break;
		case 14:
			res = "Playback Manager Error";
			break;
		case 15:
			res = "Channel Is Started";
			break;
		case 16:
			res = "Record Mananager Error";
			break;
		case -3:
			res = "Another API Is In Process";
			break;
		case -2:
			res = "Audio Error";
			break;
		case -1:
			res = "JNI Error";
			break;
		}
		return res;
	}
	
	public static int setAdvancedJBEnable(int ch, boolean AdvJBEnable) 
	{
		int retCode = nSetAdvancedJBEnable(ch, AdvJBEnable);
		return retCode;
	}
}

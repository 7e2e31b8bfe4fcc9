package com.oblezo.android.media;

import android.content.Context;

import com.ixlator.android.media.AudioEngineAC;
import com.ixlator.android.media.ConferenceParamsAC;
import com.ixlator.android.media.ECParamsAC;
import com.ixlator.android.media.VADParamsAC;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.AddressAC;
import com.ixlator.android.media.auxiliary.CodecAC;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.oblezo.mvutil.Log;

/**
 * This is a set of static adapter methods to the IxlaTor mVe library. It provides checking for
 * error conditions and manages the internal channel states.
 * 
 *
 */
class AudioEngineACAdapter {
	
	/**
	 * DSCP value copied into the local and remote addresses when a channel starts. Channels that
	 * are already running keep the value they started with.
	 */
	private static int tos;
	
	/**
	 * Serialises calls into the native library together with updates to the channel records.
	 */
	private static Object lock = new Object();	//synch lock
	
	private static final String TAG = "MV2AC";
	
	/**
	 * RTP payload types. Values 0, 8, 9 and 18 are static assignments, and 97 to 99 fall in the
	 * dynamic range.
	 */
	public static final int PT_PCMU  = 0;
	public static final int PT_PCMA  = 8;
	public static final int PT_G722  = 9;
	public static final int PT_ILBC  = 99;
	public static final int PT_IPCMWB= 97;
	public static final int PT_ISAC  = 98;
	public static final int PT_G729  = 18;
	
	/**
	 * Checks the given error code and throws an AudioEngineACException if it indicates an error
	 * 
	 * @param code	The IxlaTor error code
	 * @throws AudioEngineACException If the code indicates an error condition
	 */
	private static void checkIxlaTorReturnCode(int code) throws AudioEngineACException {
		// Zero is success. Any other value is thrown, with the code carried in the exception.
		if (code != 0) {
			Log.e(TAG, "Got error code " + code + " from call to AC Audio Engine");
			throw new AudioEngineACException(code);
		}
	}

	/**
	 * Initializes the IxlaTor mVe library and the Audio engine object. This must be called before any
	 * other commands to the library are given.
	 * @param context	The context used to initialize the library
	 * @throws AudioEngineACException
	 */
	public static void init(Context context) throws AudioEngineACException {
		synchronized (lock) {
			// Clears channel records from any earlier session before the library is initialised
			// again.
			AudioChannelManager.reset();		// clean up first
			int mveretcode = AcmveApi.init(context);
			checkIxlaTorReturnCode(mveretcode);
			AudioEngineAC.setGainControl(0);
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Creates a new channel and initializes it with the specified codecs and settings.
	 * 
	 * @return	The IxlaTor channel id
	 */
	public static int createChannel() throws AudioEngineACException {
		final int channel;

		Integer newCh = new Integer(-1);

		int mveretcode = AcmveApi.createAudioChannel(newCh);
		checkIxlaTorReturnCode(mveretcode);

		// The id is read from newCh after the call, then registered with AudioChannelManager
		// before any codec setup.
		channel = newCh;

		//
		// Register the new channel and initialize it to a sane state
		//
		AudioChannelManager.addAudioChannel(channel);

		//
		// Register our specific channel codecs
		//
		CodecAC recCodec = new CodecAC();

		//PCMU
		recCodec.setCodecMIME("PCMU");
		// One CodecAC is reused and is re-registered after each MIME and payload-type change.
		recCodec.setCodecPt(PT_PCMU);

		AcmveApi.setRecvAudioCodecList(channel,recCodec);

		//PCMA
		recCodec.setCodecMIME("PCMA");
		recCodec.setCodecPt(PT_PCMA);

		AcmveApi.setRecvAudioCodecList(channel, recCodec);

		// G722
		recCodec.setCodecMIME("G722");
		recCodec.setCodecPt(PT_G722);

		AcmveApi.setRecvAudioCodecList(channel, recCodec);

		// G729
		recCodec.setCodecMIME("G729");
		recCodec.setCodecPt(PT_G729);
		AcmveApi.setRecvAudioCodecList(channel, recCodec);


		AcmveApi.setToneFeedback(channel,false);

		return channel;
	}

	/**
	 * Registers one receive codec with the given MIME name and payload type on the channel.
	 */
	public static void initCodec(int channel,String codecMime, int payloadType) {

			Log.d(TAG, "Adding codec to AC: " + codecMime + " , " + payloadType);
			CodecAC recCodec = new CodecAC();

			recCodec.setCodecMIME(codecMime);
			recCodec.setCodecPt(payloadType);

			AcmveApi.setRecvAudioCodecList(channel,recCodec);

	}
	/**
	 * Stops the given channel and also removes it, so it becomes unusable. If you want to use the channel again then create a new one.
	 * 
	 * @param channel	The channel to destroy
	 * @throws AudioEngineACException
	 */
	public static void terminateChannel(final int channel) throws AudioEngineACException {

		synchronized (lock) {
			// If the native destroy fails, the exception is thrown before removeChannel, so the
			// channel record is kept.
			int mveretcode = AcmveApi.destroyAudioChannel(channel);
			checkIxlaTorReturnCode(mveretcode);

			AudioChannelManager.removeChannel(channel);
		}


	}

	/**
	 * Stops the engine.
	 * 
	 * @throws AudioEngineACException
	 */
	public static void terminateEngine() throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode = AcmveApi.terminate();
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	
	/**
	 * Starts a free channel.
	 * 
	 * @param remoteHost		The host to connect to
	 * @param remport		The remote port to send RTP to
	 * @param localport		The local port to receive RTP on
	 * @param sendCodec		A codec to send
	 * @param sendPt		The payload type of the send codec
	 * @param useOutDtmf2833	Whether to send using out of band DTMF
	 * @param outDtmfPt		The payload type of out of band DTMF
	 * @param ptime			The PTIME to use for sending
	 * @param vadcng		Enables VAD and CNG
	 * @return	The channel that was started
	 * @throws AudioEngineACException 	If an error occurred
	 */
	public static int startChannel(String remoteHost, int remport, int localport, int sendCodec,
			short sendPt, boolean useOutDtmf2833, int outDtmfPt, short ptime, boolean vadcng)
			throws AudioEngineACException {

		synchronized (lock) { 
			// A channel can be started only if it is currently STOPPED. With no such channel, the
			// code -1 is thrown.
			int channel = AudioChannelManager.getFreeChannel();
			if (channel == -1) {
				Log.e(TAG, "There are no free audiochannels available");
				throw new AudioEngineACException(-1);
			}

			Log.d(TAG, "Starting channel " + channel);


			//
			// Set sending codec
			//
			CodecAC encoder = new CodecAC();
			// The MIME name is looked up from sendCodec, while the payload type and ptime are set
			// as given.
			encoder.setCodecMIME(AudioEngine.getMime(sendCodec));
			encoder.setCodecPt(sendPt);
			encoder.setPtime(ptime);

			int mveretcode = AcmveApi.setSendAudioCodec(channel, encoder);
			checkIxlaTorReturnCode(mveretcode);

			//
			// Set local address
			//
			AddressAC address = new AddressAC();

			address.setRTPPort(localport);
			// RTCP always uses the RTP port plus one, so local port 5000 sends RTCP on 5001. The
			// remote side works the same way.
			address.setRTCPPort(localport + 1);
			// The cast keeps the low 8 bits, so 184 is passed as the byte -72 with the same bit
			// pattern.
			address.setTos((byte) tos);

			mveretcode = AcmveApi.setLocalAddress(channel, address);
			checkIxlaTorReturnCode(mveretcode);


			//
			// Set remote address
			//
			AddressAC remAddress = new AddressAC();
			remAddress.setIPHost(remoteHost);

			remAddress.setRTPPort(remport);
			remAddress.setRTCPPort(remport+1);
			remAddress.setTos((byte) tos);

			mveretcode = AcmveApi.setRemoteAddress(channel, remAddress);
			checkIxlaTorReturnCode(mveretcode);

			//
			// Set DTMF
			//
			EnumsAC.DtmfMode dtmfMode;
			// Out-of-band mode sends DTMF as RTP events with payload type outDtmfPt. outDtmfPt is
			// passed in both modes.
			if (useOutDtmf2833) {
				dtmfMode = EnumsAC.DtmfMode.OUTOFBAND;
			} else {
				dtmfMode = EnumsAC.DtmfMode.INBAND;
			}

			Log.d(TAG, "setToneSendMode, Dtmf mode: " + dtmfMode);

			mveretcode = AcmveApi.setToneSendMode(channel, dtmfMode, outDtmfPt);
			checkIxlaTorReturnCode(mveretcode);


			//
			// Enable VAD and CNG
			//
			VADParamsAC vadParams = new VADParamsAC();
			// Default VAD parameters are used. Only the on/off flag comes from the caller.
			mveretcode = AcmveApi.setVad(channel, vadcng, vadParams);
			checkIxlaTorReturnCode(mveretcode);

			//
			// Start channel
			//
			mveretcode = AcmveApi.startAudioChannel(channel);
			// The record is marked STARTED only after the native start succeeds. Any earlier
			// failure throws and leaves it STOPPED, so the channel can be picked again.
			checkIxlaTorReturnCode(mveretcode);

			AudioChannelManager.startChannel(channel);
			
			return channel;
		}
	}

	/**
	 * Stops the given channel.
	 * 
	 * @param channel	The channel to stop
	 * @throws AudioEngineACException
	 */
	public static void stopChannel(int channel) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode = AcmveApi.stopAudioChannel(channel);
			checkIxlaTorReturnCode(mveretcode);

			// The record is marked STOPPED only after the native stop succeeds, which makes the
			// channel eligible for startChannel again.
			AudioChannelManager.stopChannel(channel);
		}
	}

	/**
	 * Sends out a DTMF tone
	 * 
	 * @param channel	The channel
	 * @param tone		The tone
	 * @param timeMillis	The duration of the tone
	 * @throws AudioEngineACException
	 */
	public static void sendTone(int channel, int tone, int timeMillis) throws AudioEngineACException {

		synchronized (lock) {
		int mveretcode = AcmveApi.sendTone(channel, tone, timeMillis);
			checkIxlaTorReturnCode(mveretcode);

		}
	}

	/**
	 * Plays a tone locally
	 * 
	 * @param tone		The tone to play
	 * @param timeMillis	The duration of the tone
	 * @throws AudioEngineACException
	 */
	public static void playTone(int tone, int timeMillis) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode = AcmveApi.playTone(tone, timeMillis);
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Mutes or unmutes a channel
	 * 
	 * @param channel	The channel
	 * @param muted		Set to true for mute
	 * @throws AudioEngineACException
	 */
	public static void muteAudioChannel(int channel, boolean muted) throws AudioEngineACException {

		synchronized (lock) {
			int mveretcode = AcmveApi.muteAudio(channel, muted);
			checkIxlaTorReturnCode(mveretcode);
		}

	}

	/**
	 * Sets the volume of the microphone or speaker
	 * 
	 * @param scope	The scope (Mic or speaker)
	 * @param gain		The volume
	 * @throws AudioEngineACException
	 */
	public static void setDigitalGain(AudioEngine.Scope scope, int gain) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode;

			if (scope == AudioEngine.Scope.MIC)
				mveretcode = AcmveApi.setVolumeTX(gain);
			else
				mveretcode = AcmveApi.setVolumeRX(gain);
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Sets the status of VAD and CNG.
	 * 
	 * @param vadcng	Set true to switch on
	 * @throws AudioEngineACException
	 */
	public static void setVADStatus(int channel, boolean vadcng, int vadmode, boolean disableDTX) throws AudioEngineACException {
		synchronized (lock) {
			// Default VAD parameters, with only the vadcng flag applied.
			VADParamsAC vadParams = new VADParamsAC();
			int mveretcode = AcmveApi.setVad(channel, vadcng, vadParams);
			checkIxlaTorReturnCode(mveretcode);
		}
	}


	/**
	 * Changes the TOS settings for the RTP and RTCP packets
	 * 
	 * @param enabled	If true the IP level TOS is enabled
	 * @param dscp		The DSCP value
	 */
	public static void setTOS(boolean enabled, int dscp) {
		// Disabling sets TOS to 0. Either way, only channels started afterwards are affected.
		if (enabled) {
			tos = dscp;
		} else {
			tos = 0;
		}
	}

	/**
	 * Sets the noise supression status. Does nothing.
	 * 
	 * @param nsenab	True to enable Noise Supression
	 * @param nsmode	The Noise Supression mode
	 * @throws AudioEngineACException
	 */
	public static void setNSStatus(boolean nsenab, int nsmode) throws AudioEngineACException {
		// Not supported by IxlaTor mVe
	}

	/**
	 * Sets the Automatic Gain Control status. Only the microphone scope is applied.
	 * 
	 * @param agcenab	True to enable AGC
	 * @param agcmode	The mode
	 * @param scope		Whether to use the microphone or received signal
	 * @throws AudioEngineACException
	 */
	public static void setAGCStatus(boolean agcenab, int agcmode, AudioEngine.Scope scope) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode = 0;

			// For the speaker scope nothing is called, and the code stays 0, so no exception is
			// thrown.
			if (scope == AudioEngine.Scope.MIC)
				mveretcode = AcmveApi.setTxAGC(agcenab, null);
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Sets the Echo Control status to on or off
	 * 
	 * @param enabled	Set to true to enable EC
	 */
	public static void setECStatus(boolean enabled) {

		synchronized (lock) {
			ECParamsAC params = new ECParamsAC();
			AcmveApi.setEC(enabled,params);
		}
	}

	/**
	 * Puts a channel on or off hold. A channel on hold will not send or receive audio
	 * 
	 * @param channel	The audio channel
	 * @param hold		Set to true to put on hold
	 * @throws AudioEngineACException 
	 */
	public static void setHold(int channel, boolean hold) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode;
			// Hold makes the channel inactive in both directions, and unhold restores send and
			// receive.
			if (hold) {
				mveretcode = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_INACTIVE);
			} else {
				mveretcode = AcmveApi.holdAudioChannel(channel, EnumsAC.HoldMode.HOLD_SND_AND_RCV);
			}
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Tells wether a channel is on hold or not. 
	 * 
	 * @param channel	The audio channel
	 * @return	True when on Hold. False if not on hold
	 * @throws AudioEngineACException
	 */
	public static boolean isHold(int channel) throws AudioEngineACException {
		synchronized (lock) {
			Integer holdInt = new Integer(0);
			int mveretcode = AcmveApi.getHoldAudioChannelMode(channel, holdInt);
			checkIxlaTorReturnCode(mveretcode);
			// Any mode other than send-and-receive counts as on hold.
			return holdInt.intValue() != EnumsAC.HoldMode.HOLD_SND_AND_RCV.getValue();
		}
	}

	/**
	 * Switches the loudspeaker on or off.
	 * 
	 * @param on	Set to true to put the loudspeaker on
	 * @throws AudioEngineACException
	 */
	public static void setLoudspeaker(boolean on) throws AudioEngineACException {
		synchronized (lock) {
			int mveretcode = AcmveApi.setLoudspeaker(on);
			checkIxlaTorReturnCode(mveretcode);
		}
	}

	/**
	 * Gets the maximum allowed volume level
	 * 
	 * @return	The maximum volume
	 */
	public static int getMaxVolume() throws AudioEngineACException {
		// Fixed bounds, so the volume range is -31 to 12 and the library is not queried.
		return 12;
	}

	/**
	 * Gets the minimum allowed volume level 
	 * 
	 * @return	The minimum volume
	 */
	public static int getMinVolume() throws AudioEngineACException {
		return -31;

	}

	/**
	 * Queries the on or off state of the loudspeaker
	 * 
	 * @return True when the loudspeaker is enabled
	 */
	public static boolean isLoudspeaker() throws AudioEngineACException {
		synchronized (lock) {
			Boolean onBool = new Boolean(false);
			int mveretcode = AcmveApi.getLoudspeakerMode(onBool);
			checkIxlaTorReturnCode(mveretcode);
			return onBool;
		}

	}

	/**
	 * Returns the digital gain for the microphone or speaker
	 * 
	 * @param channel	The channel (not used)
	 * @param scope		The scope (either Microphone or Speaker)
	 * @return	The volume
	 * @throws AudioEngineACException
	 */
	public static int getDigitalGain(short channel, AudioEngine.Scope scope) throws AudioEngineACException {

		// The value is returned after the lock is released.
		Integer gain = new Integer(0);
		synchronized (lock) {
			int mveretcode;

			if (scope == AudioEngine.Scope.MIC)
				mveretcode = AcmveApi.getVolumeTX(gain);
			else
				mveretcode = AcmveApi.getVolumeRX(gain);

			checkIxlaTorReturnCode(mveretcode);
		}
		return gain;
	}
	
	/**
	 * @param channel	The channel
	 * @param netParams	This object will link the parameters retrieved
	 * @return 0 for success and error code otherwise
	 */
	public static int getNetworkStatistics(int channel, NetworkStatisticsAC netParams) {
		// Returns the raw library code instead of throwing.
		synchronized (lock) {
			return AcmveApi.getNetworkStatistics(channel, netParams);
		}
	}
	
	/**
	 * Gets the QoS status of the channel.
	 *	@param channel			The channel
	 *	@param qosStatus		Receives the QoS status
	 *	@return	0 for success and error code otherwise
	 */
	public static int getQosStatus(int channel, Integer qosStatus) {
		// Returns the raw library code instead of throwing.
		synchronized (lock) {
			return AcmveApi.getQoSStatus(channel, qosStatus);
		}
	}
	
	/**
	 * Enables RTCP on the channel
	 * 
	 * @param channel	The channel
	 * @param samplingIntervalFramePackets The RTCP sending interval
	 * @return	0 on success and error code otherwise
	 */
	public static int enableRTCP(int channel, int samplingIntervalFramePackets) {
		synchronized (lock) {
			// Returns the raw library code instead of throwing.
			return AcmveApi.enableRTCP(channel, samplingIntervalFramePackets);
		}
	}
	
	/**
	 * Joins the conference with default conference parameters.
	 */
	public static void addToConference(int chan) {
		ConferenceParamsAC cp = new ConferenceParamsAC();
		AcmveApi.setConference(chan, true, cp);
	}
	
	/**
	 * Leaves the conference using default conference parameters.
	 */
	public static void removeFromConference(int chan) {
		ConferenceParamsAC cp = new ConferenceParamsAC();
		AcmveApi.setConference(chan, false, cp);
	}
}

/*
 * Dispatches voice-call operations to one of three audio backends and translates between codec
 * names and the numeric codec indices used across them. A single static VeType field, which
 * defaults to AC and is changed only by setVeType, chooses the backend for every call. Each
 * operation logs, then switches on that field. On the AC path, an AudioEngineACException is turned
 * into an error code, -1 or false, so callers always get a plain return value. Operations a
 * backend does not offer return -1 or do nothing, and a type with no matching case throws
 * IllegalStateException.
 */
package com.oblezo.android.media;

import android.content.Context;

import com.ixlator.android.media.auxiliary.NetworkStatisticsAC;
import com.oblezo.mvutil.Log;

public class AudioEngine {
	private static final String TAG = "AudioEngine";
	
	/**
	 * Shared by every caller in the process, because it is static. Each switch reads it at call
	 * time, so after setVeType all later calls go to the new backend, including calls on channels
	 * opened under the old one.
	 */
	private static VeType type = VeType.AC;
	
	/**
	 * Numeric codec indices from 1 to 9, passed as sendCodec to the startChannel variants.
	 * getCodecIndex and getMime convert between these and codec names. No codec uses 0, so
	 * getMime(0) throws.
	 */
	public static final int CODEC_PCMA = 1;
	public static final int CODEC_PCMU = 2;
	public static final int CODEC_G729 = 3;
	public static final int CODEC_ISAC = 4;
	public static final int CODEC_ILBC = 5;
	public static final int CODEC_G722 = 6;
	public static final int CODEC_IPCMWB = 7;
	public static final int CODEC_SILK_NB = 8;
	public static final int CODEC_SILK_WB = 9;
	
	/**
	 * The VAD, EC, AES, AGC and NS mode values below are not checked by the setters in this class;
	 * setVADStatus, setNSStatus, setAGCStatus and setECStatus forward whatever int they are given.
	 */
	public static final int VAD_AGGRESSIVE_LOW = 1;
	public static final int VAD_AGGRESSIVE_MID = 2;
	public static final int VAD_AGGRESSIVE_HIGH = 3;
	public static final int VAD_CONVENTIONAL = 0;
	
	public static final int EC_UNCHANGED = 0;
	public static final int EC_DEFAULT = 1;
	public static final int EC_CONFERENCE = 2;
	public static final int EC_AEC = 3;
	public static final int EC_AES = 4;
	public static final int EC_AECM = 5;
	public static final int EC_NEC_IAD = 6;
	
	public static final int AES_DEFAULT = 0;
	public static final int AES_NORMAL = 1;
	public static final int AES_HIGH = 2;
	public static final int AES_ATTENUATE = 3;
	public static final int AES_NORMAL_SOFT_TRANS = 4;
	public static final int AES_HIGH_SOFT_TRANS = 5;
	public static final int AES_ATTENUATE_SOFT_TRANS = 6;
	
	public static final int AGC_UNCHANGED = 0;
	public static final int AGC_DEFAULT = 1;
	public static final int AGC_ADAPTIVE_ANALOG = 2;
	public static final int AGC_ADAPTIVE_DIGITAL = 3;
	public static final int AGC_FIXED_DIGITAL = 4;
	
	public static final int NS_UNCHANGED = 0;
	public static final int NS_DEFAULT = 1;
	public static final int NS_CONFERENCE = 2;
	public static final int NS_LOW_SUPPRESSION = 3;
	public static final int NS_MODERATE_SUPPRESSION = 4;
	public static final int NS_HIGH_SUPPRESSION = 5;
	public static final int NS_VERY_HIGH_SUPPRESSION = 6;
	
	/**
	 * Send/receive mode values; startChannelSec always passes CHANNEL_SENDRECV (3) to the GIPS
	 * backend.
	 */
	public static final int CHANNEL_SEND = 1;
	public static final int CHANNEL_RECEIVE = 2;
	public static final int CHANNEL_SENDRECV = 3;
    
	public static final String SAMSUNG_GALAXY_S = "GT-I9000";
	public static final String SAMSUNG_GALAXY_S_2 = "GT-I9100";
    public static final String SAMSUNG_GALAXY_TABLET = "gt-p1000";
    public static final String DELL_STREAK = "Dell Streak";
    public static final String SONY_ERICSSON_X10i = "x10i";
    public static final String SONY_ERICSSON_X10a = "x10a";
    public static final String DROIDX = "DROIDX";
    public static final String HTC_LEGEND = "HTC Legend";
    public static final String MILESTONE = "Milestone";
    public static final String MOTODEFY = "MB525";
        
    /**
     * Nothing is re-initialized here, so the selected type should match the backend that init was
     * called for; otherwise later calls reach a backend that init never set up.
     */
    public static void setVeType(VeType type){
    	AudioEngine.type = type;
    	Log.i(TAG, "Voice Engine type set to " + type);
    }
    
    public static VeType getVeType(){
    	return type;
    }
    
    /**
     * Compares names without regard to case and in the order shown, so "pcmu" gives CODEC_PCMU
     * (2). Both "iLBC30" and "ILBC" give CODEC_ILBC (5). An unknown or empty name throws
     * IllegalArgumentException. A null name throws NullPointerException at the first
     * equalsIgnoreCase call.
     */
    public static int getCodecIndex(String mime) {
    	int codec;
    	if(mime.equalsIgnoreCase("PCMA")){
			codec = CODEC_PCMA;
		}
		else if(mime.equalsIgnoreCase("PCMU")){
			codec = CODEC_PCMU;
		}
		else if(mime.equalsIgnoreCase("G729")){
			codec = CODEC_G729;
		}
		else if(mime.equalsIgnoreCase("ISAC")){
			codec = CODEC_ISAC;
		}
		else if(mime.equalsIgnoreCase("iLBC30")){
			codec = CODEC_ILBC;
		}
		else if(mime.equalsIgnoreCase("ILBC")){
			codec = CODEC_ILBC;
		}
		else if(mime.equalsIgnoreCase("G722")){
			codec = CODEC_G722;
		}
		else if(mime.equalsIgnoreCase("IPCMWB")){
			codec = CODEC_IPCMWB;
		}
		else if(mime.equalsIgnoreCase("SILK_NB")){
			codec = CODEC_SILK_NB;
		}
		else if(mime.equalsIgnoreCase("SILK_WB")){
			codec = CODEC_SILK_WB;
		}
		else {
			throw new IllegalArgumentException("Unknown codec for mime name: " + mime);
		}
    	return codec;
    }
    
    /**
     * Inverse of getCodecIndex with one exact-case name per index. Any index outside 1..9 throws
     * IllegalArgumentException, which also affects the logging line in startChannel.
     */
    public static String getMime(int codecIndex) {
    	String mime;
    	switch(codecIndex) {
        	case CODEC_PCMA :
        		mime = "PCMA";
        		break;
        	case CODEC_PCMU :
        		mime = "PCMU";
        		break;
        	case CODEC_G729 :
        		mime = "G729";
        		break;
        	case CODEC_ISAC :
        		mime = "ISAC";
        		break;
        	case CODEC_ILBC :
        		mime = "iLBC30";
        		break;	
			case CODEC_G722 :
        		mime = "G722";
        		break;	
        	case CODEC_IPCMWB :
        		mime = "IPCMWB";
        		break;
        	case CODEC_SILK_NB :
        		mime = "SILK_NB";
        		break;
        	case CODEC_SILK_WB :
        		mime = "SILK_WB";
        		break;
        	default:
        		throw new IllegalArgumentException("Unknown mime for codec index: " + codecIndex);
    	}
    	return mime;
    }
    
    /**
     * Returns 0 on success. For AC, a failure returns the exception's code. For GIPS and WEBRTC,
     * the backend's own int result is returned as is.
     */
    public static int init(Context context) {
    	Log.d(TAG, "--->>> AudioEngine.init");
		switch(type){
			case GIPS:
				// The GIPS backend receives a fixed string argument and false; its result is
				// returned unchanged.
				return AudioEngineGips.init(context, "====YUtFWRAAAAADBtIHgAAAAAEAAAAcAAAAAQBHU0dsb2JhbCBJUCBTb3VuZAACAAAAEgAAAE1haWxWaXNpb24AAAAAQgAAAEakb5iMIIZzgFj7TW5chCNI0pWK9wD4y5PNvXC9PWlwBZnuI4COqtmWkrOxUQEcvjoIC2SGGHbVSpEEALHW8dYOS63l9homgXOP8UEE8FPYl58y6GW5egtfD+uz/Gx8AV6FSx3kLXbkxx2AVak2yusd91XlI9a+ykNkS1MSKImttZTyhrz9VqticUTY6m/6HwSDK2inx9OQshN7KGthtt3ge+w7oHGofFFZfp53qQb5m7VpGlxOyv3wHiTd=tLml", false);
			case AC:
				try {
					// The AC adapter reports failure by throwing, and the catch converts that into
					// the int convention used by the other backends.
					AudioEngineACAdapter.init(context);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			case WEBRTC:
				return AudioEngineWebrtc.init(context, "", false);
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Only AC creates channels through this method: it returns the adapter's channel number, or
     * the exception's error code if creation fails. GIPS and WEBRTC return -1 without creating
     * anything.
     */
    public static int createChannel() {
    	Log.d(TAG, "--->>> AudioEngine.createChannel");
		switch(type){
			case GIPS:
				return -1;
			case AC:
				try {
					return AudioEngineACAdapter.createChannel();				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			case WEBRTC:
				return -1;					
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Releases one AC channel and returns 0 or the adapter's error code. GIPS returns -1. WEBRTC
     * has no case here, so it reaches default and throws IllegalStateException.
     */
    public static int terminateChannel(int channel) {
    	Log.d(TAG, "--->>> AudioEngine.deinit");
		switch(type){
			case GIPS:
				return -1;
			case AC:
				try {
					AudioEngineACAdapter.terminateChannel(channel);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Shuts down the whole engine. GIPS passes its result through and AC returns 0 or the error
     * code. As in terminateChannel, WEBRTC falls to default and throws.
     */
    public static int deinit() {
    	Log.d(TAG, "--->>> AudioEngine.deinit");
		switch(type){
			case GIPS:
				return AudioEngineGips.deinit();
			case AC:
				try {
					AudioEngineACAdapter.terminateEngine(); 
					return 0;
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Registers a codec by name together with its payload type pt on an AC channel. For GIPS and
     * WEBRTC the call does nothing.
     */
    public static void initCodec(int channel, String codec, int pt) {
    	Log.d(TAG, "--->>> AudioEngine.initCodec: " + codec);
		switch(type){
			case GIPS:
			case WEBRTC:
				break;
			case AC:
				AudioEngineACAdapter.initCodec(channel, codec, pt);
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * On AC, volume is applied as digital gain on the speaker scope, which is the same call
     * setDigitalGain(Scope.SPKR, volume) makes.
     */
    public static int setVolume(int volume){
    	Log.d(TAG, "--->>> AudioEngine.setVolume");
		switch(type){
			case GIPS:
				return AudioEngineGips.setVolume(volume);
			case AC:
				try {
					AudioEngineACAdapter.setDigitalGain(Scope.SPKR, volume);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Set Digital Gain
     * return: 0 if setting was successfull, -1 or the engine's error code if error
     *  
     */
    public static int setDigitalGain(Scope scope, int volume){
    	// GIPS is rejected with a log line and -1. AC forwards scope and volume unchanged.
    	Log.d(TAG, "--->>> AudioEngine.setDigitalGain");
		switch(type){
			case GIPS:
				Log.d(TAG, "setDigitalGain is not supported by the GIPS Voice Engine");
				return -1;
			case AC:
				try {
					AudioEngineACAdapter.setDigitalGain(scope,volume);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
			}
    }
    
    /**
     * Get Digital Gain
     * return: returns gain value if getting value was successfull, -1 if error
     * 
     */
    public static int getDigitalGain(short index, Scope scope){
    	// On AC failure this returns -1 and drops the exception's code, unlike the setters, which
    	// return that code.
    	Log.d(TAG, "--->>> AudioEngine.getDigitalGain");
		switch(type){
			case GIPS:
				Log.d(TAG, "getDigitalGain is not supported by the GIPS Voice Engine");
				return -1;
			case AC:
				try {
					return AudioEngineACAdapter.getDigitalGain(index,scope);
				}catch(AudioEngineACException exception){
					return -1;
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * On AC, the int channel is cast to short and used as the gain index with speaker scope.
     * Values outside the short range wrap, so 65537 becomes index 1. An AC failure returns -1.
     */
    public static int getVolume(int channel) {
    	Log.d(TAG, "--->>> AudioEngine.getVolume");
    	switch(type){
		case GIPS:
			return AudioEngineGips.getVolume();
		case AC:
			try {
				return AudioEngineACAdapter.getDigitalGain((short)channel, Scope.SPKR);
			}catch(AudioEngineACException exception){
				return -1;
			}
		default:
			throw new IllegalStateException("Unknown Voice Engine type! " + type);
    	}
    }
    
    /**
     * An AC failure returns -1; GIPS passes its own value through.
     */
    public static int getMaxVolume() {
    	Log.d(TAG, "--->>> AudioEngine.getMaxVolume");
    	switch(type){
		case GIPS:
			return AudioEngineGips.getMaxVolume();
		case AC:
			try {
				return AudioEngineACAdapter.getMaxVolume();
			}catch(AudioEngineACException exception){
				return -1;
			}
		default:
			throw new IllegalStateException("Unknown Voice Engine type! " + type);
    	}
    }
    
    /**
     * Mirrors getMaxVolume, with the same -1 result on AC failure.
     */
    public static int getMinVolume() {
    	Log.d(TAG, "--->>> AudioEngine.getMaxVolume");
    	switch(type){
		case GIPS:
			return AudioEngineGips.getMinVolume();
		case AC:
			try {
				return AudioEngineACAdapter.getMinVolume();
			}catch(AudioEngineACException exception){
				return -1;
			}
		default:
			throw new IllegalStateException("Unknown Voice Engine type! " + type);
    	}
    }
        
    /**
     * Switches audio output to or from the loudspeaker. The result is 0 or the error code on AC,
     * and the backend's value on GIPS.
     */
    public static int setLoudspeaker(boolean enable){
    	Log.d(TAG, "--->>> AudioEngine.setLoudspeaker");
		switch(type){
			case GIPS:
				return AudioEngineGips.setLoudspeaker(enable);
			case AC:
				try {
					AudioEngineACAdapter.setLoudspeaker(enable);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * An AC failure returns false, which cannot be told apart from the loudspeaker being off.
     */
    public static boolean isLoudspeaker(){
    	Log.d(TAG, "--->>> AudioEngine.isLoudspeaker");
		switch(type){
			case GIPS:
				return AudioEngineGips.isLoudspeaker();
			case AC:
				try {
					return AudioEngineACAdapter.isLoudspeaker();				
				}catch(AudioEngineACException exception){
					return false;
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Only GIPS supports this. It always opens the channel in CHANNEL_SENDRECV mode with a null
     * multicast address and passes both key strings through. AC and WEBRTC throw
     * IllegalStateException.
     */
    public static int startChannelSec(String remoteHost, int remotePort, int localPort, 
    									int sendCodec, short codecpt, boolean useOutDtmf2833, 
    									int outDtmfPt, short ptime, String srtpKey, String rtcpKey){
    	Log.d(TAG, "--->>> AudioEngine.startChannelSec");
		switch(type){
			case GIPS:
		    	int mode = CHANNEL_SENDRECV;
		    	return AudioEngineGips.startChannelSec(mode, remoteHost, null, 
		    				remotePort, localPort, sendCodec, codecpt, useOutDtmf2833, outDtmfPt, ptime, srtpKey, rtcpKey);
			case AC:
			default:
				throw new IllegalStateException("startChannel with security is implemented only for GIPS");
		}
    }
    
    /**
     * GIPS-only overload that lets the caller choose the send/receive mode and an optional
     * multicast address. Every other type throws.
     */
    public static int startChannel(int sendrecvMode, String remoteHost, String optMulticastAddress, int remotePort, 
    							   int localPort, int sendCodec, short codecpt, boolean useOutDtmf2833, 
    							   int outDtmfPt, short ptime){
    	Log.d(TAG, "--->>> AudioEngine.startChannel");
		switch(type){
			case GIPS:
		    	return AudioEngineGips.startChannelExt(sendrecvMode, remoteHost, optMulticastAddress, 
		    				remotePort, localPort, sendCodec, codecpt, useOutDtmf2833, outDtmfPt, ptime);
			case AC:
			default:
				throw new IllegalStateException("startChannel with send/recv mode is implemented only for GIPS");

		}
    }
    
    /**
     * The debug line calls getMime(sendCodec) before the switch. An unknown codec index therefore
     * throws IllegalArgumentException here, before any backend is reached.
     */
    public static int startChannel(String remoteHost, int remotePort, int localPort, 
    							   int sendCodec, short codecpt, boolean useOutDtmf2833, 
    							   int outDtmfPt, short ptime, boolean vadcng){
    	Log.d(TAG, "--->>> AudioEngine.startChannel: " + 
    									" remoteHost=" + remoteHost +
    									" remotePort=" + remotePort + 
    									" localPort=" + localPort + 
    									" sendCodec=" + getMime(sendCodec) + 
    									" sendPt=" + codecpt + 
    									" DTMF mode=" + (useOutDtmf2833? "Out of Band" : "In Band") + 
    									" DTMF pt=" + outDtmfPt + 
    									" ptime=" + ptime + 
    									" vadcng=" + vadcng);
		switch(type){
			case GIPS:
		    	return AudioEngineGips.startChannel(remoteHost, remotePort, localPort, 
		    				sendCodec, codecpt, useOutDtmf2833, outDtmfPt, ptime, vadcng);
			case AC:				
				// Returns the adapter's result. On failure it logs the description and returns -1
				// rather than the exception's code.
				try {
					return AudioEngineACAdapter.startChannel(remoteHost, remotePort, localPort, 
														     sendCodec, codecpt, useOutDtmf2833, 
														     outDtmfPt, ptime, vadcng);
				}catch(AudioEngineACException ex){
					Log.e(TAG, "Can't start the channel: " +  ex.getErrorDescription());
					return -1;
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * GIPS passes its result through. AC returns 0, or the error code if stopping fails.
     */
    public static int stopChannel(int channel){
    	Log.d(TAG, "--->>> AudioEngine.stopChannel " + channel);
		switch(type){
			case GIPS:
		    	return AudioEngineGips.stopChannel(channel);
			case AC:
				try {
					AudioEngineACAdapter.stopChannel(channel);
					return 0;				
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * On AC the useOutDtmf2833 flag is not passed on: the digit is sent as a tone with a fixed
     * argument of 100. GIPS receives the flag.
     */
    public static int sendDtmf(int channel, int dtmfIndex, boolean useOutDtmf2833){
    	Log.d(TAG, "--->>> AudioEngine.sendDtmf");
		switch(type){
			case GIPS:
		    	return AudioEngineGips.sendDtmf(channel, dtmfIndex, useOutDtmf2833);
			case AC:
				try{
					AudioEngineACAdapter.sendTone(channel, dtmfIndex, 100);
					return 0;
				} catch(AudioEngineACException exception) {
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }

    /**
     * Puts a channel on hold or resumes it. The log line shows HOLD or RESUME for the requested
     * state.
     */
    public static int setHold(int channel, boolean hold){
    	Log.d(TAG, "--->>> AudioEngine.setHold channel=" + channel + " " + (hold? "HOLD" : "RESUME"));
		switch(type) {
			case GIPS:
				return AudioEngineGips.setHold(channel, hold);
			case AC:
				try{
					AudioEngineACAdapter.setHold(channel, hold);
					return 0;
				} catch(AudioEngineACException exception) {
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }

    /**
     * GIPS throws UnsupportedOperationException. On AC, the result starts as false and stays false
     * if the adapter throws, so a failed query reads as not on hold.
     */
    public static boolean isHold(int channel){
    	Log.d(TAG, "--->>> AudioEngine.isHold");
		switch(type) {
			case GIPS:
				throw new UnsupportedOperationException("isHold is not supported by GIPS");
			case AC:
				boolean result = false;
				try{
					result = AudioEngineACAdapter.isHold(channel);
				} catch(AudioEngineACException exception) {
				}
				return result;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * On AC, muting is done with muteAudioChannel on the given channel.
     */
    public static int setMute(int channel, boolean mute){
    	Log.d(TAG, "--->>> AudioEngine.setMute channel=" + channel + " " + (mute? "MUTE" : "UNMUTE"));
		switch(type) {
			case GIPS:
				return AudioEngineGips.setMute(channel, mute);
			case AC:
				try{
					AudioEngineACAdapter.muteAudioChannel(channel, mute);
					return 0;
				} catch(AudioEngineACException exception) {
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }

    /**
     * preparePlay and unpreparePlay work only on GIPS; AC returns -1 and WEBRTC throws.
     */
    public static int preparePlay(){
    	Log.d(TAG, "--->>> AudioEngine.preparePlay");
		switch(type) {
			case GIPS:
				return AudioEngineGips.preparePlay();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    public static int unpreparePlay(){
    	Log.d(TAG, "--->>> AudioEngine.unpreparePlay");
		switch(type) {
			case GIPS:
				return AudioEngineGips.unpreparePlay();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Plays a DTMF tone locally. On AC it uses playTone with a fixed argument of 500, compared
     * with the 100 that sendDtmf passes to sendTone.
     */
    public static int playDtmf(int dtmf){
    	Log.d(TAG, "--->>> AudioEngine.playDtmf dtmfIndex=" + dtmf);
		switch(type) {
			case GIPS:
				return AudioEngineGips.playDtmf(dtmf);
			case AC:
				try {
					AudioEngineACAdapter.playTone(dtmf, 500);
					return 0;
				}catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * File playback is GIPS-only: AC returns -1 here and in stopPlayFile, and isFilePlaying
     * reports false on AC.
     */
    public static int startPlayFile(String fileName, boolean loop){
    	Log.d(TAG, "--->>> AudioEngine.startPlayFile fileName=" + fileName + " loop=" + loop);
		switch(type) {
			case GIPS:
				return AudioEngineGips.startPlayFile(fileName, loop);
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    public static int stopPlayFile(){
    	Log.d(TAG, "--->>> AudioEngine.stopPlayFile");
		switch(type) {
			case GIPS:
				return AudioEngineGips.stopPlayFile();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }   
    
    public static boolean isFilePlaying(){
    	Log.d(TAG, "--->>> AudioEngine.isFilePlaying");
		switch(type) {
			case GIPS:
				return AudioEngineGips.isFilePlaying();
			case AC:
				return false;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * setEncryption and useCodecISAC reach only the GIPS backend; AC returns -1 for both.
     */
    public static int setEncryption(boolean set){
    	Log.d(TAG, "--->>> AudioEngine.setEncryption");
		switch(type) {
			case GIPS:
				return AudioEngineGips.setEncryption(set);
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    public static int useCodecISAC(boolean use){
    	Log.d(TAG, "--->>> AudioEngine.useCodecISAC");
		switch(type) {
			case GIPS:
				return AudioEngineGips.useCodecISAC(use);
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
   
    /**
     * Forwards the enable flag and DSCP value to either backend without returning a status. WEBRTC
     * throws.
     */
    public static void setTOS(boolean enable, int dscp){
    	Log.d(TAG, "--->>> AudioEngine.setTOS: enable=" + enable + " dscp=" + dscp);
		switch(type){
			case GIPS:
				AudioEngineGips.setTOS(enable, dscp);
				break;
			case AC:
				AudioEngineACAdapter.setTOS(enable, dscp);
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * GIPS takes no channel argument, and its return value is ignored, so the GIPS path always
     * reports 0. AC applies the setting to the given channel and returns 0 or the error code.
     */
    public static int setVADStatus(int channel, boolean enable, int vadmode, boolean disableDTX){
    	Log.d(TAG, "--->>> AudioEngine.setVADStatus: " + 
    			" enable=" + enable + " vadmode=" + vadmode + " disableDTX=" + disableDTX);
		switch(type){
			case GIPS:
				AudioEngineGips.setVADStatus(enable, vadmode, disableDTX);
				return 0;
			case AC:
				try{
					AudioEngineACAdapter.setVADStatus(channel, enable, vadmode, disableDTX);
					return 0;
				} catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Same pattern as setVADStatus: GIPS always yields 0, and AC yields 0 or the adapter's error
     * code.
     */
    public static int setNSStatus(boolean enable, int nsmode){
    	Log.d(TAG, "--->>> AudioEngine.setNSStatus: " + 
    			" enable=" + enable + " nsmode=" + nsmode);
		switch(type){
			case GIPS:
				AudioEngineGips.setNSStatus(enable, nsmode);
				return 0;
			case AC:
				try{
					AudioEngineACAdapter.setNSStatus(enable, nsmode);
					return 0;
				} catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * On AC, automatic gain control is applied to the microphone scope.
     */
    public static int setAGCStatus(boolean enable, int agcmode){
    	Log.d(TAG, "--->>> AudioEngine.setAGCStatus: " + 
    			" enable=" + enable + " agcmode=" + agcmode);
		switch(type){
			case GIPS:
				AudioEngineGips.setAGCStatus(enable, agcmode);
				return 0;
			case AC:
				try{
					AudioEngineACAdapter.setAGCStatus(enable, agcmode, Scope.MIC);
					return 0;
				} catch(AudioEngineACException exception){
					return exception.getErrorCode();
				}
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}       
    }

    /**
     * Only GIPS receives ecmode, aesmode and aesattn. AC gets just the enable flag, so the mode
     * arguments have no effect there.
     */
    public static void setECStatus(boolean enable, int ecmode, int aesmode, int aesattn){
    	Log.d(TAG, "--->>> AudioEngine.setECStatus: " + 
    			" enable=" + enable + " ecmode=" + ecmode + " aesmode=" + aesmode + " aesattn=" + aesattn);
		switch(type){
			case GIPS:
				AudioEngineGips.setECStatus(enable, ecmode, aesmode, aesattn);
				break;
			case AC:
				AudioEngineACAdapter.setECStatus(enable);
				break;
            default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * The global-channel methods here and below are GIPS-only. AC returns -1 from the getters and
     * openGlobalChannel, and closeGlobalChannel does nothing on AC.
     */
    public static int getAudioChannel(){
    	Log.d(TAG, "--->>> AudioEngine.getAudioChannel");
		switch(type){
			case GIPS:
				return AudioEngineGips.getAudioChannel();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}       
    }

    public static int getGlobalChannel(){
    	Log.d(TAG, "--->>> AudioEngine.getGlobalChannel");
		switch(type){
			case GIPS:
				return AudioEngineGips.getGlobalChannel();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    public static int openGlobalChannel(){
    	Log.d(TAG, "--->>> AudioEngine.openGlobalChannel");
		switch(type){
			case GIPS:
				return AudioEngineGips.openGlobalChannel();
			case AC:
				return -1;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    public static void closeGlobalChannel(){
    	Log.d(TAG, "--->>> AudioEngine.closeGlobalChannel");
		switch(type){
			case GIPS:
				AudioEngineGips.closeGlobalChannel();
				break;
			case AC:
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * GIPS fills result directly. AC fills a new NetworkStatisticsAC, copies it into result and
     * then returns the adapter's code. The copy happens whatever that code is, so result is
     * overwritten even when errCode reports a failure.
     */
    public static int getNetworkStatistics(int channel, RTCPStatistics result){
    	Log.d(TAG, "--->>> AudioEngine.getNetworkStatistics");
		switch(type){
			case GIPS:
				return AudioEngineGips.getNetworkStatistics(channel, result);
			case AC:
				NetworkStatisticsAC stats = new NetworkStatisticsAC();
				int errCode = AudioEngineACAdapter.getNetworkStatistics(channel, stats);
				converStatsAcToStatsGips(stats, result);
				return errCode;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    

    /**
     * Only AC enables RTCP reports at the given period in milliseconds and returns the adapter's
     * value. GIPS returns -1.
     */
    public static int enableRTCP(int channel, int rtcpPeriodMillis){
    	Log.d(TAG, "--->>> AudioEngine.enableRTCP");
    	switch(type){
    		case GIPS:
    			return -1;
    		case AC:
    			return AudioEngineACAdapter.enableRTCP(channel, rtcpPeriodMillis);
    		default:
    			throw new IllegalStateException("Unknown Voice Engine type! " + type);
    	}
    }

    /**
     * Copies AC statistics into the GIPS-shaped result: octet counts go into the byte fields,
     * jitter into jitterSamples and round trip into rttMs. If either argument is null, it logs and
     * returns, leaving result unchanged.
     */
    private static void converStatsAcToStatsGips(NetworkStatisticsAC stats,	RTCPStatistics result) {
    	if(stats == null || result == null) {
    		Log.d(TAG, "Network params were not set");
    		return;
    	}
    	result.bytesReceived = stats.getReceiveOctetCount();
    	result.bytesSent = stats.getTransmitOctetCount();
    	result.cumulativeLost = stats.getCumLost();
    	result.fractionLost = stats.getFractionLost();
    	result.jitterSamples = stats.getJitter();
    	result.packetsReceived = stats.getReceivePacketCount();
    	result.packetsSent = stats.getTransmitPacketCount();
    	result.rttMs = stats.getRoundTrip();
    }
    
	/**
	 * GIPS returns -1. AC passes the adapter a holder that starts at -1 and returns that holder's
	 * value.
	 */
	public static int getQosStatus(int channel){
    	Log.d(TAG, "--->>> AudioEngine.getNetworkStatistics");
		switch(type){
			case GIPS:
				return -1;
			case AC:
				Integer value = new Integer(-1);
				AudioEngineACAdapter.getQosStatus(channel,value);
				return value;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}
    }
    
    /**
     * Only GIPS registers the inactivity timeout and callback. The AC branch does nothing with
     * either argument.
     */
    public static void setChannelNotActive(int timeoutSeconds, RTPChannelNotActive callback){
    	Log.d(TAG, "--->>> AudioEngine.setRTPNotReceivedTimeout, timeoutSeconds=" + timeoutSeconds);
		switch(type){
			case GIPS:
				AudioEngineGips.setChannelNotActive(timeoutSeconds, callback);
				break;
			case AC:
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}			
    }

    /**
     * Adds a channel to the conference on AC. For GIPS the call does nothing, and the same holds
     * for removeFromConference.
     */
    public static void addToConference(int channel){
    	Log.d(TAG, "--->>> AudioEngine.addToConference channel=" + channel);
		switch(type){
			case GIPS:
				break;
			case AC:
				AudioEngineACAdapter.addToConference(channel);
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}			
    }

    public static void removeFromConference(int channel){
    	Log.d(TAG, "--->>> AudioEngine.removeFromConference channel=" + channel);
		switch(type){
			case GIPS:
				break;
			case AC:
				AudioEngineACAdapter.removeFromConference(channel);
				break;
			default:
				throw new IllegalStateException("Unknown Voice Engine type! " + type);
		}			
    }

    /**
     * Backends the type field can select. With WEBRTC selected, only init, createChannel and
     * initCodec have a matching case; every other switching method reaches default and throws
     * IllegalStateException.
     */
    public enum VeType{
    	GIPS,
    	AC,
    	WEBRTC
    }
    
    /**
     * Audio direction that gain and AGC calls act on: MIC maps to 0 and SPKR to 1.
     */
    public enum Scope {
    	MIC(0),
    	SPKR(1);
    	
    	private final short shortValue;

    	Scope(int shortValue){
    		// The int constructor argument is narrowed to short and kept, so getShortValue returns
    		// 0 for MIC and 1 for SPKR.
    		this.shortValue = (short)shortValue;
    	}

    	public short getShortValue() {
    		return this.shortValue;
    	}
    }

}

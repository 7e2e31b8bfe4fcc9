/*
 * Keeps no state and ignores every argument, so even after init every getter still gives -1 or
 * false.
 */
package com.oblezo.android.media;

import android.content.Context;

/**
 * Stand-in for the front end of the third-party GIPS voice engine, which can't be had. It is used
 * only when ve_type names GIPS (the program runs with AC); every call answers failure: -1, false,
 * or nothing.
 */
public class AudioEngineGips {
	public static int init(Context context, String key, boolean debug) { return -1; }
	public static int deinit() { return -1; }
	public static int setVolume(int volume) { return -1; }
	public static int getVolume() { return -1; }
	public static int getMaxVolume() { return -1; }
	public static int getMinVolume() { return -1; }
	public static int setLoudspeaker(boolean enable) { return -1; }
	public static boolean isLoudspeaker() { return false; }
	public static int startChannelSec(int mode, String remoteHost, String multicastAddress, int remotePort,
			int localPort, int sendCodec, short pt, boolean outDtmf2833, int outDtmfPt, short ptime,
			String srtpKey, String rtcpKey) { return -1; }
	public static int startChannelExt(int mode, String remoteHost, String multicastAddress, int remotePort,
			int localPort, int sendCodec, short pt, boolean outDtmf2833, int outDtmfPt, short ptime) { return -1; }
	public static int startChannel(String remoteHost, int remotePort, int localPort, int sendCodec, short pt,
			boolean outDtmf2833, int outDtmfPt, short ptime, boolean vadcng) { return -1; }
	public static int stopChannel(int channel) { return -1; }
	public static int sendDtmf(int channel, int dtmf, boolean outDtmf2833) { return -1; }
	public static int setHold(int channel, boolean hold) { return -1; }
	public static int setMute(int channel, boolean mute) { return -1; }
	public static int preparePlay() { return -1; }
	public static int unpreparePlay() { return -1; }
	public static int playDtmf(int dtmf) { return -1; }
	public static int startPlayFile(String fileName, boolean loop) { return -1; }
	public static int stopPlayFile() { return -1; }
	public static boolean isFilePlaying() { return false; }
	public static int setEncryption(boolean set) { return -1; }
	public static int useCodecISAC(boolean use) { return -1; }
	public static int getAudioChannel() { return -1; }
	public static int getGlobalChannel() { return -1; }
	public static int openGlobalChannel() { return -1; }
	public static void closeGlobalChannel() { }
	public static int getNetworkStatistics(int channel, RTCPStatistics result) { return -1; }
	public static void setTOS(boolean enable, int dscp) { }
	public static void setVADStatus(boolean enable, int vadmode, boolean disableDTX) { }
	public static void setNSStatus(boolean enable, int nsmode) { }
	public static void setAGCStatus(boolean enable, int agcmode) { }
	public static void setECStatus(boolean enable, int ecmode, int aesmode, int aesattn) { }
	public static void setChannelNotActive(int timeoutSeconds, RTPChannelNotActive callback) { }
}

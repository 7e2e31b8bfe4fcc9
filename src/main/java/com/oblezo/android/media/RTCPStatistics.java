package com.oblezo.android.media;

/**
 * RTP/RTCP counters of a channel, as AudioEngine.getNetworkStatistics hands them out.
 */
public class RTCPStatistics {
	public int bytesReceived;
	public int bytesSent;
	public int cumulativeLost;
	public int fractionLost;
	public int jitterSamples;
	public int packetsReceived;
	public int packetsSent;
	public int rttMs;
}

/*
 * Holds one negotiated codec as an immutable value: OfferAnswerUtil.using builds one per matched
 * codec, with the remote address and port, the payload type and ptime to send with, and the local
 * port to receive on. Equality covers every field, so two lists of these differ whenever anything
 * about sending differs.
 */
package com.oblezo.sdp.util;

import java.util.Objects;

/**
 * A negotiated codec: what to send where (remote host/port, payload type, ptime) and the local
 * port to receive on.
 */
public class UsingCodec {
	private final String mime;
	private final int clockRate;
	/**
	 * The remote side's fmtp for this payload type, or null when it sent none.
	 */
	private final String remoteFmtp;
	private final String remoteHost;
	private final int remotePort;
	private final int localPort;
	private final int sendPt;
	/**
	 * Packet time in milliseconds: the remote a=ptime, else the codec's own, else the default,
	 * else 20.
	 */
	private final int sendPTime;

	public UsingCodec(String mime, int clockRate, String remoteFmtp, String remoteHost, int remotePort, int localPort, int sendPt, int sendPTime) {
		this.mime = mime;
		this.clockRate = clockRate;
		this.remoteFmtp = remoteFmtp;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.localPort = localPort;
		this.sendPt = sendPt;
		this.sendPTime = sendPTime;
	}

	public String getMime() {
		return mime;
	}

	public int getClockRate() {
		return clockRate;
	}

	public String getRemoteFmtp() {
		return remoteFmtp;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public int getLocalPort() {
		return localPort;
	}

	public int getSendPt() {
		return sendPt;
	}

	public int getSendPTime() {
		return sendPTime;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof UsingCodec))
			return false;
		UsingCodec u = (UsingCodec) o;
		// The MIME name matches regardless of case, so "PCMU" equals "pcmu"; fmtp and host may be
		// null.
		return mime.equalsIgnoreCase(u.mime) && clockRate == u.clockRate && Objects.equals(remoteFmtp, u.remoteFmtp)
				&& Objects.equals(remoteHost, u.remoteHost) && remotePort == u.remotePort && localPort == u.localPort
				&& sendPt == u.sendPt && sendPTime == u.sendPTime;
	}

	@Override
	public int hashCode() {
		// Upper-casing the name agrees with the case-insensitive equals, and hashing only a subset
		// of the compared fields still gives equal objects equal hashes.
		return Objects.hash(mime.toUpperCase(), clockRate, remoteHost, remotePort, localPort, sendPt);
	}

	@Override
	public String toString() {
		return mime + "/" + clockRate + " pt=" + sendPt + " ptime=" + sendPTime + " -> " + remoteHost + ":" + remotePort
				+ " local=" + localPort + (remoteFmtp != null ? " fmtp=" + remoteFmtp : "");
	}
}

package com.ixlator.android.media.auxiliary;

/**
 * An RTP/RTCP address of a channel. The engine reads the fields. An empty ip stands for any
 * local address.
 */
public class AddressAC {
	String ip = "";
	int port;
	int rtcpPort;
	byte tos;

	public void setIPHost(String ip) {
		this.ip = ip;
	}

	public void setRTPPort(int port) {
		this.port = port;
	}

	public void setRTCPPort(int port) {
		rtcpPort = port;
	}

	/**
	 * The DSCP value, sent in the IP header as dscp << 2.
	 */
	public void setTos(byte tos) {
		this.tos = tos;
	}
}

/*
 * A Min-Expires header holding whole seconds, with its value string formatted from that number.
 */
package com.oblezo.sip.stack.message;

/**
 * Min-Expires header, seconds.
 */
public class MinExpires extends SipHeader {
	private final long seconds;

	public MinExpires(long seconds) {
		super("Min-Expires", null);
		this.seconds = seconds;
	}

	public long getMinExpires() {
		return seconds;
	}

	@Override
	public String getValue() {
		return Long.toString(seconds);
	}
}

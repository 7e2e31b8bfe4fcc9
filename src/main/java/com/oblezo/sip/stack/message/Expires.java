/*
 * An Expires header holding whole seconds, with its value string formatted from that number.
 */
package com.oblezo.sip.stack.message;

/**
 * Expires header, seconds.
 */
public class Expires extends SipHeader {
	private final long seconds;

	public Expires(long seconds) {
		super("Expires", null);
		this.seconds = seconds;
	}

	public long getExpires() {
		return seconds;
	}

	@Override
	public String getValue() {
		return Long.toString(seconds);
	}
}

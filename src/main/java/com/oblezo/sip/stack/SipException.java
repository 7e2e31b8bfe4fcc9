package com.oblezo.sip.stack;

/**
 * Error of the SIP stack: malformed message or header, unresolvable target, bad state.
 */
public class SipException extends Exception {
	private static final long serialVersionUID = 1L;

	public SipException(String message) {
		super(message);
	}

	public SipException(String message, Throwable cause) {
		super(message, cause);
	}
}

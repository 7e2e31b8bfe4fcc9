/*
 * Holds the Digest challenge of a Proxy-Authenticate header and formats the header's value from
 * it.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

/**
 * Proxy-Authenticate header of a 401/407: a Digest challenge.
 */
public class ProxyAuthenticate extends SipHeader {
	private final DigestChallenge challenge;

	public ProxyAuthenticate(DigestChallenge challenge) {
		super("Proxy-Authenticate", null);
		this.challenge = challenge;
	}

	/**
	 * Used by the header parser; DigestChallenge reads the raw value.
	 */
	ProxyAuthenticate(String value) {
		this(new DigestChallenge(value));
	}

	public DigestChallenge getChallenge() {
		return challenge;
	}

	@Override
	public String getValue() {
		return challenge.toString();
	}
}

/*
 * Holds a WWW-Authenticate value as a parsed DigestChallenge, with a null base value; getValue
 * rebuilds the header text from the challenge's parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.DigestChallenge;

/**
 * WWW-Authenticate header of a 401/407: a Digest challenge.
 */
public class WWWAuthenticate extends SipHeader {
	private final DigestChallenge challenge;

	public WWWAuthenticate(DigestChallenge challenge) {
		super("WWW-Authenticate", null);
		this.challenge = challenge;
	}

	WWWAuthenticate(String value) {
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

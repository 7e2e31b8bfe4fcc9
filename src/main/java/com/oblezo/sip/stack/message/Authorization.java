/*
 * Wraps a DigestCredential as an Authorization header; the value is formatted from the credential
 * each time it is read.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.DigestCredential;

/**
 * Authorization header carrying Digest credentials.
 */
public class Authorization extends SipHeader {
	private final DigestCredential credential;

	public Authorization(DigestCredential credential) {
		super("Authorization", null);
		this.credential = credential;
	}

	public DigestCredential getCredential() {
		return credential;
	}

	@Override
	public String getValue() {
		return credential.toString();
	}
}

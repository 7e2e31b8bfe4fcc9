/*
 * Wraps a DigestCredential as a Proxy-Authorization header; the value is formatted from the
 * credential each time it is read.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.message.auth.DigestCredential;

/**
 * Proxy-Authorization header carrying Digest credentials.
 */
public class ProxyAuthorization extends SipHeader {
	private final DigestCredential credential;

	public ProxyAuthorization(DigestCredential credential) {
		super("Proxy-Authorization", null);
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

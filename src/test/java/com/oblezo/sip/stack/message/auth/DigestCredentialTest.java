/*
 * Checks digest authentication. computeResponse is tested against a known worked example.
 * DigestCredential is built from a request and a DigestChallenge, its toString parameters are
 * parsed back and compared with a response computed directly.
 */
package com.oblezo.sip.stack.message.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipURL;

import java.util.Map;

import org.junit.Test;

public class DigestCredentialTest {
	@Test
	public void rfc2617Example() {
		assertEquals("66e7128c4fbc588fcd16d09cde9d8482", DigestCredential.computeResponse("MD5", "Mufasa",
				"testrealm@host.com", "Circle Of Life", "dcd98b7102dd2f0e8b11d0f600bfb0c093", "00000001", "0a4f113b",
				"auth", "GET", "/dir/index.html"));
	}

	@Test
	public void credentialAnswersChallengeWithRisingNonceCount() throws Exception {
		// The challenge offers both auth-int and auth, and the credential below picks auth.
		DigestChallenge ch = new DigestChallenge(
				"Digest realm=\"127.0.0.1\", nonce=\"n-1\", qop=\"auth-int,auth\", opaque=\"op\", algorithm=MD5");
		SipRequest reg = new SipRequest("REGISTER", new SipURL("sip:127.0.0.1"));
		String first = new DigestCredential(reg, ch, "alice", "secret").toString();
		Map<String, String> p = DigestChallenge.parseParams(first.substring("Digest ".length()));
		assertEquals("sip:127.0.0.1", p.get("uri"));
		assertEquals("op", p.get("opaque"));
		assertEquals("auth", p.get("qop"));
		// Each new credential for the same challenge raises nc by one, written as eight hex
		// digits; the second one below gets 00000002.
		assertEquals("00000001", p.get("nc"));
		// The response is recomputed from the cnonce the credential chose, the REGISTER method and
		// the request URI.
		assertEquals(DigestCredential.computeResponse("MD5", "alice", "127.0.0.1", "secret", "n-1", "00000001",
				p.get("cnonce"), "auth", "REGISTER", "sip:127.0.0.1"), p.get("response"));
		String second = new DigestCredential(reg, ch, "alice", "secret").toString();
		assertTrue(second, second.contains("nc=00000002"));
		// without qop the RFC 2069 form: no nc, no cnonce
		DigestCredential old = new DigestCredential(reg, new DigestChallenge("Digest realm=\"r\", nonce=\"x\""),
				"alice", "secret");
		// Without qop the response is md5 of HA1, nonce and HA2 joined by colons, with no nc or
		// cnonce between.
		assertEquals(DigestCredential.md5(DigestCredential.md5("alice:r:secret") + ":x:"
				+ DigestCredential.md5("REGISTER:sip:127.0.0.1")), old.getResponse());
		assertTrue(!old.toString().contains("cnonce"));
	}
}

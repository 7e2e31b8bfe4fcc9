/*
 * Computes the Digest response for a request against a challenge and writes it out as credential
 * text in toString. The constructor copies realm, nonce, opaque and algorithm from the challenge.
 * It draws a random 8-byte cnonce when qop=auth or MD5-sess needs one, and takes the next count
 * for the nonce from a static map shared by all instances. It then hashes everything through
 * computeResponse and md5.
 */
package com.oblezo.sip.stack.message.auth;

import com.oblezo.sip.stack.message.SipRequest;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Digest credentials answering a challenge for a request (RFC 2617, RFC 3261 §22.4): MD5 (or
 * MD5-sess) over method and Request-URI, qop=auth with nc/cnonce when the challenge offers it.
 * The nonce count rises per credential built for the same nonce.
 */
public class DigestCredential {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final int MAX_NONCES = 64;
	/** Counts of the most recently used nonces; the least recently used is dropped past MAX_NONCES. */
	private static final Map<String, Integer> NONCE_COUNTS = new LinkedHashMap<String, Integer>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Integer> eldest) {
			return size() > MAX_NONCES;
		}
	};

	private final String userName;
	private final String realm;
	private final String nonce;
	private final String uri;
	private final String response;
	private final String algorithm;
	private final String opaque;
	private final String cnonce;
	private final String nc;
	private final boolean qopAuth;

	public DigestCredential(SipRequest request, DigestChallenge challenge, String userId, String password) {
		userName = userId;
		// A missing realm or nonce becomes an empty string, so the hashed text and the output
		// never contain "null".
		realm = challenge.getRealm() == null ? "" : challenge.getRealm();
		nonce = challenge.getNonce() == null ? "" : challenge.getNonce();
		uri = request.getRequestURL().toString();
		algorithm = challenge.getAlgorithm();
		opaque = challenge.getOpaque();
		qopAuth = challenge.isQopAuth();
		// MD5-sess needs a cnonce for HA1 even when the challenge offers no qop.
		boolean needCnonce = qopAuth || algorithm.equalsIgnoreCase("MD5-sess");
		cnonce = needCnonce ? randomHex(8) : null;
		if (qopAuth) {
			int count;
			// The lock gives two credentials built at the same time for one nonce distinct counts.
			synchronized (NONCE_COUNTS) {
				Integer c = NONCE_COUNTS.get(nonce);
				count = c == null ? 1 : c + 1;
				NONCE_COUNTS.put(nonce, count);
			}
			// The count is written as 8 lower-case hex digits, so 1 gives "00000001" and 26 gives
			// "0000001a".
			nc = String.format("%08x", count);
		} else {
			nc = null;
		}
		response = computeResponse(algorithm, userId, realm, password, nonce, nc, cnonce,
				qopAuth ? "auth" : null, request.getMethod(), uri);
	}

	/** request-digest of RFC 2617 §3.2.2.1 (qop null = RFC 2069 form). */
	static String computeResponse(String algorithm, String user, String realm, String password, String nonce,
			String nc, String cnonce, String qop, String method, String uri) {
		// HA1 is md5 of "user:realm:password"; for MD5-sess it is hashed again with the nonce and
		// cnonce.
		String ha1 = md5(user + ":" + realm + ":" + password);
		if ("MD5-sess".equalsIgnoreCase(algorithm)) {
			ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
		}
		String ha2 = md5(method + ":" + uri);
		if (qop == null) {
			// Without qop the response is md5(HA1:nonce:HA2); with qop, nc, cnonce and qop are
			// placed between nonce and HA2.
			return md5(ha1 + ":" + nonce + ":" + ha2);
		}
		return md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);
	}

	static String md5(String s) {
		try {
			// The 16 digest bytes become 32 lower-case hex characters.
			byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String randomHex(int bytes) {
		// 8 random bytes give a 16-character hex cnonce.
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x & 0xff));
		}
		return sb.toString();
	}

	public String getRealm() {
		return realm;
	}

	public String getResponse() {
		return response;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Digest username=\"").append(userName).append("\", realm=\"")
				.append(realm).append("\", nonce=\"").append(nonce).append("\", uri=\"").append(uri)
				.append("\", response=\"").append(response).append("\", algorithm=").append(algorithm);
		if (opaque != null) {
			sb.append(", opaque=\"").append(opaque).append('"');
		}
		if (qopAuth) {
			// nc is written unquoted after qop=auth, while a cnonce can also appear without qop
			// when MD5-sess produced one.
			sb.append(", qop=auth, nc=").append(nc);
		}
		if (cnonce != null) {
			sb.append(", cnonce=\"").append(cnonce).append('"');
		}
		return sb.toString();
	}
}

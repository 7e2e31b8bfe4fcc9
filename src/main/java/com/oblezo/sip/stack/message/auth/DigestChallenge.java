/*
 * Splits a challenge into a map of names to values after dropping a leading "Digest" (any case),
 * and the getters read that map, using defaults for algorithm, stale and qop. toString rebuilds
 * challenge text from the map in insertion order and quotes every value except algorithm and
 * stale.
 */
package com.oblezo.sip.stack.message.auth;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Digest challenge of a WWW-Authenticate / Proxy-Authenticate header (RFC 2617 §3.2.1):
 * realm, nonce, opaque, qop options, algorithm, stale.
 */
public class DigestChallenge {
	private final Map<String, String> params;

	public DigestChallenge(String value) {
		String v = value.trim();
		if (v.regionMatches(true, 0, "Digest", 0, 6)) {
			v = v.substring(6);
		}
		params = parseParams(v);
	}

	/** Parses comma separated auth-params a="x", b=y (names lower-case, quotes removed). */
	public static Map<String, String> parseParams(String s) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		int i = 0;
		int n = s.length();
		while (i < n) {
			// Commas and whitespace between parameters are skipped.
			while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
				i++;
			}
			int eq = s.indexOf('=', i);
			if (eq < 0) {
				// Trailing text with no '=' ends the parse.
				break;
			}
			String name = s.substring(i, eq).trim().toLowerCase();
			i = eq + 1;
			while (i < n && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
			StringBuilder val = new StringBuilder();
			if (i < n && s.charAt(i) == '"') {
				i++;
				while (i < n && s.charAt(i) != '"') {
					// Inside quotes, a backslash takes the next character literally, so a\"b
					// yields a"b.
					if (s.charAt(i) == '\\' && i + 1 < n) {
						i++;
					}
					val.append(s.charAt(i++));
				}
				// This steps past the closing quote; an unquoted value runs to the next comma and
				// cannot hold one.
				i++;
			} else {
				while (i < n && s.charAt(i) != ',') {
					val.append(s.charAt(i++));
				}
			}
			// A repeated name overwrites the earlier value.
			m.put(name, val.toString().trim());
		}
		return m;
	}

	public String getRealm() {
		return params.get("realm");
	}

	public String getNonce() {
		return params.get("nonce");
	}

	public String getOpaque() {
		return params.get("opaque");
	}

	/** Algorithm, "MD5" when absent. */
	public String getAlgorithm() {
		String a = params.get("algorithm");
		return a == null ? "MD5" : a;
	}

	public boolean isStale() {
		return "true".equalsIgnoreCase(params.get("stale"));
	}

	/** True when the qop options include "auth". */
	public boolean isQopAuth() {
		String q = params.get("qop");
		if (q == null) {
			return false;
		}
		// The qop list is comma-separated, so "auth,auth-int" yields true.
		for (String o : q.split(",")) {
			if (o.trim().equalsIgnoreCase("auth")) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Digest ");
		boolean first = true;
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (!first) {
				sb.append(", ");
			}
			first = false;
			boolean bare = e.getKey().equals("algorithm") || e.getKey().equals("stale");
			sb.append(e.getKey()).append('=').append(bare ? e.getValue() : "\"" + e.getValue() + "\"");
		}
		return sb.toString();
	}
}

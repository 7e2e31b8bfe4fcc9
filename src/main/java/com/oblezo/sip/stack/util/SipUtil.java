package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.Authorization;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.ProxyAuthenticate;
import com.oblezo.sip.stack.message.ProxyAuthorization;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.WWWAuthenticate;
import com.oblezo.sip.stack.message.auth.ClientAuthenticationCallbacks;
import com.oblezo.sip.stack.message.auth.DigestChallenge;
import com.oblezo.sip.stack.message.auth.DigestCredential;
import com.oblezo.sip.stack.message.auth.SecurityTriad;

import java.security.SecureRandom;

/**
 * Message helpers: responses to a request (RFC 3261 §8.2.6), routes from Service-Route,
 * random tokens for tags and branches.
 */
public class SipUtil {
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Response copying Via, From, To, Call-ID, CSeq and Record-Route of the request. toTag is put
	 * into To when it has none (a random tag when toTag is null and code > 100).
	 */
	public static SipResponse createResponse(SipRequest request, int code, String reason, String toTag) {
		SipResponse r = new SipResponse(code, reason);
		r.copyHeaders(request, "Via");
		r.setHeader(request.getFrom());
		To to = request.getTo();
		if (to != null) {
			To t = new To((NameAddress) to.getNameAddress().clone());
			t.setTag(to.getTag());
			if (t.getTag() == null && code > 100) {
				t.setTag(toTag != null ? toTag : randomToken(8));
			}
			r.setTo(t);
		}
		r.setCallId(request.getCallId());
		r.setCSeq(request.getCSeq());
		if (code > 100 && code < 300) {
			r.copyHeaders(request, "Record-Route");
		}
		return r;
	}

	/**
	 * The request again with credentials for a 401/407 (RFC 3261 §22.2): a copy with CSeq cseq and
	 * an Authorization / Proxy-Authorization for the challenge's realm. null when the callbacks
	 * know no credentials for it or the response carries no challenge.
	 */
	public static SipRequest createAuthorizedRequest(SipRequest request, SipResponse challenge,
			ClientAuthenticationCallbacks auth, long cseq) {
		boolean proxy = challenge.getStatusCode() == 407;
		DigestChallenge dc;
		if (proxy) {
			ProxyAuthenticate pa = challenge.getProxyAuthenticate(true);
			dc = pa == null ? null : pa.getChallenge();
		} else {
			WWWAuthenticate wa = challenge.getWWWAuthenticate(true);
			dc = wa == null ? null : wa.getChallenge();
		}
		SecurityTriad st = dc == null || auth == null ? null : auth.getSecurityTriad(dc.getRealm());
		if (st == null) {
			return null;
		}
		SipRequest r = request.copy();
		r.setCSeq(new CSeq(cseq, request.getMethod()));
		DigestCredential cred = new DigestCredential(r, dc, st.getUserId(), st.getPassword());
		r.setHeader(proxy ? new ProxyAuthorization(cred) : new Authorization(cred));
		return r;
	}

	public static Route[] createRoutes(ServiceRoute[] serviceRoutes) {
		Route[] routes = new Route[serviceRoutes.length];
		for (int i = 0; i < serviceRoutes.length; i++) {
			Route r = new Route((NameAddress) serviceRoutes[i].getNameAddress().clone());
			routes[i] = r;
		}
		return routes;
	}

	/** Random lower-case hex string of 2*bytes characters. */
	public static String randomToken(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		char[] c = new char[bytes * 2];
		for (int i = 0; i < bytes; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 15];
			c[2 * i + 1] = HEX[b[i] & 15];
		}
		return new String(c);
	}
}

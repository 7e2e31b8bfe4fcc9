package com.oblezo.sip.stack.util;

import com.oblezo.sip.stack.message.NameAddress;
import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.ServiceRoute;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.To;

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
			for (String p : new String[] { "tag" }) {
				if (to.getParameter(p) != null) {
					t.setTag(to.getParameter(p));
				}
			}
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

package com.oblezo.sip.stack;

import com.oblezo.sip.stack.message.Route;
import com.oblezo.sip.stack.message.SipRequest;

/**
 * User-agent wide settings. setPredefinedRoute("sip:proxy;lr") makes every out-of-dialog request
 * created by the phone layer carry that Route (applyPredefinedRoute); null clears it.
 */
public class SipUserAgent {
	private static Route predefinedRoute;

	public static void setPredefinedRoute(String route) throws SipException {
		predefinedRoute = (route == null || route.length() == 0) ? null : Route.parse(route);
	}

	/** Adds the predefined Route (if any) on top of the request's Route headers. */
	public static void applyPredefinedRoute(SipRequest request) {
		Route r = predefinedRoute;
		if (r != null) {
			request.addHeader(r, true);
		}
	}
}

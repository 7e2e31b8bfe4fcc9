package com.oblezo.sip.stack.message;

/**
 * SIP request: method, Request-URI, headers, body.
 */
public class SipRequest extends SipMessage {
	private String method;
	private SipURL requestURL;

	public SipRequest() {
	}

	public SipRequest(String method, SipURL requestURL) {
		this.method = method;
		this.requestURL = requestURL;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public SipURL getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(SipURL requestURL) {
		this.requestURL = requestURL;
	}

	/** Replaces the Route headers by these (null or empty removes them). */
	public void setRoutes(Route[] routes) {
		removeHeaders("Route");
		if (routes != null) {
			for (Route r : routes) {
				addHeader(r, false);
			}
		}
	}

	public void setPaths(Path[] paths) {
		removeHeaders("Path");
		if (paths != null) {
			for (Path p : paths) {
				addHeader(p, false);
			}
		}
	}

	public boolean isMethod(String m) {
		return m.equalsIgnoreCase(method);
	}

	/** Copy without Via headers (for a new transaction); header objects are shared. */
	public SipRequest copy() {
		SipRequest r = new SipRequest(method, requestURL);
		for (SipHeader h : headers) {
			if (!h.hasName("Via")) {
				r.headers.add(h);
			}
		}
		r.setRawBody(getBody());
		return r;
	}

	@Override
	public String getStartLine() {
		return method + " " + requestURL + " SIP/2.0";
	}
}

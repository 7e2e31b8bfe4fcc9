/*
 * Holds a response's status code and reason phrase, sorts the code into ranges, and returns typed
 * views of its Min-Expires, authentication, Path and Service-Route headers by casting what
 * getHeader and getHeaders return.
 */
package com.oblezo.sip.stack.message;

/**
 * SIP response: status code, reason phrase, headers, body.
 */
public class SipResponse extends SipMessage {
	private int statusCode;
	private String reasonPhrase;

	public SipResponse(int statusCode, String reasonPhrase) {
		this.statusCode = statusCode;
		this.reasonPhrase = reasonPhrase;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public boolean isProvisional() {
		// Every code below 200 counts as provisional, including values below 100.
		return statusCode < 200;
	}

	public boolean isStatusCode2xx() {
		return statusCode >= 200 && statusCode < 300;
	}

	public boolean isStatusCode3xx() {
		return statusCode >= 300 && statusCode < 400;
	}

	public MinExpires getMinExpires() {
		SipHeader h = getHeader("Min-Expires");
		return h instanceof MinExpires ? (MinExpires) h : null;
	}

	/** First (top) or last WWW-Authenticate, null if none. */
	public WWWAuthenticate getWWWAuthenticate(boolean top) {
		java.util.List<SipHeader> l = getHeaders("WWW-Authenticate");
		// The cast fails with ClassCastException if the list holds a header of another class.
		return l.isEmpty() ? null : (WWWAuthenticate) l.get(top ? 0 : l.size() - 1);
	}

	public ProxyAuthenticate getProxyAuthenticate(boolean top) {
		java.util.List<SipHeader> l = getHeaders("Proxy-Authenticate");
		return l.isEmpty() ? null : (ProxyAuthenticate) l.get(top ? 0 : l.size() - 1);
	}

	public boolean hasServiceRoute() {
		return hasHeader("Service-Route");
	}

	public ServiceRoute[] getServiceRoutes() {
		return getHeaders("Service-Route").toArray(new ServiceRoute[0]);
	}

	public boolean hasPath() {
		return hasHeader("Path");
	}

	public Path[] getPaths() {
		return getHeaders("Path").toArray(new Path[0]);
	}

	@Override
	public String getStartLine() {
		// A null reason leaves a trailing space, for example "SIP/2.0 180 ".
		return "SIP/2.0 " + statusCode + " " + (reasonPhrase == null ? "" : reasonPhrase);
	}
}

/*
 * Parses a sip, sips, tel or schemeless address into scheme, user, password, host, port,
 * parameters and the part after '?', and writes them back out in toString. The constructor peels
 * pieces off in a fixed order: first the scheme, then the part after '?', then the userinfo before
 * the last '@', then the parameters after ';', leaving host and port. parseParameters and
 * appendParameters are package-visible helpers for the ';' syntax. equals compares scheme, user,
 * case-insensitive host, port and the transport parameter, while hashCode uses only host and port.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * SIP URL (RFC 3261 §19.1): scheme:user[:password]@host[:port];params?headers.
 * Also accepts "host", "host:port" and "user@host" without scheme (scheme then is null until
 * setProtocol). Port -1 = not given. Parameter names are kept lower-case.
 */
public class SipURL implements Cloneable {
	private String protocol;
	private String userName;
	private String password;
	private String host;
	private int port = -1;
	/**
	 * Insertion order is kept so toString writes parameters in the order they were parsed or set.
	 */
	private LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
	private String headers;

	public SipURL(String url) throws SipException {
		if (url == null || url.trim().length() == 0) {
			throw new SipException("empty SIP URL");
		}
		String s = url.trim();
		int colon = s.indexOf(':');
		int at = s.indexOf('@');
		String scheme = colon > 0 ? s.substring(0, colon).toLowerCase() : "";
		if (colon > 0 && (at < 0 || colon < at) && isScheme(scheme) && (scheme.equals("sip")
				|| scheme.equals("sips") || scheme.equals("tel") || !isPort(s.substring(colon + 1)))) {
			protocol = scheme;
			s = s.substring(colon + 1);
		}
		int q = s.indexOf('?');
		if (q >= 0) {
			// The part after '?' is cut off first, so an '@' or ';' inside it cannot shift the
			// userinfo or parameter split.
			headers = s.substring(q + 1);
			s = s.substring(0, q);
		}
		// The last '@' is used, so "a@b@host" gives user "a@b" and host "host".
		at = s.lastIndexOf('@');
		if (at >= 0) {
			String ui = s.substring(0, at);
			s = s.substring(at + 1);
			int pc = ui.indexOf(':');
			// The first colon in the userinfo starts the password, so "bob:secret" gives user
			// "bob" and password "secret".
			if (pc >= 0) {
				password = ui.substring(pc + 1);
				ui = ui.substring(0, pc);
			}
			userName = ui;
		}
		int semi = s.indexOf(';');
		String hostPort = semi < 0 ? s : s.substring(0, semi);
		if (semi >= 0) {
			parseParameters(s.substring(semi + 1), parameters);
		}
		int pc;
		// A bracketed IPv6 host keeps its brackets, and the port colon is searched for after ']';
		// "[::1]:5070" gives host "[::1]" and port 5070.
		if (hostPort.startsWith("[")) {
			int end = hostPort.indexOf(']');
			if (end < 0) {
				throw new SipException("bad IPv6 host in " + url);
			}
			host = hostPort.substring(0, end + 1);
			pc = hostPort.indexOf(':', end);
		} else {
			pc = hostPort.indexOf(':');
			host = pc < 0 ? hostPort : hostPort.substring(0, pc);
		}
		if (pc >= 0) {
			try {
				port = Integer.parseInt(hostPort.substring(pc + 1).trim());
			} catch (NumberFormatException e) {
				throw new SipException("bad port in " + url);
			}
		}
		// An empty host is rejected, for example ":5060", which yields port 5060 but no host.
		if (host.length() == 0) {
			throw new SipException("no host in " + url);
		}
	}

	private static boolean isScheme(String s) {
		if (s.length() == 0 || !Character.isLetter(s.charAt(0))) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '+' && c != '-' && c != '.') {
				return false;
			}
		}
		return true;
	}

	private static boolean isPort(String s) {
		int semi = s.indexOf(';');
		s = semi < 0 ? s : s.substring(0, semi);
		// Only the text before any ';' is checked, and it must be one or more digits.
		if (s.length() == 0) {
			return false;
		}
		for (int i = 0; i < s.length(); i++) {
			if (!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/** Parses "a=b;c;d=e" into the map (names lower-case, a value-less parameter maps to null). */
	static void parseParameters(String s, Map<String, String> into) {
		// A later duplicate name overwrites the earlier value, and empty pieces such as those
		// between ";;" are skipped.
		for (String p : SipHeader.split(s, ';')) {
			p = p.trim();
			if (p.length() == 0) {
				continue;
			}
			int eq = p.indexOf('=');
			if (eq < 0) {
				into.put(p.toLowerCase(), null);
			} else {
				into.put(p.substring(0, eq).trim().toLowerCase(), p.substring(eq + 1).trim());
			}
		}
	}

	static void appendParameters(StringBuilder sb, Map<String, String> params) {
		for (Map.Entry<String, String> e : params.entrySet()) {
			sb.append(';').append(e.getKey());
			// A null value writes the bare name, mirroring parseParameters, so ";lr" round-trips
			// as ";lr".
			if (e.getValue() != null) {
				sb.append('=').append(e.getValue());
			}
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getParameter(String name) {
		// Names are lower-cased on every access, so lookups ignore case.
		return parameters.get(name.toLowerCase());
	}

	public boolean hasParameter(String name) {
		return parameters.containsKey(name.toLowerCase());
	}

	public void setParameter(String name, String value) {
		parameters.put(name.toLowerCase(), value);
	}

	public void removeParameter(String name) {
		parameters.remove(name.toLowerCase());
	}

	/** transport parameter, lower-case, or null. */
	public String getTransport() {
		String t = getParameter("transport");
		// The value is lower-cased here because setParameter stores values as given.
		return t == null ? null : t.toLowerCase();
	}

	/** Header part after '?' (e.g. Replaces=... of a Refer-To), or null. */
	public String getHeaders() {
		return headers;
	}

	public void setHeaders(String headers) {
		this.headers = headers;
	}

	@Override
	public Object clone() {
		try {
			SipURL u = (SipURL) super.clone();
			// The parameter map is copied so changes on the clone leave the original's parameters
			// alone; the other fields are strings and ints.
			u.parameters = new LinkedHashMap<String, String>(parameters);
			return u;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (protocol != null) {
			sb.append(protocol).append(':');
		}
		// An empty user name is written with no '@', and a password is written only after a user
		// name.
		if (userName != null && userName.length() > 0) {
			sb.append(userName);
			if (password != null) {
				sb.append(':').append(password);
			}
			sb.append('@');
		}
		sb.append(host);
		// Only a positive port is written, so -1 (not given) and 0 are dropped.
		if (port > 0) {
			sb.append(':').append(port);
		}
		appendParameters(sb, parameters);
		if (headers != null) {
			sb.append('?').append(headers);
		}
		return sb.toString();
	}

	/** RFC 3261 §19.1.4 in short: scheme, user, host and port compared, host case-insensitive. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SipURL)) {
			return false;
		}
		SipURL u = (SipURL) o;
		// The password, the '?' part and parameters other than transport do not affect equality,
		// and transport compares case-insensitively because getTransport lower-cases it.
		return eq(protocol, u.protocol) && eq(userName, u.userName) && host.equalsIgnoreCase(u.host)
				&& port == u.port && eq(getTransport(), u.getTransport());
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		// This matches equals: URLs that are equal have hosts equal ignoring case and the same
		// port.
		return host.toLowerCase().hashCode() * 31 + port;
	}
}

package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A header "Name: value". Generic headers (e.g. new SipHeader("Accept", "application/x")) keep the
 * raw value; typed subclasses (From, Via, CSeq ...) build the value from their fields. Names are
 * matched case-insensitively and compact forms (RFC 3261 §7.3.3) are expanded on parse.
 */
public class SipHeader {
	private static final Map<String, String> CANONICAL = new HashMap<String, String>();
	static {
		String[][] n = { { "i", "Call-ID" }, { "m", "Contact" }, { "e", "Content-Encoding" },
				{ "l", "Content-Length" }, { "c", "Content-Type" }, { "f", "From" }, { "s", "Subject" },
				{ "k", "Supported" }, { "t", "To" }, { "v", "Via" }, { "o", "Event" }, { "r", "Refer-To" },
				{ "b", "Referred-By" }, { "u", "Allow-Events" }, { "x", "Session-Expires" },
				{ "call-id", "Call-ID" }, { "cseq", "CSeq" }, { "www-authenticate", "WWW-Authenticate" },
				{ "mime-version", "MIME-Version" } };
		for (String[] p : n) {
			CANONICAL.put(p[0], p[1]);
		}
	}

	protected final String name;
	private String value;

	public SipHeader(String name, String value) {
		this.name = canonicalName(name);
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public boolean hasName(String other) {
		return name.equalsIgnoreCase(canonicalName(other));
	}

	@Override
	public String toString() {
		return name + ": " + getValue();
	}

	/** Full header name in usual capitalisation ("v" and "VIA" give "Via"). */
	public static String canonicalName(String n) {
		String lower = n.trim().toLowerCase(Locale.ROOT);
		String c = CANONICAL.get(lower);
		if (c != null) {
			return c;
		}
		StringBuilder sb = new StringBuilder(lower.length());
		boolean up = true;
		for (int i = 0; i < lower.length(); i++) {
			char ch = lower.charAt(i);
			sb.append(up ? Character.toUpperCase(ch) : ch);
			up = ch == '-';
		}
		return sb.toString();
	}

	/** Splits at sep outside double quotes and angle brackets. */
	static List<String> split(String s, char sep) {
		List<String> out = new ArrayList<String>();
		boolean quoted = false;
		int angle = 0;
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && quoted) {
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && c == '<') {
				angle++;
			} else if (!quoted && c == '>' && angle > 0) {
				angle--;
			} else if (!quoted && angle == 0 && c == sep) {
				out.add(s.substring(start, i));
				start = i + 1;
			}
		}
		out.add(s.substring(start));
		return out;
	}

	static String unquote(String s) {
		s = s.trim();
		if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
			return s.substring(1, s.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
		}
		return s;
	}

	/**
	 * Parses one header line's value into one or more headers: typed for the headers the stack
	 * reads, generic otherwise; comma lists are split for Via, Contact and the route headers.
	 */
	public static List<SipHeader> parse(String rawName, String value) throws SipException {
		String n = canonicalName(rawName);
		value = value.trim();
		List<SipHeader> out = new ArrayList<SipHeader>();
		boolean list = n.equals("Via") || n.equals("Contact") || n.equals("Route") || n.equals("Record-Route")
				|| n.equals("Service-Route") || n.equals("Path") || n.equals("Call-Info");
		for (String v : list ? split(value, ',') : java.util.Collections.singletonList(value)) {
			v = v.trim();
			if (v.length() == 0 && list) {
				continue;
			}
			out.add(create(n, v));
		}
		return out;
	}

	private static SipHeader create(String n, String v) throws SipException {
		try {
			switch (n) {
			case "Via":
				return new Via(v);
			case "From":
				return new From(v);
			case "To":
				return new To(v);
			case "Contact":
				return new Contact(v);
			case "Route":
				return new Route(v);
			case "Record-Route":
				return new RecordRoute(v);
			case "Service-Route":
				return new ServiceRoute(v);
			case "Path":
				return new Path(v);
			case "CSeq":
				return new CSeq(v);
			case "Expires":
				return new Expires(Long.parseLong(v));
			case "Min-Expires":
				return new MinExpires(Long.parseLong(v));
			case "Event":
				return new Event(v);
			case "Call-Info":
				return new CallInfo(v);
			case "Subscription-State":
				return new ParametersHeader(n, v);
			case "WWW-Authenticate":
				return new WWWAuthenticate(v);
			case "Proxy-Authenticate":
				return new ProxyAuthenticate(v);
			default:
				return new SipHeader(n, v);
			}
		} catch (RuntimeException | SipException e) {
			// a message without sound Via, From, To and CSeq is refused; others stay generic
			if (n.equals("Via") || n.equals("From") || n.equals("To") || n.equals("CSeq")) {
				throw new SipException("malformed " + n + ": " + v, e);
			}
			return new SipHeader(n, v);
		}
	}
}

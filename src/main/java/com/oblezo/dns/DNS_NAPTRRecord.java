/*
 * Holds the six fields of a NAPTR answer and turns them into a next hop for a given string.
 * getNextHop returns the replacement field when no expression is set. Otherwise it applies the
 * delimiter-split substitution expression and fills in backreferences from the match. toString
 * renders the fields in zone-file order, with the flags, service and expression quoted.
 */
package com.oblezo.dns;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DNS_NAPTRRecord {
	private final int order;
	private final int preference;
	private final String flags;
	private final String service;
	private final String regexp;
	private final String replacement;

	public DNS_NAPTRRecord(int order, int preference, String flags, String service, String regexp, String replacement) {
		this.order = order;
		this.preference = preference;
		this.flags = flags;
		this.service = service;
		this.regexp = regexp;
		this.replacement = replacement;
	}

	public int getOrder() {
		return order;
	}

	public int getPreference() {
		return preference;
	}

	public String getFlags() {
		return flags;
	}

	public String getService() {
		return service;
	}

	public String getReplacement() {
		return replacement;
	}

	/**
	 * RFC 3403: applies the substitution expression "&lt;d&gt;ere&lt;d&gt;repl&lt;d&gt;[i]" to the matcher
	 * (backreferences \1..\9). Without an expression the replacement is the next hop. Returns null
	 * if the expression does not match.
	 */
	public String getNextHop(String matcher) {
		if (regexp == null || regexp.length() == 0)
			return replacement == null || replacement.equals(".") ? null : replacement;
		if (matcher == null || regexp.length() < 3)
			return null;
		String d = Pattern.quote(regexp.substring(0, 1));
		// A split limit of -1 keeps trailing empty parts, so "!a!b!" yields three parts (a, b,
		// empty flags) and not two.
		String[] parts = regexp.substring(1).split(d, -1);
		if (parts.length != 3)
			return null;
		// Only an "i" in the flags part changes matching; any other flag letters are ignored.
		Pattern p = Pattern.compile(parts[0], parts[2].contains("i") ? Pattern.CASE_INSENSITIVE : 0);
		Matcher m = p.matcher(matcher);
		if (!m.find())
			return null;
		StringBuilder sb = new StringBuilder();
		String repl = parts[1];
		// Example: expression "!^(.*)$!sip:\1@x!" on "123" copies "sip:", inserts group 1 "123",
		// then "@x", giving "sip:123@x".
		for (int i = 0; i < repl.length(); i++) {
			char c = repl.charAt(i);
			// A backslash and a digit insert that group, or nothing if the group does not exist or
			// did not match. A backslash before any other character inserts that character. A lone
			// trailing backslash is copied as it is.
			if (c == '\\' && i + 1 < repl.length()) {
				char n = repl.charAt(++i);
				if (Character.isDigit(n)) {
					int g = n - '0';
					if (g <= m.groupCount() && m.group(g) != null)
						sb.append(m.group(g));
				} else {
					sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toString() {
		return "NAPTR " + order + " " + preference + " \"" + flags + "\" \"" + service + "\" \"" + regexp + "\" " + replacement;
	}
}

/*
 * Holds an optional display name and a SipURL, parses both from header text, and writes them back
 * in bracketed form.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * name-addr of RFC 3261: optional display name and a SIP URL, formatted "Display" <sip:..>.
 */
public class NameAddress implements Cloneable {
	private String displayName;
	private SipURL address;

	public NameAddress(String displayName, SipURL address) {
		this.displayName = displayName;
		this.address = address;
	}

	/** Parses "Name" <uri>, Name <uri>, <uri> or a bare uri (whole string). */
	public static NameAddress parse(String s) throws SipException {
		s = s.trim();
		int lt = s.indexOf('<');
		// With no '<', the whole trimmed string is the URI and no display name is set.
		if (lt < 0) {
			return new NameAddress(null, new SipURL(s));
		}
		int gt = s.indexOf('>', lt);
		if (gt < 0) {
			throw new SipException("missing '>' in " + s);
		}
		String d = SipHeader.unquote(s.substring(0, lt));
		// An empty display part becomes null: "<sip:b@h>" has no name, while "\"Bob\" <sip:b@h>"
		// gives Bob.
		return new NameAddress(d.length() == 0 ? null : d, new SipURL(s.substring(lt + 1, gt)));
	}

	public SipURL getAddress() {
		return address;
	}

	public void setAddress(SipURL address) {
		this.address = address;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	@Override
	public Object clone() {
		// The URL is cloned as well, so changing the copy's address object leaves this one as it
		// is.
		return new NameAddress(displayName, (SipURL) address.clone());
	}

	@Override
	public String toString() {
		String uri = "<" + address + ">";
		if (displayName == null || displayName.length() == 0) {
			return uri;
		}
		// The URI is always bracketed; backslashes and quotes are escaped, so a"b is written as
		// "a\"b".
		return "\"" + displayName.replace("\\", "\\\\").replace("\"", "\\\"") + "\" " + uri;
	}
}

/*
 * Splits a header value into a name-addr and the header's own parameters, then rebuilds the value
 * from the parsed NameAddress. A bare "*" keeps no NameAddress, and its raw text is written back
 * instead.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

import java.util.List;

/**
 * Header holding a name-addr plus header parameters: From, To, Contact, Route, Record-Route,
 * Service-Route, Path, also usable for Refer-To / Referred-By / P-Asserted-Identity.
 * A bare URI's ';' parameters belong to the header (RFC 3261 §20).
 */
public class NameAddressHeader extends ParametersHeader {
	protected NameAddress nameAddress;

	public NameAddressHeader(String name, NameAddress nameAddress) {
		super(name, "");
		this.nameAddress = nameAddress;
	}

	public NameAddressHeader(String name, String value) throws SipException {
		super(name, "");
		int lt = indexOutsideQuotes(value, '<');
		int semi0 = indexOutsideQuotes(value, ';');
		int gt = lt < 0 ? -1 : value.indexOf('>', lt);
		String na;
		String params;
		// The bracketed form applies only when '<' comes before the first unquoted ';':
		// "<sip:a@h;lr>;tag=1" keeps ";lr" inside, while "sip:a@h;tag=1" splits at the first ';'.
		if (lt >= 0 && gt > 0 && (semi0 < 0 || lt < semi0)) {
			na = value.substring(0, gt + 1);
			params = value.substring(gt + 1);
		} else {
			int semi = value.indexOf(';');
			na = semi < 0 ? value : value.substring(0, semi);
			params = semi < 0 ? "" : value.substring(semi);
		}
		// "*" leaves nameAddress null, so formatMainValue writes the raw text back.
		if (!na.trim().equals("*")) {
			nameAddress = NameAddress.parse(na);
		}
		mainValue = na.trim();
		List<String> parts = split(params, ';');
		for (String p : parts) {
			SipURL.parseParameters(p, parameters);
		}
	}

	private static int indexOutsideQuotes(String s, char c) {
		boolean q = false;
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			// A backslash inside quotes skips the next character, so an escaped quote does not end
			// the quoted part.
			if (q && ch == '\\') {
				i++;
			} else if (ch == '"') {
				q = !q;
			} else if (ch == c && !q) {
				return i;
			}
		}
		return -1;
	}

	public NameAddress getNameAddress() {
		return nameAddress;
	}

	public void setNameAddress(NameAddress nameAddress) {
		this.nameAddress = nameAddress;
	}

	@Override
	protected String formatMainValue() {
		return nameAddress == null ? mainValue : nameAddress.toString();
	}
}

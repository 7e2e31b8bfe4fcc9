/*
 * One Route entry, parsed as a name-addr with header parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Route header (one entry of the list).
 */
public class Route extends NameAddressHeader {
	public Route(NameAddress nameAddress) {
		super("Route", nameAddress);
	}

	Route(String value) throws SipException {
		super("Route", value);
	}

	public static Route parse(String value) throws SipException {
		return new Route(value);
	}
}

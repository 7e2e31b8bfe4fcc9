/*
 * One Path entry, parsed as a name-addr with header parameters.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Path header (one entry of the list).
 */
public class Path extends NameAddressHeader {
	public Path(NameAddress nameAddress) {
		super("Path", nameAddress);
	}

	Path(String value) throws SipException {
		super("Path", value);
	}

	public static Path parse(String value) throws SipException {
		return new Path(value);
	}
}

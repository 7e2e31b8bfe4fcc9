/*
 * One Record-Route entry; parse lets other packages build it from a value.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Record-Route header (one entry of the list).
 */
public class RecordRoute extends NameAddressHeader {
	public RecordRoute(NameAddress nameAddress) {
		super("Record-Route", nameAddress);
	}

	RecordRoute(String value) throws SipException {
		super("Record-Route", value);
	}

	public static RecordRoute parse(String value) throws SipException {
		return new RecordRoute(value);
	}
}

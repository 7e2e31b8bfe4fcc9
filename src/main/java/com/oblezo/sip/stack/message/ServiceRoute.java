/*
 * One Service-Route entry; parse lets other packages build it from a value.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Service-Route header (one entry of the list).
 */
public class ServiceRoute extends NameAddressHeader {
	public ServiceRoute(NameAddress nameAddress) {
		super("Service-Route", nameAddress);
	}

	ServiceRoute(String value) throws SipException {
		super("Service-Route", value);
	}

	public static ServiceRoute parse(String value) throws SipException {
		return new ServiceRoute(value);
	}
}

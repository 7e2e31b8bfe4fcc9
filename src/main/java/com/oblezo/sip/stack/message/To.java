/*
 * Builds a To header from a name-addr or raw text, and reads or writes its tag parameter; setting
 * null removes the parameter.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * To header: name-addr with the dialog tag parameter.
 */
public class To extends NameAddressHeader {
	public To(NameAddress nameAddress) {
		super("To", nameAddress);
	}

	To(String value) throws SipException {
		super("To", value);
	}

	public String getTag() {
		return getParameter("tag");
	}

	public void setTag(String tag) {
		if (tag == null) {
			removeParameter("tag");
		} else {
			setParameter("tag", tag);
		}
	}
}

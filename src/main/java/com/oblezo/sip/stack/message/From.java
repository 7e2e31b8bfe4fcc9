/*
 * A From header whose dialog tag is kept as the "tag" parameter of the header itself.
 */
package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * From header: name-addr with the dialog tag parameter.
 */
public class From extends NameAddressHeader {
	public From(NameAddress nameAddress) {
		super("From", nameAddress);
	}

	From(String value) throws SipException {
		super("From", value);
	}

	public String getTag() {
		return getParameter("tag");
	}

	public void setTag(String tag) {
		// A null tag removes the parameter instead of leaving an empty tag.
		if (tag == null) {
			removeParameter("tag");
		} else {
			setParameter("tag", tag);
		}
	}
}

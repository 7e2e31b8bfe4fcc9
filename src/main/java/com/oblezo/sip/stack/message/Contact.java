package com.oblezo.sip.stack.message;

import com.oblezo.sip.stack.SipException;

/**
 * Contact header: name-addr (null for "*") with parameters such as expires, +sip.instance, gr.
 */
public class Contact extends NameAddressHeader {
	public Contact(NameAddress nameAddress) {
		super("Contact", nameAddress);
	}

	Contact(String value) throws SipException {
		super("Contact", value);
	}

	public boolean hasExpires() {
		String e = getParameter("expires");
		if (e == null) {
			return false;
		}
		try {
			Long.parseLong(e.trim());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

	/** expires parameter in seconds, -1 when absent. */
	public long getExpires() {
		return hasExpires() ? Long.parseLong(getParameter("expires").trim()) : -1;
	}

	public void setExpires(long seconds) {
		setParameter("expires", Long.toString(seconds));
	}
}

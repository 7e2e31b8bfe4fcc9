package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipResponse;

/**
 * Told when the registrar answers REGISTER with a 3xx redirect.
 */
public interface RegisterRedirectCallback {
	void response3xx(Account account, SipResponse response);
}

package com.oblezo.miniphone;

import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;

import java.util.List;
import java.util.Map;

/**
 * Call transfer (REFER, RFC 3515): progress of a REFER we sent, and a REFER we received.
 */
public interface TransferCallbacks {
	void transferSuccessCallback(Session session, SipRequest notify);

	void transferProgressCallback(Session session, int statusCode, boolean isInitial, SipMessage message);

	void transferIncomingREFERCallback(Session session, String referTo, String displayName,
			Map<String, List<SipHeader>> headers, SipRequest refer);

	void transferFailedCallback(Session session, int statusCode, boolean isInitial, SipMessage message);
}

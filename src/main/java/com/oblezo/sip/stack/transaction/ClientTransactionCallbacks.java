package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a client transaction. preSend runs before the request first goes to a destination
 * (false = do not send); response gets provisional and final responses (and 2xx retransmissions
 * of an INVITE); responseTimeout = Timer B/F; proceedingTimeout = an INVITE stuck in PROCEEDING.
 */
public interface ClientTransactionCallbacks {
	boolean preSend(ClientTransaction ct, SipRequest request, TransportInfo ti);

	void response(ClientTransaction ct, SipResponse response, TransportInfo ti);

	void responseTimeout(ClientTransaction ct);

	void proceedingTimeout(ClientTransaction ct);

	void transportError(ClientTransaction ct, Throwable error);
}

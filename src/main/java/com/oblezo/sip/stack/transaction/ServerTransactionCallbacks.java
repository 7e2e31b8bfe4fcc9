package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a server transaction: a CANCEL matched it (the stack has already answered the CANCEL
 * with 200 and the INVITE with 487), or its response could not be delivered / an INVITE final
 * response got no ACK (Timer H, 2xx retransmission timeout).
 */
public interface ServerTransactionCallbacks {
	void incomingCancel(ServerTransaction st, SipMessage cancel, TransportInfo ti);

	void transportError(ServerTransaction st, Throwable error);
}

package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * The transaction user (phone layer) for requests no NIDialog takes: new requests with their
 * server transaction, and ACKs of 2xx (st == null).
 */
public interface RequestListener {
	void incomingRequest(ServerTransaction st, SipRequest request, TransportInfo ti);
}

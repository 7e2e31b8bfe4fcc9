package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.Transaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Events of a subscription dialog: incoming NOTIFY (answer it through the server transaction),
 * final responses to SUBSCRIBEs (challenges are answered by the dialog when it has
 * ClientAuthenticationCallbacks). The boolean results: true = give up (the dialog closes).
 * resubscribeTimeout comes when a refresh is due; false lets the dialog send it.
 */
public interface NIDialogCallbacks {
	void incomingRequest(NIDialog dialog, ServerTransaction st, SipRequest request, TransportInfo ti);

	void incomingResponse(NIDialog dialog, ClientTransaction ct, SipResponse response, TransportInfo ti);

	boolean responseTimeout(NIDialog dialog, ClientTransaction ct);

	boolean transportError(NIDialog dialog, Transaction t);

	boolean resubscribeTimeout(NIDialog dialog);
}

package com.oblezo.sip.stack.dialog;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transaction.ClientTransaction;
import com.oblezo.sip.stack.transport.TransportInfo;

/**
 * Called before each request of the dialog goes out (e.g. to set its Contact); false = don't send.
 */
public interface NIDialogPreSendCallback {
	boolean preSend(NIDialog dialog, ClientTransaction ct, SipRequest request, TransportInfo ti);
}

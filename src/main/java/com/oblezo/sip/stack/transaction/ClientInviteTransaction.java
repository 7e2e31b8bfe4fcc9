package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.CSeq;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.To;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.IOException;
import java.util.concurrent.ScheduledFuture;

/**
 * INVITE client transaction (RFC 3261 §17.1.1, RFC 6026): Timer A retransmits on UDP, Timer B
 * ends it without answer, a provisional response stops both and starts the proceeding timeout.
 * A 3xx-6xx is ACKed here (Timer D absorbs repeats). A 2xx ends it; the phone layer then calls
 * sendAck(ack, ti) with the dialog's ACK, which is re-sent for 2xx retransmissions for 64*T1.
 * cancel() sends CANCEL once a provisional response came (RFC 3261 §9.1).
 */
public class ClientInviteTransaction extends ClientTransaction {
	private ScheduledFuture<?> proceedingTimer;
	private SipRequest ack;
	private TransportInfo ackTi;
	private boolean cancelPending;
	private ClientTransaction cancelTransaction;

	ClientInviteTransaction(SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks) {
		super(request, ti, callbacks, false);
	}

	@Override
	protected boolean retransmits() {
		return state == TransactionState.TRYING;
	}

	/** Timer B applies only until a provisional response. */
	@Override
	protected void onTimeout() {
		if (state != TransactionState.PROCEEDING) {
			super.onTimeout();
		}
	}

	/** Timer A: doubles without limit while TRYING ("Calling"). */
	@Override
	protected long nextInterval(long interval) {
		return 2 * interval;
	}

	@Override
	void receiveResponse(SipResponse r, TransportInfo rti) {
		boolean report = true;
		boolean sendCancel = false;
		SipRequest reAck = null;
		TransportInfo reAckTi = null;
		synchronized (this) {
			TransactionState s = state;
			if (r.isProvisional()) {
				if (s.ordinal() >= TransactionState.COMPLETED.ordinal()) {
					return;
				}
				state = TransactionState.PROCEEDING;
				stop(retransmitTimer);
				stop(timeoutTimer);
				stop(proceedingTimer);
				proceedingTimer = startTimer(this::onProceedingTimeout, proceedingTimeout);
				sendCancel = cancelPending;
				cancelPending = false;
			} else if (r.isStatusCode2xx()) {
				if (s == TransactionState.TERMINATED && sameTag(r)) {
					// retransmitted 2xx: ACK again
					reAck = ack;
					reAckTi = ackTi;
					report = false;
				} else if (s == TransactionState.COMPLETED) {
					return;
				} else {
					finalResponses.add(r);
					if (s != TransactionState.TERMINATED) {
						state = TransactionState.TERMINATED;
						cancelTimers();
						// kept 64*T1 to match 2xx retransmissions and forked 2xx
						startTimer(() -> TransactionManager.removeTransaction(this), 64 * t1);
					}
				}
			} else {
				if (s == TransactionState.COMPLETED) {
					report = false;
				} else if (s == TransactionState.TERMINATED) {
					return;
				} else {
					state = TransactionState.COMPLETED;
					finalResponses.add(r);
					cancelTimers();
					startTimer(this::terminate, isReliable() ? 0 : 64 * t1);
				}
				reAck = createAck(r);
				reAckTi = ti;
			}
		}
		if (reAck != null) {
			try {
				TransportManager.send(reAck, reAckTi);
			} catch (IOException e) {
				// the peer retransmits its response
			}
		}
		if (sendCancel) {
			sendCancel();
		}
		if (report && callbacks != null) {
			callbacks.response(this, r, rti);
		}
	}

	private boolean sameTag(SipResponse r) {
		String b = r.getTo().getTag();
		for (SipResponse f : finalResponses) {
			String a = f.getTo().getTag();
			if (a != null && a.equals(b)) {
				return true;
			}
		}
		return false;
	}

	private void onProceedingTimeout() {
		if (state == TransactionState.PROCEEDING && callbacks != null) {
			callbacks.proceedingTimeout(this);
		}
	}

	/** ACK for a non-2xx final response (RFC 3261 §17.1.1.3): same branch, To of the response. */
	private SipRequest createAck(SipResponse r) {
		SipRequest a = new SipRequest("ACK", request.getRequestURL());
		a.addHeader(request.getTopVia(), false);
		a.copyHeaders(request, "Route");
		a.setHeader(new SipHeader("Max-Forwards", "70"));
		a.setFrom(request.getFrom());
		a.setTo(r.getTo());
		a.setCallId(request.getCallId());
		a.setCSeq(new CSeq(request.getCSeq().getSequenceNumber(), "ACK"));
		return a;
	}

	/**
	 * Sends the ACK of a 2xx (built by the dialog) with a new branch through ackTi, and keeps it
	 * for retransmitted 2xx.
	 */
	public void sendAck(SipRequest ack, TransportInfo ackTi) throws SipException {
		ack.removeHeaders("Via");
		ack.addHeader(TransportManager.createVia(ackTi, Via.MAGIC + SipUtil.randomToken(8)), true);
		if (!ack.hasHeader("Max-Forwards")) {
			ack.addHeader(new SipHeader("Max-Forwards", "70"), false);
		}
		synchronized (this) {
			this.ack = ack;
			this.ackTi = ackTi;
		}
		try {
			TransportManager.send(ack, ackTi);
		} catch (IOException e) {
			throw new SipException("cannot send ACK", e);
		}
	}

	/** Cancels the INVITE: at once when PROCEEDING, after the first provisional when TRYING. */
	public void cancel() {
		synchronized (this) {
			if (state == TransactionState.TRYING) {
				cancelPending = true;
				return;
			}
			if (state != TransactionState.PROCEEDING) {
				return;
			}
		}
		sendCancel();
	}

	private void sendCancel() {
		SipRequest c = new SipRequest("CANCEL", request.getRequestURL());
		c.addHeader(request.getTopVia(), false);
		c.copyHeaders(request, "Route");
		c.setHeader(new SipHeader("Max-Forwards", "70"));
		c.setFrom(request.getFrom());
		c.setTo(new To(request.getTo().getNameAddress()));
		c.setCallId(request.getCallId());
		c.setCSeq(new CSeq(request.getCSeq().getSequenceNumber(), "CANCEL"));
		c.setUserAgent(request.getHeaderValue("User-Agent"));
		ClientTransaction ct = new ClientTransaction(c, ti, null, true);
		ct.roundTI = false;
		synchronized (this) {
			cancelTransaction = ct;
		}
		try {
			ct.startInitialRequestTransmission();
		} catch (SipException e) {
			// the INVITE's own timers end the call attempt
		}
	}

	/** The CANCEL transaction once sent, else null. */
	public synchronized ClientTransaction getCancelTransaction() {
		return cancelTransaction;
	}
}

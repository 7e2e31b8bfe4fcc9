package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;

import java.io.IOException;

/**
 * Server transaction (RFC 3261 §17.2, RFC 6026) made by the stack for each new request. The
 * phone layer answers with sendResponse (build it with SipUtil.createResponse). Repeated
 * requests get the last response again. Non-INVITE: Timer J. INVITE: a 100 Trying goes out at
 * once; a 2xx is repeated (T1 doubling to T2, UDP) until its ACK, a 3xx-6xx is repeated (Timer G)
 * until its ACK; no ACK within 64*T1 = transportError (Timer H).
 */
public class ServerTransaction extends Transaction {
	private volatile ServerTransactionCallbacks callbacks;
	private volatile SipResponse lastResponse;
	private final boolean invite;
	private volatile boolean acked;

	ServerTransaction(SipRequest request, TransportInfo ti) {
		super(request, ti);
		invite = request.isMethod("INVITE");
		state = invite ? TransactionState.PROCEEDING : TransactionState.TRYING;
	}

	public void setCallbacks(ServerTransactionCallbacks callbacks) {
		this.callbacks = callbacks;
	}

	public ServerTransactionCallbacks getCallbacks() {
		return callbacks;
	}

	public SipResponse getLastResponse() {
		return lastResponse;
	}

	public void sendResponse(SipResponse r) throws SipException {
		synchronized (this) {
			if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
				throw new SipException("transaction already answered: " + this);
			}
			lastResponse = r;
			int code = r.getStatusCode();
			if (code < 200) {
				state = TransactionState.PROCEEDING;
			} else {
				state = TransactionState.COMPLETED;
				if (!invite) {
					startTimer(this::terminate, isReliable() ? 0 : 64 * t1);
				} else {
					if (!isReliable()) {
						scheduleRepeat(t1);
					}
					startTimer(this::noAck, 64 * t1);
				}
			}
		}
		try {
			TransportManager.sendResponse(r, ti);
		} catch (IOException e) {
			terminate();
			throw new SipException("cannot send response", e);
		}
	}

	private void scheduleRepeat(final long interval) {
		startTimer(new Runnable() {
			public void run() {
				if (acked || state == TransactionState.TERMINATED) {
					return;
				}
				resend();
				scheduleRepeat(Math.min(2 * interval, t2));
			}
		}, interval);
	}

	private void noAck() {
		if (acked || state == TransactionState.TERMINATED) {
			return;
		}
		terminate();
		ServerTransactionCallbacks cb = callbacks;
		if (cb != null) {
			cb.transportError(this, new SipException("no ACK for " + lastResponse.getStatusCode()));
		}
	}

	/** The request came again: repeat the last response. */
	void retransmission() {
		if (lastResponse != null && state != TransactionState.TERMINATED) {
			resend();
		}
	}

	private void resend() {
		try {
			TransportManager.sendResponse(lastResponse, ti);
		} catch (IOException e) {
			// the peer repeats its request
		}
	}

	boolean isAccepted() {
		SipResponse r = lastResponse;
		return invite && r != null && r.isStatusCode2xx();
	}

	/** ACK arrived: stop repeating; 2xx ends at once, others after Timer I. */
	void ackReceived() {
		if (acked) {
			return;
		}
		acked = true;
		cancelTimers();
		if (isAccepted()) {
			terminate();
		} else {
			startTimer(this::terminate, isReliable() ? 0 : t4);
		}
	}

	void terminate() {
		state = TransactionState.TERMINATED;
		cancelTimers();
		TransactionManager.removeTransaction(this);
	}
}

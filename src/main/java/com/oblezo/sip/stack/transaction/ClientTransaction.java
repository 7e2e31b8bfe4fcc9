package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.Via;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Non-INVITE client transaction (RFC 3261 §17.1.2): Timer E retransmits on UDP (T1 doubling to
 * T2), Timer F ends it without answer (responseTimeout), Timer K absorbs retransmitted finals.
 * Use: create(request, ti, callbacks, startNow, null) - an INVITE gives a ClientInviteTransaction.
 * The stack adds the top Via (new branch, rport) and Max-Forwards. Without any response the
 * next destination of ti is tried (stopRoundTransportInfo() disables that).
 */
public class ClientTransaction extends Transaction {
	protected final ClientTransactionCallbacks callbacks;
	protected final List<SipResponse> finalResponses = new ArrayList<SipResponse>();
	protected long proceedingTimeout = 180000;
	protected volatile boolean roundTI = true;
	protected ScheduledFuture<?> retransmitTimer;
	protected ScheduledFuture<?> timeoutTimer;
	private volatile boolean stopped;
	private final boolean keepVia;

	ClientTransaction(SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks, boolean keepVia) {
		super(request, ti);
		this.callbacks = callbacks;
		this.keepVia = keepVia;
	}

	public static ClientTransaction create(SipRequest request, TransportInfo ti, ClientTransactionCallbacks callbacks,
			boolean startNow, Object reserved) throws SipException {
		ClientTransaction ct = request.isMethod("INVITE") ? new ClientInviteTransaction(request, ti, callbacks)
				: new ClientTransaction(request, ti, callbacks, false);
		if (startNow) {
			ct.startInitialRequestTransmission();
		}
		return ct;
	}

	/** Overall timeout (B/F), T1, T2, T4 and the INVITE proceeding timeout, in ms. */
	public void setTimers(long timeout, long t1, long t2, long t4, long proceedingTimeout) {
		this.timeout = timeout;
		this.t1 = t1;
		this.t2 = t2;
		this.t4 = t4;
		this.proceedingTimeout = proceedingTimeout;
	}

	public ClientTransactionCallbacks getCallbacks() {
		return callbacks;
	}

	public synchronized SipResponse[] getFinalResponses() {
		return finalResponses.toArray(new SipResponse[0]);
	}

	/** Sends the request; a missing listen point or send failure comes as transportError. */
	public void startInitialRequestTransmission() throws SipException {
		if (!keepVia) {
			request.removeHeaders("Via");
			try {
				request.addHeader(TransportManager.createVia(ti, Via.MAGIC + SipUtil.randomToken(8)), true);
			} catch (SipException e) {
				terminate();
				if (callbacks != null) {
					callbacks.transportError(this, e);
				}
				return;
			}
		}
		if (!request.hasHeader("Max-Forwards")) {
			request.addHeader(new SipHeader("Max-Forwards", "70"), false);
		}
		TransactionManager.add(this);
		transmit();
	}

	/** Sends to the current destination of ti and starts the timers. */
	private void transmit() {
		if (callbacks != null && !callbacks.preSend(this, request, ti)) {
			terminate();
			return;
		}
		// timers first: a response may come before send() returns
		if (!isReliable()) {
			scheduleRetransmit(t1);
		}
		timeoutTimer = startTimer(this::onTimeout, timeout);
		try {
			TransportManager.send(request, ti);
		} catch (IOException e) {
			failed(e);
		}
	}

	private void scheduleRetransmit(final long interval) {
		retransmitTimer = startTimer(new Runnable() {
			public void run() {
				if (stopped || !retransmits()) {
					return;
				}
				try {
					TransportManager.send(request, ti);
				} catch (IOException e) {
					failed(e);
					return;
				}
				scheduleRetransmit(nextInterval(interval));
			}
		}, interval);
	}

	protected boolean retransmits() {
		return state.ordinal() < TransactionState.COMPLETED.ordinal();
	}

	/** Timer E: doubles up to T2, T2 once PROCEEDING. */
	protected long nextInterval(long interval) {
		return state == TransactionState.PROCEEDING ? t2 : Math.min(2 * interval, t2);
	}

	/** Moves to the next destination of ti when allowed and nothing was answered yet. */
	private synchronized boolean tryNextTarget() {
		if (!roundTI || state != TransactionState.TRYING || !ti.next()) {
			return false;
		}
		cancelTimers();
		try {
			if (!keepVia) {
				String branch = getBranch();
				request.removeHeaders("Via");
				request.addHeader(TransportManager.createVia(ti, branch), true);
			}
		} catch (SipException e) {
			if (finish() && callbacks != null) {
				callbacks.transportError(this, e);
			}
			return true;
		}
		transmit();
		return true;
	}

	protected void onTimeout() {
		if (tryNextTarget() || !finish()) {
			return;
		}
		if (callbacks != null) {
			callbacks.responseTimeout(this);
		}
	}

	protected void failed(Throwable e) {
		if (tryNextTarget() || !finish()) {
			return;
		}
		if (callbacks != null) {
			callbacks.transportError(this, e);
		}
	}

	void receiveResponse(SipResponse r, TransportInfo rti) {
		synchronized (this) {
			if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
				return;
			}
			if (r.isProvisional()) {
				state = TransactionState.PROCEEDING;
			} else {
				state = TransactionState.COMPLETED;
				finalResponses.add(r);
				cancelTimers();
				startTimer(this::terminate, isReliable() ? 0 : t4);
			}
		}
		if (callbacks != null) {
			callbacks.response(this, r, rti);
		}
	}

	/** Ends a transaction without final response; false if it had one or ended already. */
	private boolean finish() {
		synchronized (this) {
			if (state.ordinal() >= TransactionState.COMPLETED.ordinal()) {
				return false;
			}
			state = TransactionState.TERMINATED;
		}
		terminate();
		return true;
	}

	protected void terminate() {
		state = TransactionState.TERMINATED;
		cancelTimers();
		TransactionManager.removeTransaction(this);
	}

	/** Stops all timers and ends the transaction without callbacks. */
	public void clean() {
		terminate();
	}

	/** Stops retransmissions (the timeout timer stays). */
	public void stopTransmissionJob() {
		stopped = true;
		stop(retransmitTimer);
	}

	/** No failover to further destinations of the TransportInfo. */
	public void stopRoundTransportInfo() {
		roundTI = false;
	}
}

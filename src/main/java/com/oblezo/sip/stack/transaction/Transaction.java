/*
 * Holds the request, destination, state and timer values shared by client and server transactions,
 * and records every timer a transaction schedules so that one cancelTimers call stops them all.
 * Subclasses schedule through startTimer and call cancelTimers when they complete or terminate.
 * TransactionManager sets key when it registers the transaction and reads it again in
 * removeTransaction.
 */
package com.oblezo.sip.stack.transaction;

import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.util.SipTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

/**
 * Common part of client and server transactions (RFC 3261 §17): request, state, timers with
 * T1 = 500 ms, T2 = 4 s, T4 = 5 s, timeout 64*T1.
 */
public abstract class Transaction {
	protected final SipRequest request;
	protected TransportInfo ti;
	protected volatile TransactionState state = TransactionState.TRYING;
	protected long t1 = 500;
	protected long t2 = 4000;
	protected long t4 = 5000;
	/**
	 * Computed once from the field default, so 32000 ms; a later change to t1 does not alter it,
	 * which is why ClientTransaction.setTimers sets both.
	 */
	protected long timeout = 64 * t1;
	/**
	 * Guarded by this object's monitor; every future from startTimer stays here until cancelTimers
	 * clears the list.
	 */
	private final List<ScheduledFuture<?>> timers = new ArrayList<ScheduledFuture<?>>();
	/**
	 * Set only by TransactionManager on registration; while null, removeTransaction does nothing
	 * for this transaction.
	 */
	String key;

	protected Transaction(SipRequest request, TransportInfo ti) {
		this.request = request;
		this.ti = ti;
	}

	public SipRequest getInitialRequest() {
		return request;
	}

	public TransactionState getState() {
		return state;
	}

	public TransportInfo getTransportInfo() {
		return ti;
	}

	public String getBranch() {
		return request.getTopVia() == null ? null : request.getTopVia().getBranch();
	}

	/**
	 * The future is both recorded and returned, so a caller can stop one timer alone (as
	 * ClientTransaction does for retransmits) or all of them together.
	 */
	protected synchronized ScheduledFuture<?> startTimer(Runnable r, long ms) {
		ScheduledFuture<?> f = SipTimer.schedule(r, ms);
		timers.add(f);
		return f;
	}

	protected static void stop(ScheduledFuture<?> f) {
		if (f != null) {
			// false lets a task that is already running finish; the tasks in this package check
			// acked, stopped or state themselves.
			f.cancel(false);
		}
	}

	protected synchronized void cancelTimers() {
		for (ScheduledFuture<?> f : timers) {
			f.cancel(false);
		}
		timers.clear();
	}

	protected boolean isReliable() {
		// Judged from the current target of ti, so the answer can change after ti.next() moves to
		// a target with another transport.
		return ti.getTransport().isReliable();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " " + request.getMethod() + " " + getBranch() + " " + state;
	}
}

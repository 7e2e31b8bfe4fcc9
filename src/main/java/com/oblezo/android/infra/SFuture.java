/*
 * Holds a command together with an id and an absolute due time in epoch milliseconds, and presents
 * them as a ScheduledFuture. It runs nothing itself. Its methods only report the cancelled and
 * done flags or set them, and get() returns null.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;

import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

class SFuture implements ScheduledFuture<Object> {

	/**
	 * Cancelled also sets done, so a cancelled future reports both flags as true.
	 */
	boolean cancelled;
	boolean done;
	long absoluteTime;
	long id;
	Runnable command;
	
	public SFuture(long absoluteTime, long id, Runnable command) {
		this.absoluteTime = absoluteTime;
		this.id = id;
		this.command = command;
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		// Shows the remaining delay while the future is live and CANCELLED once it is cancelled.
		result.append(" id=").append(id);
		if (cancelled) {
			result.append(" (CANCELLED)");
		}
		else {
			result.append(" (");
			long time = getDelay(TimeUnit.MILLISECONDS);
			result.append(GeneralUtils.convertTime(time));
			result.append(")");
		}
		
		return result.toString();
	}
	
	@Override
	public long getDelay(TimeUnit unit) {
		// Example: due at 10000, now 9400, the result is 600. An overdue future gives a negative
		// value, and a done or cancelled one gives 0.
		return ((done || cancelled) ? 0 : absoluteTime - System.currentTimeMillis());
	}
	@Override
	public int compareTo(Delayed otherDelayed) {
		return 0; //we are our only future implementation
	}
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// done is set before the return value is computed, so this returns false.
		cancelled = true;
		done = true;
		return !done;
	}
	@Override
	public Object get() throws InterruptedException, ExecutionException {
		return null; //just for show
	}
	@Override
	public Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return null; //just for show
	}
	@Override
	public boolean isCancelled() {
		return cancelled;
	}
	@Override
	public boolean isDone() {
		return done;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Equality uses absoluteTime alone, so two futures with different ids or commands but the
		// same due time are equal.
		return obj instanceof SFuture ? ((SFuture)obj).absoluteTime == absoluteTime : false;
	}
}

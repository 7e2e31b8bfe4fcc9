package com.oblezo.sip.stack.util;

/**
 * A job for SipTimer.insert. isWakeUp: the job must run even while the device sleeps;
 * leftoverTime: milliseconds until it is due (0 once due).
 */
public abstract class MVTimerJob implements Runnable {
	private volatile long dueTime;

	public abstract boolean isWakeUp();

	public long leftoverTime() {
		return Math.max(0, dueTime - System.currentTimeMillis());
	}

	void setDueTime(long dueTime) {
		this.dueTime = dueTime;
	}
}

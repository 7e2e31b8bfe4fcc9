package com.oblezo.sip.stack.util;

/**
 * Timer job running a Runnable; ownThread = run it in a new thread instead of the timer thread.
 */
public class MVRunnableTimerJob extends MVTimerJob {
	private final Runnable runnable;
	private final boolean ownThread;
	private final boolean wakeUp;

	public MVRunnableTimerJob(Runnable runnable, boolean ownThread, boolean wakeUp) {
		this.runnable = runnable;
		this.ownThread = ownThread;
		this.wakeUp = wakeUp;
	}

	@Override
	public boolean isWakeUp() {
		return wakeUp;
	}

	@Override
	public void run() {
		if (ownThread) {
			new Thread(runnable, "MVTimerJob").start();
		} else {
			runnable.run();
		}
	}
}

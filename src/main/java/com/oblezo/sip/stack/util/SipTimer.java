package com.oblezo.sip.stack.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The stack's timer: daemon scheduler threads (SipConfiguration.setTimerThreads) running
 * transaction timers and the jobs inserted by the phone layer. Exceptions of a job are logged.
 */
public class SipTimer {
	private static final Logger LOG = Logger.getLogger("SipTimer");
	private static ScheduledExecutorService executor;

	private static synchronized ScheduledExecutorService executor() {
		if (executor == null) {
			ScheduledThreadPoolExecutor e = new ScheduledThreadPoolExecutor(SipConfiguration.getTimerThreads(),
					new ThreadFactory() {
						private int n;

						public synchronized Thread newThread(Runnable r) {
							Thread t = new Thread(r, "SipTimer-" + (++n));
							t.setDaemon(true);
							return t;
						}
					});
			e.setRemoveOnCancelPolicy(true);
			executor = e;
		}
		return executor;
	}

	public static void insert(MVTimerJob job, long delayMs) {
		job.setDueTime(System.currentTimeMillis() + delayMs);
		schedule(job, delayMs);
	}

	/** Runs r after delayMs; cancel through the returned future. */
	public static ScheduledFuture<?> schedule(final Runnable r, long delayMs) {
		return executor().schedule(new Runnable() {
			public void run() {
				try {
					r.run();
				} catch (Throwable t) {
					LOG.log(Level.WARNING, "timer job failed", t);
				}
			}
		}, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
	}

	/** Runs r at once on a timer thread. */
	public static void execute(Runnable r) {
		schedule(r, 0);
	}
}

/*
 * Runs delayed MVTimerJob commands in one of two ways. Jobs whose isWakeUp is true go into a
 * shared static priority queue ordered by absolute due time, and one device alarm is armed through
 * AlarmReceiver for the earliest of them; doExecute later drains every due entry onto a cached
 * thread pool. Other jobs go straight to a three-thread ScheduledExecutorService. The queue, the
 * record of the armed entry and the id counter are static, so every caller of getSelf shares them.
 */
package com.oblezo.android.infra;

import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.sip.stack.util.MVTimerJob;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AlarmScheduledExecutorService implements ScheduledExecutorService {
	static String TAG = "scheduler";
	static int NTHREAD = 3;
	private static AlarmScheduledExecutorService self = null;
	
	/**
	 * Orders entries by due time only, using the sign of the difference. Equal times return 0, so
	 * entries due in the same millisecond leave the queue in no fixed order.
	 */
	static Comparator<SFuture> comparator = new Comparator<SFuture>() {
		@Override
		public int compare(SFuture f1, SFuture f2) {
			long t = f1.absoluteTime - f2.absoluteTime;
			if (t < 0) {
				return -1;
			} else if (t > 0) {
				return 1;
			}
			// absoluteTime in the future less than 1ms cannot be compared
			return 0;
		}
	};
	
	private static PriorityQueue<SFuture> queue = new PriorityQueue<SFuture>(50, comparator);
	/**
	 * Entry the currently armed alarm was set for, or null when none is armed; doExecute clears it
	 * so that the next scheduleAlarm arms a fresh alarm.
	 */
	private static SFuture setAlarm = null;
	private static long autoIncrementUniqueId = 0;

	private static ExecutorService executorService = Executors.newCachedThreadPool();
	private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(NTHREAD);
	
	private AlarmScheduledExecutorService() {
	}
	
    public static AlarmScheduledExecutorService getSelf() {
        if (self == null) {
            self = new AlarmScheduledExecutorService();
        }

        return self;
    }
    
    /**
     * Accepts only millisecond delays; any other unit throws RuntimeException. The command is cast
     * to MVTimerJob without a check. Wake-up jobs return the queued SFuture, and other jobs return
     * the pool's future.
     */
    public ScheduledFuture<?> schedule(final Runnable command, long delay, TimeUnit unit) {
    	if (unit != TimeUnit.MILLISECONDS) {
    		throw new RuntimeException("implemented only TimeUnit.MILLISECONDS");
    	}
    	
    	final MVTimerJob mvTimerJob = (MVTimerJob)command;
    	ScheduledFuture<?> f;
    	if (mvTimerJob.isWakeUp()) {
    		synchronized (this) {
    			// Due time is stored as absolute wall-clock milliseconds so the alarm delay can be
    			// recomputed later; e.g. delay 3000 at now 10,000 gives absoluteTime 13,000.
    			SFuture sf = new SFuture(System.currentTimeMillis() + delay, ++autoIncrementUniqueId, command);
    			queue.add(sf);
    			Log.d(TAG, "wakeup schedule delay=" + GeneralUtils.convertTime(delay) + " " + sf + " " + sf.command.getClass().getSimpleName());
    			f = sf;
	    		scheduleAlarm();
			}
    	} else {
    		Log.d(TAG, "normal schedule delay=" + GeneralUtils.convertTime(delay) + " " + command.getClass().getSimpleName());
    		Runnable r = new Runnable() {
				@Override
				public void run() {
					long timeMillisec = mvTimerJob.leftoverTime();
					Log.d(TAG, "normal execute (" + GeneralUtils.convertTime(timeMillisec) + ") " + mvTimerJob.getClass().getSimpleName());
					mvTimerJob.run();
				}
			};
			
    		f = scheduler.schedule(r, delay, unit); 
    	}
        return f;
    }
    
    /**
     * Only the Runnable overload of schedule is supported; the Callable, periodic and termination
     * methods throw, and the remaining ExecutorService methods do nothing and return null or
     * false.
     */
    @SuppressWarnings("rawtypes")
	@Override
    public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay,
            TimeUnit unit)
    {
        throw new RuntimeException("not implemented");
    }
    
    /**
     * Arms an alarm for the queue head when none is armed, raising a zero or past delay to 1 ms.
     * If the head is earlier than the armed entry, the alarm is reset; e.g. armed for 13,000, new
     * head at 11,000 and now 10,000 resets it with delay 1000. An empty queue does nothing.
     */
    private synchronized void scheduleAlarm() {
    	SFuture f = queue.peek();
		if (f != null) {
			if (setAlarm == null) {
				long delay = f.absoluteTime - System.currentTimeMillis();
				Log.e(TAG, "set alarm " + f);
				if (delay <= 0) {
					delay = 1;
				}
				
				AlarmReceiver.setAlarm(delay);
				setAlarm = f;
			} 
				
			if (f.absoluteTime < setAlarm.absoluteTime) {
				long delay = f.absoluteTime - System.currentTimeMillis();
				Log.e(TAG, "set alarm " + f);
				AlarmReceiver.setAlarm(delay);
				setAlarm = f;
			}
		}
    }

    public synchronized void clearQueue() {
    	queue.clear();
    }
    
    /**
     * Removing from an empty queue throws NoSuchElementException, which is logged and swallowed
     * here.
     */
    private synchronized void removeQueueHead() {
    	try {
			queue.remove();
		} catch (NoSuchElementException e) {
			// 큐가 비어있음
			Log.e(TAG, "queue is empty");
		}
    }
    
    /**
     * Drains the queue from its head. Cancelled entries are dropped without running, and entries
     * due within 100 ms run now rather than being re-armed. The first entry further out stops the
     * loop after an alarm is armed for it, and an empty queue ends the loop with no alarm armed.
     */
    public void doExecute() {
    	setAlarm = null;
    	
    	while (true) {
    		SFuture f;
    		synchronized (this) {
    			f = queue.peek();
    		}
    		if (f == null) break; // queue is empty
    		if (f.isCancelled()) {
    			removeQueueHead();
    			continue;
    		}
    		// Example: an entry due at 10,080 with now at 10,000 leaves 80 ms, which is inside the
    		// window, so it runs immediately.
    		if (f.absoluteTime - System.currentTimeMillis() <= 100) {
    			removeQueueHead();
        		Log.d(TAG, "wakeup execute " + f + " " + f.command.getClass().getSimpleName());
        		// A partial wake lock is taken before the command goes to the cached pool, so the
        		// CPU can keep running while the command executes.
        		LockManager.acquireWakeupTimerLock();
    			executorService.execute(f.command);
    		} else { // still not ready to execute aheadmost, so schedule alarm and return
    			scheduleAlarm();
    			break;
    		}
    	}
    	
    	return;
    }

    @Override
    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, 
            long initialDelay, 
            long period, 
            TimeUnit unit)
    {
        throw new RuntimeException("not implemented");
    }

    @Override
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, 
            long initialDelay, 
            long delay, 
            TimeUnit unit)
    {
        throw new RuntimeException("not implemented");
    }

    @SuppressWarnings("rawtypes")
	@Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException
    {
        throw new RuntimeException("not implemented");
    }

    @SuppressWarnings("rawtypes")
	@Override
    public List invokeAll(Collection tasks) throws InterruptedException 
    {
        return null;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public List invokeAll(Collection tasks, 
            long timeout, 
            TimeUnit unit)
        throws InterruptedException 
    {
        return null;
    }

    @SuppressWarnings("rawtypes")
	@Override
    public Callable invokeAny(Collection tasks, 
            long timeout, 
            TimeUnit unit)
        throws InterruptedException, ExecutionException, TimeoutException 
    {
        return null;
    }

    @Override
    public boolean isShutdown() {
        return false;
    }

    @Override
    public boolean isTerminated() {
        return false;
    }

    @Override
    public void shutdown() {
    }

    @Override
    public List<Runnable> shutdownNow() {
        return null;
    }

	@Override
    public <T> Future<T> submit(Callable<T> task) {
        return null;
    }

    @Override
    public Future<?> submit(Runnable task) {
        return null;
    }

	@Override
    public <T> Future<T> submit(Runnable task, T result) {
        return null;
    }

    @Override
    public void execute(final Runnable command) {
    }

	@SuppressWarnings("rawtypes")
	@Override
	public Callable invokeAny(Collection tasks) throws InterruptedException,
			ExecutionException {
		return null;
	}

}

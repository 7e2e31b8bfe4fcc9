/*
 * Reports the elapsed time of the current call once per second to a single registered listener.
 * Sessions are stored by call id, and adding the first one starts a background thread. Each tick,
 * under the class lock, that thread either exits because no sessions remain or picks the current
 * session. It then formats the time since that session's start and passes it to the listener
 * outside the lock. cancelTimerDuration interrupts the thread and clears all state.
 */
package com.oblezo.android.ucdc.app.gui;

import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class DurationTimer
{   
    private static String TAG = "DurationTimer";
    
    /**
     * The running ticker thread, or null; it is read and written only under the DurationTimer
     * class lock, including by the ticker itself.
     */
    private static Thread thread;   
    
    private static final int PERIOD = 1000;
    
    /**
     * Call id of the session whose duration is shown; it may name a session that is no longer in
     * the map.
     */
    private static String currentSession;
    private static HashMap<String, Session> sessions = new HashMap<String, Session>(); 
    
    public static interface DurationTimerListener {
    	public void onTime(String duration);
    }
    
    private static ArrayList<DurationTimerListener> dtListeners = new ArrayList<DurationTimerListener>();
    
    /**
     * Replaces any earlier listener, so at most one listener receives ticks.
     */
    public static void registerDurationTimerListener(DurationTimerListener dtListener)
    {
    	synchronized (dtListeners) {
    		dtListeners.clear();
    		dtListeners.add(dtListener);
    	}
    }
    
    /**
     * The argument is not consulted: the list is emptied only when SIPAdapter reports no sessions.
     */
    public static void unregisterDurationTimerListener(DurationTimerListener dtListener)
    {
    	synchronized (dtListeners) {
    		if (SIPAdapter.getSessions().isEmpty()) dtListeners.clear();
    	}
    }
    
    private static void onTime(String duration)
    {
    	ArrayList<DurationTimerListener> listeners;
    	synchronized (dtListeners) {
    		// Copying the list lets listeners run without holding the lock, so a listener may
    		// register or unregister during its callback.
    		listeners = new ArrayList<DurationTimerListener>(dtListeners);
    	}
    	for (DurationTimerListener dtListener: listeners)
    	{
    		dtListener.onTime(duration);
    	}
    }
    
    private static void setDurationCallTime()
    {
        if (thread == null)
        {
            thread = new Thread(new Runnable()
            {
                
                @Override
                public void run()
                {
                    while (true)
                    {
                        long t = System.currentTimeMillis();
                        Session session;
                        synchronized (DurationTimer.class) {
                            if (sessions.isEmpty()) {
                                // The identity check keeps an old, cancelled thread from clearing
                                // the reference to a newer one started since.
                                if (thread == Thread.currentThread()) thread = null;
                                break;
                            }
                            session = getCurrentSession();
                        }
                        if (session != null) {
	                        long callDuration = t - session.getStartTime();
	                        
	                        String duration = GeneralUtils.convertTime(callDuration);
	                        onTime(duration);
                        }
	                        
	                        try {
	                        	// Subtracts the time spent on this tick. For example, a tick that
	                        	// took 30 ms sleeps 970 ms, and one that took 1000 ms or more
	                        	// sleeps a full PERIOD.
	                        	long sleepTime = PERIOD-System.currentTimeMillis()+t;
	                        	if (sleepTime<=0) sleepTime=PERIOD;
	                            Thread.sleep(sleepTime);
	                        } catch (InterruptedException e) {
	                            break;
	                        }
                    }
                    
                    synchronized (DurationTimer.class) {
                        if (thread == Thread.currentThread()) thread = null;
                    }
                    Log.d(TAG, "finish");
                }

                
            });
            thread.start();
        }
    }
    
    /**
     * The first session added becomes current; a second add with the same call id is ignored and
     * starts nothing.
     */
    public static synchronized void addSession(Session session) {
    	String sessionID = session.getDialog().getDialogId().getCallId(); 
    	if (sessions.isEmpty()) currentSession = sessionID;
    	if (!sessions.containsKey(sessionID)) {
    		sessions.put(sessionID, session);
    		setDurationCallTime();
    	}    	
    }
    
    public static synchronized void removeSession(Session session) {
    	if (session.getDialog()==null || session.getDialog().getDialogId()==null) return;
    	sessions.remove(session.getDialog().getDialogId().getCallId());
    	// When other sessions remain, currentSession can still name the removed call, and ticks
    	// then skip until one session is left or setCurrentSession is called.
    	if (sessions.isEmpty()) currentSession = null; 
    }
    
    public static synchronized void cancelTimerDuration()
    {
        if (thread != null)
        {
            thread.interrupt();
            thread = null;
        }
        currentSession = null;
        sessions.clear();
        Log.d(TAG, "cancelTimerDuration");
    }
    
    
    private static Session getCurrentSession() {
    	// With exactly one session, that session becomes current whatever was chosen before. For
    	// example, if A and B are held with A current and A is removed, the next tick shows B.
    	if (sessions.size()==1) currentSession = sessions.keySet().iterator().next();
    	return (currentSession==null) ? null : sessions.get(currentSession);
    }
    
    public static void setCurrentSession(String currentSessionID) {
    	currentSession = currentSessionID;
    }
}

/*
 * Keeps three reference-counted Android wake locks, for program running, wake-up timers and active
 * calls. Each lock is created and acquired on its first acquire and released once its counter
 * falls to zero. Acquire methods report whether the call created the lock, and the program-running
 * and active-call releases report whether the call released it; the dim variants use this to
 * change the screen only at those points. Screen dimming and timeout changes run on the given
 * Handler. The prior brightness is kept in static fields and the prior timeout in shared
 * preferences, so both can be restored.
 */
package com.oblezo.android.infra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

public class LockManager {
	private static final String TAG = "LockManager";

	private static PowerManager.WakeLock wakeupTimerLock = null;
	private static int wakeupTimerCounter = 0;
	private static int programRunningCounter = 0;
	private static int activeCallCounter = 0;
	private static PowerManager.WakeLock programRunningLock = null;
	private static PowerManager.WakeLock activeCallLock = null;
	
	/**
	 * Returns true only when this call created the lock; a second call just raises the count to 2
	 * and returns false.
	 */
	public static synchronized boolean acquireProgramRunningLock() {
		if (programRunningLock == null) {
			programRunningLock = ((PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "programRunningLock");
			programRunningLock.acquire();
			programRunningCounter = 1;
		} else {
			programRunningCounter++;
		}
		Log.d(TAG, "acquire program-running (" + programRunningCounter + ")");
		return programRunningCounter == 1;
	}

	/**
	 * With no lock held this returns false and leaves the count alone. Otherwise the count drops,
	 * and the lock is released and cleared at zero or below, which is the only case that returns
	 * true.
	 */
	public static synchronized boolean releaseProgramRunningLock() {
		if (programRunningLock == null) {
			return false;
		} else {
			programRunningCounter--;
			Log.d(TAG, "release program-running-lock (" + programRunningCounter + ")");
			if (programRunningCounter <= 0) {
				programRunningLock.release();
				programRunningLock = null;
				programRunningCounter = 0;
				return true;
			}
		}
		return false;
	}
	
	public static synchronized boolean acquireWakeupTimerLock() {
		if (wakeupTimerLock == null) {
			wakeupTimerLock = ((PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE)).
				newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "wakeupTimerLock");
			wakeupTimerLock.acquire();
			wakeupTimerCounter = 1;
		} else {
			wakeupTimerCounter++;
		}
		Log.d(TAG, "acquire wakeup-timer-lock (" + wakeupTimerCounter + ")");
		return wakeupTimerCounter == 1;
	}

	/**
	 * Unlike the other releases, this returns true whenever a lock existed, even when the count is
	 * still above zero after the decrement.
	 */
	public static synchronized boolean releaseWakeupTimerLock() {
		boolean ret = true;
		if (wakeupTimerLock == null) {
			ret = false;
		} else {
			wakeupTimerCounter--;
			Log.d(TAG, "release wakeup-timer-lock (" + wakeupTimerCounter + ")");
			if (wakeupTimerCounter <= 0) {
				wakeupTimerLock.release();
				wakeupTimerLock = null;
				wakeupTimerCounter = 0;
			}
		}
		return ret;
	}
	
	/**
	 * The full variant turns the screen on when acquired and keeps it on briefly after release;
	 * the partial one only keeps the CPU running. The flags are fixed when the lock is created, so
	 * a later call with a different value only raises the count.
	 */
	public static synchronized boolean acquireActiveCallLockEx(boolean full) {
		if (activeCallLock == null) {
			activeCallLock = ((PowerManager)AndroidAdapter.getContext().getSystemService(Context.POWER_SERVICE)).
			newWakeLock(full ? PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE
					: PowerManager.PARTIAL_WAKE_LOCK, "activeCallLock");
			activeCallLock.acquire();
			activeCallCounter = 1;
		} else {
			activeCallCounter++;
		}
		Log.d(TAG, "acquire active-call-lock (" + activeCallCounter + ")");
		return activeCallCounter == 1;
	}
	
	public static synchronized boolean releaseActiveCallLockEx() {
		if (activeCallLock == null) {
			return false;
		}
		
		activeCallCounter--;
		Log.d(TAG, "release active-call-lock (" + activeCallCounter + ")");
		if (activeCallCounter <= 0) {
			activeCallLock.release();
			activeCallLock = null;
			activeCallCounter = 0;
			return true;
		}
		
		return false;
	}
	
	// Clears all counters to zero and removes all locks
	public static synchronized void releaseAllLocks() {
		// Zeroing the counters first makes each release below drop its count to -1, which reaches
		// the zero-or-below branch and frees any held lock in one call; e.g. a count of 3 is
		// released at once instead of needing three calls.
		programRunningCounter = 0;
		activeCallCounter = 0;
		wakeupTimerCounter = 0;
		releaseProgramRunningLock();
		// Goes through releaseActiveCallLock, so the keyguard is re-enabled as well.
		releaseActiveCallLock();
		releaseWakeupTimerLock();
		AndroidAdapter.releaseWifiLock();
	}
	
	/**
	 * Pairs the full call lock with disabling the keyguard; releaseActiveCallLock undoes both.
	 */
	public static synchronized void acquireActiveCallLock() {
		acquireActiveCallLockEx(true);
		GUIUtils.disableKeyguard(AndroidAdapter.getContext());
	}
	
	public static synchronized void releaseActiveCallLock() {
		releaseActiveCallLockEx();
		GUIUtils.enableKeyguard(AndroidAdapter.getContext());
	}
	
	/**
	 * Window and brightness captured by setScreenDimming and read back by releaseScreenDimming.
	 */
	public static Window currentWindow = null;
	public static float currentScreenBrightness = 0.0f;
	
	public static synchronized void acquireActiveCallLockDim(Activity activity, Handler handler, 
		boolean screenDimmingDuringACall, boolean screenTimeOutDuringACall) {
		// the first time acquire lock, then set the brightness smaller and set screen timeout 0
		if (acquireActiveCallLockEx(false)) {
			if (screenDimmingDuringACall) {
				setScreenDimming(activity, handler);
			}
			if (screenTimeOutDuringACall) {
				setScreenTimeOut(handler);
			}
		}
	}
	
	public static synchronized void setScreenDimming(final Activity activity, Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The window and its old brightness are saved before brightness is set to 10%, so
				// the restore can return the same window to its old value.
				currentWindow = activity.getWindow();
				WindowManager.LayoutParams lp = currentWindow.getAttributes();
				currentScreenBrightness = lp.screenBrightness;
				Log.i(TAG, "Current brightness is " + currentScreenBrightness);
				lp.screenBrightness = 0.1f;		// 10% screen brightness
				currentWindow.setAttributes(lp);
				Log.i(TAG, "Set brightness to 10%");
			}
		});
	}
	
	public static synchronized void setScreenTimeOut(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				 try {
				        int systemCurrentScreenTime = Settings.System.getInt(AndroidAdapter.getContext().getContentResolver(), 
						    Settings.System.SCREEN_OFF_TIMEOUT);
				        // A timeout already at 0 is left alone and nothing is saved, so whatever
				        // value was stored earlier stays in preferences.
				        if (systemCurrentScreenTime != 0) {
					    	setScreenTimeOutSharedPreferences(systemCurrentScreenTime);
					    	Log.i(TAG, "Current SCREEN_OFF_TIMEOUT is " + systemCurrentScreenTime);
					    	Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(),
			                	Settings.System.SCREEN_OFF_TIMEOUT, 0);
					    	Log.i(TAG, "Set SCREEN_OFF_TIMEOUT to 0");
				    	}
				    } catch (Exception e) {
				    	// Reading or writing system settings can fail, for example without the
				    	// needed permission; the exception is logged and the setting stays as it
				    	// was.
				    	Log.e(TAG, "Oops", e);
				    }
			}
		});
	}
	
	public static synchronized void releaseActiveCallLockDim(Handler handler,
		boolean screenDimmingDuringACall, boolean screenTimeOutDuringACall) {
		// reset last brightness and screen timeout only when released completely
		if (releaseActiveCallLockEx()) {
			if (screenDimmingDuringACall) {
				releaseScreenDimming(handler);
			}
			
			if (screenTimeOutDuringACall) {
				releaseScreenTimeOut(handler);
			}
		} 
	}
	
	public static synchronized void releaseScreenDimming(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Relies on the window and brightness stored by setScreenDimming.
				WindowManager.LayoutParams lp = currentWindow.getAttributes();
				lp.screenBrightness = currentScreenBrightness;
				try {
					Log.i(TAG, "Set brightness back to " + currentScreenBrightness);
					currentWindow.setAttributes(lp);
				} catch (Exception e) {
					Log.e(TAG, "Oops", e);
				}
			}
		});
	}
	
	public static synchronized void releaseScreenTimeOut(Handler handler) {
		handler.post(new Runnable() {
			@Override
			public void run() {
			     try {
				    // Falls back to 60 when no timeout was ever saved.
				    int savedScreenTime = getScreenTimeOutSharedPreferences();
			    	Log.i(TAG, "Set SCREEN_OFF_TIMEOUT back to " + savedScreenTime);
					Settings.System.putInt(AndroidAdapter.getContext().getContentResolver(),
					    Settings.System.SCREEN_OFF_TIMEOUT, savedScreenTime);
				    } catch (Exception e) {
				    	Log.e(TAG, "Oops", e);
				    }

			}
		});
	}

	private static final String SCREEN_TIME_OUT = "screen_time_out";
	public static final String SP_KEY = "SP_KEY";

	/**
	 * Both preference helpers use the private file named by SP_KEY and the key screen_time_out.
	 */
	public static int getScreenTimeOutSharedPreferences() {
		return AndroidAdapter.getContext().getSharedPreferences(SP_KEY, 
			Context.MODE_PRIVATE).getInt(SCREEN_TIME_OUT, 60);
	}
	
	public static void setScreenTimeOutSharedPreferences(int screenOutTime) {
		SharedPreferences sp = AndroidAdapter.getContext().getSharedPreferences(SP_KEY, 
			Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		ed.putInt(SCREEN_TIME_OUT, screenOutTime);
		// commit writes synchronously, so the old timeout is stored before setScreenTimeOut sets
		// the system value to 0.
		ed.commit();
	}
}

/*
 * Runs a single static countdown Timer that keeps retrying the server sign-up and login while the
 * app is offline. Each tick that finds a valid connection and succeeds in getCms resets the stored
 * timeout and stops the timer. Each other tick subtracts the interval from the remaining time kept
 * in Prefs. When that reaches zero, services are stopped, the offline notification is shown, the
 * app is marked not working and any foreground screen is closed. Because the remaining time lives
 * in Prefs, a newly started timer continues from the stored value unless it was reset.
 */
package com.oblezo.android.ucdc.app.policies;

import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.OfflineModeNotifiacationActivity;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.engine.BSService;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.SRW;

import java.util.Timer;
import java.util.TimerTask;

public class OfflineMode {
    public static final String TAG = "OfflineMode";

    private static Timer offlineModeTimer;

    /**
     * Cancels and nulls the shared timer so a later startTimer can create a new one. It is also
     * called from inside the timer task, where Timer.cancel lets the current run finish.
     */
    public static void closeTimer() {
        if (offlineModeTimer != null) {
            offlineModeTimer.cancel();
            offlineModeTimer.purge();
            offlineModeTimer = null;
        }
    }

    /**
     * Does nothing when XMPP is disabled or a timer already exists. The resource value serves as
     * both the first delay and the period, in the same units as the stored timeout. For example,
     * 30000 remaining with an interval of 10000 expires on the third failed tick.
     */
    public static void startTimer() {
        final Context context = AndroidAdapter.getContext();
        final long interval = Long.parseLong(context.getString(R.string.offline_mode_interval_pico));

        if (Prefs.isXmppEnabled() && offlineModeTimer == null) {
            offlineModeTimer = new Timer();
            offlineModeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (BSConnectionPolicy.isConnectionValid()) {
                        if (getCms()) {
                            Prefs.resetOfflineModeTimout();
                            closeTimer();
                            Log.d(TAG, "offlineModeTimer finish");
                            return;
                        }
                    }

                    long timeLeft = Prefs.getOfflineModeTimout();
                    timeLeft -= interval;
                    Log.d(TAG, "offlineModeTimer run. time left: " + timeLeft);
                    Prefs.setOfflineModeTimout(timeLeft);

                    if (timeLeft <= 0) {
                        Log.d(TAG, "offlineModeTimer finish");
                        closeTimer();

                        BSService.stopServices();
                        UcdcApplication.waitForAWhile(1000);
                        BSNotificationManager.getInstance().removeAllNotifications();
                        BSNotificationManager.getInstance().addOfflineModeTimeoutNotification();
                        UcdcApplication.isApplicationWorking = false;

                        // The notification activity is started only when an app screen is in
                        // front, and FLAG_ACTIVITY_NEW_TASK is needed because the context is not
                        // an activity.
                        if (BaseActivity.isInFront) {
                            Intent i = new Intent(context, OfflineModeNotifiacationActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(i);
                        }
                        if (BaseActivity.getLastActivity() != null)
                            BaseActivity.getLastActivity().finish();
                    }
                }
            }, interval, interval);
        }
    }

    /**
     * Signs up again with the stored unique ID and saves the new SRW, then performs the combined
     * login and stores the wrapped result. It returns true only when both calls return non-null,
     * and nothing is saved when sign-up returns null.
     */
    private static boolean getCms() {
        SRW srw = Prefs.getSrw();
        srw = (SRW) CmsWrapper.signup(srw.getCmsUniqueID());
        if (srw == null) {
            return false;
        }
        Prefs.saveSrw(srw);

        BCombinedLoginResultWrapper loginResult = CmsWrapper.combinedLogin();
        if (loginResult != null) {
            CLRW clrw = new CLRW(loginResult);
            Prefs.setClrw(clrw);
            return true;
        }
        return false;
    }
}

package com.oblezo.android.infra;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.oblezo.mvutil.Log;

/**
 * Wakes the device when the next wake-up job of AlarmScheduledExecutorService is due and runs the
 * due jobs. Only one alarm is pending at a time: setting one replaces the last.
 */
public class AlarmReceiver extends BroadcastReceiver {
	private static final String TAG = "MVAlarmReceiver";

	static void setAlarm(long delayMillis) {
		Context ctx = AndroidAdapter.getContext();
		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, new Intent(ctx, AlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + Math.max(delayMillis, 0), pi);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "alarm");
		AlarmScheduledExecutorService.getSelf().doExecute();
	}
}

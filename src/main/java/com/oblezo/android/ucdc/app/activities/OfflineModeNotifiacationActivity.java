/*
 * Reacts to an offline-mode timeout by clearing all notifications and showing an alert whose
 * button exits the whole application. Leaving the screen by the button, the back key, a pause or
 * destroy all goes through exit. exit starts UcdcApplication.exitApplication on a new thread and
 * then finishes the activity.
 */
package com.oblezo.android.ucdc.app.activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.mvutil.ui.GUIUtils;

public class OfflineModeNotifiacationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		stopApplicationOfflineMode();

	}

	private void stopApplicationOfflineMode() {
		BSNotificationManager.getInstance()
				.removeAllNotifications();
		GUIUtils.createAlertDialog(OfflineModeNotifiacationActivity.this,
				getString(R.string.offline_mode_timeout_title),
				getString(R.string.offline_mode_timeout_message),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						exit();
					}
				}, null);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		exit();

	}

	@Override
	protected void onPause() {
		super.onPause();
		exit();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key also triggers exit; super.onKeyDown still runs afterwards, and the
		// isFinishing check stops a second start.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void exit() {
		// The exit starts once: the OK button's finish is followed by onPause and onDestroy, which
		// would start it again in parallel with the first.
		if (isFinishing()) {
			return;
		}
		// exitApplication runs on its own thread rather than the UI thread that delivers these
		// callbacks, and finish follows right after starting it.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				UcdcApplication.exitApplication();

			}
		});
		th.start();
		finish();
	}

}

/*
 * Shows a call in progress with an end button, and tracks the call in the static flag
 * notificationActiveCall. The flag records whether the active-call notification and the on-phone
 * user status are set. onCreate sets them only when the flag is false, so recreating the screen
 * during a call adds no second notification. endCall clears them only after SIPAdapter reports no
 * sessions. A call-terminated callback is registered in onCreate, unregistered in onDestroy, and
 * posts its work through the inherited handler.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseCallActivity;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.android.ucdc.engine.SessionCallInfo;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.mvutil.Log;

public class ConnectedCallActivity extends BaseCallActivity {
	private static final String TAG = "connectedCallActivity";
	/**
	 * Shared by every instance and readable through isActive; endCall is the only place in this
	 * class that resets it to false.
	 */
	public static boolean notificationActiveCall = false;
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (!notificationActiveCall){
			notificationActiveCall = true;
			UserInfo.getLocalUser().setOnPhoneStatus();
			BSNotifications.getInstance().addNotification(BSNotifications.NotificationInfoType.ACTIVE_CALL);
		}
		setContentView(R.layout.call_connected_or_calling);
		super.onCreate(savedInstanceState);
		initGui();		
		SIPCallbackHandler.registerCallTerminatedCallback(callTerminatedCallback);
		
		// Applies the saved in-call stream volume and engine volume from Prefs each time the
		// screen is created, including re-creation during the same call.
		changeVolume(Prefs.getInCallStreamVolume(), Prefs.getInCallAudioEngineVolume(), false);
	}

	@Override
	protected void initGui() {
		
		Button end = (Button) findViewById(R.id.call_end);
		end.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// allowButtonAction and isLocalReject belong to the base class; a tap made while
				// actions are not allowed does nothing.
				if (allowButtonAction) {
					isLocalReject = true;
					// endCall runs before any hang-up, so it only clears the notification when no
					// sessions existed to begin with. With one session, or with sessions in a
					// conference, every call is hung up; otherwise only the active session is.
					endCall();
					if (SIPAdapter.getSessions().isEmpty()) {
						goBack();
					} else {
						if (SIPAdapter.getSessions().size() == 1) {
							SIPAdapter.hangupAllCalls();
						} else {
							if (SIPAdapter.isInConference()) {
								SIPAdapter.hangupAllCalls();
							} else {
								SIPAdapter.hangupCall(SIPAdapter.getActiveSessionID());
							}
						}
						terminatedCall(ConnectedCallActivity.this);
					}
				}
			}
		});	
		
	}

	/**
	 * Static so other code can call it. With any SIP session still listed it changes nothing; with
	 * none it resets the flag, removes the notification and restores the user's earlier status.
	 */
	public static void endCall(){
		if (SIPAdapter.getSessions().isEmpty()) {
			notificationActiveCall = false;
			BSNotifications.getInstance().removeNotification(BSNotifications.NotificationInfoType.ACTIVE_CALL);
			UserInfo.getLocalUser().setOldStatus();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SIPCallbackHandler.unregisterCallTerminatedCallback(callTerminatedCallback);
	}
	
	public static boolean isActive(){
		return notificationActiveCall;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back first collapses the "more" panel and consumes the key. Otherwise goBack runs,
			// and the key still reaches the base class handler.
			if (isMore){
				optionsLayout.setVisibility(View.VISIBLE);
				moreLayout.setVisibility(View.GONE);
				
				isMore = !isMore;
				return true;
			}
			goBack();
		}
		return super.onKeyDown(keyCode, event);		
	}
	
	private final SIPCallbackHandler.CallTerminatedCallback callTerminatedCallback = new SIPCallbackHandler.CallTerminatedCallback() {
		public void callTerminated(SessionCallInfo callInfo,
				final String sessionDialogId, int terminatedReason,
				int notAcceptedStatus, MiniphoneUtils.CallType callType, long callDurationMilliseconds) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "Connected call terminated");
					// The screen's details are refreshed only when terminatedCall returns false
					// for this activity; a true result skips setDetails.
					if (!terminatedCall(ConnectedCallActivity.this)) {
						setDetails();
					}
				}
			});
			
		}
	};
}

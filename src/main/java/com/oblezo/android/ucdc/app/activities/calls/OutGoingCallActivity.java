/*
 * Shows the calling screen for an outgoing SIP call until it is answered, fails or is hung up.
 * While dialling, only the hang-up button works. SIPCallbackHandler callbacks, posted to the
 * inherited handler, move the user to ConnectedCallActivity once the call is established, or hand
 * the termination to the inherited terminatedCall. isConntected records whether the screen was
 * left for a connected call. If it is still false in onDestroy, the outgoing session is hung up.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseCallActivity;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.android.ucdc.engine.SessionCallInfo;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.mvutil.ui.GUIUtils;

public class OutGoingCallActivity extends BaseCallActivity {

    /**
     * Becomes true only when the screen moves on to ConnectedCallActivity; onDestroy hangs up the
     * outgoing session while it is false.
     */
    private boolean isConntected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initParameters();
        setContentView(R.layout.call_connected_or_calling);
        super.onCreate(savedInstanceState);

        initGui();

        SIPCallbackHandler.registerCallEstablishedCallback(callEstablishedCallback);
        SIPCallbackHandler.registerCallTerminatedCallback(callTerminatedCallback);

        isConntected = false;
    }

    @Override
    protected void initGui() {
        Button hangupButton = (Button) findViewById(R.id.call_end);
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
			public void onClick(View v) {
                // isLocalReject is set before the hang-up, so the callTerminated that follows sees
                // it and does not navigate a second time when no session remains.
                isLocalReject = true;
            	SIPAdapter.hangupCall(SIPAdapter.getOutgoingSessionId());
            	// The inherited terminatedCall is given this activity so it can decide where to go
            	// after the hang-up.
            	terminatedCall(OutGoingCallActivity.this);
            }
		});

        ImageButton muteButton = (ImageButton) findViewById(R.id.call_option_mute);
        muteButton.setClickable(false);
        muteButton.setBackgroundResource(R.drawable.option_mute_disabled);

        ImageButton addCallPutOnHoldButton = (ImageButton) findViewById(R.id.call_option_add_call);
        addCallPutOnHoldButton.setClickable(false);
        addCallPutOnHoldButton.setBackgroundResource(R.drawable.option_add_call_disabled);

        ImageButton keypadButton = (ImageButton) findViewById(R.id.call_option_keypad);
        keypadButton.setClickable(false);
        keypadButton.setBackgroundResource(R.drawable.option_keypad_disabled);

        ImageButton holdButton = (ImageButton) findViewById(R.id.call_option_hold);
        holdButton.setClickable(false);
        holdButton.setBackgroundResource(R.drawable.option_hold_disabled);

        ImageButton moreButton = (ImageButton) findViewById(R.id.call_option_more);
        moreButton.setClickable(false);
        moreButton.setBackgroundResource(R.drawable.option_more_disabled);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SIPCallbackHandler.unregisterCallEstablishedCallback(callEstablishedCallback);
        SIPCallbackHandler.unregisterCallTerminatedCallback(callTerminatedCallback);

        // when leaving the activity by back key we have to hangup
        if (!isConntected) { // home/back pressed
        	SIPAdapter.hangupCall(SIPAdapter.getOutgoingSessionId());
        }
    }

    private final SIPCallbackHandler.CallTerminatedCallback callTerminatedCallback = new SIPCallbackHandler.CallTerminatedCallback() {
		// code and expireMode are final because the posted Runnable reads code.
		public void callTerminated(SessionCallInfo sessionCallInfo, String dialogId, final int expireMode, final int code, MiniphoneUtils.CallType callType, long durationMilliseconds) {
            handler.post(new Runnable() {
                public void run() {
                	// A non-zero termination code is shown to the user as a failed call, whichever
                	// branch follows.
                	if (code != 0) {
                		GUIUtils.createToast(OutGoingCallActivity.this, getString(R.string.call_failed));
                	}
                	// If the user hung up and no session is left, the hang-up button has already
                	// handled the screen. For example, a local hang-up with 0 remaining sessions
                	// returns here, while a local hang-up with 1 remaining session goes on to
                	// terminatedCall.
                	if (isLocalReject && SIPAdapter.getSessions().size() <= 0) {
                		return;
                	}
                    // When terminatedCall returns true it has handled the screen itself. Otherwise
                    // a session remains and the user is taken to the connected screen.
                    if (terminatedCall(OutGoingCallActivity.this)) {
                        return;
                    }

            		isConntected = true;
                	Intent intent = new Intent(OutGoingCallActivity.this, ConnectedCallActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };

    /**
     * When the callee answers, isConntected is set so onDestroy does not hang up the live call,
     * and the screen is replaced by ConnectedCallActivity.
     */
    private final SIPCallbackHandler.CallEstablishedCallback callEstablishedCallback = new SIPCallbackHandler.CallEstablishedCallback() {
    	public void callEstablished(final String dialogId) {
            handler.post(new Runnable() {
                public void run() {
                	isConntected = true;
                    Intent intent = new Intent(OutGoingCallActivity.this, ConnectedCallActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };
}

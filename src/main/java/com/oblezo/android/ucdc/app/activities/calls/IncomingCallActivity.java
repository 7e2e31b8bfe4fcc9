/*
 * Shows the ringing screen for an incoming SIP call and lets the user accept or reject it, with
 * every other in-call option disabled. onCreate registers a call-established and a call-terminated
 * callback with SIPCallbackHandler, and onDestroy removes them again. Both callbacks post their
 * work to the inherited handler and then move to ConnectedCallActivity or go back. The isConnected
 * flag records whether the screen is being left on purpose. If it is still false when the activity
 * is destroyed, the pending incoming session is rejected.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseCallActivity;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.android.ucdc.engine.SessionCallInfo;
import com.oblezo.miniphone.MiniphoneUtils;

public class IncomingCallActivity extends BaseCallActivity {

    /**
     * Set to true by every path that leaves the screen on purpose: accept, reject, an established
     * call, or a move to a remaining session. onDestroy reads it to decide whether the ringing
     * session still has to be rejected.
     */
    private boolean isConnected = false;

    /**
     * Static, so it is shared by all instances and readable from other classes. It becomes true
     * when a call opens while RecentCallList.clickToCallFakeMissed is set, and it is cleared on
     * reject and in onDestroy.
     */
    public static boolean clickToCallConversation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        initParameters();
        if (RecentCallList.clickToCallFakeMissed) {
            clickToCallConversation = true;
        }
        setContentView(R.layout.call_incoming);
        super.onCreate(savedInstanceState);

        initGui();

        // The same final callback instances are passed to unregister in onDestroy, so the
        // registrations are removed together with the activity.
        SIPCallbackHandler.registerCallEstablishedCallback(callEstablishedCallback);
        SIPCallbackHandler.registerCallTerminatedCallback(callTerminatedCallback);

        isConnected = false;
    }

    @Override
    protected void initGui() {
        Button acceptButton = (Button) findViewById(R.id.call_incoming_accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting does not change screens here; the move to ConnectedCallActivity
                // happens once callEstablished fires. isConnected is set first so that a destroy
                // in between does not reject the session that was just accepted.
                RecentCallList.clickToCallFakeMissed = false;
                isConnected = true;
                SIPAdapter.accept(SIPAdapter.getIncomingSessionId());
            }
        });

        Button rejectButton = (Button) findViewById(R.id.call_incoming_reject_button);
        rejectButton.setOnClickListener(new View.OnClickListener() {
    		@Override
			public void onClick(View v) {
                isConnected = true;
                // isLocalReject makes callTerminated skip its own navigation, because this handler
                // chooses the next screen itself right below.
                isLocalReject = true;
                clickToCallConversation = false;
                SIPAdapter.reject(SIPAdapter.getIncomingSessionId());

                // Rejecting one call can still leave another session alive, for example a call
                // that was already running when this one rang. In that case the user is taken to
                // the connected screen instead of going back.
                if (SIPAdapter.getSessions().size() > 0) {
                    isConnected = true;
                    Intent intent = new Intent(IncomingCallActivity.this, ConnectedCallActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    goBack();
                }
            }
		});


        // While the call only rings, each option button is made unclickable and given its disabled
        // drawable.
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

        clickToCallConversation = false;
        SIPCallbackHandler.unregisterCallEstablishedCallback(callEstablishedCallback);
        SIPCallbackHandler.unregisterCallTerminatedCallback(callTerminatedCallback);

        // None of the accept, reject or callback paths ran, so the incoming session is still
        // ringing and is rejected here.
        if (!isConnected) { // home/back pressed
            SIPAdapter.reject(SIPAdapter.getIncomingSessionId());
        }
    }

    private final SIPCallbackHandler.CallTerminatedCallback callTerminatedCallback = new SIPCallbackHandler.CallTerminatedCallback() {
		public void callTerminated(SessionCallInfo sessionCallInfo, String dialogId, int expireMode, int code, MiniphoneUtils.CallType callType, long durationMilliseconds) {
            // The dialogId is not checked, so any termination reported through SIPCallbackHandler
            // reaches this code. The UI work is posted to the inherited handler instead of running
            // inside the callback.
            handler.post(new Runnable() {
                public void run() {
                    if (!isLocalReject) { // call ended without a local reject: move to a remaining session or leave
                        if (SIPAdapter.getSessions().size() > 0) {
                        	isConnected = true;
                            Intent intent = new Intent(IncomingCallActivity.this, ConnectedCallActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            goBack();
                        }
                    }
                }
            });
        }
    };

    /**
     * Any established dialog ends the ringing screen. isConnected is set so that onDestroy does
     * not reject the session that is now connected.
     */
    private final SIPCallbackHandler.CallEstablishedCallback callEstablishedCallback = new SIPCallbackHandler.CallEstablishedCallback() {
    	public void callEstablished(final String dialogId) {
            handler.post(new Runnable() {
                public void run() {
                	isConnected = true;
                    Intent intent = new Intent(IncomingCallActivity.this, ConnectedCallActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    };
}

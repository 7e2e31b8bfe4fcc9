/*
 * Defines the events the SIP layer reports: incoming, progressing, established and terminated
 * calls, hold changes, login state changes and transfers. TransferState tells whether a transfer
 * succeeded, failed or is still in progress.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Session;

public interface SIPCallbacks {
    void incomingCall( String dialogId);
    void callProgress( String dialogId, int code);
    void callEstablished( String dialogId);
    /**
     * Termination passes both the app's per-call record and the engine Session, together with the
     * reason, code, call type and duration in milliseconds.
     */
    void callTerminated( SessionCallInfo sessionCallInfo,
                         Session session,
                         int reason,
                         int code,
                         MiniphoneUtils.CallType type,
                         long durationMilliseconds);

    void callHoldChanged( String dialogId, boolean hold);
    void loginStateChanged( boolean login);
    void onTransfer(String dialogId, TransferState state);


    public static enum TransferState {SUCCESS, FAIL, PROGRESS};
}

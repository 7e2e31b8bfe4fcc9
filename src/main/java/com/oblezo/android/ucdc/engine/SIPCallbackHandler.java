/*
 * Receives SIP engine events through SIPCallbacks and fans them out to static listener lists that
 * other code registers and unregisters. An incoming call also launches IncomingCallActivity before
 * the listeners run. A terminated call ends the connected-call screen once no sessions remain,
 * records the call in the recent call list and then notifies listeners. The lists are static,
 * shared by all instances and dispatched with for-each loops. A callback must therefore not
 * register or unregister on the list being dispatched, or its iterator throws
 * ConcurrentModificationException.
 */
package com.oblezo.android.ucdc.engine;

import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.app.activities.base.BaseCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.ConnectedCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.IncomingCallActivity;
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class SIPCallbackHandler implements SIPCallbacks {

    private static final String TAG = "SipcalbackHandler";
    /**
     * The lists are plain ArrayLists, so registering the same callback twice makes it fire twice.
     * Each unregister call removes only the first matching entry, and unregistering an absent
     * callback does nothing.
     */
    private static final List<CallEstablishedCallback> callEstablishedCallbacks = new ArrayList<CallEstablishedCallback>();
    private static final List<CallTerminatedCallback> callTerminatedCallbacks = new ArrayList<CallTerminatedCallback>();
    private static final List<IncomingCallCallback> incomingCallCallbacks = new ArrayList<SIPCallbackHandler.IncomingCallCallback>();
    private static final List<CallHoldChangedCallback> callHoldChangedCallbacks = new ArrayList<SIPCallbackHandler.CallHoldChangedCallback>();
    private static final List<SIPStateChangedCallback> sipStateChangedCallbacks = new ArrayList<SIPCallbackHandler.SIPStateChangedCallback>();
    private static final List<TransferCallBack> transferCallbacks = new ArrayList<SIPCallbackHandler.TransferCallBack>();

    /***
     * Register call hold changed callback
     * @param callback
     */
    public static void registerCallHoldChangedCallback(CallHoldChangedCallback callback) {
        callHoldChangedCallbacks.add(callback);
    }

    /***
     * Register a call terminated callback
     * @param callback
     */
    public static void registerCallTerminatedCallback(CallTerminatedCallback callback) {
        callTerminatedCallbacks.add(callback);
    }

    /***
     * Register a call established callback
     * @param callback
     */
    public static void registerCallEstablishedCallback(CallEstablishedCallback callback) {
        callEstablishedCallbacks.add(callback);
    }

    /***
     * Register a sip state changed callback
     * @param callback
     */
    public static void registerSIPStateChangedCallback(SIPStateChangedCallback callback) {
        sipStateChangedCallbacks.add(callback);
    }

    /***
     * Register a transfer call back
     * @param callback
     */
    public static void registerTransferCallBack(TransferCallBack callback) {
        transferCallbacks.add(callback);
    }

    /***
     * Register an incoming call callback
     *
     * @param callback
     */
    public static void registerIncomingCallCallback(IncomingCallCallback callback) {
        incomingCallCallbacks.add(callback);
    }

    /***
     * Unregister a call hold changed callback
     * @param callback
     */
    public static void unregisterCallHoldChangedCallback(CallHoldChangedCallback callback) {
        callHoldChangedCallbacks.remove(callback);
    }

    /***
     * Unregister a call terminated callback
     * @param callback
     */
    public static void unregisterCallTerminatedCallback(CallTerminatedCallback callback) {
        callTerminatedCallbacks.remove(callback);
    }

    /***
     * Unregister a call established callback
     * @param callback
     */
    public static void unregisterCallEstablishedCallback(CallEstablishedCallback callback) {
        callEstablishedCallbacks.remove(callback);
    }

    /***
     * Unregister an incoming call callback
     *
     * @param callback
     */
    public static void unregisterIncomingCallCallback(IncomingCallCallback callback) {
        incomingCallCallbacks.remove(callback);
    }

    /***
     * Unregister a sip state changed callback
     * @param callback
     */
    public static void unregisterSIPStateChangedCallback(SIPStateChangedCallback callback) {
        sipStateChangedCallbacks.remove(callback);
    }

    /***
     * Unregister a transfer call back
     *
     * @param callback
     */
    public static void unregisterTransferCallBack(TransferCallBack callback) {
        transferCallbacks.remove(callback);
    }

// region Interfaces
    public interface CallEstablishedCallback {
        public void callEstablished(String dialogId);
    }

    public interface CallTerminatedCallback {
        public void callTerminated(SessionCallInfo sessionCallInfo,
                                   String userId,
                                   int reason,
                                   int code,
                                   MiniphoneUtils.CallType type,
                                   long durationMilliseconds);
    }

    public interface CallHoldChangedCallback {
        public void callHoldChanged(String dialogId, boolean isHold);
    }

    public interface SIPStateChangedCallback {
        public void sipStateChanged(boolean isLogin);
    }

    public interface TransferCallBack {
        public void onTransferEvent(String dialogId, TransferState state);
    }

    public interface IncomingCallCallback {
        public void incomingCall(String dialogId);
    }
// endregion Interfaces

    @Override
    public void callEstablished(String dialogId) {
        Log.d(TAG, "callEstablished " + dialogId);

        // Shared call-screen parameters are reset before any listener reacts to the new call.
        BaseCallActivity.initParameters();

        for (CallEstablishedCallback callback : callEstablishedCallbacks) {
            callback.callEstablished(dialogId);
        }
    }

    @Override
    public void callHoldChanged(String dialogId, boolean hold) {
        Log.d(TAG, "callHoldChanged dialogId=" + dialogId + " hold=" + hold);

        for (CallHoldChangedCallback callback : callHoldChangedCallbacks) {
            callback.callHoldChanged(dialogId, hold);
        }
    }

    @Override
    public void callProgress(String dialogId, int code) {
        // Progress codes are only logged; no listener list exists for them.
        Log.d(TAG, "callProgress dialogId=" + dialogId + " code=" + code);
    }

    @Override
    public void incomingCall(final String dialogId) {
        Log.d(TAG, "icomingCall dialogId=" + dialogId);

        // The activity is started from the adapter's context, so FLAG_ACTIVITY_NEW_TASK is added.
        // REORDER_TO_FRONT brings an existing IncomingCallActivity forward instead of stacking
        // another one. The dialog id travels in the "session_id" extra.
        final Context context = AndroidAdapter.getContext();
        final Intent incomingCallActivity = new Intent(context, IncomingCallActivity.class);
        incomingCallActivity.putExtra("session_id", dialogId);
        incomingCallActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(incomingCallActivity);

        for (IncomingCallCallback callback : incomingCallCallbacks) {
            callback.incomingCall(dialogId);
        }
    }

    @Override
    public void loginStateChanged(boolean isLogin) {
        Log.d(TAG, "loginStateChanged isLogin=" + isLogin);

        for (SIPStateChangedCallback callback : sipStateChangedCallbacks) {
            callback.sipStateChanged(isLogin);
        }
    }

    @Override
    public void callTerminated(SessionCallInfo sessionCallInfo,
                               Session session,
                               final int reason,
                               int code,
                               MiniphoneUtils.CallType type,
                               long durationMilliseconds) {

        // The log line requires the session to have a dialog, so a session without one throws
        // NullPointerException here.
        Log.d(TAG, "callTerminated dialogId=" + session.getDialog().getDialogId()
            + " reason=" + SIPAdapter.terminationReasonFromCode(reason)
            + " code=" + code + " type=" + type.name() + " duration=" + durationMilliseconds + " ms");

        // The start time is derived backwards from the duration; for example, 1,000,000 ms now
        // minus a 60,000 ms call gives 940,000 ms.
        long startTime = System.currentTimeMillis() - durationMilliseconds;
        // The session's user data must be the user id string. The recent-call name falls back to
        // that id when the roster has no contact with that phone number.
        String userId = (String)session.getUserData();

        final Contact contact =
            ContactRoster.getInstance().getContactByPhoneNumber(userId);

        String name = userId;
        if (contact != null) {
            name = contact.getName();
        }

        // The connected-call screen is ended only when this was the last session; with other calls
        // still active it is left running.
        if (SIPAdapter.getSessions().isEmpty()) {
            Log.d(TAG, "callTerminated -- No more active calls, resetting old status");
            ConnectedCallActivity.endCall();
        } else {
            Log.d(TAG, "callTerminated -- Active call exists");
        }

        // The type defaults to incoming, so any call type other than DIALED or MISSED is logged as
        // incoming. Only missed calls bump the missed-call counter.
        RecentCallList.RecentCallType recentCallType = RecentCallList.RecentCallType.CALL_INCOMING;

        if (type == MiniphoneUtils.CallType.DIALED) {
            recentCallType = RecentCallList.RecentCallType.CALL_OUTGOING;
        } else if (type == MiniphoneUtils.CallType.MISSED) {
            recentCallType = RecentCallList.RecentCallType.CALL_MISSED;
            RecentCallList.addMissedCall();
        }

        // Add the call to the Recent Call List
        RecentCallList.getInstance().addCall(new LocalLogsEntry(fixName(userId), fixName(name), startTime, recentCallType));

        BaseCallActivity.initParameters();
        // The recent-call entry above is recorded in both cases. During a click-to-call
        // conversation, the listeners are skipped and the fake-missed flag is left unchanged.
        if (IncomingCallActivity.clickToCallConversation != true) {
            RecentCallList.clickToCallFakeMissed = false;

            for (CallTerminatedCallback callback : callTerminatedCallbacks) {
                callback.callTerminated(sessionCallInfo, userId, reason, code, type, durationMilliseconds);
            }
        } else {
            Log.d(TAG, "callTerminated -- during incoming call of click to call");
        }
    }

    /**
     * Cuts an address at its first "@", so "1234@host" becomes "1234". A name without "@", or one
     * starting with "@" (index 0), is returned unchanged, and a null name throws
     * NullPointerException.
     */
    private String fixName(String name) {

        int i = name.indexOf("@");
        if (i > 0) {
            return name.substring(0, i);
        } else {
            return name;
        }
    }

    @Override
    public void onTransfer(String dialogId, TransferState state) {
        // Transfer events are forwarded without logging and without any handling of their own.
        for (TransferCallBack callback : transferCallbacks) {
            callback.onTransferEvent(dialogId, state);
        }
    }

}

/*
 * Wraps the shared SIP Phone in static methods, so the rest of the app can register an account,
 * place, answer, hold, transfer and hang up calls, and react to stack events. initPhone configures
 * the stack once, then setCodecs fills the codec lists, and setNet plus login bind and register;
 * reinitPhone runs that sequence whenever the network changes. Each call is identified by its
 * Call-ID string and carries a SessionCallInfo stored under the "SESSION_KEY" property, which
 * state changes, transfers and conference logic read and update. Stack callbacks (callProgress,
 * changedRTP, incomingSession, terminated) build and tear down RTP media and forward events to the
 * replaceable SIPCallbacks. All state is static, and a telephony listener suspends SIP calls
 * during cellular calls.
 */
package com.oblezo.android.ucdc.engine;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.infra.NetConfig;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.codec.CodecUtils;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.calls.IncomingCallActivity;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.gui.DurationTimer;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.media.rtp.AudioRTPSession;
import com.oblezo.android.ucdc.media.rtp.MediaRTPSessions;
import com.oblezo.android.ucdc.media.rtp.RTPSession;
import com.oblezo.android.ucdc.media.rtp.VideoRTPSession;
import com.oblezo.android.ucdc.media.service.IAudioEngineService;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.Account;
import com.oblezo.miniphone.MWICallback;
import com.oblezo.miniphone.MWIParser;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.miniphone.Phone;
import com.oblezo.miniphone.PhoneListener;
import com.oblezo.miniphone.RegisterRedirectCallback;
import com.oblezo.miniphone.RegistrationClient;
import com.oblezo.miniphone.ReinviteDoneCallback;
import com.oblezo.miniphone.Session;
import com.oblezo.miniphone.TransferCallbacks;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.sdp.util.OfferAnswerUtil;
import com.oblezo.sdp.util.SupportedCodec;
import com.oblezo.sdp.util.UsingCodec;
import com.oblezo.sip.resolver.SipDnsResolver;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.SipUserAgent;
import com.oblezo.sip.stack.dialog.Dialog;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.sip.stack.message.Contact;
import com.oblezo.sip.stack.message.From;
import com.oblezo.sip.stack.message.SipHeader;
import com.oblezo.sip.stack.message.SipMessage;
import com.oblezo.sip.stack.message.SipRequest;
import com.oblezo.sip.stack.message.SipResponse;
import com.oblezo.sip.stack.message.SipURL;
import com.oblezo.sip.stack.transaction.ClientInviteTransaction;
import com.oblezo.sip.stack.transaction.ServerTransaction;
import com.oblezo.sip.stack.transaction.ServerTransactionCallbacks;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.sip.stack.transport.TransportInfo;
import com.oblezo.sip.stack.transport.TransportManager;
import com.oblezo.sip.stack.util.SipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.Codec;
import com.oblezo.ws.manager.v5.CLRW;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Encapsulates the SIP stack and manages the SIP account.
 */
public class SIPAdapter implements PhoneListener, ServerTransactionCallbacks {

    private final static String TAG = "SIPAdapter";
    /**
     * The one instance that initPhone registers as the phone listener; hangup and hangupAllCalls
     * also call its terminated method directly, so local hangups go through the same cleanup as
     * remote ones.
     */
    private static final SIPAdapter sipAdapter = new SIPAdapter();
    /**
     * Every static method goes through this single Phone, so sessions, accounts and codec lists
     * are shared by the whole process.
     */
    private static final Phone phone = Phone.instance();
    // save current phone state to know whether WiFi was enabled before the call
    private static boolean wasWifiEnabled = true;

    /**
     * Non-null while a call-info subscription exists; subscribe closes any previous client before
     * creating a new one, and loginStateChanged subscribes only while this is null.
     */
    private static SubscriptionClient subsClient;
    /**
     * Written only by MyPhoneStateListener; while true, incomingSession rejects new SIP calls with
     * 486 and canBeCalled returns false.
     */
    private static boolean inGSMCall = false;
    /**
     * Filled lazily together with phoneUUIDAsHex by whichever UUID getter runs first, so both
     * always come from the same device UUID.
     */
    private static String phoneUUID;
    private static String phoneUUIDAsHex;
    // network info
    private static InetAddress lastLocalHost;
    /**
     * Last values recorded by setNet; isNetInitialized tests only lastLocalHost, which reinitPhone
     * sets back to null when no network is available.
     */
    private static int lastLocalPort;
    private static InetAddress lastDnsHost1;
    private static InetAddress lastDnsHost2;
    /**
     * Set from loginStateChanged, true only when the new account state is 1.
     */
    private static boolean isRegistered = false;
    /**
     * Stored by updateAccount and handed to setListenPoint in setNet, so the listen point uses
     * whatever transport the latest account update chose, or null before any update.
     */
    private static Transport currentTransport;
    /**
     * Set at the very end of initPhone; reinitPhone calls initPhone and setCodecs only while this
     * is false, so the stack is configured once per process.
     */
    private static boolean isInitialized = false;
    /**
     * Created and registered once; the null check in initPhone keeps a repeated init from
     * registering a second telephony listener.
     */
    private static MyPhoneStateListener phoneStateListener;
    /**
     * Last value given to setMute(boolean); changedRTP reapplies it to newly started RTP sessions,
     * but only on a GT-I9000 with the GIPS engine.
     */
    private static boolean muteState;
    /**
     * Cache for getDtmfSendModeFromCMS; once set it decides the mode for every later call until
     * terminated clears it when the last session ends.
     */
    private static DistributionEnums.DtmfSendMode currentDtmfSendMode;
    /**
     * Monitor that changedRTP notifies after each media change, on the hold path as well as at the
     * end.
     */
    private static final Object holdUnholdFlag = new Object();

    /**
     * Mirrors the cellular call state into inGSMCall, holds the active SIP call when a cellular
     * call rings and resumes it when the device goes idle. Its two fields carry state from one
     * callback to the next.
     */
    public static class MyPhoneStateListener extends PhoneStateListener {

        static final String TAG = "MVGSMCall";
        /**
         * Loudspeaker state captured on OFFHOOK or RINGING and restored on IDLE; it keeps its
         * previous value when the service call fails.
         */
        private boolean isLoudspeaker;
        /**
         * Dialog id of the SIP session this listener put on hold; only that session is resumed on
         * IDLE, after which the field is cleared. Each RINGING overwrites it, so it becomes null
         * when nothing was active.
         */
        private String holdUid;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);
            // The service may be null; execution continues anyway because each service call below
            // sits in a try that catches Throwable.
            IAudioEngineService service = AudioEngineConnection.getService();
            if (service == null) {
                Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
            }
            switch (state) {
                // OFFHOOK only records the speaker state and the GSM flag; SIP sessions are held
                // only on RINGING.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    //Device call state: Off-hook. At least one call exists that is dialing, active, or on hold, and no calls are ringing or waiting.

                    try {
                        isLoudspeaker = service.isLoudspeaker();
                    } catch (Throwable e) {
                    }

                    Log.d(TAG, "onCallStateChanged: CALL_STATE_OFFHOOK");
                    SIPAdapter.setInGSMCall(true);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    try {
                        isLoudspeaker = service.isLoudspeaker();
                    } catch (Throwable ex) {
                    }

                    //Device call state: Ringing. A new call arrived and is ringing or waiting. In the latter case, another call is already active.
                    Log.d(TAG, "onCallStateChanged: CALL_STATE_RINGING, number:" + incomingNumber);
                    SIPAdapter.setInGSMCall(true);

                    // if there is active call - hold it!
                    holdUid = SIPAdapter.getNoHoldSession();
                    // getNoHoldSession returns the first active, not held session or null; with
                    // null nothing is held and the IDLE branch will not resume anything.
                    if (holdUid != null) {
                        Log.d(TAG, "incoming GSM call, hold  session uid=" + holdUid);
                        SIPAdapter.hold(holdUid, true);
                    }
                    break;
                // IDLE ends the cellular call: clear the flag, resume the session held on RINGING,
                // then restore speaker and unmute.
                case TelephonyManager.CALL_STATE_IDLE:
                    //Device call state: No activity.
                    Log.d(TAG, "onCallStateChanged: CALL_STATE_IDLE");

                    SIPAdapter.setInGSMCall(false);
                    // unhold active call
                    if (holdUid != null) {
                        Log.d(TAG, "unhold  session uid=" + holdUid);
                        SIPAdapter.hold(holdUid, false);
                        holdUid = null;
                    }
                    try {
                        // The same engine and model test is used by call and incomingSession; on a
                        // Galaxy S the speaker is left alone unless the engine type is AC.
                        if (UcdcApplication.veType == AudioEngine.VeType.AC || !SIPAdapter.isSamsungGalaxyS())
                            SIPAdapter.useSpeaker(isLoudspeaker, false);
                    } catch (Throwable ex) {
                    }
                    try {
                        // Unmutes the active session, or every session in a conference, and also
                        // resets muteState to false.
                        SIPAdapter.setMute(false);
                    } catch (Throwable ex) {
                    }

                    break;
                default:
                    Log.w(TAG, "Unknown call state: " + state);
                    break;
            }
        }
    }

    // callback that set the call info
    protected static CallInfoCallback callInfoCallback = new CallInfoCallback() {
        @Override
        public void callInfo(String[] appearanceIndex, String[] appearanceState) {
            // Works only with XMPP enabled. Any "held" entry returns without touching the status;
            // otherwise any "progressing" entry sets the on-phone status and none restores the old
            // one. Example: ["progressing","held"] sets isOnPhone and then returns at "held", so
            // nothing changes; ["progressing","idle"] sets on-phone; ["idle"] restores the old
            // status.
            if (Prefs.isXmppEnabled()) {
                boolean isOnPhone = false;
                for (int i = 0; i < appearanceState.length; i++) {
                    if (appearanceState[i].equals("progressing")) {
                        isOnPhone = true;
                    }
                    if (appearanceState[i].equals("held")) {
                        return;
                    }
                }
                if (isOnPhone) {
                    Log.d(TAG, "setOnPhoneStatus");
                    UserInfo.getLocalUser().setOnPhoneStatus();
                } else {
                    Log.d(TAG, "setOldStatus");
                    UserInfo.getLocalUser().setOldStatus();
                }
            }
        }
    };

    /**
     * Returns false when no account is set or when sending throws; otherwise true after handing
     * the body to the first account, with the last two arguments passed as null.
     */
    public static boolean sendMessage(String sendToUser, byte[] body, String contentType){
        Log.d(TAG, "send message " + sendToUser);
        if (!isAccountSet())
            return false;

        try{
            phone.sendMessage(getAccount(), sendToUser, body, contentType, null, null);
            return true;            
        }catch(Throwable e) {
            Log.e(TAG, "send message error", e);
            return false;
        }
    }

    // transfer callbacks related to REFER method handling
    private static TransferCallbacks transferCallbacks = new TransferCallbacks() {
        /**
         * Success Transfer
         */
        @Override
        public void transferSuccessCallback(Session session, SipRequest notify) {
            // Hangs up the session that was transferred with 486, then reports SUCCESS; the dialog
            // id is read from the Session object itself, so it is still available after hangupCall
            // has freed the session.
            Log.d(TAG, "transfer success");
            SIPAdapter.hangupCall(getSessionDialogId(session));
            callbacks.onTransfer(getSessionDialogId(session), SIPCallbacks.TransferState.SUCCESS);
        }

        @Override
        public void transferProgressCallback(Session session, int statusCode, boolean isInital, SipMessage response) {
            Log.d(TAG, "transfer progress");
            // Marking the call TRANSFER makes isInTransferCallState return true until the state is
            // changed again.
            SessionCallInfo info = getSessionCallInfo(session);
            info.setCallState(SessionCallInfo.CallState.TRANSFER);
            callbacks.onTransfer(getSessionDialogId(session), SIPCallbacks.TransferState.PROGRESS);
        }

        @Override
        public void transferIncomingREFERCallback(Session currentSession, String referToURI, String referToDisplayName, Map<String, List<SipHeader>> sipHeaders, SipRequest transferRequest) {
            Log.d(TAG, "transfer incoming");

            // The REFER receiver first puts its own call on hold, using the dialog's Call-ID
            // directly, before dialing the transfer target.
            if (!currentSession.isHoldFlag()) {
                Log.d(TAG, "session is active - set on hold ");
                String uid = currentSession.getDialog().getDialogId().getCallId();
                setHold(true, uid, null);
            }

            Account currentAccount = currentSession.getAccount();
            // Builds the display name from the Refer-To URI: lowercased, first "sip:" removed,
            // anything from the last '?' cut off. Example: "sip:Bob@host?Replaces=x" becomes
            // "bob@host".
            String name = referToURI.toLowerCase().replaceFirst("sip:", "");
            int ind = name.lastIndexOf("?");
            if (ind != -1) {
                name = name.substring(0, ind);
            }

            Session newSession;
            try {
                // The new call goes to the Refer-To URI with the REFER's SIP headers passed on to
                // it.
                newSession = phone.makeCall(currentAccount, referToURI, referToDisplayName, null, sipHeaders, false, false);

                Dialog dialog = newSession.getDialog();
                String sessionDialogId = null;
                if (dialog != null && dialog.getDialogId() != null) {
                    sessionDialogId = dialog.getDialogId().getCallId();
                }
                // Same Call-ID fallback as getSessionDialogId: without a dialog id yet, the
                // initial request's Call-ID keys the SessionCallInfo.
                if (sessionDialogId == null) sessionDialogId = newSession.getInitialRequest().getCallId();

                SessionCallInfo info = new SessionCallInfo(sessionDialogId);
                info.setUserId(referToURI);
                info.setDisplayName(name);
                info.setCallState(SessionCallInfo.CallState.TRANSFER);
                newSession.setProperty("SESSION_KEY", info);

                newSession.setUserData(name);

                // The new session is linked to the session that received the REFER before calling
                // starts, and it is tagged TRANSFER for isInTransferCallState.
                phone.setTransfer(currentSession, newSession);

                newSession.startCalling();

            } catch (Throwable e) {
                // Any failure answers the REFER on the original session with a 480 NOTIFY; the
                // original call stays held from the step above.
                currentSession.sendReferNotify(480, null);
            }
        }

        @Override
        public void transferFailedCallback(Session session, int statusCode, boolean isInital, SipMessage response) {
            Log.d(TAG, "transfer faild");

            // A failed transfer returns the call to CONNECTED and resumes it from hold before
            // reporting FAIL.
            SessionCallInfo info = getSessionCallInfo(session);
            info.setCallState(SessionCallInfo.CallState.CONNECTED);
            setHold(false, getSessionDialogId(session), null);
            callbacks.onTransfer(getSessionDialogId(session), SIPCallbacks.TransferState.FAIL);
        }
    };

    private static MWICallback mwiCallback = new MWICallback() {
        @Override
        public void mwiNotification(Account account, MWIParser mwi) {
            // Voicemail notifications are shown only while the server-side settings enable MWI.
            if (Prefs.getClrw().mwiEnale()) {
                BSNotificationManager.getInstance().addVoiceMailNotification(mwi);
            }
        }
    };


    /**
     * Default callbacks, only log the phone events
     *
     */
    private static SIPCallbacks callbacks = new SIPCallbacks() {
        @Override
        public void incomingCall(String user) {
            Log.d(TAG, "icomingCall userId=" + user);
        }

        @Override
        public void callProgress(String user, int statusCode) {
            Log.d(TAG, "callProgress userId=" + user + " code=" + statusCode);
        }

        @Override
        public void callEstablished(String user) {
            Log.d(TAG, "callEstablished " + user);
        }

        @Override
        public void callTerminated(SessionCallInfo sessionCallInfo, Session session,
                                   int reasonCode, int code, MiniphoneUtils.CallType callType, long callTime) {

            // callTime is in milliseconds; terminated computes it from the session start time.
            Log.d(TAG, "callTerminated, reason=" + String.valueOf(reasonCode) + " code="
                    + String.valueOf(code) + " type=" + callType.name() + " duration=" + String.valueOf(callTime) + " ms");

        }

        @Override
        public void loginStateChanged(boolean isLogin) {
            Log.d(TAG, "loginStateChanged isLogin=" + isLogin);
        }

        @Override
        public void callHoldChanged(String user, boolean isHold) {

            Log.d(TAG, "callHoldChanged userId=" + user + " hold=" + isHold);
        }

        @Override
        public void onTransfer(String user, SIPCallbacks.TransferState state) {
            Log.d(TAG, "TransferState=" + state);
        }

    };

    /**
     * Set the application call info callback instance
     *
     */
    public static void setCallInfoCallback(CallInfoCallback callInfoCallback) {
        SIPAdapter.callInfoCallback = callInfoCallback;
    }

    /**
     * Set the application callbacks instance
     *
     */
    public static void setCallbacks(SIPCallbacks cb) {
        callbacks = cb;
    }

    /**
     * @return boolean whether a GSM call is in progress
     */
    public static boolean isInGSMCall() {
        return inGSMCall;
    }

    /**
     * Set whether a GSM call is in progress
     */
    public static void setInGSMCall(boolean inCall) {
        inGSMCall = inCall;
    }

    public static boolean isRegistered() {
        return isRegistered;
    }

    /**
     * Identical in effect to setLoginStateAndReset: both only assign isRegistered and trigger no
     * registration action.
     */
    public static void setRegisteredState(boolean isRegistered) {
        SIPAdapter.isRegistered = isRegistered;
    }

    /**
     * Set the registration state
     */
    public static void setLoginStateAndReset(boolean isLogin) {
        // Only assigns the flag; nothing else is reset here.
        isRegistered = isLogin;
    }

    /**
     * Applies the expiry to the first account only.
     */
    public static void setRegisterExpires(int regExpires) {
        Account account = getAccount();
        if (account != null)
            account.setRegisterExpires(regExpires);
    }

    /**
     * Returns the first account; any failure, such as an empty account list, becomes
     * IllegalStateException, which is why public callers check isAccountSet first.
     */
    private static Account getAccount() {

        try {
            return phone.getAccounts().get(0);
        } catch (Throwable ex) {
            throw new IllegalStateException("account did not set");
        }
    }

    /**
     * Configures TLS for the stack: the keystore resource id is passed as a decimal string, one
     * password serves keystore, key and the "*" trusted entry, and client authentication follows a
     * string resource read with Boolean.valueOf, which is true only for "true" in any letter case.
     */
    private static void initTls() {
        byte[] password = BuildInfo.getKSP();
        String passStr = new String(password);
        SipConfiguration.setAndroidContext(AndroidAdapter.getContext());
        SipConfiguration.setTlsKeyStore(Integer.toString(R.raw.key), passStr,
                passStr);
        SipConfiguration.addTlsTrusted("*", passStr);
        SipConfiguration.setTlsKeyStoreFormat("BCPKCS12");
        SipConfiguration.setTlsCertStoreFormat("BKS");
        String tls_mutual = AndroidAdapter.getContext().getString(R.string.use_tls_mutual_authentication);
        SipConfiguration.setTlsNeedClientAuth(Boolean.valueOf(tls_mutual));
    }

    /**
     * Builds one line per session for logging, each with its user data and full session dump.
     */
    private static String printSessions() {
        StringBuilder ret = new StringBuilder();
        List<Session> sessions = phone.getSessions();
        for (Session s : sessions)
            ret.append("session uid").append(s.getUserData()).append(" ").append(s.toFullString()).append("\n");

        return ret.toString();
    }

    /**
     * Find the session with the given dialog id
     */
    public static Session getSession(String uid) {

        // Linear scan comparing each session's Call-ID with uid; returns null when nothing
        // matches, including for a null uid, since equals(null) is false.
        List<Session> sessions = phone.getSessions();
        for (Session session : sessions) {
            String dialogId = getSessionDialogId(session);
            if (dialogId.equals(uid))
                return session;
        }
        return null;
    }

    /**
     * Get the dialog id (Call-ID) of a session
     */
    public static String getSessionDialogId(Session session) {
        // Returns "" for a null session. Prefers the dialog's Call-ID and falls back to the
        // initial request's Call-ID while the dialog or its id does not exist, so the same call
        // keeps a stable key either way.
        if (session == null)
            return "";
        Dialog dialog = session.getDialog();
        String sessionDialogId = null;
        if (dialog != null && dialog.getDialogId() != null) {
            sessionDialogId = dialog.getDialogId().getCallId();
        }
        if (sessionDialogId == null) sessionDialogId = session.getInitialRequest().getCallId();
        return sessionDialogId;
    }

    /**
     * Returns the Call-IDs in the phone's session order; its size is what the session-limit checks
     * count.
     */
    public static List<String> getSessions() {
        List<Session> sessions = phone.getSessions();
        List<String> sessionList = new ArrayList<String>();
        for (Session session : sessions)
            sessionList.add(getSessionDialogId(session));

        return sessionList;
    }

    public static void clearAccounts() {
        phone.clearAccounts();
    }

    /**
     * Send DTMF
     *
     * @param dialogId
     * @param dtmfIndex
     */
    public static void sendDtmf(String dialogId, int dtmfIndex) {

        // An unknown dialog id returns silently, even before the index is validated. When several
        // audio RTP sessions exist, the last one in the list is used.
        Session session = getSession(dialogId);
        if (session == null) return;

        MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();

        AudioRTPSession audioSession = null;

        for (RTPSession s : sessions.getRTPSessionsList()) {
            if (s instanceof AudioRTPSession)
                audioSession = (AudioRTPSession) s;
        }

        // Accepts the sixteen DTMF events 0 to 15, matching the "0-15" range in the
        // telephone-event format string of setHardcodedCodecs; anything else throws
        // IllegalArgumentException.
        if (dtmfIndex < 0 || dtmfIndex > 15) {
            throw new IllegalArgumentException("wrong dtmfIndex " + dtmfIndex);
        }

        if (audioSession != null) {

            final int milliSeconds = 200;
            // Each tone lasts 200 ms over SIP INFO; for RTP the boolean chooses out-of-band events
            // (true) or in-band audio (false).
            final DistributionEnums.DtmfSendMode dtmfSendMode = getDtmfSendModeFromCMS(session, false);

            switch (dtmfSendMode) {

                case SIP:
                    try {
                        session.sendInfoDtmf(dtmfIndex, milliSeconds);
                    } catch (SipException e) {
                        Log.e(TAG, "Error sending DTMF in SIP MESSAGE", e);
                    }
                    break;

                case RTP_INBAND:
                    audioSession.sendDtmf(dtmfIndex, false);
                    break;

                case RTP_OUTOFBAND:
                    audioSession.sendDtmf(dtmfIndex, true);
                    break;

                default:
                    break;

            }

        }
    }

    /**
     * @param useCurrentDtmfCodecs whether to evaluate mode using the dtmf codecs negotiated with the far-end
     * @return DtmfSendMode
     */
    private static DistributionEnums.DtmfSendMode getDtmfSendModeFromCMS(Session currentSession, boolean useCurrentDtmfCodecs) {
        // Returns the cached mode first. With any DTMF codec negotiated now or before, it returns
        // the server setting (not cached), or RTP_OUTOFBAND (cached) when no settings exist; with
        // none it caches RTP_INBAND, as it also does on any exception. Example: first call of the
        // period negotiates no DTMF codec, so RTP_INBAND is cached and a second concurrent call
        // uses it too until the last call ends.
        if (currentDtmfSendMode != null)

            return currentDtmfSendMode;

        DistributionEnums.DtmfSendMode ans;
        try {
            // use the currently negotiated codecs
            List<UsingCodec> currDtmfUsingCodecs = currentSession.getUsingDtmfCodecs(true);
            List<UsingCodec> prevDtmfUsingCodecs = currentSession.getUsingDtmfCodecs(false);

            if (currDtmfUsingCodecs.size() != 0 || useCurrentDtmfCodecs || prevDtmfUsingCodecs.size() != 0) {
                if (Prefs.getClrw() != null) {
                    ans = Prefs.getClrw().getDsm();
                } else {
                    // The default when the DTMF codec is negotiated
                    ans = DistributionEnums.DtmfSendMode.RTP_OUTOFBAND;
                    currentDtmfSendMode = ans;
                }
            } else {
                ans = DistributionEnums.DtmfSendMode.RTP_INBAND;
                currentDtmfSendMode = ans;
            }

        } catch (Exception e) {
            ans = DistributionEnums.DtmfSendMode.RTP_INBAND;
            currentDtmfSendMode = ans;
        }

        return ans;
    }

    /**
     * true if there is an established call subscription
     *
     */
    public static boolean hasSubscription() {
        return subsClient != null;
    }

    /**
     * close an established call subscription
     *
     */
    public static void closeSubscription() {
        // Closes the client and drops it, so hasSubscription turns false.
        if (subsClient != null) {
            subsClient.close();
            subsClient = null;
        }
    }

    /**
     * Start call subscription
     *
     */
    public static void subscribe() {
        // Returns quietly with no account. An existing subscription is closed first, then a new
        // "call-info" subscription with a 3600 expiry is sent. If subscribe(true) throws, the
        // client stays assigned, so hasSubscription still reports true.
        if (!isAccountSet()) {
            Log.d(TAG, "subscribe - no account");
            return;
        }

        Log.d(TAG, "subscribe");
        closeSubscription();

        try {
            subsClient = new SubscriptionClient("call-info", getAccount(), 3600);
            subsClient.subscribe(true);
        } catch (Throwable e) {
            Log.e(TAG, "error during subsribe", e);
        }
    }

    /**
     * Stop call subscription
     *
     */
    public static void unsubscribe() {
        // Sends the unsubscribe without calling close, and clears the field even when sending
        // fails.
        Log.d(TAG, "unsubscribe");
        if (!isAccountSet()) return;
        if (subsClient == null) return;

        try {
            subsClient.subscribe(false);
        } catch (Throwable e) {
            Log.e(TAG, "error during unsubscribe");
        }
        subsClient = null;
    }

    // compare IP addresses
    private static boolean equalsHost(InetAddress a, InetAddress b) {
        // Null-safe comparison: two nulls are equal, null and non-null are not.
        if (a == null) return b == null;
        return a.equals(b);
    }

    public static boolean isPhoneInitialized() {
        return isInitialized;
    }

    public static boolean isNetInitialized() {
        return lastLocalHost != null;
    }

    // check whether net configuration is changed
    private static boolean isNetChanged(InetAddress localHost, int localPort, InetAddress dnsHost1, InetAddress dnsHost2) {
        // Returns true at the first of the four values that differs from what setNet last
        // recorded. Example: same host, port 5060 against a recorded 0 gives true.
        if (!equalsHost(localHost, SIPAdapter.lastLocalHost))
            return true;

        if (localPort != SIPAdapter.lastLocalPort)
            return true;

        if (!equalsHost(dnsHost1, SIPAdapter.lastDnsHost1))
            return true;

        if (!equalsHost(dnsHost2, SIPAdapter.lastDnsHost2))
            return true;

        return false;
    }

    public static boolean isAccountSet() {
        return phone.getAccounts().size() > 0;
    }

    /**
     * Synchronized with reinitPhone and the other synchronized statics. The listen point always
     * gets port 0; localPort is only recorded. Proxy transport info on accounts is reset so the
     * next request resolves again.
     */
    public synchronized static boolean setNet(InetAddress localHost, int localPort,
                                              InetAddress dnsHost1, InetAddress dnsHost2)
            throws SipException {

        Log.d(TAG, "setNet: init localHost=" + localHost
                + " dnsHost=" + dnsHost1 + "," + dnsHost2);

        // update listen point
        phone.setListenPoint(localHost, 0, currentTransport);

        phone.resetAccountsProxyTI();

        // The "dns.server" system property is set only when a first DNS host exists, as one
        // address or two separated by a comma; with null the previous value stays in place.
        if (dnsHost1 != null) {
            // update dns servers
            String servers = dnsHost1.getHostAddress();
            if (dnsHost2 != null)
                servers += "," + dnsHost2.getHostAddress();

            System.setProperty("dns.server", servers);
        }

        // The recorded values feed isNetChanged and isNetInitialized; the method returns true
        // whenever it completes, while exceptions from the stack propagate.
        SIPAdapter.lastLocalHost = localHost;
        SIPAdapter.lastLocalPort = localPort;
        SIPAdapter.lastDnsHost1 = dnsHost1;
        SIPAdapter.lastDnsHost2 = dnsHost2;

        return true;
    }

    /**
     * Close all accounts registration timers & map - use this methods when closeing SIP protocol
     * for all higher protocol levels
     */
    public static void closeAccountsRegistrationClients() {
        phone.closeAccountsRegistrationClients();
    }

    /**
     * Both getters fill both fields. The hex form is the low 64 bits then the high 64 bits, and
     * Long.toHexString drops leading zeros, so its length can be under 32. Example: low bits 0xf
     * and high bits 0x1a give "f1a".
     */
    public static String getPhoneUUID() {
        if (phoneUUID == null) {
            UUID uuid = DeviceUtils.getUuid(AndroidAdapter.getContext());
            phoneUUID = uuid.toString();
            phoneUUIDAsHex = Long.toHexString(uuid.getLeastSignificantBits())
                    + Long.toHexString(uuid.getMostSignificantBits());
        }

        return phoneUUID;
    }

    /**
     * Same lazy fill as getPhoneUUID, entered when the hex form is still missing.
     */
    public static String getPhoneUUIDHex() {
        if (phoneUUIDAsHex == null) {
            UUID uuid = DeviceUtils.getUuid(AndroidAdapter.getContext());
            phoneUUID = uuid.toString();
            phoneUUIDAsHex = Long.toHexString(uuid.getLeastSignificantBits())
                    + Long.toHexString(uuid.getMostSignificantBits());
        }

        return phoneUUIDAsHex;
    }

    public static String getNetworkOperatorName() {
        TelephonyManager telephonyManager =
                (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * Init SIP phone.
     *
     * @throws SipException
     */
    public static void initPhone() throws SipException {
        // Order matters: stack limits and the UDP traffic class are set before phone.init, the
        // telephony listener is registered once, and isInitialized is set last. A non-numeric
        // udp_traffic_class resource throws NumberFormatException out of this method, leaving the
        // phone uninitialized.
        SipConfiguration.setUdpQueueMaxSize(200);
        SipConfiguration.setMinUdpParsers(2);
        SipConfiguration.setMaxUdpParsers(10);
        SipConfiguration.setMaxTcpConnections(10);
        SipConfiguration.setMaxTlsConnections(10);
        SipConfiguration.setTimerThreads(5);
        SipConfiguration.setViaRPortCheck(true);

        String tos_value = AndroidAdapter.getContext().getResources().getString(R.string.udp_traffic_class);
        int tos = Integer.valueOf(tos_value);
        SipConfiguration.setUdpTrafficClass(tos);

        SipDnsResolver.setTimeout(30);
        TransportManager.setResolver(new SipDnsResolver());
        // The stack calls this runnable to recover the network; it refreshes the configuration and
        // runs reinitPhone, which rebinds and registers again. Errors are only logged.
        phone.setResetNetworkConnection(new Runnable() {
            public void run() {
                try {
                    Log.d(TAG, "try to reset network connection");
                    // rebind stack & send REGISTER requests
                    AndroidAdapter.updateNetConfig();
                    SIPAdapter.reinitPhone();
                }catch(Throwable e) {
                    Log.e(TAG, "cannot reset network connection", e);
                }
            }
        });

        // On a 3xx reply to REGISTER, the first Contact URL becomes both the proxy DNS URL and the
        // domain; the signature, transport info and registration client are reset before
        // registering again, so the next REGISTER targets the new address.
        phone.setRegisterRedirectCallback(new RegisterRedirectCallback() {
            public void response3xx(Account account, SipResponse response) {
                try {

                    // use the first Contact header
                    Contact contact = response.getContact(true);

                    // get the URL
                    SipURL url2 = contact.getNameAddress().getAddress();

                    String newURL = url2.toString();
                    Log.d(TAG, "register redirect, url" + newURL);
                    account.setProxyDnsURL(newURL);

                    account.setDomain(newURL);
                    account.generateSignature();
                    account.resetProxyTI();
                    account.setRegistrationClient(null);

                    // re-register with the new domain
                    phone.login(account, true);
                }catch(Throwable e) {
                    Log.e(TAG, "error in proxy redirect", e);
                }
            }
        });

        if (phoneStateListener == null) {
            phoneStateListener = new MyPhoneStateListener();
            TelephonyManager tm = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        }

        initTls();

        // The session cap comes from the application and is set before phone.init.
        phone.setMaxOpenSessions(UcdcApplication.getMaxNrOfSipSessions());

        phone.init();
        phone.setPhoneListener(sipAdapter);
        phone.setTransferCallbacks(transferCallbacks);

        String versionName = DeviceUtils.getVersionName(AndroidAdapter.getContext());
        String osVersion = Build.VERSION.RELEASE.replace('-', '_').replace(' ', '_');
        String phoneName = AndroidAdapter.getContext().getString(R.string.app_name);
        // The user agent joins app name, version, OS release, UUID hex, brand and model. Spaces
        // and hyphens in the release become underscores, so "4.0 X" becomes "4.0_X"; brand and
        // model are joined by a space and are not changed.
        String userAgent = "Android-" + phoneName + "-" + versionName + "-AndroidOS-" + osVersion + "-" + getPhoneUUIDHex() + "-" + Build.BRAND + " " + Build.MODEL;
        Phone.setUserAgent(userAgent);
        Phone.setAddUserAgentToAllMessages();
        phone.setZeroHostHold(true);

        // Registration uses the device UUID as the SIP instance id and an override expiry of 30.
        RegistrationClient.setSipInstance(getPhoneUUID());
        RegistrationClient.setOverrideExpires(30);

        phone.setMWICallback(mwiCallback);

        isInitialized = true;
    }

    public static void setPredefinedRoute(String route) throws SipException {
        SipUserAgent.setPredefinedRoute(route);
    }

    /**
     * Init SIP codecs
     */
    public static void setCodecs() {
        // Standalone builds take codecs from the resource list; otherwise the server list is
        // applied. In both cases a server setting can then merge in the available codec order.
        if (UcdcApplication.isStandAlone()) {
            phone.clearSupportedAudioCodecs();
            CodecUtils.setCodecsForStandAlone(R.array.supported_codec_list);
        } else {
            setCodecsForCms(false);
        }

        if (Prefs.getClrw().codecOrderEnale()) {
            MVCodecManager.mergeAvailableCodecs();
        }
    }

    /**
     * Init SIP Audio codecs
     */
    public static void setCodecs(List<SupportedCodec> codecList) {
        // Replaces the audio codec list with the given entries in the given order.
        phone.clearSupportedAudioCodecs();
        for (SupportedCodec codec : codecList) {
            phone.addSupportedAudioCodec(codec);
        }
    }

    /**
     * Get the SIP Audio codecs in the codec's list
     */
    public static List<SupportedCodec> getCodecList() {
        // Returns the phone's own list object, so changes by the caller change the phone's codec
        // list directly.
        return phone.supportedAudioCodecs;
    }

    /**
     * Get the supported SIP DTMF codecs
     */
    public static List<SupportedCodec> getDtmfCodecList() {
        return phone.supportedDtmfCodecs;
    }

    /**
     * Init SIP DTMF codecs
     */
    public static void setDtmfCodecs(List<SupportedCodec> codecList) {
        // Replaces the DTMF codec list with the given entries in the given order.
        phone.clearSupportedDtmfCodecs();
        for (SupportedCodec codec : codecList) {
            phone.addSupportedDtmfCodec(codec);
        }
    }

    /**
     * Rebuilds both codec lists from the server's codec entries, kept in server order. An entry is
     * dropped when the voice engine cannot use it or when it is absent from the resource list of
     * defaults; the defaults also fill in payload type, format parameters and packet time where
     * the server leaves them unset.
     */
    public static void setCodecsForCms(boolean useGuiConfig) {
        CLRW clrw = Prefs.getClrw();
        if (clrw == null) {
            Log.e(TAG, "setCodecsForCms(): CombinedLoginResultWrapper is null!");
            return;
        }

        List<?> codecs = clrw.getCodesFromCMS();
        if (codecs == null) {
            Log.e(TAG, "setCodecsForCms(): codec list from CMS is null!");
            return;
        }

        phone.clearSupportedAudioCodecs();
        phone.clearSupportedDtmfCodecs();

        List<SupportedCodec> defaultCodecsList = CodecUtils.parseSupportedCodecList(R.array.supported_codec_list);
        // Fixed at false, so engine support is always checked in non-standalone mode here.
        boolean isStandalone = false;

        // Get the server's Codecs and filter out those the client does not support
        for (int i = 0; i < codecs.size(); i++) {
            BCodec b_codec = null;
            Object codecObj = codecs.get(i);
            // Entries may arrive as maps with "cdc", "pr", "pt" and "ptm" keys or as BCodec
            // objects; maps are converted first.
            if (codecObj instanceof HashMap<?, ?>) {
                Codec codec = hashMapToCodec((HashMap<String, String>) codecObj);
                b_codec = codec;
            } else {
                b_codec = (BCodec) codecs.get(i);
            }
            String codecName = b_codec.getCdc();
            if (!CodecUtils.isSupportedByEngine(codecName, isStandalone)) {
                Log.w(TAG, "Codec " + codecName + " is not supported by the client's voice engine");
                continue;
            }

            // The name and clock rate come from OfferAnswerUtil and are joined as "name/rate", the
            // form getDefaultSupportedCodec matches against the defaults.
            String standardCodecName = OfferAnswerUtil.getStandardMimeName(codecName);

            // need to compare the same format - codecName
            codecName = standardCodecName + "/" + OfferAnswerUtil.getClockRate(codecName);

            SupportedCodec dcod = CodecUtils.getDefaultSupportedCodec(defaultCodecsList, codecName);
            if (dcod == null) {
                Log.w(TAG, "Codec " + codecName + " is not supported by this client (not specified in its configuration list). " +
                        "This can only be changed by recompiling the client!");
                continue;
            }

            // 0 and -1 both count as unset, so a server payload type of 0 is replaced as well.
            // Example: server -1 and default preferred 18 give 18.
            int defaultPayloadtype = b_codec.getPt();
            if (defaultPayloadtype == 0 || defaultPayloadtype == -1)
                defaultPayloadtype = dcod.getPreferredPt();


            SupportedCodec sc = new SupportedCodec(codecName, defaultPayloadtype);

            // An empty server value uses the default; otherwise "annexb=no" and "fmtp=" are
            // removed. Example: "fmtp=annexb=no" shrinks to "", so no format string is set and the
            // default is not used either.
            String fmtp = b_codec.getPr();

            if (fmtp == null || fmtp.equals("")) fmtp = dcod.getFmtp();
            else {
                fmtp = fmtp.replace("annexb=no", "");
                fmtp = fmtp.replace("fmtp=", "");
            }
            if (fmtp != null && !fmtp.equals(""))
                sc.setFmtp(fmtp);

            // A packet time of 0 means unset and takes the default's.
            int p = b_codec.getPtm();
            if (p == 0) {
                p = dcod.getPTime();
            }

            sc.setPTime(p);

            // Names containing "telephone-event" go to the DTMF list, all others to the audio
            // list.
            if (codecName.contains("telephone-event")) {
                Log.d(TAG, "Adding supported DTMF codec: " + sc.toString());
                phone.addSupportedDtmfCodec(sc);
            } else {
                Log.d(TAG, "Adding supported Audio codec: " + sc.toString());
                phone.addSupportedAudioCodec(sc);
            }
            Log.d(TAG, "Added supported Codec: " + sc.toString());
        }
    }

    /**
     * Missing "pt" or "ptm" keys become 0, which setCodecsForCms treats as use the default; a
     * non-numeric value throws NumberFormatException, since the try blocks cover only the map
     * lookups.
     */
    private static Codec hashMapToCodec(Map<String, String> map) {
        Codec c = new Codec();
        c.setCdc(map.get("cdc"));
        c.setPr(map.get("pr"));

        String tmp = null;
        try {
            tmp = map.get("pt");
        } catch (Exception e) {

        }
        if (tmp == null) {
            c.setPt(0);
        } else {
            c.setPt(Integer.valueOf(tmp));
        }

        tmp = null;
        try {
            tmp = map.get("ptm");
        } catch (Exception e) {

        }
        if (tmp == null) {
            c.setPtm(0);
        } else {
            c.setPtm(Integer.valueOf(tmp));
        }

        return c;

    }

    /**
     * Installs a fixed codec set in this order: iLBC at payload 114 with mode=30, G729 at 18, PCMU
     * at 0, PCMA at 8, plus telephone-event at 101 for events 0-15. Packet times come from string
     * resources parsed as integers.
     */
    private static void setHardcodedCodecs() {
        phone.clearSupportedAudioCodecs();
        phone.clearSupportedDtmfCodecs();

        int ptime = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.PTime));
        int pTime_isac = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.PTime_isac));
        int pTime_ilbc = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.PTime_ilbc));
        int prefIlbcPResponse = 114;
        SupportedCodec sup_c = new SupportedCodec("ilbc/8000", prefIlbcPResponse);
        sup_c.setPTime(pTime_ilbc);
        sup_c.setFmtp("mode=30");
        phone.addSupportedAudioCodec(sup_c);
        sup_c = new SupportedCodec("G729/8000", 18);
        sup_c.setPTime(ptime);
        phone.addSupportedAudioCodec(sup_c);
        sup_c = new SupportedCodec("PCMU/8000", 0);
        sup_c.setPTime(ptime);
        phone.addSupportedAudioCodec(sup_c);
        sup_c = new SupportedCodec("PCMA/8000", 8);
        sup_c.setPTime(ptime);
        phone.addSupportedAudioCodec(sup_c);

        sup_c = new SupportedCodec("telephone-event/8000", 101);
        sup_c.setPTime(ptime);
        sup_c.setFmtp("0-15");
        phone.addSupportedDtmfCodec(sup_c);
    }

    /**
     * Init SIP account.
     *
     * @param user
     * @param userId
     * @param password
     * @param displayName
     * @param proxyDomain
     * @param transport
     * @param proxyIP
     * @param proxyPort
     * @throws SipException
     */
    public static void updateAccount(String user, String userId, String password,
                                     String displayName, String proxyDomain, Transport transport,
                                     String proxyIP, int proxyPort) throws SipException {

        // The transport is kept for setNet's listen point before the static account update runs.
        currentTransport = transport;
        Phone.updateAccount(user, userId, password, displayName, proxyDomain, false, transport, proxyIP, proxyPort);
    }

    /**
     * @return whether the device is a Samsung Galaxy S
     */
    public static boolean isSamsungGalaxyS() {
        // Matches only the exact model string "GT-I9000", ignoring case.
        String model = android.os.Build.MODEL;
        return model.equalsIgnoreCase("GT-I9000");
    }

    /**
     * Start a call out.
     *
     * @return boolean whether call is made
     */
    public static boolean call(final String uri, final String displayName) {

        // Returns false without dialing when two or more sessions already exist, when no account
        // is set, or when any step throws. Otherwise active calls are held, music stops, and the
        // new session is keyed by its Call-ID with OUTGOING_RING state and the URI as user data.
        if (isReached2Sessions()) {
            return false;
        }

        if (UcdcApplication.veType == AudioEngine.VeType.AC || !isSamsungGalaxyS())
            useSpeaker(false, false);

        if (!SIPAdapter.isAccountSet()) {
            Log.d(TAG, "Sip account is not set");
            return false;
        }

        Log.d(TAG, "call " + uri);

        try {

            setAllSesstionsOnHold();
            RingManager.stopMusic();

            Session newSession = phone.makeCall(getAccount(), uri, displayName);

            String uid = uri;
            newSession.setUserData(uid);

            Dialog dialog = newSession.getDialog();
            String sessionDialogId = null;
            if (dialog != null && dialog.getDialogId() != null) {
                sessionDialogId = dialog.getDialogId().getCallId();
            }
            if (sessionDialogId == null) sessionDialogId = newSession.getInitialRequest().getCallId();

            SessionCallInfo info = new SessionCallInfo(sessionDialogId);
            info.setUserId(uri);
            info.setOriginalPhoneNumber(null);
            info.setCallState(SessionCallInfo.CallState.OUTGOING_RING);
            info.setDisplayName(displayName);
            info.setiMakeTheCall(true);

            newSession.setProperty("SESSION_KEY", info);

            // The active-call lock is released in terminated once no session remains.
            LockManager.acquireActiveCallLock();
            if (AndroidAdapter.isNetwork3G()) {
                // On 3G the Wi-Fi state is saved only for the first call, so a second call cannot
                // overwrite it with the already disabled state; terminated restores Wi-Fi when the
                // last call ends.
                if (!isTheSecondCall())
                    wasWifiEnabled = AndroidAdapter.isWifiEnabled();
                AndroidAdapter.enableWifi(false);
            }

        } catch (Throwable e) {
            Log.e(TAG, "error during call", e);
            return false;
        }

        return true;
    }


    /**
     * With one session or none, nothing happens. Every other active, unheld session is held, and
     * the given session is resumed if it is flagged as held. Example: A connected and B ringing
     * gives A held and B left as is.
     */
    public static void setAllSessionsOnHoldExcept(Session session) {
        List<Session> sessions = phone.getSessions();

        // if there is only 1 session(incoming call) no need to do anything
        int numSessions = sessions.size();
        if (numSessions <= 1)
            return;

        String uid;
        String otherUid;
        for (Session s : sessions) {
            if (s == session) {
                continue;
            }
            if (s.isActive() && !s.isHoldFlag()) {
                uid = (String) session.getUserData();
                otherUid = (String) s.getUserData();
                Log.d(TAG, "accept second call uid=" + uid +
                        " set the first call uid=" + otherUid + " on hold");
                hold(getSessionDialogId(s), true);

            }
        }


        if (session.isHoldFlag())
            hold(getSessionDialogId(session), false);

    }

    /**
     * Holds every active, unheld session; used before dialing out.
     */
    private static void setAllSesstionsOnHold() {
        List<Session> sessions = phone.getSessions();
        for (Session s : sessions) {
            if (s.isActive() && !s.isHoldFlag()) {
                Log.d(TAG, "session is OnHold");
                hold(getSessionDialogId(s), true);
            }

        }
    }

    /**
     * Accept a session
     *
     * @param session
     * @return
     */
    public static boolean accept(Session session) {
        // Resolves the session to its Call-ID and accepts through the id-based overload.
        String dialogId = getSessionDialogId(session);
        return accept(dialogId);
    }

    /**
     * Accept a session
     *
     * @param uid
     * @return
     */
    public static boolean accept(String uid) {
        // Returns false for an unknown id or when accepting throws; other calls were already held
        // by then and stay held. On success the call becomes CONNECTED, joins the duration timer
        // and is reported as established.
        Log.d(TAG, "accept " + uid);
        Session session = getSession(uid);
        if (session == null) {
            Log.d(TAG, "session is null");
            return false;
        }
        setAllSessionsOnHoldExcept(session);
        RingManager.stopIncomingCallRinging(false);
        RingManager.stopIncomingCallBeeping();
        RingManager.stopOutgoingCallRinging(getUserId(uid));
        try {
            session.accept();
            SessionCallInfo sci = getSessionCallInfo(session);
            sci.setCallState(SessionCallInfo.CallState.CONNECTED);
            DurationTimer.addSession(session);
            callbacks.callEstablished(uid);
        } catch (Throwable e) {
            Log.e(TAG, "accept", e);
            return false;
        }

        return true;
    }

    /**
     * Any session counts, including ones still ringing or dialing.
     */
    public static boolean isInActiveCall() {
        return phone.getSessions().size() > 0;
    }

    public static void ringing(String uid) {
        Log.d(TAG, "ringing " + uid);
        Session session = getSession(uid);
        if (session != null) {

            try {
                session.ringing();
            } catch (Throwable e) {
                Log.e(TAG, "ringing", e);
            }
        }
    }

    /**
     * 486 (Busy Here) is the default rejection code.
     */
    public static void reject(String uid) {
        reject(uid, 486);
    }

    /**
     * Stops ringing, beeping and ringback before rejecting; an unknown id does nothing.
     */
    public static void reject(String uid, int code) {
        Log.d(TAG, "reject dialogId=" + uid + " code=" + code);
        Session session = getSession(uid);
        if (session != null) {
            RingManager.stopIncomingCallRinging(false);
            RingManager.stopIncomingCallBeeping();
            RingManager.stopOutgoingCallRinging(getUserId(uid));

            try {
                session.reject(code);
            } catch (Throwable e) {
                Log.e(TAG, "reject", e);
            }
        }
    }

    /**
     * Hangs up with close status 486 through hangup(Session, int).
     */
    public static boolean hangupCall(Session s) {
        return hangup(s, 486);
    }

    /**
     * Hangup a session
     *
     * @param uid
     * @return
     */
    public static boolean hangupCall(String uid) {
        Log.d(TAG, "hangupCall uid=" + uid);
        return hangup(uid, 486);
    }

    public static boolean hangup(String uid, int code) {
        Log.d(TAG, "hangup " + uid);
        Session session = getSession(uid);
        return hangup(session, code);
    }

    /**
     * Returns false only for a null session. A code of 0 keeps the session's existing close
     * status. An incoming call still in OPENING or EARLY counts as a reject, and an outgoing call
     * in OPENING has its INVITE retransmissions stopped after hangup. Even without a dialog the
     * session is freed and reported as terminated.
     */
    public static boolean hangup(Session session, int code) {
        if (session == null) {
            Log.e(TAG, "No session in hangup ?");
            return false;
        }
        if (code != 0) {
            session.setCloseStatusCode(code);
        }

        Dialog dialog = session.getDialog();
        boolean isReject = false;
        if (dialog != null) {
            boolean isIncoming = dialog.isOpenAsServer();
            DialogState ds = dialog.getState();
            isReject = isIncoming && (ds == DialogState.OPENING || ds == DialogState.EARLY);

            boolean isClientOpening = !isIncoming && (ds == DialogState.OPENING);
            try {
                session.hangup(false);
            } catch (Throwable e) {

                Log.d(TAG, "error during hangup", e);
            }
            if (isClientOpening) {
                // stop SIP retansmissions
                ClientInviteTransaction cite = (ClientInviteTransaction) dialog.getInitialTransaction();
                if (cite != null) {
                    cite.stopTransmissionJob();
                    cite.stopRoundTransportInfo();
                }
            }

        }

        // The reason passed on is 6 for a reject and 5 for a hangup, matching
        // terminationReasonFromCode.
        phone.freeSession(session);
        // 6 = our reject, 5 = our hangup
        sipAdapter.terminated(session, isReject ? 6 : 5, null);

        return true;
    }

    public static void login() {

        Log.d(TAG, "login");
        if (!isAccountSet()) {
            Log.d(TAG, "No account is set");
            return;
        }
        // Registers the first account; with no account it only logs.
        phone.login(getAccount(), true);
    }


    /**
     * With no account the runnable runs at once on the caller's thread; otherwise it is handed to
     * the phone together with the timeout.
     */
    public static void logoutWithTimeout(int timeout, Runnable r) {
        Log.d(TAG, "setLogoutCallback");
        if (!isAccountSet()) {
            r.run();
        } else {
            phone.logout(getAccount(), timeout, r);

        }
    }

    /**
     * All calls are hung up before the login call with false; there is no timeout here, unlike
     * logoutWithTimeout.
     */
    public static void logout() {
        Log.d(TAG, "logout");
        hangupAllCalls();
        if (isAccountSet())
            phone.login(getAccount(), false);
    }

    /**
     * Iterates over a copy so that freeSession changing the phone's list cannot disturb the loop.
     * Each call is closed with 486 and reported with reason 5; unlike hangup(Session, int), INVITE
     * retransmissions are not stopped.
     */
    public static void hangupAllCalls() {
        Log.d(TAG, "hangup all calls");

        List<Session> sessions = new ArrayList<Session>(phone.getSessions());
        for (Session s : sessions) {
            s.setCloseStatusCode(486);
            s.hangup(false);
            phone.freeSession(s);
            // 5 = our hangup
            sipAdapter.terminated(s, 5, null);
        }
    }

    /**
     * Resolve a SIP URI.
     *
     * @param uri The SIP Server URI, without transport address
     * @return
     */
    public static String resolve(String uri) throws SipException {

        // Resolves on the caller's thread and logs how long it took; the result is the transport
        // info's string form.
        Log.d(TAG, "dns resolve:" + uri);

        long t0 = System.currentTimeMillis();
        TransportInfo ti = TransportManager.getTI(false, new SipURL(uri));
        long t1 = System.currentTimeMillis();
        long diff = t1 - t0;
        Log.d(TAG, "time=" + diff + " ti=" + ti.toString());
        return ti.toString();
    }

    /**
     * True only for an unanswered incoming call, meaning a server-side dialog in EARLY or OPENING.
     */
    public static boolean isIncomingCall1(String uid) {
        Session s = getSession(uid);
        return isIncomingCall1(s);

    }

    public static boolean isIncomingCall1(Session s) {
        if (s == null)
            return false;
        Dialog dialog = s.getDialog();
        if (dialog == null)
            return false;
        DialogState state = dialog.getState();
        return ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsServer());
    }

    /**
     * The client-side counterpart of isIncomingCall1: an outgoing call not yet answered.
     */
    public synchronized static boolean isCalling1(String uid) {
        Session s = getSession(uid);
        if (s == null)
            return false;
        Dialog dialog = s.getDialog();
        if (dialog == null)
            return false;

        DialogState state = dialog.getState();
        return ((state == DialogState.EARLY || state == DialogState.OPENING) && dialog.isOpenAsClient());
    }

    public synchronized static boolean isActiveCall1(String uid) {
        Session s = getSession(uid);
        if (s == null)
            return false;
        return s.isActive();

    }

    /**
     * Returns the first active, unheld session in the phone's order, or null.
     */
    public synchronized static String getNoHoldSession() {
        List<Session> sessions = phone.getSessions();
        for (Session s : sessions) {
            if (s.isActive() && !s.isHoldFlag())
                return getSessionDialogId(s);
        }

        return null;
    }


    /**
     * True with two or more sessions, the same threshold as isReached2Sessions.
     */
    public synchronized static boolean isTheSecondCall() {
        List<Session> sessions = phone.getSessions();
        final int DEFAULT_LIMIT_OF_SIP_SESSIONS = 2;
        return sessions.size() >= DEFAULT_LIMIT_OF_SIP_SESSIONS;
    }

    public static boolean isHold(String uid) {
        Session s = getSession(uid);
        if (s == null)
            return false;
        return s.isHoldFlag();
    }

    /*
     * Provides callback notifications for interested application logic
     */
    @Override
    public void callProgress(Session session, int statusCode, SipResponse response) {
        // A 200 marks the call connected, starts its timer and stops ringback. For 180 to 189
        // local ringback starts only on 180 without SDP and stops on any of them with SDP, since
        // the remote side then supplies early audio. Example: 183 with SDP stops ringback and is
        // reported. Other codes are ignored here.
        Log.d(TAG, "CALLBACK: call progress " + session + " statusCode=" + statusCode);

        String uid = getSessionDialogId(session);
        String user = getUserId(uid);

        SessionCallInfo sci = getSessionCallInfo(session);

        if (statusCode == 200) {

            DurationTimer.addSession(session);
            sci.setCallState(SessionCallInfo.CallState.CONNECTED);
            Log.d(TAG, "establishedCall with " + user);
            RingManager.stopOutgoingCallRinging(user);
            callbacks.callEstablished(uid);
        } else if (statusCode >= 180 && statusCode < 190) {

            // handle provisionals
            boolean hasSdp = false;
            try {
                hasSdp = MiniphoneUtils.hasSDPBody(response);
            } catch (SipException e) {
                Log.e(TAG, "cannot check if response with SDP", e);

            }

            // play ringback if needed
            if (statusCode == 180 && hasSdp == false)
                RingManager.startOutgoingCallRinging(user);
            else if (hasSdp == true)
                RingManager.stopOutgoingCallRinging(user);

            callbacks.callProgress(uid, statusCode);

        }

    }

    // Session was change, check the difference and create the new RTP session if needed
    @Override
    public void changedRTP(Session session, int oldDefaultGateway, boolean isInitialInvite) {
        // Does nothing but notify when the negotiated audio and DTMF lists are unchanged.
        // Otherwise the old media is closed; no audio codec means the far end put the call on
        // hold, so only the hold flag changes. With audio, media is created or reinitialized and
        // started with the first negotiated codec.
        Log.d(TAG, "CALLBACK: changedRTP " + session);

        List<UsingCodec> currAudUsingCodecs = session.getUsingAudioCodecs(true);
        List<UsingCodec> prevAudUsingCodecs = session.getUsingAudioCodecs(false);

        List<UsingCodec> currDtmfUsingCodecs = session.getUsingDtmfCodecs(true);
        List<UsingCodec> prevDtmfUsingCodecs = session.getUsingDtmfCodecs(false);

        List<UsingCodec> videoCodecs = session.getUsingVideoCodecs(true);
        if (videoCodecs == null)
            Log.d(TAG, "No video codecs");
        else
            Log.d(TAG, videoCodecs.size() + " video codecs found");

        if (!currAudUsingCodecs.equals(prevAudUsingCodecs) || !currDtmfUsingCodecs.equals(prevDtmfUsingCodecs)) {
            Log.d(TAG, "rtp parameters changed");

            MediaRTPSessions oldMediaRTPSession = (MediaRTPSessions) session.getMedia();
            if (oldMediaRTPSession != null)
                oldMediaRTPSession.closeAllSessions();

            String uid = getSessionDialogId(session);

            if (currAudUsingCodecs.size() == 0) {
                int activeSessions = getSessions().size();

                Log.d(TAG, "audio is closed (on hold)");

                if (session.isHoldFlag() == false) {
                    session.setHoldFlag(true);
                    callbacks.callHoldChanged(uid, true);
                }

                // Notified here as well because the hold path returns before the notify at the
                // end.
                synchronized (holdUnholdFlag) {
                    holdUnholdFlag.notify();
                }

                return;
            } else {

                try {
                    if (session.isHoldFlag() == true) {
                        session.setHoldFlag(false);
                        callbacks.callHoldChanged(uid, false);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "hold->hormal error", e);
                }
            }

            // A session without media gets a new audio RTP session, plus a video one when video
            // codecs were negotiated; existing media is reinitialized instead.
            if (oldMediaRTPSession == null) {

                oldMediaRTPSession = new MediaRTPSessions();
                AudioRTPSession audioRTPSession = new AudioRTPSession();
                oldMediaRTPSession.addRTPSession(audioRTPSession);
                if (videoCodecs != null && videoCodecs.size() > 0) {
                    Log.d(TAG, "Adding video rtp session");
                    oldMediaRTPSession.addRTPSession(new VideoRTPSession());
                } else {
                    Log.d(TAG, "Not adding video rtp session");
                }

            } else {
                Log.d(TAG, "reinit rtp sessions");
                oldMediaRTPSession.reinitSessions();
            }

            session.setMedia(oldMediaRTPSession);

            for (RTPSession tmpRTPSession : oldMediaRTPSession.getRTPSessionsList()) {
                int code = 0;
                int dtmfCode = 0;

                UsingCodec codec = null;
                UsingCodec dtmfCodec = null;

                if (tmpRTPSession.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                    AudioRTPSession tmpSession = (AudioRTPSession) tmpRTPSession;
                    // code and dtmfCode stay 0, so the first entry of each negotiated list is
                    // used; DTMF is null when none was negotiated.
                    codec = currAudUsingCodecs.get(code);
                    dtmfCodec = (currDtmfUsingCodecs.size() == 0) ? null : currDtmfUsingCodecs.get(dtmfCode);
                    if (isInitialInvite){
                        tmpSession.setAudioInCall();
                    }
                } else if (tmpRTPSession.rtpSessionType == RTPSession.RTPSessionType.VIDEO) {
                    if (videoCodecs.size() > 0) {
                        Log.d(TAG, "video codec detected");
                        codec = videoCodecs.get(code);
                    } else
                        continue;
                } else {
                    continue;
                }
                try {
                    // start the rtp session
                    tmpRTPSession.start(codec, dtmfCodec, RTPSession.DuplexMode.BOTH, false);

                    SessionCallInfo sci = SIPAdapter.getSessionCallInfo(session);
                    // For a conference call, the audio of every session is added to the
                    // conference; the loop stops at the first session without media.
                    if (sci.isInConference()) {
                        List<String> sessions = SIPAdapter.getSessions();
                        for (String ses_name : sessions) {
                            Session s = SIPAdapter.getSession(ses_name);
                            MediaRTPSessions sessinons = (MediaRTPSessions) s.getMedia();
                            if (sessinons == null)
                                break;
                            List<RTPSession> l = sessinons.getRTPSessionsList();

                            for (RTPSession rs : l) {
                                if (rs.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                                    AudioRTPSession ars = (AudioRTPSession) rs;
                                    ars.addToConference();
                                }
                            }


                        }
                    }

                    String model = android.os.Build.MODEL;
                    if (model.equalsIgnoreCase("GT-I9000") &&
                            UcdcApplication.veType == AudioEngine.VeType.GIPS) {
                        tmpRTPSession.setMute(muteState);
                    }

                } catch (Throwable e) {
                    Log.e(TAG, "start rtp session error", e);

                    // On failure the session loses its media, so the next codec change builds a
                    // fresh set.
                    tmpRTPSession.close();
                    session.setMedia(null);
                }
            }
        } else {
            Log.d(TAG, "audio and dtmf are not changed");
        }

        synchronized (holdUnholdFlag) {
            holdUnholdFlag.notify();
        }
    }

    @Override
    public void incomingPRACK(Session session, SipRequest prack, SipResponse ok) {
        Log.d(TAG, "CALLBACK: incomingPRACK " + session);
    }

    @Override
    /**
     * incoming reinvite
     */
    public void incomingReinvite(Session session, boolean isOnHold) {
        // The flag is logged under the name "isReinvite" though it is the isOnHold argument.
        Log.d(TAG, "CALLBACK: incomingReinvite " + session + " isReinvite: " + isOnHold);

    }

    @Override
    /**
     * incoming session
     */
    public void incomingSession(Session session, Session oldSession) {

        // The caller is the From address, lowercased with the first "sip:" removed. Every
        // exception is caught and logged, so a failure leaves the session in whatever state it
        // reached.
        try {
            From tFrom = session.getInitialRequest().getFrom();
            String user = tFrom.getNameAddress().getAddress().toString();
            user = user.toLowerCase().replaceFirst("sip:", "");

            Log.d(TAG, "incoming session user=" + user);

            // When an old session is given that is not itself an unanswered incoming call, it is
            // hung up and the new session is answered at once, skipping ringing, with the caller
            // also used as display name.
            if (oldSession != null && !isIncomingCall1(oldSession)) {
                hangupCall(oldSession);
                SessionCallInfo sci = new SessionCallInfo(session.getDialog().getDialogId().getCallId());
                sci.setUserId(user);
                sci.setDisplayName(user);
                sci.setCallState(SessionCallInfo.CallState.INCOMING_RING);
                session.setProperty("SESSION_KEY", sci);

                session.setUserData(user);
                accept(session);

                return;
            }

            String displayName = null;

            if (tFrom.getNameAddress() != null) {
                displayName = tFrom.getNameAddress().getDisplayName();
            }

            SessionCallInfo sci = new SessionCallInfo(session.getDialog().getDialogId().getCallId());
            sci.setUserId(user);
            sci.setDisplayName(displayName);
            sci.setCallState(SessionCallInfo.CallState.INCOMING_RING);
            session.setProperty("SESSION_KEY", sci);

            int activeSessions = getSessions().size();

            // Rejected with 486 when more than two sessions exist or another call is still
            // unanswered.
            if (activeSessions > 2) {
                Log.i(TAG, "reached the limit of sessions");
                session.reject(486);
            } else if (MiniphoneUtils.hasOtherNotAnsweredSession(session)) {
                Log.i(TAG, "exist other not answered incoming or outgoing call");
                session.reject(486);
            } else if (IncomingCallActivity.clickToCallConversation == true) {
                Log.i(TAG, "incoming call during a click to call that is waiting to be approved");
                return;

            } else {

                // User data is set before the cellular-call check, so a rejected session still
                // carries the caller.
                session.setUserData(user);

                if (isInGSMCall() == true) {
                    Log.i(TAG, "incoming call during GSM call");
                    session.reject(486);
                } else {

                    if (UcdcApplication.veType == AudioEngine.VeType.AC || !isSamsungGalaxyS())
                        useSpeaker(false, false);

                    session.ringing();

                    // The first call rings; a call arriving while another exists only beeps.
                    if (!isTheSecondCall()) {
                        Log.d(TAG, "start the first incoming call ringing...");
                        RingManager.startIncomingCallRinging(true);
                    } else {
                        Log.d(TAG, "it's the second incoming call ringing..");
                        RingManager.startIncomingCallBeeping();
                    }

                    LockManager.acquireActiveCallLock();
                    // Same Wi-Fi rule as call: the state is saved only for the first call.
                    if (AndroidAdapter.isNetwork3G()) {
                        if (!isTheSecondCall())
                            wasWifiEnabled = AndroidAdapter.isWifiEnabled();
                        AndroidAdapter.enableWifi(false);
                    }

                    RingManager.stopMusic();

                    Log.d(TAG, "incomingCall from " + user);
                    callbacks.incomingCall(getSessionDialogId(session));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception in incoming Session", e);
        }
    }


    @Override
    /**
     *  account login starts
     */
    public void loginInProgress(Account account) {
        Log.d(TAG, "CALLBACK: loginInProgress " + account);

    }

    @Override
    /**
     * Registration change
     */
    public void loginStateChanged(Account account, int newState, int oldState,
                                  int previousRetry, SipResponse response) {

        // The response status code is recorded for error display before the state is evaluated.
        if (response != null) {
            ErrorManager.setTempMessageSip(response.getStatusCode());
        }

        boolean isLogin = false;

        // state 1 = registered
        if (newState == 1)
            isLogin = true;

        setRegisteredState(isLogin);
        BSNotificationManager.getInstance().addAppNotification();

        Log.d(TAG, "CALLBACK: loginStateChanged " + account + " newState="
                + Account.getStateName(newState) + " prevState=" + Account.getStateName(oldState));

        if (isLogin == true) {
            LockManager.releaseWakeupTimerLock();
        }

        // MWI subscription and the login callback happen only on a real state change; the MWI
        // timeout comes from a string resource parsed as an integer.
        if (oldState != newState) {

            if (Prefs.getClrw().mwiEnale() && isLogin){
                int min = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.voice_mail_timeout));
                try {
                    phone.subscribeMWI(getAccount(), min);
                } catch (SipException e) {
                    Log.d(TAG, "error in subscribeMWI", e);
                }
            }

            /**
             * inform about registration state changed
             */
            callbacks.loginStateChanged(isLogin);
        }

        // Checked on every callback, so a missing call-info subscription is created again on any
        // later report of the registered state.
        if (isLogin == true && hasSubscription() == false)
            subscribe();

    }

    @Override
    /**
     * redirect confirmation,
     */
    public int redirectConfirmation(Session session,
                                    String[] remoteURICandidates) {
        // Always returns 0 for redirect candidates.
        Log.d(TAG, "CALLBACK: redirectConfirmation " + session);
        return 0;
    }


    /**
     * Checks in order for an unanswered SIP call, an active cellular call and missing
     * registration; any one makes the device unreachable for new calls.
     */
    public static boolean canBeCalled() {
        if (MiniphoneUtils.hasOtherNotAnsweredSession(null)) {
            Log.d(TAG, "cannot be called - exist other active SIP call");
            return false;
        }
        if (isInGSMCall()) {
            Log.d(TAG, "cannot be called - exist active GSM call");
            return false;
        }
        if (!isRegistered()) {
            Log.d(TAG, "cannot be called - no SIP registration");
            return false;
        }
        return true;
    }

    @Override
    /**
     * Session terminated
     */
    public void terminated(Session session, int reasonCode, SipMessage response) {
        // Closes and detaches the call's media. When no session remains it releases the call lock,
        // clears the cached DTMF mode, re-enables Wi-Fi on 3G if it was on before, and stops the
        // duration timer. It then resets the speaker, restores music, clears conference flags and
        // reports to the callbacks.
        Log.d(TAG, "CALLBACK: terminated " + session + " reasonCode=" + reasonCode);

        // when session ends, make sure to free network resources

        MediaRTPSessions oldMediaRTPSession = (MediaRTPSessions) session.getMedia();

        if (oldMediaRTPSession != null) {
            oldMediaRTPSession.closeAllSessions();
        }

        SessionCallInfo sci = getSessionCallInfo(session);
        session.setMedia(null);
        String userId = (String) session.getUserData();

        // Ringing, beeping and ringback are stopped only when no click-to-call approval is
        // pending.
        if (IncomingCallActivity.clickToCallConversation == false) {
            Log.i(TAG, "terminated - incoming call during a click to call that is waiting to be approved");
            RingManager.stopOutgoingCallRinging(userId);
            RingManager.stopIncomingCallRinging(isInActiveCall());
            RingManager.stopIncomingCallBeeping();
        }

        if (getSessions().isEmpty()) {
            LockManager.releaseActiveCallLock();
            currentDtmfSendMode = null;

            if (AndroidAdapter.isNetwork3G() && wasWifiEnabled)
                AndroidAdapter.enableWifi(true);

            DurationTimer.cancelTimerDuration();
        } else {
            DurationTimer.removeSession(session);
        }

        Log.d(TAG, "terminatedCall user=" + userId + " reasonCode=" + reasonCode);

        // report terminate status to GUI
        long callDuration = System.currentTimeMillis() - session.getStartTime();
        MiniphoneUtils.CallType callType = MiniphoneUtils.getTerminatedCallType(session);
        // Stays 0 unless the call ended with a bad response (reason 3), when it holds the status
        // of the first final response.
        int code = 0;

        // 3 = terminated with a bad response
        if (reasonCode == 3) {
            // Any failure here, such as a missing dialog, a transaction that is not a client
            // INVITE, or an empty response array, is caught and leaves the code at 0.
            try {
                // extract reason header
                Dialog d = session.getDialog();
                ClientInviteTransaction cit = (ClientInviteTransaction) d.getInitialTransaction();
                SipResponse res[] = cit.getFinalResponses();
                SipResponse lastResponse = res[0];
                String phrase = lastResponse.getReasonPhrase();
                code = lastResponse.getStatusCode();
                Log.d(TAG, "terminated with statusCode=" + code + "phrase=\"" + phrase + "\"");

            } catch (Throwable e) {
                Log.e(TAG, "cannot get server transaction status code", e);
            }
        }

        // Turns the speaker off without the engine and model test used in call.
        useSpeaker(false, false);
        RingManager.restoreMusic();
        // Clears the conference flag on every remaining session, so ending one leg ends conference
        // mode for the others.
        removeConference();

        callbacks.callTerminated(sci, session, reasonCode, code, callType, callDuration);
    }

    /**
     * Returns the first active, unheld session, or null when all are held or none exist.
     */
    public synchronized static Session getActiveSession() {
        List<Session> sessions = phone.getSessions();

        for (Session session : sessions) {

            if (session.isActive() && session.isHoldFlag() == false)
                return session;
        }

        return null;
    }

    /**
     * Reinitialize the phone: update the network configuration (local host, dns servers)
     * and register again if an account is set.
     * If an error occures, log : "reinit phone error".
     */
    public synchronized static void reinitPhone() {
        // Every Throwable is caught and logged. With no network the listen point and recorded host
        // are cleared (so isNetInitialized turns false), the state becomes unregistered and the
        // subscription closes. Otherwise the phone and codecs are set up once, the network is
        // rebound, and login runs when an account exists and SIP is enabled.
        try {
            // get network connection settings
            AndroidAdapter.updateNetConfig();

            if (!AndroidAdapter.isNetworkAvailable()) {
                Log.d(TAG, "no network");

                setNet(null, 0, null, null);

                // and set state to not registered
                setRegisteredState(false);
                closeSubscription();

                return;
            }

            // if not initialized, initPhone
            if (!isPhoneInitialized()){
                Log.d(TAG, "SIPAdapter init phone...");
                initPhone();
                setCodecs();

            }

            // if account OK, register again
            NetConfig nc = AndroidAdapter.getNetConfig();

            boolean isChanged = setNet(nc.getLocalIP(), 0, nc.getDNS1(), nc.getDNS2());

            if (!isChanged)
                Log.w(TAG, "Network did not changed!");
            else if (isAccountSet()) {
                if (Prefs.isSipEnabled()) {
                    Log.d(TAG, "Calling SIPAdapter login");
                    login();

                }
            } else {
                Log.e(TAG, "Account is not set!!!");
            }
        }catch(Throwable e) {
            Log.e(TAG, "reinit phone error", e);
        }
    }

    /**
     * Server-transaction callbacks for NOTIFY handling only log.
     */
    @Override
    public void incomingCancel(ServerTransaction st, SipMessage cancelRequest, TransportInfo transportInfo) {
        Log.d(TAG, "incoming CANCEL (to NOTIFY) - ignored");
    }

    @Override
    public void transportError(ServerTransaction st, Throwable e) {
        Log.e(TAG, "NOTIFY response transport error");
    }

    /**
     * In a conference every session is muted or unmuted; otherwise only the active one. muteState
     * is stored even when no session was found.
     */
    public static void setMute(boolean mute) {
        if (isInConference()) {
            List<Session> sessions = phone.getSessions();

            for (Session s : sessions)
                setMute(s, mute);

        } else
            setMute(getActiveSession(), mute);

        muteState = mute;
    }

    /**
     * Applies the mute flag to every RTP session of the call, audio and video alike.
     */
    public static void setMute(Session s, boolean mute) {
        if (s == null) {
            Log.d(TAG, "Did not find session to mute");
            return;
        }

        MediaRTPSessions sessions = (MediaRTPSessions) s.getMedia();

        for (RTPSession srtp : sessions.getRTPSessionsList()) {
            srtp.setMute(mute);
        }
    }

    /**
     * Change hold state for a session
     *
     * @param hold
     * @param uid
     */
    public static void setHold(boolean hold, final String uid, final ReinviteDoneCallback reinviteDoneCallback) {
        // In a conference the uid is ignored and every session is held or resumed, each with the
        // same callback.
        if (isInConference()) {
            List<Session> sessions = phone.getSessions();

            for (Session s : sessions)
                hold(s, hold, reinviteDoneCallback);

            return;
        }

        Session session = getSession(uid);
        hold(session, hold, reinviteDoneCallback);
    }

    /**
     * iMakeTheHold is recorded before the attempt, even if holding then fails. Holding closes and
     * detaches local media before the stack hold; resuming leaves media to changedRTP, which
     * rebuilds it once audio is negotiated again. Returns false for a null session or an error.
     */
    public static boolean hold(Session s, boolean hold, final ReinviteDoneCallback reinviteDoneCallback) {
        if (s == null) {
            Log.d(TAG, "cannot get session with the uid !");
            return false;
        }

        SessionCallInfo sci = getSessionCallInfo(s);
        sci.setiMakeTheHold(hold);
        try {
            if (hold) {
                MediaRTPSessions oldMediaRTPSession = (MediaRTPSessions) s.getMedia();
                if (oldMediaRTPSession != null)
                    oldMediaRTPSession.closeAllSessions();

                s.setMedia(null);
            }
            s.hold(hold, reinviteDoneCallback);
        } catch (Throwable e) {
            Log.e(TAG, "hold error", e);
            return false;
        }
        return true;
    }

    /**
     * Id-based shortcut without a completion callback.
     */
    public static boolean hold(String uid, boolean hold) {
        Log.d(TAG, "hold dialogId=" + uid + (hold ? " ON" : " OFF"));
        return hold(getSession(uid), hold, null);
    }


    /**
     * Maps reason codes 1 to 7 to names. Example: 5 gives "TERMINATED_OUR_HANGUP"; 9 gives
     * "UNKNOWN_TERMINATED_CODE: 9".
     */
    public static String terminationReasonFromCode(int code) {
        String name;

        switch (code) {
            case 3:
                name = "TERMINATED_BAD_RESPONSE";
                break;

            case 7:
                name = "TERMINATED_NO_COMMON_CODECS";
                break;

            case 2:
                name = "TERMINATED_NO_FINAL_RESPONSE";
                break;

            case 1:
                name = "TERMINATED_NO_RESPONSE";
                break;

            case 4:
                name = "TERMINATED_OTHER_SIDE_HANGUP";
                break;

            case 5:
                name = "TERMINATED_OUR_HANGUP";
                break;

            case 6:
                name = "TERMINATED_OUR_REJECT";
                break;

            default:
                name = "UNKNOWN_TERMINATED_CODE: " + code;
                break;

        }
        return name;
    }


    /**
     * GT-I9000 and GT-I9100 with the GIPS engine switch routing through AudioManager; all other
     * cases go through the audio engine service. The init flag is passed on but not used.
     */
    public static void useSpeaker(boolean mode, boolean init) {
        String model = android.os.Build.MODEL;
        if ((model.equalsIgnoreCase("GT-I9000") || model.equalsIgnoreCase("GT-I9100")) && UcdcApplication.veType == AudioEngine.VeType.GIPS) {
            setUseSpeakerEx(mode, init);
        } else
            try {
                IAudioEngineService service = AudioEngineConnection.getService();
                if (service != null) {
                    service.setLoudspeaker(mode);
                } else {
                    Log.w(TAG, "The Audio Engine Service is unavailable (crashed?)");
                }
            } catch (Exception e) {
                Log.e(TAG, "Could not set use speaker to " + mode, e);
            }
    }

    /**
     * Also forces the ringer mode to normal whenever routing is changed this way.
     */
    private static void setUseSpeakerEx(boolean mode, boolean init) {
        try {
            Log.d(TAG, "setLoudspeaker " + mode);
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(
                    Context.AUDIO_SERVICE);

            audioManager.setSpeakerphoneOn(mode);
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

        } catch (Exception ex) {
            Log.e(TAG, "Could not perform setUseSpeakerEx", ex);
        }
    }

    /**
     * reInvite has failed
     */
    @Override
    public void reinviteFail(Session session, boolean isReinvite, int reason, SipResponse response) {

    }

    /**
     * Sets the same volume on every audio RTP session of the call.
     */
    public static void setVolume(String uid, int value) {
        Session session = getSession(uid);
        MediaRTPSessions sessions = (MediaRTPSessions) session.getMedia();
        for (RTPSession s : sessions.getRTPSessionsList()) {
            if (s instanceof AudioRTPSession) {
                AudioRTPSession audioSession = (AudioRTPSession) s;
                audioSession.setVolume(value);
            }
        }
    }

    /**
     * User data is the dialed URI for outgoing calls, the normalized From user for incoming calls
     * and the cleaned name for transfer calls.
     */
    public static String getUserId(String uid) {
        Session session = getSession(uid);
        if (session == null) return null;
        String user = (String) session.getUserData();
        return user;
    }

    /**
     * Uses only the dialog's Call-ID, without the initial-request fallback of getSessionDialogId.
     */
    public static String getActiveSessionID() {
        Session session = SIPAdapter.getActiveSession();
        if (session == null) return null;
        if (session.getDialog() == null) return null;
        if (session.getDialog().getDialogId() == null) return null;
        return session.getDialog().getDialogId().getCallId();
    }

    public static List<SessionCallInfo> getSessionCallInfoList() {
        return getSessionCallInfoListExcept(null);
    }

    /**
     * Only active, held, not terminated sessions are listed, so getSessionCallInfoList returns
     * held calls only; the excluded entry is matched by dialog id.
     */
    public static List<SessionCallInfo> getSessionCallInfoListExcept(SessionCallInfo except) {
        List<SessionCallInfo> sessionCallInfoList = new ArrayList<SessionCallInfo>();
        Log.d(TAG, "getting all sessions");

        List<Session> sessionsList = phone.getSessions();
        for (Session s : sessionsList) {

            // add only hold sessions
            if (s.isHoldFlag() && s.isActive()) {
                Log.d(TAG, "Adding hold session");
            } else {
                Log.d(TAG, "Not adding active session");
                continue;
            }

            DialogState dialogState = s.getState();
            if (dialogState == DialogState.TERMINATED) {
                continue;
            }

            SessionCallInfo sci = (SessionCallInfo) s.getProperty("SESSION_KEY");

            if (except != null)
                if (except.getDialogId().equals(sci.getDialogId()))
                    continue;

            sessionCallInfoList.add(sci);
        }

        return sessionCallInfoList;
    }

    /**
     * Get @SessionCallInfo for a session
     *
     * @param uid
     * @return
     */
    public static SessionCallInfo getSessionCallInfo(String uid) {

        Session s = getSession(uid);
        return getSessionCallInfo(s);
    }

    /**
     * Returns the SessionCallInfo stored under "SESSION_KEY", or null for a null session.
     */
    private static SessionCallInfo getSessionCallInfo(Session s) {
        if (s == null) return null;

        SessionCallInfo sci = (SessionCallInfo) s.getProperty("SESSION_KEY");

        return sci;
    }

    /**
     * Returns the first session still in INCOMING_RING, in the phone's order.
     */
    public static String getIncomingSessionId() {
        List<String> l = getSessions();

        for (String s : l) {
            SessionCallInfo ssci = getSessionCallInfo(s);
            if (ssci.getCallState() == SessionCallInfo.CallState.INCOMING_RING) {
                return s;
            }
        }

        return null;
    }

    /**
     * Returns the first session still in OUTGOING_RING, in the phone's order.
     */
    public static String getOutgoingSessionId() {
        List<String> l = getSessions();

        for (String s : l) {
            SessionCallInfo ssci = getSessionCallInfo(s);
            if (ssci.getCallState() == SessionCallInfo.CallState.OUTGOING_RING) {
                return s;
            }
        }

        return null;
    }

    /**
     * The limit of two sessions also gates outgoing calls in call.
     */
    public static boolean isReached2Sessions() {
        final int DEFAULT_LIMIT_OF_SIP_SESSIONS = 2;
        int activeSessions = getSessions().size();
        return activeSessions >= DEFAULT_LIMIT_OF_SIP_SESSIONS;
    }

    /**
     * Flags every session as in conference and resumes held ones; when changedRTP then starts
     * audio for a flagged session, it adds all sessions' audio to the conference.
     */
    public static void mergeSessions() {
        List<Session> sessions = phone.getSessions();

        for (Session s : sessions) {
            SessionCallInfo sci = getSessionCallInfo(s);
            sci.setInConference(true);
            if (s.isHoldFlag()) {
                Log.d(TAG, "session is OnHold");
                hold(s, false, null);
            }
        }
    }

    /**
     * Clears the conference flag and removes audio from the conference for each session, stopping
     * at the first session without media. Only the first session is then held or resumed: mode
     * true resumes it, false holds it.
     */
    public static void splitSessions(boolean mode) {
        List<Session> sessions = phone.getSessions();

        boolean doHold = true;

        for (Session s : sessions) {
            SessionCallInfo sci = getSessionCallInfo(s);
            sci.setInConference(false);

            MediaRTPSessions rtpSessions = (MediaRTPSessions) s.getMedia();
            if (rtpSessions == null)
                break;
            List<RTPSession> l = rtpSessions.getRTPSessionsList();

            for (RTPSession rs : l) {
                if (rs.rtpSessionType == RTPSession.RTPSessionType.AUDIO) {
                    AudioRTPSession ars = (AudioRTPSession) rs;
                    ars.removeFromConference();
                }
            }

            if (doHold) {
                hold(s, !mode, null);
                doHold = false;
            }
        }
    }

    /**
     * True as soon as any session's call info is flagged as in a conference.
     */
    public static boolean isInConference() {

        List<Session> sessions = phone.getSessions();

        for (Session s : sessions) {
            SessionCallInfo sci = getSessionCallInfo(s);
            if (sci != null && sci.isInConference()) {
                return true;
            }
        }
        return false;
    }


    private static void removeConference() {
        List<Session> sessions = phone.getSessions();

        for (Session s : sessions) {
            SessionCallInfo sci = getSessionCallInfo(s);
            if (sci != null) {
                sci.setInConference(false);
            }
        }
    }

    /**
     * Holds the call first and transfers only in the re-INVITE completion callback, and only if
     * the hold took effect. The parameter named phone hides the field, hence the qualified
     * SIPAdapter.phone.
     */
    public static void blindTransfer(final String activeSession, final String phoneNumber) {

        setHold(true, activeSession, new ReinviteDoneCallback() {
                    @Override
                    public void reinviteDone(Session phone) {

                        if (!phone.isHoldFlag()) {
                            return;
                        }

                        try {
                            SIPAdapter.phone.blindTransfer(getSession(activeSession), phoneNumber);
                        } catch (SipException e) {
                            Log.d(TAG, "blindTransfer error", e);
                        }
                    }
                }
        );
    }

    /**
     * Transfers only when this side placed the active call, returning false in that case;
     * otherwise it returns true without transferring.
     */
    public static boolean attendedTransfer(String activeSessionId, String onHoldSession) {
        Session hs = getSession(onHoldSession);
        Session as = getSession(activeSessionId);
        SessionCallInfo sci = getSessionCallInfo(as);
        if (sci.isiMakeTheCall()) {
            try {
                phone.attendedTransfer(hs, as);
            } catch (SipException e) {
                Log.d(TAG, "attendedTransfer error", e);
            }
            return false;
        }

        return true;
    }

    /**
     * True while any session's call state is TRANSFER.
     */
    public static boolean isInTransferCallState() {
        List<Session> sessions = phone.getSessions();

        for (Session s : sessions) {
            SessionCallInfo sci = getSessionCallInfo(s);
            if (sci != null && sci.getCallState() == SessionCallInfo.CallState.TRANSFER) {
                return true;
            }
        }

        return false;
    }

    /**
     * An unknown id falls back to the only session when exactly one exists; otherwise it returns
     * false.
     */
    public static boolean isIMakeSessionOnHold(String callId) {
        Session session = getSession(callId);
        if (session == null) {
            List<Session> sessions = phone.getSessions();
            if (sessions.size() != 1)
                return false;

            session = sessions.get(0);
        }
        SessionCallInfo sci = getSessionCallInfo(session);
        return sci.isiMakeTheHold();


    }

}

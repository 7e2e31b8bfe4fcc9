/*
 * Handles the outgoing-call broadcast and decides whether the native call goes ahead or is
 * cancelled and handed to CallIntersaptionActivity. Interception applies when either the
 * use_out_call_receiver resource or the stored interception flag asks for it and the active
 * network passes checkNetworkParams. One call can then be let through with the next-call-to-GSM
 * flag. After that the app's working state, SIP registration, an active SIP call and the number
 * length decide the outcome. Setting the result data to null stops the native call, and the intent
 * extras tell the activity which case occurred.
 */
package com.oblezo.android.ucdc.app.policies;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.calls.CallIntersaptionActivity;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

public class OutCallReceiver extends BroadcastReceiver {
    final static String TAG = "OutCallReceiver";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (Prefs.getClrw() == null) {
            Log.d(TAG, "CLRW null");
            return;
        }
        final boolean cmsCallInterception = Prefs.getClrw().getInterceptionFlag();
        Log.d(TAG, "cmsCallInterception = " + cmsCallInterception);
        String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

        final String catchOutCall = context.getString(R.string.use_out_call_receiver);
        boolean configCallInterception = "1".equals(catchOutCall);

        // neither the configuration nor the CMS asks for interception
        if (!configCallInterception && !cmsCallInterception) {
            Log.d(TAG, "outgoing call: " + phoneNumber + " (DID NOT CATCH)");
            return;
        }

        // only intercept on the configured network
        if (!checkNetworkParams(context)) {
            Log.d(TAG, "outgoing call: " + phoneNumber + " (DID NOT CATCH :network params)");
            return;
        }

        // The flag is consumed, so it lets exactly one call go to the native dialer and later
        // calls are intercepted again.
        boolean nextCallToGSM = Prefs.getSPNextCallToGsm();
        if (nextCallToGSM) {
            Prefs.setSPNextCallToGsm(false);
            return;
        }

        final Intent i = new Intent(context, CallIntersaptionActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("PHONE_NUMBER", phoneNumber);

        // the application has been disabled
        if (!UcdcApplication.isApplicationWorking) {
            Log.d(TAG, "outgoing call: outgoing call is disabled");
            if (configCallInterception) {
                setResultData(null);
                i.putExtra("CLOSE_APP", true);
                context.startActivity(i);
            }
            return;
        }

        // Without SIP registration the activity opens with UNREGISTER, and the result data is left
        // as it is.
        if (!SIPAdapter.isRegistered()) {
            Log.d(TAG, "outgoing call: " + phoneNumber + " (NO PROXY REGISTRATION)");
            i.putExtra("POP_UP", true);
            i.putExtra("UNREGISTER", true);
            context.startActivity(i);
            return;
        }

        // already in a SIP call
        if (SIPAdapter.isInActiveCall()) {
            setResultData(null);
            Log.d(TAG, "outgoing call: " + phoneNumber + " (DURING A CALL)");
            return;
        }

        if (phoneNumber.length() < 2) {
            setResultData(null);
            Log.d(TAG, "outgoing call: " + phoneNumber + " (NO PHONE NUMBER)");
            return;
        }

        Log.d(TAG, "outgoing call: " + phoneNumber + " (CATCH!)");
        String askUserToChooseVoipOrGsm = context.getString(R.string.ask_user_to_choose_voip_or_gsm);
        // Both branches cancel the native call and open the activity; only the POP_UP extra
        // differs, so the resource decides whether the user is asked to choose VoIP or GSM.
        if ("1".equals(askUserToChooseVoipOrGsm)) {
            setResultData(null);
            i.putExtra("POP_UP", true);
            context.startActivity(i);
        } else {
            setResultData(null);
            i.putExtra("POP_UP", false);
            context.startActivity(i);
        }


    }

    /**
     * The resource value is compared with the ConnectivityManager type constants, TYPE_MOBILE 0
     * and TYPE_WIFI 1, and 2 accepts either. A passing network still needs the Wi-Fi SSID to start
     * with the configured prefix, compared case-insensitively. With no active connection it
     * returns false.
     */
    private boolean checkNetworkParams(final Context context) {
        // check connection case
        String enabledNetworkForCatchingNativeCalls = context.getString(R.string.enabled_network_for_catching_native_calls);
        int enabledNetworkForCatchingNativeCallsValue = Integer.parseInt(enabledNetworkForCatchingNativeCalls);
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            if ((cm.getActiveNetworkInfo().getType() == enabledNetworkForCatchingNativeCallsValue)
                    || enabledNetworkForCatchingNativeCallsValue == 2/*wifi or mobile*/) {
                String ssid = NetworkUtils.getWifiSsid(context);
                String enabledNetworkSSIDPrefix = context.getString(R.string.enabled_network_ssid_prefix);
                if (ssid.toLowerCase().startsWith(enabledNetworkSSIDPrefix.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }

}

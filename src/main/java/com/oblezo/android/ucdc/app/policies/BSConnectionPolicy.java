/*
 * Decides whether the app may use the current data connection. When the use_connection_policy
 * resource is not "1", it always returns true. Otherwise it compares the active connection type
 * with the stored connection policy, or with the application default when Prefs.getClrw() is null.
 * Mobile data is allowed unless the policy is WIFI_ONLY. Wi-Fi is allowed only under WIFI_ONLY or
 * USER_CONTROLLED, and no connection or any other type gives false.
 */
package com.oblezo.android.ucdc.app.policies;

import android.content.Context;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class BSConnectionPolicy {
    public static boolean isConnectionValid() {
        boolean ok = false;

        if (!AndroidAdapter.getContext().getString(R.string.use_connection_policy).equals("1"))
            return true;

        // check for an active network connection
        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            DistributionEnums.ConnectionPolicy cp;
            if (Prefs.getClrw() != null) {
                cp = Prefs.getClrw().getConnectionPolicy();
            } else {
                cp = UcdcApplication.getConnectionPolicyDefault();
            }

            switch (cm.getActiveNetworkInfo().getType()) {
                case ConnectivityManager.TYPE_MOBILE: // MOBILE
                    if (cp != DistributionEnums.ConnectionPolicy.WIFI_ONLY)
                        ok = true;
                    break;

                case ConnectivityManager.TYPE_WIFI: // WIFI
                    if (cp == DistributionEnums.ConnectionPolicy.WIFI_ONLY || cp == DistributionEnums.ConnectionPolicy.USER_CONTROLLED)
                        ok = true;
                    break;

                default:
                    ok = false;
                    break;
            }

        }
        return ok;
    }
}

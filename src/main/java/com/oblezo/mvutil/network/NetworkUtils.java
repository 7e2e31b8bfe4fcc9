/*
 * Android helpers for local addresses, system properties, carrier and Wi-Fi names, and connection
 * state, mostly read through the ConnectivityManager, TelephonyManager and WifiManager system
 * services of the given Context. The Wi-Fi lock is the only shared state. acquireWifiLock creates
 * it lazily and takes it at most once, and releaseWifiLock releases it and drops it, so the next
 * acquire creates a fresh lock.
 */
package com.oblezo.mvutil.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Enumeration;

/*
 * Utility functions for networking
 */
public abstract class NetworkUtils {
    private static final String TAG = "MVNetworkUtils";
    /**
     * getNetworkType returns NO_CONNECTION both when nothing is connected and for connected types
     * other than mobile or Wi-Fi.
     */
    public enum ConnectionState {WIFI_NETWORK, MOBILE_NETWORK, NO_CONNECTION};

    /**
     * Shared lock guarded by the class monitor through the two synchronized lock methods; null
     * until first acquired and again after release.
     */
    private static WifiManager.WifiLock wifilock = null;

    /**
     * Method to convert an integer to an InetAddress class instance.
     *
     * @param addr The IPV4 address as an integer, with the first octet in the least significant byte
     * @return a equivalent InetAddress instance
     */
    public static InetAddress intToIP(int addr) {
        // Zero is treated as "no address" and returns null.
        if (addr == 0)
            return null;

        byte[] addrar = new byte[4];
        // Example: 0x0100A8C0 gives bytes C0 A8 00 01, that is 192.168.0.1.
        addrar[3] = (byte) (addr >> 24);
        addrar[2] = (byte) (addr >> 16);
        addrar[1] = (byte) (addr >> 8);
        addrar[0] = (byte) addr;
        InetAddress ia = null;
        try {
            ia = InetAddress.getByAddress(addrar);
        } catch (UnknownHostException e) {
        }
        return ia;
    }

    /**
     * Get the local IP address
     *
     * @return The local IP address
     */
    public static InetAddress getLocalIPAddress() {
        // Returns the first address that is neither IPv6 nor loopback, in interface enumeration
        // order; failures are logged and give null.
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!(inetAddress instanceof Inet6Address) && !inetAddress.isLoopbackAddress()) {
                        return inetAddress;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString());
        }
        return null;
    }

    /**
     * Calls the static SystemProperties.get(String) through reflection; the receiver argument is
     * ignored for a static method, and every reflection failure reaches the caller.
     */
    public static String getSystemProp(String name) throws ClassNotFoundException, NoSuchMethodException,
            IllegalArgumentException, IllegalAccessException, InvocationTargetException {

        Class<?> spClass = Class.forName("android.os.SystemProperties");
        Method method = spClass.getMethod("get", new Class[] {String.class});
        Object[] params = new Object[1];
        params[0] = name;
        String ret = (String) method.invoke(spClass, params);
        return ret;
    }

    /**
     * Runs the getprop command and returns only its first output line, or null if it printed
     * nothing. The reader is closed and the process destroyed even when reading fails, and the
     * IOException is rethrown.
     */
    public static String getSystemProp2(String name) throws IOException {
        BufferedReader br = null;
        String ret = null;
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("getprop " + name);
            br = new BufferedReader(new InputStreamReader(p.getInputStream()), 8192);
            ret = br.readLine();
        } catch (final IOException e) {
            throw e;
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (final Throwable t) {
                }
            }
            if (p != null) {
                p.destroy();
            }
        }
        return ret;
    }

    /* Helper functions */

    public static String getNetworkOperator(Context context) {
        // Both operator getters return an empty string, not null, when the service or the value is
        // missing.
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = "";
        if (tm != null) {
            operator = tm.getNetworkOperator();
            if (operator == null)
                operator = "";
        }

        return operator;
    }

    public static String getNetworkOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = "";
        if (tm != null) {
            operator = tm.getNetworkOperatorName();
            if (operator == null)
                operator = "";
        }

        return operator;
    }

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network and it reports connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static synchronized void acquireWifiLock(Context context) {
        if (NetworkUtils.wifilock == null) {
            NetworkUtils.wifilock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock("wifilock");
        }
        // Acquires only when not already held, so repeated calls leave the lock taken once and a
        // single release frees it.
        if (!NetworkUtils.wifilock.isHeld()) {
            Log.d(TAG, "acquiring Wifi lock");
            NetworkUtils.wifilock.acquire();
        }
    }

    public static synchronized void releaseWifiLock() {
        if ((NetworkUtils.wifilock != null) && (NetworkUtils.wifilock.isHeld())) {
            Log.d(TAG, "Releasing Wifi lock");
            NetworkUtils.wifilock.release();
            NetworkUtils.wifilock = null;
        }
    }

    public static String getWifiSsid(Context context) {
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMan.getConnectionInfo();

        String name = "";
        // A network id of -1 means no Wi-Fi network is joined, so the name stays empty.
        if (wifiInfo.getNetworkId() != -1) {
            name = wifiInfo.getSSID();
        }
        return name;
    }

    public static String returnNetworkName(Context context) {
        return returnNetworkName(context, true);
    }
    public static String returnNetworkName(Context context, boolean limitLength) {
        String networkName = "";
        // Stays -1 with no active network, which matches neither branch and leaves the name empty.
        int activeNetwork = -1;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null) {
            activeNetwork = cm.getActiveNetworkInfo().getType();
        }
        if (activeNetwork == ConnectivityManager.TYPE_WIFI) {
            networkName = NetworkUtils.getWifiSsid(context);
        } else if (activeNetwork == ConnectivityManager.TYPE_MOBILE) {
            networkName = NetworkUtils.getNetworkOperatorName(context);
        }
        if (limitLength) {
            // Passes 10 as the length limit; used by default through the one-argument overload.
            networkName = GUIUtils.fixStringFormat(networkName, 10);
        }
        return networkName;
    }

    /**
     * Uses availability rather than connection: true if either Wi-Fi or mobile is reported
     * available, even when neither is connected.
     */
    public static boolean isNetworkWorking(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (networkInfo != null && networkInfo.isAvailable()) || (mobileInfo != null && mobileInfo.isAvailable());
    }

    public static ConnectionState getNetworkType(ConnectivityManager connectivityManager) {
        if ((connectivityManager.getActiveNetworkInfo() != null) && (connectivityManager.getActiveNetworkInfo().isConnected())) {
            switch (connectivityManager.getActiveNetworkInfo().getType()) {
                case ConnectivityManager.TYPE_MOBILE :
                    return ConnectionState.MOBILE_NETWORK;
                case ConnectivityManager.TYPE_WIFI :
                    return ConnectionState.WIFI_NETWORK;
                default : return ConnectionState.NO_CONNECTION;
            }
        }
        return ConnectionState.NO_CONNECTION;
    }
}

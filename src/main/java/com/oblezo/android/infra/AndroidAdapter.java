package com.oblezo.android.infra;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

/**
 * The application context and the current network snapshot, for code that has no context of its
 * own. init() runs first in Application.onCreate.
 */
public class AndroidAdapter {
	private static final String TAG = "MVAndroidAdapter";

	private static Context context = null;
	private static boolean useIntentService = false;
	private static volatile NetConfig netConfig = new NetConfig();

	public static void init(Context appContext, boolean intentService) {
		context = appContext;
		useIntentService = intentService;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * Reads the network settings again; true when they differ from the last ones.
	 */
	public static synchronized boolean updateNetConfig() {
		NetConfig old = netConfig;
		netConfig = NetConfig.get(context);
		boolean changed = !old.equals(netConfig);
		Log.d(TAG, "net config " + netConfig + (changed ? " (changed)" : ""));
		return changed;
	}

	/**
	 * The last snapshot taken by updateNetConfig; "no network" before the first one.
	 */
	public static NetConfig getNetConfig() {
		return netConfig;
	}

	public static boolean isNetworkAvailable() {
		return netConfig.getType() != NetConfig.Type.NONE;
	}

	public static boolean isNetwork3G() {
		return netConfig.getType() == NetConfig.Type.MOBILE;
	}

	public static boolean isWifiEnabled() {
		return getWifiManager().isWifiEnabled();
	}

	public static void enableWifi(boolean enable) {
		getWifiManager().setWifiEnabled(enable);
	}

	public static void releaseWifiLock() {
		NetworkUtils.releaseWifiLock();
	}

	private static WifiManager getWifiManager() {
		return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
}

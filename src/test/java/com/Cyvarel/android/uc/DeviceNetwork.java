package com.Cyvarel.android.uc;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.lang.ref.WeakReference;

/**
 * The host's device network under Robolectric, for every test and the launcher (registered as
 * shadows in robolectric.properties): Wi-Fi connected, mobile data down, and the Wi-Fi DHCP info
 * names 127.0.0.1 both as the device's address and as its only DNS server. So NetConfig.get sees
 * WIFI ip=127.0.0.1 dns1=127.0.0.1, and DNS queries of the app go to a server on 127.0.0.1:53.
 */
public class DeviceNetwork {
	/** 127.0.0.1 as DhcpInfo holds it: first octet in the least significant byte. */
	public static final int LOOPBACK = 0x0100007f;

	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		public Wifi() {
			DhcpInfo dhcp = new DhcpInfo();
			dhcp.ipAddress = LOOPBACK;
			dhcp.gateway = LOOPBACK;
			dhcp.netmask = 0x000000ff;
			dhcp.dns1 = LOOPBACK;
			setDhcpInfo(dhcp);
		}
	}

	/**
	 * The connectivity state is static in Robolectric and reset after each test; it is set here once
	 * per test (per application), so what a test changes stays when another context makes its own
	 * ConnectivityManager.
	 */
	@Implements(ConnectivityManager.class)
	public static class Connectivity extends ShadowConnectivityManager {
		private static WeakReference<Application> setFor = new WeakReference<Application>(null);

		public Connectivity() {
			Application app = RuntimeEnvironment.getApplication();
			if (setFor.get() == app) {
				return;
			}
			setFor = new WeakReference<Application>(app);
			NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
			setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
			setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
			setActiveNetworkInfo(wifi);
		}
	}
}

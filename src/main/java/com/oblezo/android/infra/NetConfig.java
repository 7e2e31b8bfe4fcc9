/*
 * Captures the active network's type, local IP address and two DNS servers. get checks Wi-Fi first
 * and mobile second, filling the snapshot from DHCP data or system properties. It falls back to a
 * NONE snapshot when no network is connected or a lookup fails. equals compares the type and all
 * three addresses by value.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.network.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetConfig {
	static final String TAG = "MVNetConfig";
	
	/**
	 * Each constant carries a display label available through getName; toString below prints the
	 * constant name instead.
	 */
	public enum Type {
		NONE("None"),
		WIFI("WiFi"),
		MOBILE("3G"),
		WIMAX("WiMax"),
		BLUETOOTH("Bluetooth");
		
		private String name;
		private Type(String name) { this.name = name; }
		public String getName() { return name; }
	}
	
	private final Type type;
	InetAddress localIP = null;
	InetAddress dns1 = null;
	InetAddress dns2 = null;
	
	/**
	 * Snapshot with type NONE and all addresses null, returned for the no-network case and for
	 * each failure path.
	 */
	NetConfig() {
		type = Type.NONE;
	}
	
	NetConfig(Type type, InetAddress localIP, InetAddress dns1, InetAddress dns2) {
		this.type = type;
		this.localIP = localIP;
		this.dns1 = dns1;
		this.dns2 = dns2;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof NetConfig)) {
			return false;
		}
		NetConfig nc = (NetConfig) o;
		if (type != nc.type) {
			return false;
		}
		if (this.localIP != null || nc.localIP != null) {
			if (this.localIP == null || nc.localIP == null) {
				return false;	// null과 not-null에 대한 비교 판단 처리
			}
		} 
		if (this.dns1 != null || nc.dns1 != null) {
			if (this.dns1 == null || nc.dns1 == null) {
				return false;	// null과 not-null에 대한 비교 판단 처리
			}
		}
		if (this.dns2 != null || nc.dns2 != null) {
			if (this.dns2 == null || nc.dns2 == null) {
				return false;	// null과 not-null에 대한 비교 판단 처리
			}
		}
		
		if (this.localIP != null && !this.localIP.equals(nc.localIP)) {
			return false;
		}
		if (this.dns1 != null && !this.dns1.equals(nc.dns1)) {
			return false;
		}
		if (this.dns2 != null && !this.dns2.equals(nc.dns2)) {
			return false;
		}
		
		return true;
	}
	
	public Type getType() {
		return type;
	}
	public InetAddress getLocalIP() {
		return localIP;
	}
	public InetAddress getDNS1() {
		return dns1;
	}
	public InetAddress getDNS2() {
		return dns2;
	}
	
	public String toString() {
		if (type == Type.NONE) {
			return "No network";
		} 
		return type.name() + " ip=" + localIP + " dns1=" + dns1 + " dns2=" + dns2;
	}
	
	public static NetConfig get(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoWiFi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo info3G = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Wi-Fi wins when both are connected; a null NetworkInfo for either type counts as not
        // connected.
        if (infoWiFi != null && infoWiFi.isConnected()) {
        	return getWiFi(ctx);
        } else if (info3G != null && info3G.isConnected()) {
        	return get3G(ctx);
        }
        
        return new NetConfig();
	}
	
	private static NetConfig get4G(Context ctx) {
        return null;
	}
	
	private static NetConfig getWiFi(Context ctx) {
		Log.d(TAG, "WiFi is connected");
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		if (wm == null) {
			Log.e(TAG, "cannot get wifi manager");
			return new NetConfig();
		}
		
		DhcpInfo dhcpInfo = wm.getDhcpInfo();
		Log.d(TAG, "dhcpInfo=" + dhcpInfo);
		if (dhcpInfo == null) {
			Log.e(TAG, "cannot get dhcpInfo");
			return new NetConfig();
		}
		
		// DhcpInfo holds the addresses as ints, which NetworkUtils.intToIP converts.
		InetAddress localIP = NetworkUtils.intToIP(dhcpInfo.ipAddress);
		InetAddress dns1 = NetworkUtils.intToIP(dhcpInfo.dns1);
		InetAddress dns2 = NetworkUtils.intToIP(dhcpInfo.dns2);
		Log.d(TAG, "WiFi " + dhcpInfo);
		return new NetConfig(Type.WIFI, localIP, dns1, dns2);
	}
	
	private static NetConfig get3G(Context ctx) {
    	// Without a local address the result is the NONE snapshot, even if DNS could be read.
    	InetAddress localIP = NetworkUtils.getLocalIPAddress();
    	if (localIP == null) {
    		Log.e(TAG, "cannot get 3G local IP");
			return new NetConfig();
		}
    	
    	InetAddress dns1 = null;
		InetAddress dns2 = null;
		try {
			String sDns1 = NetworkUtils.getSystemProp("net.dns1");
			String sDns2 = NetworkUtils.getSystemProp("net.dns2");
			Log.d(TAG, "getprop net.dns1=" + sDns1 + " net.dns2=" + sDns2);
			// An empty or missing property leaves that server null; a resolve failure is logged,
			// and any server not yet set stays null.
			if (sDns1 != null && sDns1.length() > 0) {
				dns1 = InetAddress.getByName(sDns1);
			}
			if (sDns2 != null && sDns2.length() > 0) {
				dns2 = InetAddress.getByName(sDns2);
			}
		} catch (Exception e) {
			Log.e(TAG, "cannot get system 3G dns", e);
		}
		
		// Fixed fallback addresses are used only when both servers are missing; if one was found,
		// it is kept and the other stays null.
		if (dns1 == null && dns2 == null) {
			try {
				// 예외상황. 특별하게 해줄게 없음. 지금은 기본 opendns 세팅
				Log.w(TAG, "cannot get DNS from system property, so use opendns instead");
				dns1 = InetAddress.getByName("208.67.222.222");
				dns2 = InetAddress.getByName("208.67.220.220");
			} catch (UnknownHostException e) {
				Log.e(TAG, "cannot resolve", e);
				return new NetConfig();
			}
		}

		return new NetConfig(Type.MOBILE, localIP, dns1, dns2);
	}
}

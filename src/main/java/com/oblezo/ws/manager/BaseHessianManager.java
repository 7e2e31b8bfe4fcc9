/*
 * Abstract base that holds the state shared by Hessian-based managers: the Android context, the
 * login method, the override login type, af, the user identifier and the keep-alive interval. The
 * proxy factory is static, so every subclass and instance shares one factory. The version getters
 * pass the context field to DeviceUtils, so a subclass must assign context before calling them.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.device.DeviceUtils;

public abstract class BaseHessianManager {

	/**
	 * Static, so assigning it from any manager replaces the factory that all the others use.
	 */
	protected static HessianProxyFactory proxyFactory;
	protected static final String TAG = "CMS";

	protected int keepAliveSecondsInterval;

	protected Context context;

	protected int loginMethod = 0;

	protected int overrideLoginType = -1;

	protected int af = 0;

	protected String uniqueUserIdentifier = "unknown";

	public int getLoginMethod() {
		return loginMethod;
	}

	public String getUniqueUserIdentifier() {
		return uniqueUserIdentifier;
	}

	public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
		this.uniqueUserIdentifier = uniqueUserIdentifier;
	}

	/**
	 * These constants run from 0 to 3, and af starts at 0, the same value as UUID.
	 */
	public static final int UUID = 0;
	public static final int IMSI = 1;
	public static final int IMEI = 2;
	public static final int OS_IDENTIFIER = 3;
	
	// version part index: 0 = major, 1 = minor, 2 = patch
	protected int getVersionMajor() {
		return DeviceUtils.getVersion(context, 0);
	}

	protected int getVersionMinor() {
		return DeviceUtils.getVersion(context, 1);
	}

	protected int getVersionPatch() {
		return DeviceUtils.getVersion(context, 2);
	}

	public int getKeepAliveSecondsInterval() {
		return keepAliveSecondsInterval;
	}

	/**
	 * Skips null so that toString is never called on it, and logs other objects at debug level
	 * under TAG.
	 */
	protected void printObject(Object obj) {
		if (obj != null) {
			Log.d(TAG, obj.toString());
		}
	}

}

package com.oblezo.mvutil.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.oblezo.mvutil.Log;

import java.util.UUID;

/**
 * Facts about the installed app and the device.
 */
public class DeviceUtils {
	private static final String TAG = "MVDeviceUtils";
	private static final String PREFS = "MVDevice";
	private static final String UUID_KEY = "uuid";

	/**
	 * Logs the app version and the device it runs on, under the caller's tag.
	 */
	public static void banner(Context context, String tag) {
		Log.i(tag, "*** " + context.getPackageName() + " " + getVersionName(context)
				+ " on " + Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE
				+ " (SDK " + Build.VERSION.SDK_INT + ") ***");
	}

	/**
	 * Made on first use and kept for the life of the install.
	 */
	public static synchronized UUID getUuid(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String s = prefs.getString(UUID_KEY, null);
		if (s == null) {
			s = UUID.randomUUID().toString();
			prefs.edit().putString(UUID_KEY, s).commit();
		}
		return UUID.fromString(s);
	}

	/**
	 * The manifest's versionName, "" if it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, "no package info", e);
			return "";
		}
	}

	/**
	 * One number of the "major.minor.patch" versionName (part 0, 1 or 2); 0 when that part is
	 * missing or not a number.
	 */
	public static int getVersion(Context context, int part) {
		String[] parts = getVersionName(context).split("\\.");
		if (part < 0 || part >= parts.length) {
			return 0;
		}
		try {
			return Integer.parseInt(parts[part].trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

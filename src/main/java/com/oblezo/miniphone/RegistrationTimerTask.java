package com.oblezo.miniphone;

import com.oblezo.mvutil.Log;

/**
 * Sends the next REGISTER of a RegistrationClient (refresh or relogin) unless cancelled, or the
 * client was closed or replaced by a newer one.
 */
public class RegistrationTimerTask implements Runnable {
	private static final String TAG = "RegTimerTask";
	private final RegistrationClient client;
	private volatile boolean cancelled;

	public RegistrationTimerTask(RegistrationClient client) {
		this.client = client;
	}

	public void cancel() {
		cancelled = true;
	}

	public void run() {
		if (cancelled || client.isClosed()) {
			return;
		}
		try {
			client.sendRegister(true, false);
		} catch (Throwable e) {
			Log.e(TAG, "cannot send REGISTER", e);
		}
	}
}

package com.oblezo.android.ucdc.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.oblezo.android.ucdc.media.service.AudioEngineService;

/**
 * The host's part of binding AudioEngineService under Robolectric, whose bindService neither
 * creates the service nor hands over its binder: registers the binder of the created service for
 * AudioEngineConnection's intent, then binds the way the app does and runs the main looper until
 * onServiceConnected. Used by the tests; the start command does the same once the service exists.
 */
public final class AudioServiceHost {
	private AudioServiceHost() {
	}

	public static void bind(Application app, AudioEngineService service) {
		Intent intent = new Intent(app, AudioEngineService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, AudioEngineService.class), service.onBind(intent));
		AudioEngineConnection.bindAudioService();
		shadowOf(Looper.getMainLooper()).idle();
	}
}

/*
 * Holds, in static fields, one app-wide binding to AudioEngineService and the IAudioEngineService
 * proxy obtained through it. startAudioService or bindAudioService asks Android to bind. The
 * shared connection callback later turns the binder into the proxy, stores it and notifies the
 * single registered listener. Until that callback runs, and again after a disconnect, getService
 * returns null, so callers must check for null. The bound flag makes unbindAudioService act only
 * after one of the bind methods has run.
 */
package com.oblezo.android.ucdc.media;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.media.service.AudioEngineListener;
import com.oblezo.android.ucdc.media.service.AudioEngineService;
import com.oblezo.android.ucdc.media.service.IAudioEngineService;
import com.oblezo.mvutil.Log;

/**
 * Handle the connection with the audio service (start, bind, stop ...)
 */
public class AudioEngineConnection {
	private static final String TAG = "AudioEngineConnection" ;
	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected. It is null between a
	 * bind request and its callback.
	 */
	private static IAudioEngineService service = null;
	/**
	 * Only one listener is kept, so setListener replaces any earlier one.
	 */
	private static AudioEngineListener listener = null;
	private static boolean bound = false;
	
	private static final ServiceConnection connection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder obj) {
			service = IAudioEngineService.Stub.asInterface(obj);
			if(listener != null) {
				// Runs on every connect, so the listener may see onServiceStart more than once if
				// the service reconnects.
				listener.onServiceStart();
			}
			Log.i(TAG, "AudioEngineConnection service connected");
		}

		public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "AudioEngineConnection service disconnected");
			service = null;
		}
	};

	public static void setListener(AudioEngineListener audioListener){
		listener = audioListener;
	}
	
	public static void removeListeners() {
		listener = null;
	}
	
	public static IAudioEngineService getService() {
		return service;
	}

	public static ServiceConnection getConnection(){
		return connection;
	}

	public static void startAudioService() {
		// The check only sees a proxy once onServiceConnected has run, so a second call made
		// before that starts and binds again.
		if( service == null ) {
			Context context = AndroidAdapter.getContext();
			Intent audioService = new Intent(context, AudioEngineService.class);
			// Starting as well as binding keeps the service alive after unbinding, until
			// stopService is called.
			context.startService(audioService);
			context.bindService(audioService, connection, Context.BIND_AUTO_CREATE);
			bound = true;
		}
	}
	
	public static void bindAudioService(){
		Context context = AndroidAdapter.getContext();
		Intent audioService = new Intent(context, AudioEngineService.class);
		context.bindService(audioService, connection, Context.BIND_AUTO_CREATE);
		bound = true;
	}

	public static void unbindAudioService() {
		Context context = AndroidAdapter.getContext();
		// Unbinds only while bound. A failed unbind is logged, not thrown.
		if(connection != null && bound) {
			// The flag is cleared before the call, so a throwing unbind still counts as unbound
			// and is not retried.
			bound = false;
			try {
				context.unbindService(connection);
			} catch (Exception e) {
				Log.e(TAG,"Unbind service exception",e);
			}
		}
	}
	
	public static void stopService() {
		Log.i(TAG,"stopService()") ;
		Context context = AndroidAdapter.getContext();
		// A null context skips the stop. A bound service keeps running until it is also unbound.
		if( context != null) {
			Log.i(TAG,"context.stopService()") ;
			Intent i = new Intent(context, AudioEngineService.class);
			context.stopService(i);
		}
	}
}

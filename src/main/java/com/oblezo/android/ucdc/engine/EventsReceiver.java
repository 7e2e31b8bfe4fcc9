/*
 * Reacts to broadcast intents. When the user is logged in, it takes WakefulIntentService's static
 * lock, starts ConnectivityService and then notifies every callback in a static list. When the
 * user is logged out, it only logs. The callback list is static, so registrations are shared by
 * all receiver instances and outlive any one of them. Registering and unregistering only add to or
 * remove from that list.
 */
package com.oblezo.android.ucdc.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class EventsReceiver extends BroadcastReceiver{
	/** constant ***************************************************/
	private static final String TAG = "BSEventsRec";
	
	/** interface ****************************************************/
	public interface EventsReceiverCallback
	{
		void eventsReceived();
	}
	
	/** static objects ***********************************************/
	private static final List<EventsReceiverCallback> EVENTS_RECEIVER_CALLBACKS = new ArrayList<EventsReceiver.EventsReceiverCallback>();
	
	/** static methods ***********************************************/
	public static void registerEventsReceiverCallback(EventsReceiverCallback callback)
	{
		EVENTS_RECEIVER_CALLBACKS.add(callback);
	}
	
	public static void unregisterEventsReceiverCallback(EventsReceiverCallback callback)
	{
		EVENTS_RECEIVER_CALLBACKS.remove(callback);
	}
	
	/** methods ************************************************/
	public void eventHappend()
	{
		// Callbacks run in registration order, on the thread that calls this method. From
		// onReceive, that is the thread delivering the broadcast.
		for(EventsReceiverCallback callback : EVENTS_RECEIVER_CALLBACKS)
		{
			callback.eventsReceived();
		}
	}
	
	/** override methods *****************************************/
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "event received, action: " + intent.getAction());
		
		// get login state
		boolean isLoggedIn = Prefs.isLoggedIn();
		
		// do nothing if user is not logged in
		if(!isLoggedIn)
		{
			Log.d(TAG, "User is not logged in, do nothing");
		}
		// user is logged in
		else
		{
			// acquire lock
			WakefulIntentService.acquireStaticLock(context);
			
			// call connectivity service
			context.startService(new Intent(context, ConnectivityService.class));
			
			// notify listeners
			eventHappend();
		}
	}
}

/*
 * Background worker that reacts to connectivity change intents and keeps the SIP, XMPP and XSI
 * services in step with the network. When the connection policy fails it stops the services; when
 * the intent reports no connectivity it does nothing; otherwise it refreshes the network
 * configuration and restarts services through BSService when an active network is connected. Every
 * Throwable is caught and logged, so a failure in any step never escapes the worker.
 */
package com.oblezo.android.ucdc.engine;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.intentservice.WakefulIntentService;
import com.oblezo.android.ucdc.app.policies.BSConnectionPolicy;
import com.oblezo.mvutil.Log;

public class ConnectivityService extends WakefulIntentService
{
	static final String	TAG	= "BSConnectivityService";

	public ConnectivityService()
	{
		super(TAG);
	}

	@Override
	public void doWakefulWork(Intent intent)
	{
		Log.d(TAG, "event received, action: " + intent.getAction());
		try
		{
			if (!BSConnectionPolicy.isConnectionValid())
			{
				BSService.stopServices();
			} 
			else
			{
				boolean isNetworkUp = true;
				// The extra defaults to false, so an intent without it is treated as network up.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				if (noConnectivity)
					isNetworkUp = false;

				if (!isNetworkUp)
				{
					// We got a CONNECTIVITY_ACTION but the network is down - get out.
					Log.d(TAG, "Network is down, no need to do anything");
				} 
				else
				{
					// Check if it is the same interface or not
					boolean networkChanged = AndroidAdapter.updateNetConfig();
					// The result only affects logging; services are restarted whether or not the
					// interface changed.
					if (!networkChanged)
					{
						Log.d(TAG, "network changed event => we think network is not changed...");
					}

					Log.d(TAG, "network changed event => we think network is changed...");
					// Check if the network is really UP
					ConnectivityManager conMan = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
					// The active network is checked directly because the intent alone does not
					// show that a network is connected.
					if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected())
					{
						Log.d(TAG, "start services");
						BSService.startServices();
					} 
					else
					{
						Log.d(TAG, "not connected to network");
					}
				}
			}
		} catch (Throwable err)
		{
			Log.e(TAG, "start activity error", err);
		}
	}
}

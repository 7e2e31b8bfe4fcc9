/*
 * Holds process-wide state and drives the start and shutdown of the client. onCreate stores the
 * application context, initialises AndroidAdapter, copies three sound files out of raw resources
 * and reads the voice-engine type. startApplication runs later, once a session begins: it opens
 * the database, clears leftover directory, presence, conference and contact state, then starts the
 * background service, the notification, the audio service and the timers. Every exit path goes
 * through the private exitApplication, which unsubscribes SIP and, when registered, logs out
 * before closeApplication tears down and kills the process. Feature flags are read lazily from
 * string resources into static fields, and only "1" means on.
 */
package com.oblezo.android.ucdc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.LockManager;
import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.ucdc.app.data.ConferencesTable;
import com.oblezo.android.ucdc.app.data.DBAdapter;
import com.oblezo.android.ucdc.app.data.EnterpriseDirectoryTable;
import com.oblezo.android.ucdc.app.data.PresenceTable;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.engine.BSService;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

public class UcdcApplication extends Application {

	/**
	 * Set in onCreate; the lazy flag getters below read resources through it, so they must not run
	 * before the Application has been created.
	 */
	private static Context context = null;
	
	/**
	 * Kept so closeApplication stops the same service that startBSService started; it stays null
	 * if startApplication never ran, and then no stopService call is made.
	 */
	private static Intent bsServiceIntent;
	
	private static final String TAG = "UcdcApplication";
	
	/**
	 * Cached resource strings; null means not read yet, and each getter fills its field on first
	 * use.
	 */
	public static String standAloneEnable     = null;
	public static String showSipDisplayName   = null;
	public static String useCallPolicy        = null;
	public static String connectionPolicyDefault    = null;
	public static String usePicoOfflineMode   = null;
	
	/**
	 * Set true by startApplication and not reset in this class; the exit path kills the process,
	 * so a new process starts with false. BSStartActivity uses it to tell a cold start from a
	 * running session.
	 */
	public static boolean isApplicationWorking = false;

	public static AudioEngine.VeType veType;
	
	/**
	 * Private monitor used only as a wait target by waitForAWhile; no code here notifies it, so
	 * each wait ends by timeout or interrupt.
	 */
	private final static Object flag = new Object();
    
	@Override
	public void onCreate() {
		
		super.onCreate();
	
        context = this;
		
		//get if we should use normal service or intent service
		String useIntentServiceStr = getString(R.string.use_intent_service);
		// Only the exact string "1" selects intent-service mode; any other value gives false.
		boolean useIntentService = "1".equals(useIntentServiceStr);
		
		// init android adapter
		AndroidAdapter.init(context, useIntentService);
		// This init must come before every AndroidAdapter.getContext() call made by
		// startApplication and the exit methods.
		AndroidAdapter.updateNetConfig();
        
        //copy ring back
        GeneralUtils.copyFileFromRawToData(this, "ringback.wav", R.raw.ringback);
        GeneralUtils.copyFileFromRawToData(this, "toot_toot.wav", R.raw.toot_toot);
        GeneralUtils.copyFileFromRawToData(this, "wait_call.wav", R.raw.wait_call);

		String veTypeStr = getString(R.string.ve_type);
		// valueOf throws IllegalArgumentException unless the resource text exactly matches a
		// constant name, which would fail application creation.
		AudioEngine.VeType veType = AudioEngine.VeType.valueOf(veTypeStr);
		
		// The local variable shadows the static field, so the value has to be copied into the
		// field explicitly.
		UcdcApplication.veType = veType;
	}

	public static void startApplication(){
		//protect the program from power down - start lock
		String powerLockStr = AndroidAdapter.getContext().getString(R.string.use_power_lock);
		// The running lock is taken only when the resource is "1"; exitApplication releases it
		// unconditionally.
		if ("1".equals(powerLockStr)) {
			LockManager.acquireProgramRunningLock();
		}
		
		//start application flow
		isApplicationWorking = true;
		
		// An open failure is only logged, and startup carries on with the steps below.
		try {
			DBAdapter.startDB();
		}
		catch(Throwable t) {
			Log.e(TAG, "Failed to open database", t);
		}		
		
		//clear stale directory, presence and contact state
		EnterpriseDirectoryTable.removeAllEntries(Prefs.getSrw().getXsiUsername());
		ContactRoster.getInstance().setAllContactsOffline();
		PresenceTable.removeAllPresence();
		ConferencesTable.removeAllContacts();
		ContactRoster.getInstance().removeAllTmps();
		
		startBSService();

		//add always on notification
		BSNotificationManager.getInstance().addAppNotification();		
		startAudioEngine();

		//set logged in flag
		Prefs.setLoggedIn(true);
		MessageList.getInstance().clearActiveSessions();
		MessageList.getInstance().deleteUnusedFavorite();
		
		XMPPAdapter.startTimer();
		ContactRoster.getInstance().startTimer();

	}

	/**
	 * The three public entry points differ only in flags. exitApplicationFromMenu records exitOnly
	 * so that BSStartActivity restarts the session without the login screen, and
	 * restartApplication leaves the background service running.
	 */
	public static void exitApplication(){
		exitApplication(false, false);
	}
	
	public static void exitApplicationFromMenu(){
		exitApplication(true, false);
	}
	
	public static void restartApplication(){
		exitApplication(false, true);
	}
    
	/**
	 * Runs the teardown, stops the background service unless restarting, then kills this process,
	 * so no code after a call to this method runs.
	 */
	public static void closeApplication(boolean exitOnly, boolean restarting) {
		//close application func for bs service
		closeApplicationForBSService();
		
		//stop service if needed
		if (!restarting&&bsServiceIntent != null) {
			AndroidAdapter.getContext().stopService(bsServiceIntent);
		}
		
		//kill the process
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	private static void exitApplication(final boolean exitOnly,final boolean restarting){
		//release power lock
		LockManager.releaseProgramRunningLock();
		
		// Recorded before teardown; BSStartActivity reads it on the next launch to choose between
		// login and resuming.
		Prefs.setLoggedInWithExitOnly(exitOnly);
		
		//SIPAdapter - unsubscribe
		SIPAdapter.unsubscribe();
        
        //SIPAdapter - logout only if needed
        boolean withUnregister = SIPAdapter.isRegistered();
        
        // This default applies when sip_logout_timeout is missing or not an integer, because the
        // parse exception below is swallowed.
        int timeout = 3000;

        try {
        	try {
				timeout = Integer.parseInt(AndroidAdapter.getContext().getString(R.string.sip_logout_timeout));
			} 
        	catch (Exception e) {}
        	
        	//if logged in close application after unregister
            if (withUnregister) {
            	// closeApplication is deferred to the callback that logoutWithTimeout runs, so the
            	// process is killed only after that logout step.
            	SIPAdapter.logoutWithTimeout(timeout,  new Runnable() {
					@Override
					public void run() {
						closeApplication(exitOnly, restarting);
					}
				});
            }
            //if not logged in close application
            else {
            	closeApplication(exitOnly, restarting);
            }
        } 
        catch (Throwable e) {
			// Any failure in the exit path still ends the process, but without the teardown steps
			// in closeApplication.
			Log.e(TAG, "",  e);
			//kill the process
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	public static void closeApplicationForBSService(){
		Prefs.setLoggedIn(false);

		ConferencesTable.removeAllContacts();
		AudioEngineConnection.stopService();
		
		XMPPAdapter.removeAllMucs();
		
		DBAdapter.totalClose();
		
		XMPPAdapter.closeTimer();
		ContactRoster.getInstance().closeTimer();

		//stop XMPP
		XMPPAdapter.stop(true);
		
		//remove always on notification
		BSNotificationManager.getInstance().removeAllNotifications();
		
	}
	
	/**
	 * Blocks the calling thread for up to time milliseconds through Object.wait; an interrupt ends
	 * the wait early and is swallowed, and a time of 0 waits until notified.
	 */
	public static void waitForAWhile(int time){
		synchronized(flag){
			try{
				flag.wait(time);
			}catch(InterruptedException e){
				// nothing
			}
		}
	}
	
	private static void startBSService() {		
		bsServiceIntent = new Intent(AndroidAdapter.getContext(), BSService.class);
				
		AndroidAdapter.getContext().startService(bsServiceIntent);		
	}
	
	private static void startAudioEngine() {
		AudioEngineConnection.startAudioService();
	}
	
	public static boolean isStandAlone(){
		if(standAloneEnable == null){
			// Reads through the static context, so this is valid only after onCreate.
			standAloneEnable = context.getString(R.string.stand_alone_enable);
		}
		return "1".equals(standAloneEnable);
	}
	
	public static boolean isShowSipDisplayName(){
		if(showSipDisplayName == null){
			showSipDisplayName = context.getString(R.string.show_sip_display_name);
		}
		return "1".equals(showSipDisplayName);
	}
	
	public static int getXmppSocketKeppAlive(){
		// Re-read and parsed on every call without caching; a non-numeric resource throws
		// NumberFormatException.
		String keepAliveStr = context.getString(R.string.xmpp_socket_keep_alive);
		return Integer.parseInt(keepAliveStr);
	}
	
	public static int getMaxNrOfSipSessions(){
        return Integer.parseInt(AndroidAdapter.getContext().getString(R.string.nr_of_sip_sessions));
	}
	
	public static boolean isUseCallPolicy(){
		if(useCallPolicy == null){
			useCallPolicy = context.getString(R.string.use_call_policy);
		}
		return "1".equals(useCallPolicy);
	}
	
	public static DistributionEnums.ConnectionPolicy getConnectionPolicyDefault() {
		if(connectionPolicyDefault == null) {
			connectionPolicyDefault = context.getString(R.string.connection_policy_default);
		}
		// The string is cached, but valueOf still runs on every call and throws if the text names
		// no constant.
		return DistributionEnums.ConnectionPolicy.valueOf(connectionPolicyDefault);
	}
	
	public static boolean usePicoOfflineMode() {
		if(usePicoOfflineMode == null){
			usePicoOfflineMode = context.getString(R.string.use_offline_mode_pico);
		}
		return "1".equals(usePicoOfflineMode);		
	}
}

/*
 * Keeps the app's settings in Android SharedPreferences and keeps two serialized configuration
 * objects, SRW and CLRW, in LocalPersistence files, holding each object in a static field after
 * its first read. Until init runs, settings go to a preferences file named "UCDC". init then
 * switches to "UCDC-" plus the CMS unique ID taken from the stored SRW, so an SRW should be saved
 * before init for settings to be kept per CMS. CLRW files are named with the same ID, so every
 * CLRW call depends on whichever SRW is current. Each setter writes through one shared static
 * editor and commits synchronously.
 */
package com.oblezo.android.ucdc.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.SortOrder;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.persistence.LocalPersistence;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.SRW;

import java.io.Serializable;

import org.jivesoftware.smack.packet.Presence;

public class Prefs {
	
	private static final String TAG = "Prefs";
	
	public static final String UCDC = "UCDC";
	public static final String XSI_PASSWORD = "XSI_PASSWORD";
	public static final String SAVE_PASSWORD = "SAVE_PASSWORD";
	public static final String CMS_COUNTER = "CMS_COUNTER";
	public static final String XSI_COUNTER = "XSI_COUNTER";
	public static final String MUC_HOST = "MUC_HOST";
	public static final String RESOURCE = "RESOURCE";
	public static final String RESOURCE2 = "RESOURCE_2";
	public static final String EXIT_ONLY = "SP_LOGGED_IN";
	public static final String LOGGED_IN = "LOGGED_IN";
	public static final String NUMBER_OF_LOCAL_MISSED_CALLS = "NUMBER_OF_LOCAL_MISSED_CALLS";
	private static final String MISSED_LAST_TIME_CHECKED = "MISSED_LAST_TIME_CHECKED";
	public static final String CURRENT_SORT_ORDER = "currentSortOrder";
	public static final String CURRENT_SHOW_TYPE = "currentShowType";
	public static final String LAST_PHONE_NUMBER = "LAST_PHONE_NUMBER";
	public static final String IN_CALL_STREAM_VOLUME = "IN_CALL_STREAM_VOLUME";
	public static final String IN_CALL_AUDIO_ENGINE_VOLUME = "IN_CALL_AUDIO_ENGINE_VOLUME";
	//Presence preferences keys
	public static final String TYPE = "type";
	public static final String MODE = "mode";
	public static final String STATUS = "status";
	public static final String PRIORITY = "priority";
	/**
	 * Not final and null until setSpTag assigns it.
	 */
	public static String USER_INFO;
	public static final String FORCE_NEXT_CALL_TO_GSM = "FORCE_NEXT_CALL_TO_GSM"; 
	public static final String OFFLINE_MODE_TIMEOUT = "OFFLINE_MODE_TIMEOUT";
	private static final String SRW_KEY = "SRW";
	private static final String CLRW_KEY = "CLRW";
	
	/**
	 * Opened when the class loads, so AndroidAdapter must already hold a context by then; init
	 * later replaces it.
	 */
	private static SharedPreferences sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(UCDC, Context.MODE_PRIVATE); 
	/**
	 * Shared by every setter; init replaces it together with sharedPreferences so the editor
	 * always writes to the file being read.
	 */
	private static SharedPreferences.Editor editor = sharedPreferences.edit();
	/**
	 * In-memory copies of the persisted objects; null means not loaded yet or no file found, so a
	 * missing file is read again on each get.
	 */
	private static SRW srw = null;
	private static CLRW clrw = null;
	
	public static void init() {
		String cmsUniqueID = fetchCmsUniqueIdFromSrw();
		// With CMS ID "abc" this opens "UCDC-abc", and with no SRW it opens "UCDC-UNKNOWN"; values
		// written to the earlier file are not seen through the new one.
		sharedPreferences = AndroidAdapter.getContext().getSharedPreferences(UCDC+"-"+cmsUniqueID, Context.MODE_PRIVATE); 
		editor = sharedPreferences.edit();
		
		Log.i(TAG, "Prefs initialized, using '"+cmsUniqueID+"'");
	}
	
	/** Sets the tag appended to the userInfo SharedPreferences key.
	 * @param tag suffix for the userInfo key
	 */
	public static void setSpTag(String tag){
		// For example, tag "_2" gives the key "userInfo_2".
		USER_INFO = "userInfo" + tag;
	}
	
	/* Retrieves SRW from LocalPersistence. Will store it in-memory for future requests. */
	public static SRW getSrw(){
		if (srw != null)
			return srw;
		srw = (SRW)LocalPersistence.readObjectFromFile(AndroidAdapter.getContext(), SRW_KEY);
		return srw;
	}
	
	/**
	 * Always overwrites the stored SRW, unlike setSrw, which writes only when no SRW file exists
	 * yet.
	 */
	public static void saveSrw(SRW newSrw){
		storeSrwInCache(newSrw, true);
	}
	
	public static void setSrw(SRW newSrw){
		storeSrwInCache(newSrw, false);
	}
	
	private static void storeSrwInCache(SRW newSrw, boolean overrideCache){
		if (overrideCache == false){
			// Checks the file rather than the srw field, so the choice depends on what is
			// persisted, not on what is cached in memory.
			SRW srwInCache = (SRW)LocalPersistence.readObjectFromFile(AndroidAdapter.getContext(), SRW_KEY);
			if (srwInCache != null){
				Log.i(TAG, "Overide is true, SRW cache left unchanged");
				return;
			}
		}
		LocalPersistence.writeObjectToFile(AndroidAdapter.getContext(), newSrw, SRW_KEY);
		srw = newSrw;
		Log.i(TAG, "SRW stored in cache");
	}
	
	public static void deleteSrwFromCache(){
		// Resetting the field makes the next getSrw go back to the file instead of returning the
		// old object.
		LocalPersistence.clearFile(AndroidAdapter.getContext(), SRW_KEY);
		srw = null;
	}
	
	/* Retrieves CLRW from LocalPersistence. Will store it in-memory for future requests. Expects CmsUniqueID to be set. */
	public static CLRW getClrw(){
		if (clrw != null)
			return clrw;
		// The file name comes from the current SRW, but a CLRW already held in the field is
		// returned as is even if the SRW has changed since.
		String cmsUniqueID = fetchCmsUniqueIdFromSrw();
		clrw = (CLRW)LocalPersistence.readObjectFromFile(AndroidAdapter.getContext(), CLRW_KEY+"-"+cmsUniqueID);
		Log.i(TAG, "CLRW read from cache by '"+cmsUniqueID+"'");
		return clrw;
	}
	
	/**
	 * Persists the in-memory CLRW, which callers may have changed through getClrw, and skips the
	 * merge with the stored copy.
	 */
	public static void saveClrw(){
		storeClrwInCache(clrw, true);
	}
	
	public static void setClrw(CLRW newClrw){
		storeClrwInCache(newClrw, false);
	}
	
	private static void storeClrwInCache(CLRW newClrw, boolean overrideCache){
		String cmsUniqueID = fetchCmsUniqueIdFromSrw();
		if (overrideCache == false){
			CLRW clrwInCache = (CLRW)LocalPersistence.readObjectFromFile(AndroidAdapter.getContext(), CLRW_KEY+"-"+cmsUniqueID);
			// When a stored CLRW exists, each field the new object marks READ_WRITE takes the
			// stored value instead of the incoming one. newClrw must be non-null on this path.
			if (clrwInCache != null){
			
				// The SIP URL is kept from storage if either the username or the domain name is
				// READ_WRITE.
				if (newClrw.getSipUsernameVisibility() == FieldVisibilityStatus.READ_WRITE || 
						newClrw.getSipDomainNameVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setSipUrl(clrwInCache.getSipUrl());
				}
				if (newClrw.getSipAuthorizationPasswordVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setSipAuthorizationPassword(clrwInCache.getSipAuthorizationPassword());
				}
				if (newClrw.getSipAuthorizationNameVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setSipAuthorizationName(clrwInCache.getSipAuthorizationName());
				}
				if (newClrw.getSipSoftSwitchAddressVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setSipSoftSwitchAddress(clrwInCache.getSipSoftSwitchAddress());
				}
				if (newClrw.getSipSoftSwitchPortVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setSipSoftSwitchPort(clrwInCache.getSipSoftSwitchPort());
				}
				if (newClrw.getXmppJidVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setXmppJid(clrwInCache.getXmppJid());
				}
				if (newClrw.getXmppPasswordVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setXmppPassword(clrwInCache.getXmppPassword());
				}
				if (newClrw.getXmppHostVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setXmppHost(clrwInCache.getXmppHost());
				}
				if (newClrw.getXmppPortVisibility() == FieldVisibilityStatus.READ_WRITE){
					newClrw.setXmppPort(clrwInCache.getXmppPort());
				}
			}
			
		}
		// Written under "CLRW-" plus the ID, for example "CLRW-abc", and the new object also
		// becomes the in-memory copy.
		LocalPersistence.writeObjectToFile(AndroidAdapter.getContext(), newClrw, CLRW_KEY+"-"+cmsUniqueID);
		clrw = newClrw;
		Log.i(TAG, "CLRW stored in cache as '"+cmsUniqueID+"'");
	}
	
	public static void deleteClrwFromCache(){
		String cmsUniqueID = fetchCmsUniqueIdFromSrw();
		LocalPersistence.clearFile(AndroidAdapter.getContext(), CLRW_KEY+"-"+cmsUniqueID);
		clrw = null;
		return;
	}
	
	private static String fetchCmsUniqueIdFromSrw(){
		// Fallback used whenever no SRW can be loaded, so all ID-keyed names end in "-UNKNOWN" in
		// that case.
		String cmsUniqueID = "UNKNOWN";
		SRW srw = getSrw();
		if (srw != null){
			cmsUniqueID = srw.getCmsUniqueID();
		}
		return cmsUniqueID;
	}
	
	public static String getXsiPassword() {
		return sharedPreferences.getString(XSI_PASSWORD, null);
	}
	
	public static void setXsiPassword(String password) {
		editor.putString(XSI_PASSWORD, password);
		editor.commit();
	}
	
	public static boolean isSavePasswordEnable() {
		return sharedPreferences.getBoolean(SAVE_PASSWORD, false);
	}
	
	public static void setSavePasswordEnable(boolean isSave) {
		editor.putBoolean(SAVE_PASSWORD, isSave);
		editor.commit();
	}
	
	public static int getCmsCounter() {
		// Returns 2 until a counter has been stored; getXsiCounter has the same default.
		return sharedPreferences.getInt(CMS_COUNTER, 2);
	}
	
	public static void setCmsCounter(int counter) {
		editor.putInt(CMS_COUNTER, counter);
		editor.commit();
	}
	
	public static int getXsiCounter() {
		return sharedPreferences.getInt(XSI_COUNTER, 2);
	}
	
	public static void setXsiCounter(int counter) {
		editor.putInt(XSI_COUNTER, counter);
		editor.commit();
	}
	
	public static int getNumberOfLocalMissedCalls() {
		int count = sharedPreferences.getInt(NUMBER_OF_LOCAL_MISSED_CALLS, 0);
		return count;
	}
	
	public static void setNumberOfLocalMissedCalls(int number) {
		editor.putInt(NUMBER_OF_LOCAL_MISSED_CALLS, number);
		editor.commit(); 
	}
	
	public static String getMucHost() {
		return sharedPreferences.getString(MUC_HOST, null);
	}
	
	public static void setMucHost(String mucHost) {
		editor.putString(MUC_HOST, mucHost);
		editor.commit();
	}
	
	public static String getXmppResource() {
		return sharedPreferences.getString(RESOURCE, null);
	}
	
	public static void setXmppResource(String resource) {
		editor.putString(RESOURCE, resource);
		editor.commit();
	}
	
	public static String getXmpp2Resource() {
		return sharedPreferences.getString(RESOURCE2, null);
	}
	
	public static void setXmpp2Resource(String resource) {
		editor.putString(RESOURCE2, resource);
		editor.commit();
	}
	
	public static boolean isLoggedInWithExitOnly() {
		return sharedPreferences.getBoolean(EXIT_ONLY, false);
	}
	
	public static void setLoggedInWithExitOnly(boolean loggedIn) {
		editor.putBoolean(EXIT_ONLY, loggedIn);
		editor.commit();
	}
	
	public static boolean isLoggedIn() {
		return sharedPreferences.getBoolean(LOGGED_IN, false);
	}
	
	public static void setLoggedIn(boolean loggedIn) {
		editor.putBoolean(LOGGED_IN, loggedIn);
		editor.commit();
	}
	
	public static SortOrder getCurrentSortOrder() {
		String sortOrderStr = sharedPreferences.getString(CURRENT_SORT_ORDER, SortOrder.SORTING_ON_LINE.name());
		// Defaults to SORTING_ON_LINE. valueOf throws IllegalArgumentException if the stored name
		// matches no SortOrder constant.
		return SortOrder.valueOf(sortOrderStr);
	}
	
	public static void setCurrentSortOrder(SortOrder sortOrder) {
		editor.putString(CURRENT_SORT_ORDER, sortOrder.name());
		editor.commit();
	}
	
	public static boolean getCurrentShowType() {
		return sharedPreferences.getBoolean(CURRENT_SHOW_TYPE, false);
	}
	
	public static void setCurrentShowType(boolean currentShowType) {
		editor.putBoolean(CURRENT_SHOW_TYPE, currentShowType);
		editor.commit();
	}
	
	/**
	 * The storage key is key + className, which uses Class.toString(). For example, key "flag"
	 * with class Foo gives "flagclass com.x.Foo". An extra in the intent wins and is saved for
	 * that pair; otherwise the last saved value is used, or false.
	 */
	public static boolean getBooleanValueFromPrefsOrIntent(Intent intent, String key, Class<?> className) {
		boolean value;
		if (intent.hasExtra(key)) {
			value = intent.getBooleanExtra(key, false);
			editor.putBoolean(key + className, value);
			editor.commit();
		} else {
			if (!sharedPreferences.contains(key + className)) 
				Log.w(TAG, "Expected to find boolean value for " + key + " in the cache, but it's not there. Using false.");
			value = sharedPreferences.getBoolean(key + className, false);
		}
		return value;
		
	}
	
	/**
	 * Same scheme as the boolean variant; an extra present with a null value stores null and
	 * returns null.
	 */
	public static String getStringValueFromPrefsOrIntent(Intent intent, String key, Class<?> className) {
		String value;
		if (intent.hasExtra(key)) {
			value = intent.getStringExtra(key);
			editor.putString(key + className, value);
			editor.commit();
		} else {
			if (!sharedPreferences.contains(key + className)) 
				Log.w(TAG, "Expected to find string value for " + key + " in the cache, but it's not there. Using null.");
			value = sharedPreferences.getString(key + className, null);
		}
		return value;
	}
	
	public static String getSerializableValueFromPrefsOrIntent(Intent intent, String key, Class<?> className) {
		Serializable value;
		if (intent.hasExtra(key)) {
			value = intent.getSerializableExtra(key);
			// Only the toString() form is saved, so a later call without the extra returns that
			// string rather than the original object.
			editor.putString(key + className, value.toString());
			editor.commit();
		} else {
			if (!sharedPreferences.contains(key + className)) 
				Log.w(TAG, "Expected to find string value for " + key + " in the cache, but it's not there. Using null.");
			value = sharedPreferences.getString(key + className, null);
		}
		return value != null ? value.toString() : null;
	}
	
	public static Presence getPresence() {
		// Defaults are type and mode available, priority 25 and empty status text when nothing is
		// stored.
		final String type = sharedPreferences.getString(TYPE, Presence.Type.available.name());
		final String mode = sharedPreferences.getString(MODE, Presence.Mode.available.name());
		final int priority = sharedPreferences.getInt(PRIORITY, 25);
		final String statusText = sharedPreferences.getString(STATUS, "");
		Presence presence = new Presence(Presence.Type.valueOf(type), statusText, priority, Presence.Mode.valueOf(mode));
		return presence;
	}
	
	public static void setPresence(Presence presence) {
		editor.putString(TYPE, presence.getType().name());
		if (presence.getMode() != null) {
			editor.putString(MODE, presence.getMode().name());
		} else {
			// In SharedPreferences, putting a null string removes the key, so a presence with no
			// mode is later read back with mode available.
			editor.putString(MODE, null);
		}
		editor.putInt(PRIORITY, presence.getPriority());
		editor.putString(STATUS, presence.getStatus());
		editor.commit();
	}
	
	public static long getMissedLastTimeChecked() {
		return sharedPreferences.getLong(MISSED_LAST_TIME_CHECKED, 0);
	}
	
	public static void setMissedLastTimeChecked(long missedLastTimeChecked) {
		editor.putLong(MISSED_LAST_TIME_CHECKED, missedLastTimeChecked);
		editor.commit();
	}

	public static boolean isXsiEnabled(){
		// Without an SRW, XSI counts as enabled; the second getSrw call reuses the cached object.
		return getSrw() != null ? getSrw().isXsiEnabled() : true;

	}

	public static boolean isXmppEnabled(){
		// Without a CLRW, XMPP counts as disabled; isSipEnabled uses the same rule.
		return getClrw() != null ? getClrw().isXmppEnabled() : false;

	}

	public static boolean isSipEnabled(){
		return getClrw() != null ? getClrw().isSipEnabled() : false;

	}	

	public static String getLastPhoneNumber() {
		return sharedPreferences.getString(LAST_PHONE_NUMBER, null);
	}
	
	public static void setLastPhoneNumber(String phoneNumber) {
		editor.putString(LAST_PHONE_NUMBER, phoneNumber);
		editor.commit();
	}

	public static int getInCallStreamVolume() {
		// Returns 75 until a value is stored; the audio engine volume has the same default.
		return sharedPreferences.getInt(IN_CALL_STREAM_VOLUME, 75);
	}

	public static void setInCallStreamVolume(int value) {
		editor.putInt(IN_CALL_STREAM_VOLUME, value);
		editor.commit();
	}

	public static int getInCallAudioEngineVolume() {
		return sharedPreferences.getInt(IN_CALL_AUDIO_ENGINE_VOLUME, 75);
	}

	public static void setInCallAudioEngineVolume(int value) {
		editor.putInt(IN_CALL_AUDIO_ENGINE_VOLUME, value);
		editor.commit();
	}

	public static boolean getSPNextCallToGsm() {
		return sharedPreferences.getBoolean(FORCE_NEXT_CALL_TO_GSM, false);
	}

	public static void setSPNextCallToGsm(boolean value) {
		editor.putBoolean(FORCE_NEXT_CALL_TO_GSM, value);
		editor.commit();
	}

	public static long getOfflineModeTimout() {
		// The default is parsed from a string resource on every call, even when a value is stored;
		// a non-numeric resource makes Long.parseLong throw NumberFormatException.
		long timeout = Long.parseLong(AndroidAdapter.getContext().getString(R.string.offline_mode_timout_pico));
		return sharedPreferences.getLong(OFFLINE_MODE_TIMEOUT, timeout);
	}

	public static void setOfflineModeTimout(long timeout) {
		editor.putLong(OFFLINE_MODE_TIMEOUT, timeout);
		editor.commit();
	}

	public static void resetOfflineModeTimout(){
		// Stores the resource default explicitly instead of removing the key, so later reads
		// return it even if the resource changes.
		long timeout = Long.parseLong(AndroidAdapter.getContext().getString(R.string.offline_mode_timout_pico));
		editor.putLong(OFFLINE_MODE_TIMEOUT, timeout);
		editor.commit();
	}
	

}

/*
 * Posts and cancels four status-bar notifications for the app, each under its own fixed id, so
 * posting again with the same id updates that entry and a cancel removes only that one. The app
 * notification takes its icon and text from SIP registration and XMPP connection state, adjusted
 * by which services Prefs enable. The voice-mail one fills a custom layout from the message counts
 * in an MWI parser, and the info and offline-mode ones use fixed text. Each method fetches the
 * context from AndroidAdapter and the NotificationManager service afresh, so the lazily created
 * singleton is the only state kept.
 */
package com.oblezo.android.ucdc.app.data.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.BSStartActivity;
import com.oblezo.android.ucdc.app.activities.NotificationsActivity;
import com.oblezo.android.ucdc.app.activities.OfflineModeNotifiacationActivity;
import com.oblezo.android.ucdc.app.activities.calls.VoiceMailCallActivity;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.MWIParser;
import com.oblezo.mvutil.Log;

public class BSNotificationManager {

	private static final String TAG = "BSNotMan";
	/**
	 * The ids 101 to 104 are only slot keys, and they must stay distinct so that one notification
	 * never replaces another.
	 */
	private static final int NOTIFICATION_APP = 101;
	private static final int NOTIFICATION_INFO = 102;
	private static final int NOTIFICATION_VOICE_MAIL = 103;
	private static final int NOTIFICATION_OFFLINE_MODE = 104;

	private static BSNotificationManager instance = null;

	private BSNotificationManager() {
	};

	/**
	 * Synchronized so that two threads calling this for the first time at once cannot each create
	 * an instance.
	 */
	public static synchronized BSNotificationManager getInstance() {
		if (instance == null)
			instance = new BSNotificationManager();
		return instance;
	};

	/**
	 * Builds a persistent notification that reopens BSStartActivity. The icon and text come first
	 * from live connection state through getIcon and getString, and are then overridden when the
	 * missing service is one the user has disabled. For example, with SIP disabled and XMPP
	 * connected, getString gives chat_only, and the branch below turns that into online with the
	 * default icon.
	 */
	public void addAppNotification() {
		Log.d(TAG, "Add app notification=");

		Context mContext = AndroidAdapter.getContext();

		Intent intent = new Intent(mContext, BSStartActivity.class);
		// SINGLE_TOP together with REORDER_TO_FRONT brings an existing activity instance forward
		// instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent appNotificationIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		Notification appNotification = null;
		CharSequence contentTex;

		int notificationIcon = getIcon();

		contentTex = getString(mContext);
	
		// Show a plain "online" status when the disconnected service is disabled anyway
		if (!Prefs.isSipEnabled() && !Prefs.isXmppEnabled()) {
			notificationIcon = R.drawable.icon;
			contentTex = mContext.getString(R.string.notification_status_online);
		} else {
			// The equality test depends on getString returning exactly these resource strings.
			// Only a partial status is rewritten, so with SIP disabled and XMPP enabled but not
			// connected, disconnected stays.
			if(!Prefs.isSipEnabled() && contentTex.equals(mContext.getString(R.string.notification_status_chat_only))) {
				notificationIcon = R.drawable.icon;
				contentTex = mContext.getString(R.string.notification_status_online);				
			} else if (!Prefs.isXmppEnabled() && contentTex.equals(mContext.getString(R.string.notification_status_call_only))) {
				notificationIcon = R.drawable.icon;
				contentTex = mContext.getString(R.string.notification_status_online);				
			}
		}

		appNotification = new Notification(notificationIcon, contentTex, 0);
		appNotification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), contentTex, appNotificationIntent);
		// The assignment replaces any default flags. NO_CLEAR keeps clear-all from dismissing the
		// entry, so only removeAppNotification takes it away.
		appNotification.flags = Notification.FLAG_NO_CLEAR;

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_APP, appNotification);

	}

	/**
	 * Maps the two connection states to one of four strings: both up gives online, SIP only gives
	 * call_only, XMPP only gives chat_only, and neither gives disconnected. This mapping must stay
	 * in step with getIcon and with the comparisons in addAppNotification.
	 */
	private String getString(Context mContext) {
		String statusString;
		if (SIPAdapter.isRegistered()) {
			if (XMPPAdapter.isConnected()) {
				statusString = mContext.getString(R.string.notification_status_online);
			} else {
				statusString = mContext.getString(R.string.notification_status_call_only);
			}
		} else {
			if (XMPPAdapter.isConnected()) {
				statusString = mContext.getString(R.string.notification_status_chat_only);
			} else {
				statusString = mContext.getString(R.string.notification_status_disconnected);
			}
		}

		return statusString;
	}

	/**
	 * Uses the same four-way split as getString, so the icon always matches the status text.
	 */
	private int getIcon() {
		int icon;

		if (SIPAdapter.isRegistered()) {
			if (XMPPAdapter.isConnected()) {
				icon = R.drawable.notification_icon;
			} else {
				icon = R.drawable.connected_no_chat;
			}
		} else {
			if (XMPPAdapter.isConnected()) {
				icon = R.drawable.connected_no_calls;
			} else {
				icon = R.drawable.icon_offline;
			}
		}

		return icon;
	}

	public void removeAppNotification() {
		NotificationManager notificationManager = (NotificationManager) (AndroidAdapter.getContext())
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(NOTIFICATION_APP);
	}
	
	/**
	 * Posts the shared info notification, which leads to NotificationsActivity. The type is not
	 * read here, so every type produces the same text under the same id.
	 */
	public void addInfoNotification(BSNotifications.NotificationInfoType type) {
		Log.d(TAG, "Add app notification=");

		Context mContext = AndroidAdapter.getContext();

		Intent intent = new Intent(mContext, NotificationsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent appNotificationIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

		Notification appNotification = null;
		CharSequence contentTex;

		int notificationIcon = R.drawable.icon_notifications;

		// No ticker text is passed, so the message appears only in the expanded entry.
		contentTex = null;

		appNotification = new Notification(notificationIcon, contentTex, 0);
		appNotification.setLatestEventInfo(mContext, mContext.getString(R.string.app_name), mContext
				.getString(R.string.new_notification), appNotificationIntent);
		appNotification.flags = Notification.FLAG_NO_CLEAR;

		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_INFO, appNotification);

	}
	
	/**
	 * Shows or clears the voice-mail notification depending on the new-message count: a null
	 * parser or zero new messages cancels it instead. For example, with 2 new and 5 old messages
	 * the first row reads "2 <new> / 5 <old>" and the second reads the dial label followed by the
	 * number from Prefs.getClrw().
	 */
	public void addVoiceMailNotification(MWIParser mwi){
		
		if(mwi != null && mwi.getNewVoiceMsgCount() > 0){
			Context mContext = AndroidAdapter.getContext();
			
			RemoteViews contentView = new RemoteViews(mContext.getPackageName(), R.layout.voice_mail_notification);
			// Uses a custom RemoteViews layout rather than setLatestEventInfo, so the icon and
			// both text rows are set on views inside voice_mail_notification.
			Notification notification = new Notification();
			Intent intent = new Intent(mContext, VoiceMailCallActivity.class);
			// Marks the call activity launch as a voice-mail dial.
			intent.putExtra("VOICE_MAIL", true);
			notification.icon = R.drawable.icon_voice_mail;
			contentView.setImageViewResource(R.id.voice_mail_iv, R.drawable.icon_voice_mail);
			String voiceMessages = mwi.getNewVoiceMsgCount() +  " " + mContext.getString(R.string.new_messages_notification) 
								   + " / " + mwi.getOldVoiceMsgCount() + " " + mContext.getString(R.string.old_messages_notification);
			contentView.setTextViewText(R.id.voice_mail_tv, voiceMessages);
			String vmPhoneNumber = Prefs.getClrw().getVoiceMailPhoneNumber();
			voiceMessages = mContext.getString(R.string.dial) + " " + vmPhoneNumber;
			contentView.setTextViewText(R.id.voice_mail_number, voiceMessages);
			
			notification.contentView = contentView;
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			notification.contentIntent = contentIntent;
			// ONGOING_EVENT keeps the user from clearing it, so it stays until the count drops to
			// zero or removeVoiceMailnotification runs.
			notification.flags = Notification.FLAG_ONGOING_EVENT;
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(NOTIFICATION_VOICE_MAIL, notification);
			
		} else{
			removeVoiceMailnotification();
		}
	}

	/**
	 * Cancels all four ids. Cancelling an id that is not showing does nothing, so this can be
	 * called in any state.
	 */
	public void removeAllNotifications() {
		removeAppNotification();
		removeInfoNotification();
		removeVoiceMailnotification();
		removeOfflineModeTimeoutNotification();
	}
	
	/**
	 * Clears only the status bar entry and leaves the flags held by BSNotifications untouched.
	 */
	public void removeInfoNotification() {
		NotificationManager notificationManager = (NotificationManager) (AndroidAdapter.getContext())
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(NOTIFICATION_INFO);
	}
	
	public void removeVoiceMailnotification() {
		NotificationManager notificationManager = (NotificationManager) (AndroidAdapter.getContext())
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(NOTIFICATION_VOICE_MAIL);
	}
	
	/**
	 * Opens OfflineModeNotifiacationActivity when tapped, and the title string serves as both the
	 * ticker and the content text.
	 */
	public void addOfflineModeTimeoutNotification() {

		Context context = AndroidAdapter.getContext();

		Intent intent = new Intent(context, OfflineModeNotifiacationActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		PendingIntent notificationIntent = PendingIntent.getActivity(context, 0, intent, 0);

		Notification notification = null;
		CharSequence contentText;

		int notificationIcon = R.drawable.icon_offline_mode_notification;

		contentText = context.getString(R.string.offline_mode_timeout_title);

		notification = new Notification(notificationIcon, contentText, 0);

		notification.setLatestEventInfo(context, context.getString(R.string.app_name), contentText,notificationIntent);
		
		// AUTO_CANCEL removes this entry once it is tapped, unlike the other three, which stay
		// until they are cancelled in code.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(NOTIFICATION_OFFLINE_MODE, notification);
	}
	
	public void removeOfflineModeTimeoutNotification()
	{
		NotificationManager notificationManager = (NotificationManager) (AndroidAdapter.getContext())
		.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_OFFLINE_MODE);
	}

	

}

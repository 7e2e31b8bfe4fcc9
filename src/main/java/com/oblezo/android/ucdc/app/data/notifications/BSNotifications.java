/*
 * Tracks which kinds of info event are outstanding, with one flag per enum value, and keeps the
 * single info notification in step with them. Adding a type sets its flag and posts the
 * notification. Removing a type clears its flag and cancels the notification only once all six
 * flags are false. State is shared through a lazily created singleton.
 */
package com.oblezo.android.ucdc.app.data.notifications;

public class BSNotifications {

	public static enum NotificationInfoType {VOICE_MAIL, ACTIVE_CALL, SUBSCRIPTION_REQUEST, NEW_MESSAGE, MISSED_CALL, ERROR};
	private boolean voiceMail = false;
	private boolean activeCall = false;
	private boolean subscriptionRequest = false;
	private boolean newMessage = false;
	private boolean missedCall = false;
	private boolean error = false;
	private static BSNotifications instance = null;
	
	public static BSNotifications getInstance(){
		if (instance == null)
			instance = new BSNotifications();
		return instance;
		
	}
	public boolean isInActiveCall(){
		return activeCall;
	}
	/**
	 * The notification is posted on every call, even when the flag is already set, so a repeated
	 * add re-posts under the same id.
	 */
	public void addNotification(NotificationInfoType type){
		switch(type){
			case VOICE_MAIL:
				voiceMail = true;
				break;
			case ACTIVE_CALL:
				activeCall = true;
				break;
			case SUBSCRIPTION_REQUEST:
				subscriptionRequest = true;
				break;
			case NEW_MESSAGE:
				newMessage = true;
				break;
			case MISSED_CALL:
				missedCall = true;
				break;
			case ERROR:
				error = true;
				break;
		}
		BSNotificationManager.getInstance().addInfoNotification(type);
		
	}

	/**
	 * Removing a type that was never added leaves its flag false and still runs the check.
	 */
	public void removeNotification(NotificationInfoType type){
		switch(type){
			case VOICE_MAIL:
				voiceMail = false;
				break;
			case ACTIVE_CALL:
				activeCall = false;
				break;
			case SUBSCRIPTION_REQUEST:
				subscriptionRequest = false;
				break;
			case NEW_MESSAGE:
				newMessage = false;
				break;
			case MISSED_CALL:
				missedCall = false;
				break;
			case ERROR:
				error = false;
				break;
		}

		checkNotifications();
	}
	private void checkNotifications(){
		if(!missedCall && !newMessage && !activeCall && !error && !subscriptionRequest && !voiceMail){
			BSNotificationManager.getInstance().removeInfoNotification();
		}

	}
}

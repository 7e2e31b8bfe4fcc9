/*
 * Turns XMPP events, received through XMPPCallbacks, into updates of the app's singletons and
 * tables for contacts, conversations, messages, conferences and notifications. Presence is routed
 * by JID: JIDs containing the MUC host go to groupChatPresenceChanged, and all others go to the
 * roster. Messages whose domain is the MUC host are dropped here. Two static listener lists let
 * other code hear connection changes and the outcome of group-chat presence, namely whether the
 * local user was kicked.
 */
package com.oblezo.android.ucdc.engine;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.ConferenceOwnerTable;
import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;

public class XMPPCallbackHandler implements XMPPCallbacks {
	private static final String TAG = "XMPPCallbackHandler";
	
	/**
	 * Shared by all instances; notified in registration order at the end of setConnectionState.
	 */
	private static final List<XMPPStateChangedCallback> xmppStateChangedCallbacks = new ArrayList<XMPPStateChangedCallback>();
	public interface XMPPStateChangedCallback {
		void xmppStateChanged(boolean isConnected);
	}
	
	public static void registerXMPPStateChangedCallback(XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.add(callback);
	}
	
	public static void unregisterXMPPStateChangedCallback(XMPPStateChangedCallback callback) {
		xmppStateChangedCallbacks.remove(callback);
	}
		
	/**
	 * Notified after every presence that carries a MUCUser extension, even when its processing
	 * threw.
	 */
	private static final List<XMPPGroupChatPresenceChangeddCallbacks> xmppGroupChatPresenceChangeddCallbacks = new ArrayList<XMPPGroupChatPresenceChangeddCallbacks>();
	public interface XMPPGroupChatPresenceChangeddCallbacks {
		void xmppGroupChatPresenceStateChanged(boolean kicked);
	}
	
	
	public static void registerXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.add(callback);
	}
	
	public static void unregisterXMPPGroupChatPresenceCallback(XMPPGroupChatPresenceChangeddCallbacks callback) {
		xmppGroupChatPresenceChangeddCallbacks.remove(callback);
	}

	/**
	 * resource is the full address, and its short JID keys every table. The steps run in order:
	 * last resource, conversation selection, conversation record with the current time, stored
	 * message, then sound and notification.
	 */
	public void incomingMessage(String resource, String message) {
		
		String jid = XMPPAdapter.getShortJid(resource);
		// A null MUC host never equals a domain, so in that case only null or empty messages are
		// dropped.
		if (message == null || message.equals("") ||
			getDomain(jid).equals(XMPPAdapter.getMucHost())) {
			return;
		}
		
		Log.d(TAG, "incoming message jid=" + jid +
				   " message=" + message);
		ContactsTable.setLastMessageResource(jid, resource, XMPPAdapter.getLocalJid());
		ConversationTypeList.getInstance().setSelectedConversationNotification(jid);
		ConversationsTable.addConversation(jid, XMPPAdapter.getLocalJid(), System.currentTimeMillis(), false, true);
		MessageList.getInstance().addMessage(jid, message, false, false, jid, "");
		ConversationTypeList.makeMessageSoundAndNotification(jid);
	}
	
	private String getDomain(String jid) {
		String domain = "";
		if (jid == null) {
			return domain;
		}
		
		String[] arr = jid.split("@");
		if (arr.length > 1) {
			domain = arr[1];
		}
		
		return domain;
	}

	/**
	 * Routing uses a substring match on the MUC host, so any JID containing that text counts as
	 * group chat. A null MUC host sends everything to the roster.
	 */
	public void presenceChanged(String jid, Presence presence) {

		String status = presence.getStatus();
		Presence.Mode mode = presence.getMode();
		Presence.Type type = presence.getType();
		String avatar = XMPPAdapter.getAvatarHash(presence);

		Log.d(TAG, "presence changed jid=" + jid + "status="
				+ status + " mode=" + mode + " type=" + type + " avatar="
				+ avatar);

		String mucHost = XMPPAdapter.getMucHost();
		if (mucHost != null && jid.contains(mucHost)) {
			Log.d(TAG, "Muc presence received");
			groupChatPresenceChanged(jid, presence);
		} else {
			ContactRoster.getInstance().presenceChanged(jid, avatar, presence);
		}


	}

	/* (non-Javadoc)
	 * @see com.oblezo.android.ucdc.engine.XMPPCallbacks#setConnectionState(boolean)
	 */
	public void setConnectionState(boolean isConnected) {

		// Called on every change, both connect and disconnect.
		BSNotificationManager.getInstance().addAppNotification();

		// Disconnect marks all contacts offline. Connect does not mark them online here; later
		// presence updates do.
		if (!isConnected) {
			UserInfo.getLocalUser().setPresenceOffline();
			ConversationTypeList.getInstance().setConferencesOffline();
			ContactRoster.getInstance().setAllContactsOffline();
		} else {
			UserInfo.getLocalUser().setPresenceOnline();
			ConversationTypeList.getInstance().setConferencesOnline();
		}

		Log.d(TAG, "xmpp is connected " + isConnected);
		for (XMPPStateChangedCallback callback : xmppStateChangedCallbacks) {
			callback.xmppStateChanged(isConnected);
		}
	}

	/* (non-Javadoc)
	 * @see com.oblezo.android.ucdc.engine.XMPPCallbacks#entriesAdded(java.util.Collection)
	 */
	public void entriesAdded(Collection<String> addresses) {
		Log.d(TAG, "entries added");
		ContactRoster.getInstance().contactsAdded(addresses);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.android.ucdc.engine.XMPPCallbacks#entriesUpdated(java.util.Collection)
	 */
	public void entriesUpdated(Collection<String> addresses) {
		Log.d(TAG, "entries updated");
		ContactRoster.getInstance().contactsUpdated(addresses);
	}

	/* (non-Javadoc)
	 * @see com.oblezo.android.ucdc.engine.XMPPCallbacks#entriesDeleted(java.util.Collection)
	 */
	public void entriesDeleted(Collection<String> addresses) {
		Log.d(TAG, "entries deleted");
		ContactRoster.getInstance().contactsDeleted(addresses);
	}

	public void subscriptionRequest(String jid, final Presence presence) {
		Log.i(TAG, "Subscription request received from: " + jid);
		
		// already known contacts are accepted automatically
		Contact contact = ContactRoster.getInstance().getContact(jid);
		if (contact != null) {
			// Runs on a new thread so this callback returns without waiting for
			// enableSubscription.
			Thread th = new Thread(new Runnable() {
				public void run() {
					XMPPAdapter.enableSubscription(presence, true);
				}
			});
			th.start();
		} else {
			ContactRoster.getInstance().subscriptionRequest(jid, presence);
			// Notification is added only while the roster holds pending requests.
			if (!ContactRoster.getInstance().getSubscriptionList().isEmpty()) {
				BSNotifications.getInstance().addNotification(BSNotifications.NotificationInfoType.SUBSCRIPTION_REQUEST);
			}
		}		

	}

	public void isTyping(String jid, boolean isTyping) {
		Log.d(TAG, "jid " + jid + "typing " + isTyping);
		ContactRoster.getInstance().setContactTyping(jid, isTyping);
		
	}
	
	/**
	 * Only presences with a MUCUser extension are handled. The local user's own presence updates
	 * join, ownership and kicked state; other senders update the participant list. A participant's
	 * JID is chosen in this order: vCard JID, then the item JID, then the nickname.
	 */
	public void groupChatPresenceChanged(String jid, Presence presence) {
		PacketExtension extension = presence
				.getExtension("http://jabber.org/protocol/muc#user");
		if (!(extension instanceof MUCUser)) {
			Log.d(TAG, "Unknown presence received");
			return;
		}
	
		boolean kicked = false;
		MUCUser user = (MUCUser) extension;
		try {
			
			Log.d(TAG, "group chat jid = " + jid);

			String contactId = XMPPAdapter.getNameFromSlash(presence.getFrom());
			String confName = XMPPAdapter.getRoomNameFromJid(jid);
			if (XMPPAdapter.getLocalJid().equals(contactId)) {// our presence on
																// a conference
				if (presence.getType() == Presence.Type.unavailable) { // exit
					if ((user != null)) {
						// MUC status code 307: removed from the room
						if (user.getStatus().getCode().equals(String.valueOf(307))) {
							Log.d(TAG, "kicked");
							// Marks the conference left and refreshes the message list before
							// showing the kicked toast.
							ConferenceList.getInstance().getConference(confName).setJoind(false);
							MessageList.getInstance().messageListChanged();
							kicked = true;
							GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(R.string.kicked));
						}
					}
				} else {
					// Ownership is recorded per conference name on every presence of ours that is
					// not unavailable.
					if (user.getItem().getAffiliation().equals("owner")) {
						ConferenceOwnerTable.setStatus(confName, true);
						Log.d(TAG, "owner of " + confName);
					} else {
						ConferenceOwnerTable.setStatus(confName, false);
						Log.d(TAG, "not owner of " + confName);
					}
					Conference conf = ConferenceList.getInstance().getConference(confName);
					if (conf == null) {
						conf = new Conference(confName);
						conf.setJoind(true);
						ConferenceList.getInstance().addConference(conf);
					} else {
						conf.setJoind(true);
					}
				} 
			} else { 
				Conference conf = ConferenceList.getInstance().getConference(confName);
				// A presence from another participant in an unknown room creates that conference
				// and marks it joined.
				if (conf == null) {
					conf = new Conference(confName);
					conf.setJoind(true);
					ConferenceList.getInstance().addConference(conf);
				}
				if (presence.isAvailable()) {
					Log.d(TAG, "presence available: " + contactId);
					// The vCard download runs on the thread that delivered the presence.
					VCard vCard = XMPPAdapter.downloadConferenceVCard(presence
							.getFrom());
					if (vCard != null) {
						String jabberId = vCard.getJabberId();
						if (jabberId == null) {
							jabberId = XMPPAdapter.getJidFromResource(user
									.getItem().getJid());
							if (jabberId == null) {
								jabberId = contactId;
							}
						}
						// Lowercased so that later lookups and removals match regardless of case.
						Contact contact = new Contact(jabberId.toLowerCase(), contactId);
						conf.addParticipant(contact, vCard.getAvatar());
					} else {
						String jabberId = XMPPAdapter.getJidFromResource(user
								.getItem().getJid());
						if (jabberId == null) {
							jabberId = contactId;
						}
						Contact contact = new Contact(jabberId.toLowerCase(), contactId);
						conf.addParticipant(contact, null);
					}
				} else {
					// Removal uses the item JID, or else the nickname; no vCard is fetched.
					String jabberId = XMPPAdapter.getJidFromResource(user
							.getItem().getJid());
					if (jabberId == null) {
						jabberId = contactId;
					}
					Log.d(TAG, "presence unavailable: " + jabberId);
					conf.removeParticpant(jabberId);
				}
			}
		} catch (Throwable e) {
			// Any failure is only logged; listeners below still run with kicked as set so far.
			Log.e(TAG, "Oops ", e);
		}
		
		for (XMPPGroupChatPresenceChangeddCallbacks callback : xmppGroupChatPresenceChangeddCallbacks) {
			// kicked is true only after our own exit with status 307.
			callback.xmppGroupChatPresenceStateChanged(kicked);
		}	
	}
}

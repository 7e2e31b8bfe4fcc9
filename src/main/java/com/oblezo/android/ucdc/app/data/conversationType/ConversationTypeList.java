package com.oblezo.android.ucdc.app.data.conversationType;

import com.oblezo.android.infra.RingManager;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.engine.XMPPAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The open conversations shown in the gallery of ConversationActivity, and which one is selected.
 */
public class ConversationTypeList {

	private static ConversationTypeList instance;

	private final List<ConversationType> conversations = new ArrayList<ConversationType>();
	private int selectedIndex = -1;
	/**
	 * Id of the conversation of the latest incoming message.
	 */
	private String notificationConversationId;

	public static synchronized ConversationTypeList getInstance() {
		if (instance == null) {
			instance = new ConversationTypeList();
		}
		return instance;
	}

	/**
	 * Plays the message sound, and shows the new-message notification unless the conversation is
	 * on screen.
	 */
	public static void makeMessageSoundAndNotification(String conversationId) {
		RingManager.startPlayingIncomingMessageSound();
		ConversationType selected = getInstance().getSelectedConversation();
		boolean onScreen = BaseActivity.isInFront && BaseActivity.getLastActivity() instanceof ConversationActivity
				&& selected != null && conversationId.equalsIgnoreCase(selected.getId());
		if (!onScreen) {
			BSNotifications.getInstance().addNotification(BSNotifications.NotificationInfoType.NEW_MESSAGE);
		}
	}

	public synchronized int getSize() {
		return conversations.size();
	}

	public synchronized List<ConversationType> getConversations() {
		return conversations;
	}

	public synchronized ConversationType getSelectedConversation() {
		return (selectedIndex >= 0 && selectedIndex < conversations.size()) ? conversations.get(selectedIndex) : null;
	}

	public synchronized int getSelectedIndex() {
		return selectedIndex;
	}

	public synchronized void setSelectedConversation(int index) {
		if (index >= 0 && index < conversations.size()) {
			selectedIndex = index;
		}
	}

	public synchronized boolean isConference() {
		return getSelectedConversation() instanceof ConferenceConversation;
	}

	/**
	 * Adds the conversation unless one with its id is open, and selects it if select is true.
	 */
	public synchronized void addConversation(ConversationType conversation, boolean select) {
		String id = conversation.getId();
		if (id == null) {
			return;
		}
		int index = indexOf(id);
		if (index < 0) {
			conversations.add(conversation);
			index = conversations.size() - 1;
		}
		if (select || selectedIndex < 0) {
			selectedIndex = index;
		}
	}

	/**
	 * Opens the conversations that have an active session in the message history, keeping the
	 * selection; conversationId, when given, is the one about to be opened.
	 */
	public synchronized void setActiveList(String conversationId) {
		for (Message message : MessageList.getInstance().getAllActiveConversations()) {
			String id = message.getConversationJid();
			if (id == null || indexOf(id) >= 0 || id.equalsIgnoreCase(conversationId)) {
				continue;
			}
			if (message.isGroupChat()) {
				Conference conference = ConferenceList.getInstance().getConference(id);
				conversations.add(new ConferenceConversation(conference != null ? conference : new Conference(id)));
			} else {
				conversations.add(new SingleConversation(contactOf(id)));
			}
		}
	}

	/**
	 * Updates the unread state of the open conversations and keeps the selection; conversationId is
	 * the conversation the screen was opened for.
	 */
	public synchronized void refreshConversations(String conversationId) {
		String localJid = XMPPAdapter.getLocalJid();
		for (ConversationType conversation : conversations) {
			conversation.setUnreadMessages(MessageList.getInstance().getUnreadMessages(localJid, conversation.getId()));
		}
		if (getSelectedConversation() == null && conversationId != null) {
			setSelectedConversation(indexOf(conversationId));
		}
	}

	/**
	 * Puts the new state of a roster contact into its open 1:1 conversation.
	 */
	public synchronized void updateSingle(Contact contact) {
		int index = indexOf(contact.getJID());
		if (index >= 0 && conversations.get(index) instanceof SingleConversation) {
			((SingleConversation) conversations.get(index)).setContact(contact);
		}
	}

	public synchronized void setSelectedConversationNotification(String conversationId) {
		notificationConversationId = conversationId;
	}

	/**
	 * Selects the conversation of the latest incoming message, opening it if needed.
	 */
	public synchronized void setselectedByNotification() {
		if (notificationConversationId == null) {
			return;
		}
		int index = indexOf(notificationConversationId);
		if (index < 0) {
			Conference conference = ConferenceList.getInstance().getConference(notificationConversationId);
			addConversation(conference != null ? new ConferenceConversation(conference)
					: new SingleConversation(contactOf(notificationConversationId)), true);
		} else {
			selectedIndex = index;
		}
	}

	/**
	 * The connection is lost: no room is joined any more.
	 */
	public synchronized void setConferencesOffline() {
		for (Conference conference : ConferenceList.getInstance().getConferenceList()) {
			conference.setJoind(false);
		}
	}

	/**
	 * The connection is back: the open group chats join their rooms again, off the calling thread.
	 */
	public synchronized void setConferencesOnline() {
		final List<String> rooms = new ArrayList<String>();
		for (ConversationType conversation : conversations) {
			if (conversation instanceof ConferenceConversation && !conversation.isValid()) {
				rooms.add(conversation.getId());
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String room : rooms) {
					XMPPAdapter.joinRoom(XMPPAdapter.getJidFromRoomName(room));
				}
			}
		}).start();
	}

	private int indexOf(String id) {
		for (int i = 0; i < conversations.size(); i++) {
			if (id != null && id.equalsIgnoreCase(conversations.get(i).getId())) {
				return i;
			}
		}
		return -1;
	}

	private static Contact contactOf(String jid) {
		Contact contact = ContactRoster.getInstance().getContact(jid);
		return contact != null ? contact : new Contact(jid, jid);
	}
}

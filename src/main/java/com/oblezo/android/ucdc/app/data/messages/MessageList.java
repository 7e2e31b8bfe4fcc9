/*
 * Gives one process-wide access point to the message history table: a single instance from
 * getInstance forwards reads, deletions and flag changes to MessageHistoryTable. Many methods act
 * on the local JID reported by XMPPAdapter, while others take it as a parameter or from a Message.
 * Adding a message first stores it, then registers its conversation in ConversationTypeList, then
 * notifies listeners. Only addMessage, markMessagesRead and markRecievedMessage notify listeners.
 * The delete and session-flag methods instead return a refreshed list or an empty one.
 */
package com.oblezo.android.ucdc.app.data.messages;

import com.oblezo.android.ucdc.app.data.MessageHistoryTable;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.conversationType.SingleConversation;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class MessageList {
    private static final String TAG = "MesList";
    private static MessageList instance;
    public interface MessageListChangedListener {
        void messageListChanged();
    }
    /**
     * Keeps listeners in registration order. A listener added twice is called twice per change,
     * and remove drops only its first occurrence.
     */
    private final List<MessageListChangedListener> messageListChangedListeners = new ArrayList<MessageListChangedListener>();
    
    public void registerMessageListChangedListener(MessageListChangedListener listener) {
        messageListChangedListeners.add(listener);
    }
    
    public void unregisterMessageListChangedListener(MessageListChangedListener listener) {
        messageListChangedListeners.remove(listener);
    }
    
    /**
     * Calls each listener in turn on the calling thread and returns only after all have run.
     */
    public void messageListChanged() {
        for (MessageListChangedListener listener: messageListChangedListeners) {
            listener.messageListChanged();
        }
    }
    
    /**
     * Creates the instance lazily. The method is synchronized so that two threads calling it for
     * the first time at once get the same object.
     */
    public static synchronized  MessageList getInstance() {
        
        if (instance == null) {
            instance = new MessageList();
        }
        return instance;
    }

    public List<Message> getConversation(String local_JID, String conversation_id) {
        return MessageHistoryTable.getMessageHistory(local_JID, conversation_id);
                
    }
    
    public void addMessage(String conversation_id, String message, boolean outgoing, boolean read, String writerjid, String group_chat_nickname, String group_chat_subject) {
        // Lowercases the id before storing and lookup, so "ABC" and "abc" share one history. A
        // null conversation_id throws NullPointerException here.
        conversation_id = conversation_id.toLowerCase();
        Log.d(TAG, "Creating message for: " + conversation_id + " " + message);
        long timestamp = System.currentTimeMillis();
        // Stored with the active and favorite flags both set to true, and stamped with the current
        // wall-clock time in milliseconds.
        Message bsMessage = new Message(XMPPAdapter.getLocalJid(), conversation_id, timestamp, message, outgoing, read, true, true, writerjid, group_chat_nickname, group_chat_subject);
        MessageHistoryTable.addMessage(bsMessage);

        // The message is stored before its conversation is registered and listeners run, so any
        // listener that reads the table already sees the new row.
        Conference conference = ConferenceList.getInstance().getConference(conversation_id);
        ConversationTypeList convtypeslist = ConversationTypeList.getInstance();
        ConferenceConversation conferenceConversation = new ConferenceConversation(conference);
        convtypeslist.addConversation(conferenceConversation, false);
        messageListChanged();       
    }
    
    public void addMessage(String conversation_id, String message, boolean outgoing, boolean read, String writerjid, String message_id) {
        conversation_id = conversation_id.toLowerCase();
        Log.d(TAG, "Creating message for: " + conversation_id + " " + message);
        long timestamp = System.currentTimeMillis();
        // The one-to-one form carries message_id, which markRecievedMessage can later match.
        Message bsMessage = new Message(XMPPAdapter.getLocalJid(), conversation_id, timestamp, message, outgoing, read, true, true, writerjid, message_id);
        MessageHistoryTable.addMessage(bsMessage);
        Contact contact = ContactRoster.getInstance().getContact(conversation_id);
        // A sender missing from the roster still gets a conversation: a Contact is created with
        // the conversation id as both of its arguments.
        if (contact == null) {
            contact = new Contact(conversation_id, conversation_id);

        }
        ConversationTypeList convtypeslist = ConversationTypeList.getInstance();
        SingleConversation conversation = new SingleConversation(contact);
        convtypeslist.addConversation(conversation, false);
        messageListChanged();
    }

    public void markMessagesRead(String localJID, String conversationJID) {
        MessageHistoryTable.markReadMessages(localJID, conversationJID);
        messageListChanged();
    }

    public long getUnreadMessages(String local_JID, String conversation_JID) {
        return MessageHistoryTable.getUnreadMessageCount(local_JID, conversation_JID);
    }

    public long getUnreadMessages(String local_JID) {
        return MessageHistoryTable.getUnreadMessageCount(local_JID);
    }

    /**
     * Deletes one message and returns what remains of its conversation, using the message's own
     * local JID rather than XMPPAdapter's.
     */
    public List<Message> deleteMessage(Message message) {
        MessageHistoryTable.deleteMessage(message);
        return getConversation(message.getLocalJid(), message.getConversationJid());
    }

    public List<Message> deleteConversation(String conversation_id) {
        MessageHistoryTable.removeMessageHistory(XMPPAdapter.getLocalJid(), conversation_id);
        return new ArrayList<Message>();
    }

    /**
     * Removes the history as deleteConversation does. The query runs after the removal, so the
     * returned favorite conference conversations no longer include this one.
     */
    public List<Message> deleteConference(String conversation_id) {
        MessageHistoryTable.removeMessageHistory(XMPPAdapter.getLocalJid(), conversation_id);
        return MessageHistoryTable.getAllConferenceFavoriteConversations(XMPPAdapter.getLocalJid());
    }

    public List<Message> deleteConferences() {
        MessageHistoryTable.removeConferences();
        return new ArrayList<Message>();
    }

    public void clearActiveSessions() {
        MessageHistoryTable.clearActiveSessions();
    }

    /**
     * Clears the active flag for this message's conversation and returns the conversations still
     * active for that local JID.
     */
    public List<Message> markChatSessionInactive(Message message) {
        MessageHistoryTable.clearActiveSession(message);
        return MessageHistoryTable.getAllActiveConversations(message.getLocalJid());
    }

    public List<Message> markChatSessionInactive(String local_JID, String conversation_JID) {
        MessageHistoryTable.clearActiveSession(local_JID, conversation_JID);
        return MessageHistoryTable.getAllActiveConversations(local_JID);
    }

    /**
     * Makes the same table call as clearActiveSessions but returns an empty list instead of
     * running a query.
     */
    public List<Message> markAllChatSessionsInactive() {
        MessageHistoryTable.clearActiveSessions();
        return new ArrayList<Message>();
    }

    /**
     * Clears only the favorite flag, leaving the history in place, then returns the remaining
     * single favorite conversations.
     */
    public List<Message> markSingleSessionInfavorite(Message message) {
        MessageHistoryTable.clearFavoriteSession(message.getLocalJid(), message.getConversationJid());
        return MessageHistoryTable.getAllSingleFavoriteConversations(message.getLocalJid());
    }

    public List<Message> markConferenceSessionInfavorite(String conversation_id) {
        MessageHistoryTable.clearFavoriteSession(XMPPAdapter.getLocalJid(), conversation_id);
        return MessageHistoryTable.getAllConferenceFavoriteConversations(XMPPAdapter.getLocalJid());
    }

    public List<Message> getAllActiveConversations() {
        return MessageHistoryTable.getAllActiveConversations(XMPPAdapter.getLocalJid());
    }

    public List<Message> markAllSingleSessionsInfavorite() {
        MessageHistoryTable.clearAllSingleFavoriteSessions();
        return new ArrayList<Message>();
    }

    public List<Message> markAllConferenceSessionsInfavorite() {
        MessageHistoryTable.clearAllConferenceFavoriteSessions();
        return new ArrayList<Message>();
    }

    public List<Message> getAllSingleFavoriteConversations() {
        return MessageHistoryTable.getAllSingleFavoriteConversations(XMPPAdapter.getLocalJid());
    }

    public List<Message> getAllConferenceFavoriteConversations() {
        return MessageHistoryTable.getAllConferenceFavoriteConversations(XMPPAdapter.getLocalJid());
    }

    public List<Message> getAllConferenceInFavoriteConversations() {
        return MessageHistoryTable.getAllConferenceInFavoriteConversations(XMPPAdapter.getLocalJid());
    }


    public void deleteUnusedFavorite() {
        MessageHistoryTable.deleteFavoriteConferences();
    }
    
    /**
     * Marks the message with this id as received for the current local JID, then notifies
     * listeners.
     */
    public void markRecievedMessage(String messagedid){
    	MessageHistoryTable.markRevicedMessages(XMPPAdapter.getLocalJid(), messagedid);
    	messageListChanged();
    }

}

/*
 * Keeps one summary row per conversation, keyed by account JID and lower-cased conversation id.
 * addConversation reads the current unread count, then writes the new time and count back,
 * updating the row or inserting it. getConversations turns the rows into ConferenceConversation or
 * SingleConversation objects; when the in-memory lists do not know an id, it falls back to a bare
 * Conference or Contact. getAllUnreadMessages sums the counts of an account, and clearUnread
 * resets one row. Every method is static synchronized, so the read-then-write in addConversation
 * cannot interleave with another call to this class.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.SingleConversation;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per conversation of an account (bare JID or room name): the time of its last message
 * and the number of incoming messages not read yet.
 */
public class ConversationsTable {

	public static final String CONVERSATION_HISTORY = "conversation_history";
	public static final String RECORD_ID = "_id";
	public static final String LOCAL_JID = "local_jid";
	public static final String CONVERSATION_ID = "conversation_id";
	public static final String LAST_TIME = "last_time";
	public static final String UNREAD = "unread";
	/**
	 * Written from a boolean, so SQLite holds it as 1 or 0, which is why getConversations compares
	 * it with 1.
	 */
	public static final String IS_GROUP_CHAT = "is_group_chat";

	/**
	 * The arguments go in this order: account JID first, then the lower-cased conversation id.
	 */
	private static final String WHERE_CONVERSATION = LOCAL_JID + " = ? AND " + CONVERSATION_ID + " = ?";

	/**
	 * Updates the row of the conversation or inserts it. An incoming message adds one to the unread
	 * count; an outgoing one keeps it.
	 */
	public static synchronized void addConversation(String conversationId, String localJid, long time,
			boolean isGroupChat, boolean incoming) {
		final SQLiteDatabase db = DBAdapter.open();
		// Lower-casing makes "Alice@Host" and "alice@host" share one row. The insert below stores
		// this same lower-cased id.
		final String[] args = { localJid, conversationId.toLowerCase() };
		long unread = 0;
		boolean exists = false;
		// The count is read here and written back below instead of being incremented in SQL. For
		// example, a stored 2 becomes 3 for an incoming message and stays 2 for an outgoing one,
		// while the time still moves forward.
		Cursor cursor = db.query(CONVERSATION_HISTORY, new String[] { UNREAD }, WHERE_CONVERSATION, args, null, null, null);
		if (cursor.moveToFirst()) {
			exists = true;
			unread = cursor.getLong(0);
		}
		cursor.close();
		ContentValues cv = new ContentValues();
		cv.put(LAST_TIME, time);
		// The group flag is overwritten on every call, not only on insert.
		cv.put(IS_GROUP_CHAT, isGroupChat);
		cv.put(UNREAD, incoming ? unread + 1 : unread);
		if (exists) {
			db.update(CONVERSATION_HISTORY, cv, WHERE_CONVERSATION, args);
		} else {
			// A new row starts with an unread count of 1 if the message was incoming and 0 if it
			// was outgoing.
			cv.put(LOCAL_JID, localJid);
			cv.put(CONVERSATION_ID, args[1]);
			db.insert(CONVERSATION_HISTORY, null, cv);
		}
	}

	/**
	 * All conversations of the account, newest first.
	 */
	public static synchronized List<ConversationType> getConversations(String localJid) {
		final SQLiteDatabase db = DBAdapter.open();
		final List<ConversationType> conversations = new ArrayList<ConversationType>();
		Cursor cursor = db.query(CONVERSATION_HISTORY, new String[] { CONVERSATION_ID, LAST_TIME, UNREAD, IS_GROUP_CHAT },
				LOCAL_JID + " = ?", new String[] { localJid }, null, null, LAST_TIME + " DESC");
		while (cursor.moveToNext()) {
			String id = cursor.getString(0);
			ConversationType conversation;
			// Ids that neither ConferenceList nor ContactRoster knows still produce a
			// conversation, with the id used as its name.
			if (cursor.getInt(3) == 1) {
				Conference conference = ConferenceList.getInstance().getConference(id);
				conversation = new ConferenceConversation(conference != null ? conference : new Conference(id));
			} else {
				Contact contact = ContactRoster.getInstance().getContact(id);
				conversation = new SingleConversation(contact != null ? contact : new Contact(id, id));
			}
			conversation.setTime(cursor.getLong(1));
			conversation.setUnreadMessages(cursor.getLong(2));
			conversations.add(conversation);
		}
		cursor.close();
		return conversations;
	}

	public static synchronized long getAllUnreadMessages(String localJid) {
		final SQLiteDatabase db = DBAdapter.open();
		// SUM always returns one row, and its value is NULL when the account has no conversations.
		Cursor cursor = db.rawQuery("SELECT SUM(" + UNREAD + ") FROM " + CONVERSATION_HISTORY + " WHERE " + LOCAL_JID + " = ?",
				new String[] { localJid });
		long unread = cursor.moveToFirst() ? cursor.getLong(0) : 0;
		cursor.close();
		return unread;
	}

	/**
	 * The conversation was read: its unread count goes back to 0.
	 */
	public static synchronized void clearUnread(String conversationId, String localJid) {
		ContentValues cv = new ContentValues();
		cv.put(UNREAD, 0);
		// When no row matches, nothing is updated and no row is created.
		DBAdapter.open().update(CONVERSATION_HISTORY, cv, WHERE_CONVERSATION,
				new String[] { localJid, conversationId.toLowerCase() });
	}
}

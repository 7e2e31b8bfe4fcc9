package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the message_history table. Every method opens the database through
 * DBAdapter.open(), and all but clearActiveSessions are synchronized on the class, so they run one
 * at a time. String arguments pass through String.valueOf, so a null id is matched as the text
 * "null", never as SQL NULL.
 */
public class MessageHistoryTable {
	public static final String MESSAGE_HISTORY = "message_history";

	public static final String RECORD_ID = "_id";
	public static final String LOCAL_JID = "local_jid";
	public static final String CONVERSATION_ID = "conversation_id";
	public static final String WRITER_JID = "writer_jid";
	public static final String MESSAGE_ID = "id";
	public static final String CREATE_TIME = "create_time";
	public static final String READ = "read";
	public static final String OUTGOING = "outgoing";
	public static final String BODY = "body";
	public static final String ACTIVE_SESSION = "active_session";
	public static final String FAVORITE_SESSION = "favorite_session";
	public static final String GROUP_CHAT_NICKNAME = "groupChatNickname";
	public static final String GROUP_CHAT_SUBJECT = "groupChatSubject";
	public static final String IS_GROUP_CHAT = "is_group_chat";
	public static final String IS_RECIVED = "recived";

	/**
	 * Every column except BODY is not null, so a Message holding null in any of them fails the
	 * insert. Booleans are stored as 1 or 0. FAVORITE_SESSION has text affinity, so its flag is
	 * kept as the text '1' or '0'.
	 */
	public static final String CREATE_MESSAGE_HISTORY = "create table if not exists " + MESSAGE_HISTORY + " ("
			+ RECORD_ID + " integer primary key autoincrement, " + LOCAL_JID + " text not null, " + CONVERSATION_ID
			+ " text not null, " + CREATE_TIME + " integer not null, " + READ + " boolean not null, " + OUTGOING
			+ " boolean not null, " + ACTIVE_SESSION + " boolean not null, " + BODY + " text, " + FAVORITE_SESSION
			+ " text not null, " + WRITER_JID + " text not null, " + MESSAGE_ID + " text not null, " + IS_GROUP_CHAT
			+ " boolean not null, " + IS_RECIVED + " boolean not null, " + GROUP_CHAT_NICKNAME + " text not null, "
			+ GROUP_CHAT_SUBJECT + " text not null" + ");";

	private static final String TAG = "MesHist";
	/**
	 * Trimming keeps the newest MAX_MESSAGE_HISTORY + 1 rows of a conversation, that is 21.
	 */
	private static final int MAX_MESSAGE_HISTORY = 20;

	/**
	 * Inserts one row, then trims that conversation. Returns the new row id, or -1 when the insert
	 * fails, since SQLiteDatabase.insert reports errors that way. Trimming runs either way.
	 */
	public static synchronized long addMessage(Message message) {
		final ContentValues v = new ContentValues();

		v.put(LOCAL_JID, message.getLocalJid());
		v.put(CONVERSATION_ID, message.getConversationJid());
		v.put(CREATE_TIME, message.getCreateTime());
		v.put(READ, message.isRead());
		v.put(OUTGOING, message.isOutgoing());
		v.put(BODY, message.getBody());
		v.put(ACTIVE_SESSION, message.isActiveSession());
		v.put(FAVORITE_SESSION, message.isFavoriteSession());
		v.put(GROUP_CHAT_NICKNAME, message.getGroupChatNickname());
		v.put(GROUP_CHAT_SUBJECT, message.getGroupChatSubject());
		v.put(WRITER_JID, message.getWriterJid());
		v.put(IS_GROUP_CHAT, message.isGroupChat());
		// New rows always start as not received. markRevicedMessages sets the flag later, matching
		// on MESSAGE_ID.
		v.put(IS_RECIVED, false);
		v.put(MESSAGE_ID, message.getId());

		final long id = DBAdapter.open().insert(MESSAGE_HISTORY, null, v);

		// Trimming after the insert counts the new row among the kept ones, so the message just
		// added is not the one dropped.
		cleanMessageHistory(message.getLocalJid(), message.getConversationJid());

		return id;
	}

	/**
	 * Deletes every row of one conversation for one account. Returns true only if at least one row
	 * was deleted.
	 */
	public static synchronized boolean removeMessageHistory(String localUID, String conversationId) {
		Log.d(TAG, "removeMessageHistory localUID=" + localUID + " conversationId = " + conversationId);
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");

		final String[] whereArgs = { String.valueOf(localUID), String.valueOf(conversationId) };

		final SQLiteDatabase db = DBAdapter.open();

		return db.delete(MESSAGE_HISTORY, whereClause.toString(), whereArgs) > 0;
	}

	public static synchronized List<Message> getMessageHistory(String localUID, String conversationId) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");

		final String[] whereArgs = { String.valueOf(localUID), String.valueOf(conversationId) };

		final SQLiteDatabase db = DBAdapter.open();

		// Sorted by RECORD_ID ascending, so the oldest message comes first.
		final Cursor c = db.query(false, MESSAGE_HISTORY, null, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		final List<Message> messageList = new ArrayList<Message>();

		// A null or empty cursor gives an empty list, never null.
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					final Message message = new Message(c);

					messageList.add(message);
				} while (c.moveToNext());
			}

			c.close();
		}

		return messageList;
	}

	/**
	 * Counts the rows of one conversation whose READ is stored as 0.
	 */
	public static synchronized long getUnreadMessageCount(String localUID, String conversationId) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");
		whereClause.append(" AND ").append(READ).append("=0");

		final String[] whereArgs = { String.valueOf(localUID), String.valueOf(conversationId) };

		final SQLiteDatabase db = DBAdapter.open();

		final Cursor c = db.rawQuery("SELECT count(*) FROM " + MESSAGE_HISTORY + " WHERE " + whereClause.toString(),
				whereArgs);

		long count = 0L;

		if (c != null) {
			// count(*) always yields exactly one row, so the moveToFirst result is not checked.
			c.moveToFirst();

			count = c.getLong(0);

			c.close();
		}

		return count;
	}

	/**
	 * Same count, taken over every conversation of the account.
	 */
	public static synchronized long getUnreadMessageCount(String localJID) {

		final StringBuilder whereClause = new StringBuilder();
		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ").append(READ).append("=0");

		final String[] whereArgs = { String.valueOf(localJID) };

		final SQLiteDatabase db = DBAdapter.open();

		final Cursor c = db.rawQuery("SELECT count(*) FROM " + MESSAGE_HISTORY + " WHERE " + whereClause.toString(),
				whereArgs);

		long count = 0L;

		if (c != null) {
			c.moveToFirst();

			count = c.getLong(0);

			c.close();
		}

		return count;
	}

	/**
	 * Marks every row of the conversation read. An SQLException skips setTransactionSuccessful, so
	 * the update rolls back and the caller gets no sign of it.
	 */
	public static synchronized void markReadMessages(String localUID, String conversationId) {
		final SQLiteDatabase db = DBAdapter.open();

		db.beginTransaction();

		try {
			final ContentValues v = new ContentValues();

			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, LOCAL_JID + "=? AND " + CONVERSATION_ID + "=?",
					new String[] { String.valueOf(localUID), String.valueOf(conversationId) });

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Sets the received flag on every row of the account whose MESSAGE_ID matches, in any
	 * conversation. Failures roll back silently, as in markReadMessages.
	 */
	public static synchronized void markRevicedMessages(String localUID, String messageID) {
		final SQLiteDatabase db = DBAdapter.open();

		db.beginTransaction();

		try {
			final ContentValues v = new ContentValues();

			v.put(IS_RECIVED, 1);

			db.update(MESSAGE_HISTORY, v, LOCAL_JID + "=? AND " + MESSAGE_ID + "=?",
					new String[] { String.valueOf(localUID), String.valueOf(messageID) });

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	// Drops all messages of the conversation older than the entry at offset MAX_MESSAGE_HISTORY (newest first).
	private static synchronized void cleanMessageHistory(String localUID, String conversationId) {
		final SQLiteDatabase db = DBAdapter.open();

		final String[] whereArgs = { String.valueOf(localUID), String.valueOf(conversationId) };

		// Example: ids 1 to 25 in one conversation, sorted newest first. Offset 20 lands on id 5,
		// so ids 1 to 4 are deleted and 21 rows remain. With 21 rows or fewer the cursor is empty
		// and nothing is deleted.
		final Cursor cursor = db.rawQuery("SELECT " + RECORD_ID + " FROM " + MESSAGE_HISTORY + " WHERE " + LOCAL_JID
				+ "=? AND " + CONVERSATION_ID + "=? ORDER BY " + RECORD_ID
				+ " DESC" + " LIMIT 1 OFFSET " + MAX_MESSAGE_HISTORY, whereArgs);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final long id = cursor.getLong(0);
				// The delete reuses the same two arguments. The id is a long read from the cursor
				// and is written into the clause as a number.
				db.delete(MESSAGE_HISTORY, LOCAL_JID + "=? AND " + CONVERSATION_ID + "=? AND " + RECORD_ID + "<" + id,
						whereArgs);
			}

			cursor.close();
		}
	}

	/**
	 * Returns the newest message of each conversation that has at least one active row. The filter
	 * fixes ACTIVE_SESSION to 1, so DISTINCT yields one row per conversation. The message returned
	 * is the newest of the whole conversation, active or not. getLastMessage locks the same class;
	 * the monitor is reentrant, so the nested call does not block.
	 */
	public static synchronized List<Message> getAllActiveConversations(String localJID) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		// The boolean type gives ACTIVE_SESSION numeric affinity, so SQLite compares the literal
		// '1' as the number 1 and matches rows stored as true.
		whereClause.append(" AND ").append(ACTIVE_SESSION).append("='1'");
		final String[] whereArgs = { String.valueOf(localJID) };
		final SQLiteDatabase db = DBAdapter.open();

		final String[] columns = { LOCAL_JID, CONVERSATION_ID, ACTIVE_SESSION };
		final Cursor c = db.query(true, MESSAGE_HISTORY, columns, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		final List<Message> conversationList = new ArrayList<Message>();

		if (c != null) {
			if (c.moveToFirst()) {
				final int localJIdColumn = c.getColumnIndex(LOCAL_JID);
				final int conversationIdColumn = c.getColumnIndex(CONVERSATION_ID);
				do {

					final String localJid = c.getString(localJIdColumn);
					final String conversationId = c.getString(conversationIdColumn);

					final Message mes = getLastMessage(localJid, conversationId);

					conversationList.add(mes);

				} while (c.moveToNext());
			}

			c.close();
		}

		return conversationList;
	}

	/**
	 * Favorite conversations that are not group chats. Each entry is built as in
	 * getAllActiveConversations.
	 */
	public static synchronized List<Message> getAllSingleFavoriteConversations(String localJID) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ").append(FAVORITE_SESSION).append("='1'");
		whereClause.append(" AND ").append(IS_GROUP_CHAT).append("='0'");
		final String[] whereArgs = { String.valueOf(localJID) };
		final SQLiteDatabase db = DBAdapter.open();

		final String[] columns = { LOCAL_JID, CONVERSATION_ID, FAVORITE_SESSION };
		final Cursor c = db.query(true, MESSAGE_HISTORY, columns, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		final List<Message> conversationList = new ArrayList<Message>();

		if (c != null) {
			if (c.moveToFirst()) {
				final int localJIdColumn = c.getColumnIndex(LOCAL_JID);
				final int conversationIdColumn = c.getColumnIndex(CONVERSATION_ID);
				do {

					final String localJid = c.getString(localJIdColumn);
					final String conversationId = c.getString(conversationIdColumn);

					final Message mes = getLastMessage(localJid, conversationId);

					conversationList.add(mes);

				} while (c.moveToNext());
			}

			c.close();
		}

		return conversationList;
	}

	/**
	 * Same as getAllSingleFavoriteConversations, but for group chats.
	 */
	public static synchronized List<Message> getAllConferenceFavoriteConversations(String localJID) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ").append(FAVORITE_SESSION).append("='1'");
		whereClause.append(" AND ").append(IS_GROUP_CHAT).append("='1'");
		final String[] whereArgs = { String.valueOf(localJID) };
		final SQLiteDatabase db = DBAdapter.open();

		final String[] columns = { LOCAL_JID, CONVERSATION_ID, FAVORITE_SESSION };
		final Cursor c = db.query(true, MESSAGE_HISTORY, columns, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		final List<Message> conversationList = new ArrayList<Message>();

		if (c != null) {
			if (c.moveToFirst()) {
				final int localJIdColumn = c.getColumnIndex(LOCAL_JID);
				final int conversationIdColumn = c.getColumnIndex(CONVERSATION_ID);
				do {

					final String localJid = c.getString(localJIdColumn);
					final String conversationId = c.getString(conversationIdColumn);

					final Message mes = getLastMessage(localJid, conversationId);

					conversationList.add(mes);

				} while (c.moveToNext());
			}

			c.close();
		}

		return conversationList;
	}

	/**
	 * Group-chat conversations that have rows with the favorite flag '0'. A conversation with both
	 * flag values among its rows appears here and in getAllConferenceFavoriteConversations.
	 */
	public static synchronized List<Message> getAllConferenceInFavoriteConversations(String localJID) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ").append(FAVORITE_SESSION).append("='0'");
		whereClause.append(" AND ").append(IS_GROUP_CHAT).append("='1'");
		final String[] whereArgs = { String.valueOf(localJID) };
		final SQLiteDatabase db = DBAdapter.open();

		final String[] columns = { LOCAL_JID, CONVERSATION_ID, FAVORITE_SESSION };
		final Cursor c = db.query(true, MESSAGE_HISTORY, columns, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		final List<Message> conversationList = new ArrayList<Message>();

		if (c != null) {
			if (c.moveToFirst()) {
				final int localJIdColumn = c.getColumnIndex(LOCAL_JID);
				final int conversationIdColumn = c.getColumnIndex(CONVERSATION_ID);
				do {

					final String localJid = c.getString(localJIdColumn);
					final String conversationId = c.getString(conversationIdColumn);

					final Message mes = getLastMessage(localJid, conversationId);

					conversationList.add(mes);

				} while (c.moveToNext());
			}

			c.close();
		}

		return conversationList;
	}

	/**
	 * Returns the conversation's row with the highest RECORD_ID, or null when it has none. Every
	 * row is read and the cursor moved to the last one; trimming keeps this to about 21 rows.
	 */
	public static synchronized Message getLastMessage(String localUID, String conversationId) {
		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");
		final String[] whereArgs = { String.valueOf(localUID), String.valueOf(conversationId) };
		final SQLiteDatabase db = DBAdapter.open();

		final Cursor c = db.query(false, MESSAGE_HISTORY, null, whereClause.toString(), whereArgs, null, null, RECORD_ID,
				null);

		Message message = null;

		if (c != null) {
			if (c.moveToLast()) {
				message = new Message(c);
			}

			c.close();
		}

		return message;
	}

	/**
	 * Deletes the row whose RECORD_ID equals message.getId(). When no row matches, nothing happens
	 * and no error is raised.
	 */
	public static synchronized void deleteMessage(Message message) {
		final SQLiteDatabase db = DBAdapter.open();

		db.delete(MESSAGE_HISTORY, RECORD_ID + "=?", new String[] { String.valueOf(message.getId()) });
	}

	/**
	 * Resets the active flag on every row of every account and marks those rows read.
	 */
	public static void clearActiveSessions() {
		final SQLiteDatabase db = DBAdapter.open();

		db.beginTransaction();

		try {
			final ContentValues v = new ContentValues();

			v.put(ACTIVE_SESSION, 0);

			// Clearing a session also marks its rows read, so they no longer count as unread.
			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, null, null);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}

	}

	public static synchronized void clearActiveSession(Message message) {
		clearActiveSession(message.getLocalJid(), message.getConversationJid());
	}

	public static synchronized void clearActiveSession(String localJid, String conversationId) {

		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");

		final String[] whereArgs = { String.valueOf(localJid), String.valueOf(conversationId) };

		db.beginTransaction();

		try {

			final ContentValues v = new ContentValues();

			v.put(ACTIVE_SESSION, 0);
			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, whereClause.toString(), whereArgs);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Applies to the non-group rows of every account, not of one account.
	 */
	public static synchronized void clearAllSingleFavoriteSessions() {

		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(IS_GROUP_CHAT).append("='0'");

		db.beginTransaction();

		try {
			final ContentValues v = new ContentValues();

			v.put(FAVORITE_SESSION, 0);
			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, whereClause.toString(), null);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	public static synchronized void clearAllConferenceFavoriteSessions() {

		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(IS_GROUP_CHAT).append("='1'");

		db.beginTransaction();

		try {
			final ContentValues v = new ContentValues();

			v.put(FAVORITE_SESSION, 0);
			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, whereClause.toString(), null);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	public static synchronized void clearFavoriteSession(String localJid, String conversationId) {
		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(LOCAL_JID).append("=?");
		whereClause.append(" AND ");
		whereClause.append(CONVERSATION_ID).append("=?");

		final String[] whereArgs = { String.valueOf(localJid), String.valueOf(conversationId) };

		db.beginTransaction();

		try {

			final ContentValues v = new ContentValues();

			v.put(FAVORITE_SESSION, 0);
			v.put(READ, 1);

			db.update(MESSAGE_HISTORY, v, whereClause.toString(), whereArgs);

			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Something went wrong
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Matches on the conversation only, so that conversation's rows are deleted for every local
	 * account.
	 */
	public static synchronized void deleteMessage(String conversationId) {
		final SQLiteDatabase db = DBAdapter.open();

		db.delete(MESSAGE_HISTORY, CONVERSATION_ID + "=?", new String[] { String.valueOf(conversationId) });
	}

	/**
	 * Deletes group-chat rows whose favorite flag is '0', across all accounts. Rows flagged
	 * favorite remain.
	 */
	public static synchronized void deleteFavoriteConferences() {
		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(IS_GROUP_CHAT).append("='1'");
		whereClause.append(" AND ");
		whereClause.append(FAVORITE_SESSION).append("='0'");

		db.delete(MESSAGE_HISTORY, whereClause.toString(), null);
	}

	/**
	 * Deletes every group-chat row of every account, favorite or not.
	 */
	public static synchronized void removeConferences() {

		final SQLiteDatabase db = DBAdapter.open();

		final StringBuilder whereClause = new StringBuilder();

		whereClause.append(IS_GROUP_CHAT).append("='1'");
		db.delete(MESSAGE_HISTORY, whereClause.toString(), null);
	}
}

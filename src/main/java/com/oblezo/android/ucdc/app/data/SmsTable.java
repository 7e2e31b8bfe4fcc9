/*
 * Keeps a per-account SMS history in SQLite, each row linking a local UID to a remote number with
 * its text, time, new flag and direction. addSms strips '#' and '*' from the remote number,
 * inserts the row, and then calls cleanSmsHistory to cap that conversation at MAX_SMS_HISTORY
 * messages. Readers build a WHERE clause from the local UID plus an optional remote UID, and turn
 * the rows into SmsMessage objects through cursorToSmsList. getUnreadMessages,
 * getUnreadMessagesCount and clearUnreadMessages work on the rows whose IS_NEW is set. Every
 * public method is synchronized on the class.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SmsTable {

	private static final String SMS_HISTORY = "sms_history";

	private static final String LOCAL_UID = "local_uid";
	private static final String REMOTE_UID = "remote_uid";
	private static final String MESSAGE = "message";
	private static final String IS_REMOTE = "is_remote";
	private static final String RECEIVED_TIME = "received_time";
	private static final String IS_NEW = "is_new";

	public static final String RECORD_ID = "_id";
	/**
	 * These are the IS_REMOTE values used by getSmsHistoryList: 0 matches rows the local user sent
	 * and 1 matches rows received. SMS_TYPE_ALL skips the filter.
	 */
	public static final int SMS_TYPE_OUTGOING = 0;
	public static final int SMS_TYPE_INCOMING = 1;
	public static final int SMS_TYPE_ALL = -1;

	public static final String CREATE_SMS_HISTORY = "create table if not exists "
			+ SMS_HISTORY + " ("
			+ LOCAL_UID
			+ " text not null, "
			+ REMOTE_UID
			+ " text not null, "
			+ MESSAGE
			+ " text not null, "
			+ RECEIVED_TIME
			+ " text not null, "
			+ IS_NEW
			+ " boolean not null, "
			+ IS_REMOTE
			+ " boolean not null, "
			+ RECORD_ID
			+ " integer primary key autoincrement)";

	private static final int MAX_SMS_HISTORY = 50;
	private static final String TAG = "SmsTable";

	public synchronized static Long addSms(String localUID, String remoteUID,
			String message, long time, boolean isNew, boolean isRemote) {

		// Stored remote UIDs never contain '#' or '*', and a null becomes an empty string. Lookups
		// by remote UID elsewhere therefore match only the cleaned form.
		remoteUID = cleanPhoneNumber(remoteUID);

		ContentValues values = new ContentValues();
		values.put(LOCAL_UID, localUID);
		values.put(REMOTE_UID, remoteUID);

		values.put(MESSAGE, message);
		values.put(RECEIVED_TIME, time);
		values.put(IS_NEW, isNew);
		values.put(IS_REMOTE, isRemote);

		SQLiteDatabase db = DBAdapter.open();
		// insert returns the new row id, or -1 when the insert fails, and that value is returned
		// boxed.
		long record = db.insert(SMS_HISTORY, null, values);

		// Trimming runs after every insert, so a conversation holds no more than MAX_SMS_HISTORY
		// rows once this returns.
		cleanSmsHistory(localUID, remoteUID);

		return record;
	}

	public synchronized static boolean removeSmsFromHistory(long recordId) {
		SQLiteDatabase db = DBAdapter.open();
		Log.d(TAG, "removeMessageFromHistory recordId=" + recordId);
		// Deletes only the row with this id, and returns true when that row existed.
		return db.delete(SMS_HISTORY, RECORD_ID + "=" + recordId, null) > 0;
	}

	public synchronized static boolean removeSmsFromHistory(String remoteUID) {
		SQLiteDatabase db = DBAdapter.open();
		Log.d(TAG, "removeMessageFromHistory recordId=" + remoteUID);
		// Matches the remote UID in every local account, without the number cleaning that addSms
		// applies.
		return db.delete(SMS_HISTORY, REMOTE_UID + "=?",
				new String[] { String.valueOf(remoteUID) }) > 0;
	}

	public synchronized static boolean removeAllSmsFromHistory(String localUID) {
		SQLiteDatabase db = DBAdapter.open();
		Log.d(TAG, "removeAllMessageFromHistory recordId=" + localUID);
		// A null localUID passes an empty WHERE clause, which makes delete remove every row of
		// every account.
		return db.delete(SMS_HISTORY, (localUID != null) ? LOCAL_UID + "=?"
				: "", (localUID != null) ? new String[] { localUID } : null) > 0;
	}

	public synchronized static List<SmsMessage> getSmsHistoryByUser(
			String localUID, String remoteUID) {
		SQLiteDatabase db = DBAdapter.open();
		StringBuilder where = new StringBuilder();
		List<String> whereArgs = new ArrayList<String>();
		where.append(LOCAL_UID).append("=?");
		whereArgs.add(String.valueOf(localUID));

		if (remoteUID != null) {
			where.append(" AND ");
			where.append(REMOTE_UID).append("=?");
			whereArgs.add(remoteUID);
		}
		Cursor cursor = db.query(false, SMS_HISTORY, null, where.toString(),
				whereArgs.toArray(new String[0]), null, null, RECORD_ID, null);
		return cursorToSmsList(cursor);
	}

	public synchronized static List<SmsMessage> getSmsHistoryList(
			String localUID, String remoteUID, int type) {
		SQLiteDatabase db = DBAdapter.open();
		StringBuilder where = new StringBuilder();
		List<String> whereArgs = new ArrayList<String>();
		where.append(LOCAL_UID).append("=?");
		whereArgs.add(String.valueOf(localUID));

		if (remoteUID != null) {
			where.append(" AND ");
			where.append(REMOTE_UID).append("=?");
			whereArgs.add(remoteUID);
		}
		if (type != SMS_TYPE_ALL) {

			where.append(" AND ");
			where.append(IS_REMOTE).append('=').append('"').append(type)
					.append('"');
		}
		Cursor cursor = db.query(false, SMS_HISTORY, null, where.toString(),
				whereArgs.toArray(new String[0]), REMOTE_UID, null,
				RECORD_ID + " DESC", null);
		return cursorToSmsList(cursor);
	}

	private static List<SmsMessage> cursorToSmsList(Cursor cursor) {
		List<SmsMessage> ret = new ArrayList<SmsMessage>();

		// A null cursor or an empty one yields an empty list. The cursor is closed here, so
		// callers must not reuse it.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				final int localIndex = cursor.getColumnIndex(LOCAL_UID);
				final int remoteIndex = cursor.getColumnIndex(REMOTE_UID);
				final int idIndex = cursor.getColumnIndex(RECORD_ID);
				final int messageIndex = cursor.getColumnIndex(MESSAGE);
				final int isRemoteIndex = cursor.getColumnIndex(IS_REMOTE);
				final int receivedTimeIndex = cursor
						.getColumnIndex(RECEIVED_TIME);
				final int isNewIndex = cursor.getColumnIndex(IS_NEW);
				do {
					String localUID = cursor.getString(localIndex);
					String remoteUID = cursor.getString(remoteIndex);
					long id = cursor.getLong(idIndex);
					long time = cursor.getLong(receivedTimeIndex);
					// ContentValues stores booleans as 0 or 1, so any non-zero value reads as
					// true.
					boolean isNew = cursor.getInt(isNewIndex) != 0;

					boolean isRemote = cursor.getInt(isRemoteIndex) != 0;
					String message = cursor.getString(messageIndex);
					SmsMessage sms = new SmsMessage(localUID, remoteUID, id,
							new Date(time), isNew, isRemote, message);
					ret.add(sms);
				} while (cursor.moveToNext());
			}
			cursor.close();

		}

		return ret;
	}

	// Keeps only the newest MAX_SMS_HISTORY messages of a conversation
	public static synchronized void cleanSmsHistory(String localUID,
			String remoteUID) {

		SQLiteDatabase db = DBAdapter.open();
		String[] whereArgs = new String[] { String.valueOf(localUID),
				String.valueOf(remoteUID) };
		// OFFSET MAX_SMS_HISTORY - 1 selects the id of the 50th newest message. For example, with
		// ids 1 to 51 it returns 2, and the delete below removes id 1. With 50 or fewer rows no
		// row comes back and nothing is deleted.
		Cursor cursor = db.rawQuery("SELECT " + RECORD_ID + " FROM "
				+ SMS_HISTORY + " WHERE " + LOCAL_UID + "=? AND "
				+ REMOTE_UID + "=? ORDER BY "
				+ RECORD_ID + " DESC LIMIT 1 OFFSET "
				+ (MAX_SMS_HISTORY - 1), whereArgs);

		if (cursor != null) {
			if (!cursor.moveToFirst()) {
				cursor.close();
			} else {
				long result = cursor.getLong(0);
				cursor.close();
				db.delete(SMS_HISTORY, LOCAL_UID + "=? AND "
						+ REMOTE_UID + "=? AND "
						+ RECORD_ID + "<" + result, whereArgs);

			}
		}

	}

	public synchronized static int getUnreadMessagesCount(String localUID,
			String remoteUID) {
		int size = 0;
		// The count is the cursor's row count, which the helper's moveToFirst does not change.
		Cursor cursor = getUnreadMessages(localUID, remoteUID);
		if (cursor != null) {
			size = cursor.getCount();
			cursor.close();
		}
		return size;
	}

	public synchronized static void clearUnreadMessages(String localUID,
			String remoteUID) {
		SQLiteDatabase db = DBAdapter.open();

		StringBuilder where = new StringBuilder();
		List<String> whereArgs = new ArrayList<String>();
		where.append(LOCAL_UID).append("=?");
		whereArgs.add(String.valueOf(localUID));
		// A null remoteUID clears the new flag in every conversation of the account.
		if (remoteUID != null) {
			where.append(" AND ");
			where.append(REMOTE_UID).append("=?");
			whereArgs.add(remoteUID);
		}
		where.append(" AND ");
		where.append(IS_NEW).append('=').append('"').append("1").append('"');

		ContentValues args = new ContentValues(1);
		args.put(IS_NEW, false);
		db.update(SMS_HISTORY, args, where.toString(),
				whereArgs.toArray(new String[0]));
	}

	private synchronized static Cursor getUnreadMessages(String localUID,
			String remoteUID) {
		SQLiteDatabase db = DBAdapter.open();

		StringBuilder where = new StringBuilder();
		List<String> whereArgs = new ArrayList<String>();
		where.append(LOCAL_UID).append("=?");
		whereArgs.add(String.valueOf(localUID));
		if (remoteUID != null) {
			where.append(" AND ");
			where.append(REMOTE_UID).append("=?");
			whereArgs.add(remoteUID);
		}
		where.append(" AND ");
		where.append(IS_NEW).append('=').append('"').append("1").append('"');

		Cursor c = db.query(false, SMS_HISTORY, null, where.toString(),
				whereArgs.toArray(new String[0]), null, null, null, null);
		if (c != null) {
			// The returned cursor sits on its first row and must be closed by the caller.
			c.moveToFirst();
		}
		return c;

	}

	private synchronized static String cleanPhoneNumber(String phoneNumer) {
		// Only '#' and '*' are removed; other characters, such as '+' or spaces, stay.
		return phoneNumer == null ? "" : phoneNumer.replace("#", "").replace(
				"*", "");
	}

}

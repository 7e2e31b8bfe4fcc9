/*
 * Keeps profile data per JID (first name, avatar image bytes and a hash string) in one SQLite
 * table. The two writers update the row matching the JID, and insert a new row when no row was
 * updated. The three readers query by JID and return the chosen column of the first matching row,
 * or null. The avatar reader also decodes the stored bytes into a Bitmap.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/*
 * Local DB for user profile name and avatar
 */

public class UserInfoTable {

	// Creating storage table for user profile name and avatar
	public static final String USER_INFO = "userInfo";
	public static final String HASH = "HASH";
	public static final String JID = "Jid";
	public static final String FIRST_NAME = "FIRST_NAME";
	public static final String AVATAR = "avatar";
	public static final String RECORD_ID = "_id";
	public static final String CREATE_USER_INFO = "create table if not exists "
			+ USER_INFO + " (_id integer primary key autoincrement, " + HASH
			+ " HASH," + JID + " text," + FIRST_NAME + " text," + AVATAR
			+ " blob);";

	public synchronized static void updateUserVCard(String jid, byte[] image,
			String firstName) {

		String where = null;
		String[] whereArgs = null;
		// With a null or empty jid there is no WHERE clause, so the update applies to every row,
		// and the insert happens only when the table is empty.
		if (jid == null || jid.equals("")) {
		} else {
			where = JID + " = ?";
			whereArgs = new String[] { jid };
		}

		SQLiteDatabase db = DBAdapter.open();
		ContentValues values = new ContentValues();

		values.put(JID, jid);
		// A null name or image is left out of the values, so an update keeps the stored column as
		// it was.
		if (firstName != null) {
			values.put(FIRST_NAME, firstName);
		}
		if (image != null) {
			values.put(AVATAR, image);
		}

		int count = db.update(USER_INFO, values, where, whereArgs);
		if (count == 0) {
			db.insert(USER_INFO, null, values);

		}

	}

	public synchronized static void updateHash(String jid, String hash) {

		String where = null;
		String[] whereArgs = null;
		if (jid == null || jid.equals("")) {
		} else {
			where = JID + " = ?";
			whereArgs = new String[] { jid };
		}

		SQLiteDatabase db = DBAdapter.open();
		ContentValues values = new ContentValues();

		values.put(JID, jid);
		// A null hash is written as NULL, which clears the stored hash.
		values.put(HASH, hash);

		int count = db.update(USER_INFO, values, where, whereArgs);
		if (count == 0) {
			db.insert(USER_INFO, null, values);

		}

	}

	public synchronized static String getHash(String jid) {

		String hash = null;
		String where = null;
		String[] whereArgs = null;
		if (jid == null || jid.equals("")) {
		} else {
			where = JID + " = ?";
			whereArgs = new String[] { jid };
		}
		SQLiteDatabase db = DBAdapter.open();
		Cursor cursor = null;
		try {
			// If several rows share the JID, only the first one returned is read. Without a JID
			// filter, it is the first row of the table.
			cursor = db.query(USER_INFO, null, where, whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int colInd = cursor.getColumnIndex(HASH);
				hash = cursor.getString(colInd);
			}
		} finally {
			// The cursor is closed even when the query or the read throws.
			if (cursor != null) {
				cursor.close();
			}
		}
		return hash;
	}

	public synchronized static String getFirstName(String jid) {

		String firstName = null;
		String where = null;
		String[] whereArgs = null;
		if (jid == null || jid.equals("")) {
		} else {
			where = JID + " = ?";
			whereArgs = new String[] { jid };
		}
		SQLiteDatabase db = DBAdapter.open();
		Cursor cursor = null;
		try {
			cursor = db.query(USER_INFO, null, where, whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int colInd = cursor.getColumnIndex(FIRST_NAME);
				firstName = cursor.getString(colInd);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return firstName;
	}

	// Retrieve user profile avatar based on jid
	public synchronized static Bitmap getAvatar(String jid) {

		byte[] buffer = null;
		String where = null;
		String[] whereArgs = null;
		if (jid == null || jid.equals("")) {
		} else {
			where = JID + " = ?";
			whereArgs = new String[] { jid };
		}
		SQLiteDatabase db = DBAdapter.open();
		Cursor cursor = null;
		try {
			cursor = db.query(USER_INFO, null, where, whereArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				final int colInd = cursor.getColumnIndex(AVATAR);
				buffer = cursor.getBlob(colInd);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		Bitmap bitmap;
		if (buffer == null) {
			bitmap = null;
		} else {
			// decodeByteArray returns null when the bytes do not form a decodable image, so
			// callers get null both when there is no avatar and when the data cannot be read.
			bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
		}
		return bitmap;
	}

}

/*
 * Stores one presence row per contact resource for each local account in SQLite, and derives a
 * contact's shown presence from those rows. setPresence upserts the row keyed by JID, local JID
 * and resource. It then calls getPresenceByPriority, which copies resource, show type and status
 * from the row with the highest priority, with the newest time breaking ties. getResourceByContact
 * uses the same ordering through getCursor. The other methods delete rows or test whether a
 * resource has any row, and every public method is synchronized on the class.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.oblezo.android.ucdc.app.data.contacts.Contact;

import java.util.Date;

public class PresenceTable {

	public static final String PRESENCE = "PRESENCE";
	public static final String LOCAL_JID = "local_jid";
	public static final String JID = "JID";
	public static final String RESOURCE = "RESOURCE";
	public static final String STATUS_STR = "statusStr";
	public static final String SHOW_TYPE = "showType";
	public static final String PRIORITY = "PRIORITY";
	public static final String TIME = "TIME";

	public static final String CREATE_PRESENCES = "create table if not exists "
			+ PRESENCE
			+ " (_id integer primary key autoincrement, TIME long not null, PRIORITY integer,"
			+ JID + " text," + LOCAL_JID + " text," + RESOURCE + " text,"
			+ STATUS_STR + " text not null, " + SHOW_TYPE + " text);";

	private static final String TAG = "PresenceTable";

	public synchronized static void setPresence(Contact contact, String localJid) {

		// An offline presence is written only for the literal resource DEFAULT_RESOURCE. An
		// offline presence for any other resource leaves the table unchanged, but the contact is
		// still refreshed from the stored rows below.
		if (contact.getShowType() != BSPresence.ShowType.OFFLINE
				|| contact.getResource().equals("DEFAULT_RESOURCE")) {
			StringBuilder where = new StringBuilder();
			where.append(JID).append(" = ?");
			where.append(" AND ").append(LOCAL_JID).append(" = ?");
			where.append(" AND ").append(RESOURCE).append(" = ?");
			String whereResource;
			// The DEFAULT_RESOURCE placeholder is stored and matched as the bare JID. The WHERE
			// value here and the RESOURCE value written below must therefore stay the same.
			if (contact.getResource().equals("DEFAULT_RESOURCE")) {
				whereResource = contact.getJID();
			} else {
				whereResource = contact.getResource();
			}

			String whereStr = where.toString();
			String[] whereArgs = new String[] {
					String.valueOf(contact.getJID()),
					String.valueOf(localJid), String.valueOf(whereResource) };
			SQLiteDatabase db = DBAdapter.open();
			ContentValues vals = new ContentValues();

			vals.put(LOCAL_JID, localJid);
			vals.put(JID, contact.getJID());
			if (contact.getResource().equals("DEFAULT_RESOURCE")) {
				vals.put(RESOURCE, contact.getJID());
			} else {
				vals.put(RESOURCE, contact.getResource());

			}
			String presenceStatus = contact.getCleanStatus();
			// STATUS_STR is declared not null, so a missing status is stored as an empty string.
			if (presenceStatus == null) {
				presenceStatus = "";
			}
			vals.put(STATUS_STR, presenceStatus);
			vals.put(SHOW_TYPE, contact.getShowType().toString());
			vals.put(PRIORITY, contact.getPresencePriority());
			Date presenceTimeStamp = contact.getPresenceTimeStamp();
			// A presence without a timestamp is stamped with the current time, which makes it win
			// ties in the priority ordering.
			if (presenceTimeStamp != null) {
				vals.put(TIME, presenceTimeStamp.getTime());
			} else {
				vals.put(TIME, System.currentTimeMillis());
			}
			db.beginTransaction();
			try {
				// Update followed by insert makes this an upsert: a row with the same JID, account
				// and resource is overwritten, otherwise a new row is added. The insert still runs
				// inside the transaction, which commits at endTransaction because it was already
				// marked successful.
				int updated = db.update(PRESENCE, vals, whereStr, whereArgs);
				db.setTransactionSuccessful();
				if (updated == 0) {
					db.insert(PRESENCE, null, vals);
				}
			} catch (SQLException e) {
				Log.d(TAG, "OOPS", e);
			} finally {
				db.endTransaction();
			}

		}
		// This runs even when nothing was written, so the contact always ends up reflecting the
		// best stored row for its JID.
		getPresenceByPriority(contact, localJid);

	}

	public synchronized static void getPresenceByPriority(Contact contact,
			String localJid) {

		StringBuilder where = new StringBuilder();
		where.append(JID).append(" = ?");
		where.append(" AND ").append(LOCAL_JID).append(" = ?");
		String whereStr = where.toString();
		// Matching here uses the JID as stored.
		String[] whereArgs = new String[] { String.valueOf(contact.getJID()),
				String.valueOf(localJid) };
		SQLiteDatabase db = DBAdapter.open();
		Cursor dbCursor = getCursor(db, whereStr, whereArgs);
		if (dbCursor != null) {
			// Only the first, best-ranked row is used. With no rows, the contact's fields are left
			// as they were.
			if (dbCursor.moveToFirst()) {
				int resourceInd = dbCursor.getColumnIndex(RESOURCE);
				int statusInd = dbCursor.getColumnIndex(STATUS_STR);
				int showTypeInd = dbCursor.getColumnIndex(SHOW_TYPE);
				String resource = dbCursor.getString(resourceInd);
				String statusStr = dbCursor.getString(statusInd);
				String showType = dbCursor.getString(showTypeInd);
				BSPresence.ShowType showTypeObj = null;
				if (showType != null) {
					// valueOf throws IllegalArgumentException for a stored name that is not a
					// ShowType constant. A null column leaves the show type null.
					showTypeObj = BSPresence.ShowType.valueOf(showType);
				}
				contact.setResource(resource);
				contact.setShowType(showTypeObj);
				contact.setStatusStr(statusStr);
			}
			dbCursor.close();
		}
	}

	public synchronized static String getResourceByContact(String jid,
			String localJid) {
		StringBuilder where = new StringBuilder();
		where.append(JID).append(" = ?");
		where.append(" AND ").append(LOCAL_JID).append(" = ?");
		String whereStr = where.toString();
		String[] whereArgs = new String[] { String.valueOf(jid),
				String.valueOf(localJid) };
		SQLiteDatabase db = DBAdapter.open();
		Cursor dbCursor = getCursor(db, whereStr, whereArgs);
		String ret = null;
		if (dbCursor != null) {
			if (dbCursor.moveToFirst()) {
				int resourceInd = dbCursor.getColumnIndex(RESOURCE);
				// Returns the resource of the highest-priority, newest row, or null when the
				// contact has no row.
				ret = dbCursor.getString(resourceInd);
			}
			dbCursor.close();
		}
		return ret;
	}

	private static Cursor getCursor(SQLiteDatabase db, String whereStr,
			String[] whereArgs) {
		// Higher PRIORITY comes first, and TIME DESC puts the newest first among equal priorities.
		// For example, rows (5, t1) and (5, t2) with t2 later than t1 put t2 first.
		return db.rawQuery("SELECT * FROM " + PRESENCE + " WHERE " + whereStr
				+ " ORDER BY " + PRIORITY + " DESC," + TIME + " DESC", whereArgs);
	}

	public synchronized static boolean removeAllPresence() {
		SQLiteDatabase db = DBAdapter.open();
		// Remove all
		return db.delete(PRESENCE, null, null) > 0;
	}

	public synchronized static boolean removePresenceByResource(
			String resource, String localJid) {
		SQLiteDatabase db = DBAdapter.open();
		StringBuilder where = new StringBuilder();
		where.append(LOCAL_JID).append(" = ?");
		where.append(" AND ").append(RESOURCE).append(" = ?");

		// Remove by local JID and resource
		return db.delete(PRESENCE, where.toString(), new String[] {
				String.valueOf(localJid), String.valueOf(resource) }) > 0;

	}

	public synchronized static boolean isResourceAvailable(String resource,
			String localJid) {
		StringBuilder where = new StringBuilder();
		where.append(LOCAL_JID).append(" = ?");
		where.append(" AND ").append(RESOURCE).append(" = ?");
		SQLiteDatabase db = DBAdapter.open();
		Cursor c = db.query(PRESENCE, new String[] { RESOURCE }, where
				.toString(), new String[] { String.valueOf(localJid),
				String.valueOf(resource) }, null, null, null);
		// True when at least one row of this account has the resource.
		boolean ret = c.moveToFirst();
		c.close();
		return ret;

	}

}

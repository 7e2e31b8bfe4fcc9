/*
 * Keeps group membership for contacts in the groups table: one row per contact, group and local
 * account, plus an old flag. setGroup upserts a membership and clears its flag, markAllAsOld sets
 * the flag on every row of an account, and removeAllOld deletes the flagged rows. Call
 * markAllAsOld, then setGroup for each current membership, then removeAllOld, and the table is
 * left with just those memberships. The other methods list groups or contacts, or delete rows by
 * account, contact or group. Each method gets the shared database from DBAdapter.open and is
 * synchronized on this class.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GroupsTable {
    private static final String TAG = "GroupsTable";

    public static final String OLD = "old";

    public static final String RECORD_ID = DBAdapter.RECORD_ID;

    public static final String LOCAL_JID = "local";

    public static final String CONTACT = "contactJID";

    public static final String GROUP = "groupe";

    public static final String GROUPS = "groups";

    /**
     * DBAdapter's onCreate runs this statement. old is declared not null, so every insert must
     * supply it, as setGroup does.
     */
    public static final String CREATE_GROUPS = "create table if not exists "
	    + GROUPS + " (_id integer primary key autoincrement, " + OLD
	    + " boolean not null, " + LOCAL_JID + " text, " + GROUP
	    + " text, " + CONTACT + " text);";

    /**
     * The where clause matches on every value written except old, so an update can only reset old
     * to false. When nothing matches, a new row is inserted.
     */
    public static synchronized void setGroup(String contactJID, String group,
	    String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(CONTACT);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(GROUP);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(LOCAL_JID);
	whereClause.append(" = ?");
	String whereClauseString = whereClause.toString();
	String[] whereArgs = { String.valueOf(contactJID), String.valueOf(group),
		String.valueOf(local) };

	SQLiteDatabase db = DBAdapter.open();
	ContentValues cv = new ContentValues();
	cv.put(LOCAL_JID, local);
	cv.put(CONTACT, contactJID);
	cv.put(GROUP, group);
	cv.put(OLD, false);

	db.beginTransaction();
	try {
	    int rows = db.update(GROUPS, cv, whereClauseString, whereArgs);
	    // Set before the insert; the insert is still committed because the commit happens only in
	    // endTransaction. An SQLException from update skips this line and the transaction rolls
	    // back.
	    db.setTransactionSuccessful();
	    if (rows == 0) {
		db.insert(GROUPS, null, cv);
	    }
	} catch (SQLException e) {
	    Log.d(TAG, "OOPS", e);

	} finally {
	    db.endTransaction();
	}
    }

    /**
     * Distinct group names of one account; a group shared by several contacts appears once.
     */
    public static synchronized List<String> getGroupsList(String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(LOCAL_JID).append(" = ?");
	String whereClauseString = whereClause.toString();

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(true, GROUPS, new String[] { GROUP },
		whereClauseString, new String[] { String.valueOf(local) }, null, null, RECORD_ID, null);

	List<String> ans = new ArrayList<String>();
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		int GROUPColumnIndex = cursor.getColumnIndex(GROUP);
		do {
		    String group = cursor.getString(GROUPColumnIndex);
		    ans.add(group);

		} while (cursor.moveToNext());
	    }
	    cursor.close();
	}
	return ans;
    }

    /**
     * Group names of one contact in one account, in _id order; a contact with no rows gives an
     * empty list.
     */
    public static synchronized List<String> getGroupsBycontact(String jid,
	    String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(CONTACT);
	whereClause.append(" = ?");
	whereClause.append(" AND ").append(LOCAL_JID).append(" = ?");
	String whereClauseString = whereClause.toString();

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(false, GROUPS, null, whereClauseString,
		new String[] { String.valueOf(jid), String.valueOf(local) },
		null, null, RECORD_ID, null);

	List<String> ans = new ArrayList<String>();
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		int GROUPColumnIndex = cursor.getColumnIndex(GROUP);
		do {
		    String group = cursor.getString(GROUPColumnIndex);
		    ans.add(group);

		} while (cursor.moveToNext());
	    }
	    cursor.close();
	}
	return ans;
    }

    /**
     * JIDs of the contacts in one group of an account, in _id order.
     */
    public static synchronized List<String> getContactsByGroup(String group,
	    String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(GROUP);
	whereClause.append(" = ?");
	whereClause.append(" AND ").append(LOCAL_JID).append(" = ?");
	String whereClauseString = whereClause.toString();

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(false, GROUPS, null, whereClauseString,
		new String[] { String.valueOf(group), String.valueOf(local) },
		null, null, RECORD_ID, null);

	List<String> ans = new ArrayList<String>();
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		int CONTACTColumnIndex = cursor.getColumnIndex(CONTACT);
		do {
		    String jid = cursor.getString(CONTACTColumnIndex);
		    ans.add(jid);

		} while (cursor.moveToNext());
	    }
	    cursor.close();
	}
	return ans;
    }

    /**
     * Deletes every membership of the account and returns true only when at least one row was
     * removed.
     */
    public static synchronized boolean removeAllGroups(String local) {
	SQLiteDatabase db = DBAdapter.open();
	return (db.delete(GROUPS, LOCAL_JID + " = ?",
		new String[] { String.valueOf(local) }) > 0);
    }

    /**
     * Deletes one membership. The argument array follows the clause order (contact, local, group),
     * not the parameter order (group, jid, local).
     */
    public static synchronized boolean removeGroupsByContact(String group,
	    String jid, String local) {
	SQLiteDatabase db = DBAdapter.open();
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(CONTACT);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(LOCAL_JID);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(GROUP);
	whereClause.append(" = ?");
	return (db.delete(GROUPS, whereClause.toString(), new String[] {
		String.valueOf(jid), String.valueOf(local), String.valueOf(group) }) > 0);
    }

    /**
     * Removes a contact from all of its groups in the account.
     */
    public static synchronized boolean removeAllGroupsByContact(
	    String jid, String local) {
	SQLiteDatabase db = DBAdapter.open();
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(CONTACT);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(LOCAL_JID);
	whereClause.append(" = ?");
	return (db.delete(GROUPS, whereClause.toString(), new String[] {
		String.valueOf(jid), String.valueOf(local) }) > 0);
    }

    /**
     * Flags every row of the account as old. An SQLException from update is logged, and
     * endTransaction then rolls back because success was never marked.
     */
    public static synchronized void markAllAsOld(String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(LOCAL_JID).append(" = ?");
	String whereClauseString = whereClause.toString();

	ContentValues cv = new ContentValues();
	cv.put(OLD, true);
	SQLiteDatabase db = DBAdapter.open();
	db.beginTransaction();
	try {
	    db.update(GROUPS, cv, whereClauseString, new String[] { String.valueOf(local) });
	    db.setTransactionSuccessful();
	} catch (SQLException e1) {
	    Log.e(TAG, "Oops", e1);
	    return;
	} finally {
	    db.endTransaction();
	}
    }

    public static synchronized void removeAllOld(String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(LOCAL_JID).append(" = ?");
	// The literal '1' matches the true that markAllAsOld stores. A boolean put through
	// ContentValues is written as 1, and the column's boolean type gives it numeric affinity, so
	// '1' compares equal to it.
	whereClause.append(" AND ").append(OLD).append(" = '1'");
	SQLiteDatabase db = DBAdapter.open();
	// Rows that setGroup reset since the last markAllAsOld have old false and are kept.
	db.delete(GROUPS, whereClause.toString(), new String[] { String.valueOf(local) });
    }

    /**
     * Same distinct names as getGroupsList, but sorted by group name. SQLite's default binary
     * collation is case-sensitive, so B sorts before a.
     */
    public static synchronized List<String> getAllGroups(String local) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(LOCAL_JID).append(" = ?");
	String whereClauseString = whereClause.toString();

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(true, GROUPS, new String[] { GROUP },
		whereClauseString, new String[] { String.valueOf(local) }, null, null, GROUP, null);

	List<String> ans = new ArrayList<String>();
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		int groupIndex = cursor.getColumnIndex(GROUP);
		do {
		    String group = cursor.getString(groupIndex);
		    ans.add(group);
		} while (cursor.moveToNext());
	    }
	    cursor.close();
	}
	return ans;
    }

    /**
     * The parameters come in the order local, group, but the query binds group first and local
     * second, following the clause "groupe=? AND local = ?".
     */
    public static synchronized boolean isGroupExist(String local,
	    String group) {
	SQLiteDatabase db = DBAdapter.open();
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(" AND ").append(LOCAL_JID).append(" = ?");
	Cursor ans = db.rawQuery("SELECT * FROM " + GROUPS + "  WHERE "
		+ GROUP + "=?" + whereClause.toString(),
		new String[] { String.valueOf(group), String.valueOf(local) });
	// moveToFirst is true when at least one row matched, so any membership row with this group
	// name in the account counts as the group existing.
	boolean exist = ans.moveToFirst();
	ans.close();
	return exist;
    }

}

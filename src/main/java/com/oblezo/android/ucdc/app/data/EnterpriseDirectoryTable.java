/*
 * Stores enterprise directory entries in the ENTERPRISE table. Each row is tagged with the local
 * account name passed as xsiUserName, so several accounts can share the table. setEntry inserts or
 * updates one entry keyed by user id and account. getEntry and getAllEntries read rows back as
 * EnterpriseDirectoryEntry objects, and removeAllEntries clears one account. Every method gets the
 * shared database from DBAdapter.open and leaves it open, and all are synchronized on this class,
 * so they never run at the same time as each other.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;

import java.util.ArrayList;
import java.util.List;

public class EnterpriseDirectoryTable {

    public static final String ENTERPRISE_TABLE = "ENTERPRISE";
    
    public static final String LOCAL_ID = "local";

    public static final String USER_ID = "USER_ID";

    public static final String FIRST_NAME = "FIRST_NAME";

    public static final String LAST_NAME = "LAST_NAME";

    public static final String GROUP_ID = "GROUP_ID";

    public static final String NUMBER = "NUMBER";

    public static final String EXTENSION = "EXTANSION";

    public static final String MOBILE = "MOBILE";

    public static final String EMAIL = "EMAIL";

    /**
     * DBAdapter's onCreate runs this statement, and the column names come from the constants
     * above. Renaming a constant changes the schema only for new databases, because onUpgrade
     * never alters an existing table.
     */
    public static final String CREATE_ENTERPRISE = "create table if not exists "
	    + ENTERPRISE_TABLE
            + " (_id integer primary key autoincrement, " + LOCAL_ID + " text, "
	    + USER_ID + " text, " + FIRST_NAME + " text, " + LAST_NAME
	    + " text, " + GROUP_ID + " text, " + NUMBER + " text, " + EXTENSION
	    + " text, " + MOBILE + " text, " + EMAIL + " text);";

    private static final String TAG = "EnterpriseTable";

    /**
     * Upsert keyed by the pair (USER_ID, local). Matching rows are overwritten with every stored
     * field of e; if none match, a new row is inserted.
     */
    public static synchronized void setEntry(EnterpriseDirectoryEntry e,String xsiUserName) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(USER_ID);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(LOCAL_ID);
	whereClause.append(" = ?");
	String whereClauseString = whereClause.toString();
	String[] whereArgs = { String.valueOf(e.getUserId()), String.valueOf(xsiUserName) };

	SQLiteDatabase db = DBAdapter.open();
	ContentValues cv = new ContentValues();
	cv.put(USER_ID, e.getUserId());
	cv.put(FIRST_NAME, e.getFirstName());
	cv.put(LAST_NAME, e.getLastName());
	cv.put(GROUP_ID, e.getGroupId());
	cv.put(NUMBER, e.getNumber());
	cv.put(EXTENSION, e.getExtension());
	cv.put(MOBILE, e.getMobile());
	cv.put(EMAIL, e.getEmailAddress());
	cv.put(LOCAL_ID, xsiUserName);

	// The update and the fallback insert share one transaction, so both are committed together in
	// endTransaction.
	db.beginTransaction();
	try {
	    int rows = db.update(ENTERPRISE_TABLE, cv, whereClauseString, whereArgs);
	    // The insert below is still committed even though success is marked before it, because the
	    // commit happens only in endTransaction. An SQLException from update skips this line, so
	    // endTransaction then rolls back.
	    db.setTransactionSuccessful();
	    // update returns the number of rows changed; 0 means this account has no row for this user
	    // id yet.
	    if (rows == 0) {
		db.insert(ENTERPRISE_TABLE, null, cv);
	    }
	} catch (SQLException e1) {
	    Log.d(TAG, "OOPS", e1);
	} finally {
	    db.endTransaction();
	}
    }

    /**
     * Returns all entries of one account in _id order. When substring is non-empty, only entries
     * whose first or last name starts with it are returned; a null or empty substring returns all
     * of them.
     */
    public static synchronized List<EnterpriseDirectoryEntry> getAllEntries(
	    String substring,String xsiUserName) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(LOCAL_ID).append(" = ?");
	String[] whereArgs;
	if (substring != null && !substring.equals("")) {
		whereClause.append(" AND (").append(FIRST_NAME).append(" LIKE ?");
		whereClause.append(" OR ").append(LAST_NAME).append(" LIKE ?)");
		// The trailing % makes a prefix match: substring Jo matches John or Jones. SQLite LIKE
		// ignores case for ASCII letters, and a % or _ inside substring also acts as a wildcard.
		whereArgs = new String[] { String.valueOf(xsiUserName), substring + "%", substring + "%" };
	} else {
		whereArgs = new String[] { String.valueOf(xsiUserName) };
	}
	String whereClauseString = whereClause.toString();

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(false, ENTERPRISE_TABLE, null, whereClauseString, whereArgs,
		null, null, DBAdapter.RECORD_ID, null);

	List<EnterpriseDirectoryEntry> ans = new ArrayList<EnterpriseDirectoryEntry>();
	if (cursor != null) {
	    if (cursor.moveToFirst()) {
		// Column indexes are looked up once, before the loop, because every row has the same
		// layout.
		int userId = cursor.getColumnIndex(USER_ID);
		int FirstName = cursor.getColumnIndex(FIRST_NAME);
		int LastName = cursor.getColumnIndex(LAST_NAME);
		int GroupId = cursor.getColumnIndex(GROUP_ID);
		int Number = cursor.getColumnIndex(NUMBER);
		int Extension = cursor.getColumnIndex(EXTENSION);
		int Mobile = cursor.getColumnIndex(MOBILE);
		int Email = cursor.getColumnIndex(EMAIL);

		do {
		    String useridS = cursor.getString(userId);
		    String FirstNames = cursor.getString(FirstName);
		    String LastNames = cursor.getString(LastName);
		    String GroupIds = cursor.getString(GroupId);
		    String Numbers = cursor.getString(Number);
		    String Extensions = cursor.getString(Extension);
		    String Mobiles = cursor.getString(Mobile);
		    String Emails = cursor.getString(Email);
		    // Only the fields stored in the table are filled. The version text and the flag are
		    // fixed, and the constructor arguments for fields the table does not hold are passed
		    // as null.
		    ans.add(new EnterpriseDirectoryEntry("v2.0",
			    false, useridS, FirstNames, LastNames,
			    GroupIds, Numbers, Extensions, null, null, Emails,
			    null, null, null, null, Mobiles, null, null, null, null,
			    null, null, null));
		} while (cursor.moveToNext());
	    }
	    cursor.close();
	}
	return ans;
    }

    /**
     * Looks up one entry by user id and account. Returns null when no row matches, and the first
     * row by _id when several do.
     */
    public static synchronized EnterpriseDirectoryEntry getEntry(String id,String xsiUserName) {
	StringBuilder whereClause = new StringBuilder();
	whereClause.append(USER_ID);
	whereClause.append(" = ?");
	whereClause.append(" AND ");
	whereClause.append(LOCAL_ID);
	whereClause.append(" = ?");
	String whereClauseString = whereClause.toString();
	String[] whereArgs = { String.valueOf(id), String.valueOf(xsiUserName) };

	SQLiteDatabase db = DBAdapter.open();
	Cursor cursor = db.query(false, ENTERPRISE_TABLE, null, whereClauseString, whereArgs,
		null, null, DBAdapter.RECORD_ID, null);

	EnterpriseDirectoryEntry ans = null;
	if (cursor != null && cursor.moveToFirst()) {
		int FirstName = cursor.getColumnIndex(FIRST_NAME);
		int LastName = cursor.getColumnIndex(LAST_NAME);
		int GroupId = cursor.getColumnIndex(GROUP_ID);
		int Number = cursor.getColumnIndex(NUMBER);
		int Extension = cursor.getColumnIndex(EXTENSION);
		int Mobile = cursor.getColumnIndex(MOBILE);
		int Email = cursor.getColumnIndex(EMAIL);

		String FirstNames = cursor.getString(FirstName);
		String LastNames = cursor.getString(LastName);
		String GroupIds = cursor.getString(GroupId);
		String Numbers = cursor.getString(Number);
		String Extensions = cursor.getString(Extension);
		String Mobiles = cursor.getString(Mobile);
		String Emails = cursor.getString(Email);
		// The id argument is reused as the user id instead of being read from the row, since the
		// where clause already matched it.
		ans = new EnterpriseDirectoryEntry("v2.0", false, id,
			FirstNames, LastNames, GroupIds, Numbers, Extensions,
			null, null, Emails, null, null, null, null, Mobiles, null,
			null, null, null, null, null, null);
	}
	cursor.close();
	return ans;
    }

    /**
     * Deletes every entry of the account and returns true only if at least one row was removed.
     */
    public static synchronized boolean removeAllEntries(String xsiUserName) {
	SQLiteDatabase db = DBAdapter.open();
	return (db.delete(ENTERPRISE_TABLE, LOCAL_ID + " = ?",
		new String[] { String.valueOf(xsiUserName) }) > 0);
    }

}

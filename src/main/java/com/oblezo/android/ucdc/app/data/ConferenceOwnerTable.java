/*
 * Records, for each conference name, whether the local user owns it, in one SQLite table. Names
 * are lowercased both when written by setStatus and when looked up by isOwner, so lookups ignore
 * case. setStatus works as an upsert: it updates the existing row and inserts one only when no row
 * matched.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class ConferenceOwnerTable {
    private static final String TAG = "ConferenceOwnerTable";

    public final static String CONF_OWNERS = "CONF_OWNERS";
    public final static String RECORD_ID = "_id";
    public final static String CONFERENCE_NAME = "ConferenceName";
    public final static String IS_OWNER = "IS_OWNER";
    
    public final static String CREATE_CONF_OWNERS = "create table if not exists " + CONF_OWNERS + " (" 
        + RECORD_ID + " integer primary key autoincrement, "
        + CONFERENCE_NAME + " text,"
        + IS_OWNER + " boolean);";
    
    public static void setStatus(String conf, boolean owner) {
        String query = CONFERENCE_NAME + " = ?";

        SQLiteDatabase mDB = DBAdapter.open();
        // Adding new values. try updating. if updating fail, insert new one
        ContentValues cv = new ContentValues();

        cv.put(CONFERENCE_NAME, conf.toLowerCase());
        cv.put(IS_OWNER, owner);

        int affectedRows = 0;
        // The update and the fallback insert run inside one transaction. A SQLException is logged
        // and swallowed, so callers get no sign of failure.
        mDB.beginTransaction();
        try {
            affectedRows = mDB.update(CONF_OWNERS, cv, query, new String[] { conf.toLowerCase() });
            mDB.setTransactionSuccessful();
            if (affectedRows == 0) {
                mDB.insert(CONF_OWNERS, null, cv);
            }
        } catch (SQLException e) {
            Log.d(TAG, "OOPS", e);
        } finally {
            mDB.endTransaction();
        }
    }

    /**
     * Ownership is read only from this table; a conference with no row counts as not owned.
     */
    public static boolean isOwner(String conf) {
        boolean res = false;
        SQLiteDatabase mDB = DBAdapter.open();
        StringBuilder query = new StringBuilder();
        query.append(CONFERENCE_NAME);
        query.append(" = ?");
        query.append(" AND ");
        // Matches only rows whose flag equals 1, the form a true flag takes when written through
        // ContentValues. A row with false is treated the same as no row.
        query.append(IS_OWNER + "='1'");
        
        Cursor cursor = mDB.query(CONF_OWNERS, null, query.toString(), new String[] { conf.toLowerCase() },
                null, null, RECORD_ID, null);

        res = cursor.moveToFirst();
        cursor.close();

        return res;
    }
}

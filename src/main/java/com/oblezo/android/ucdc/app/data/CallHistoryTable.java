/*
 * Stores the recent-call log in SQLite, with every row scoped to a local account id as well as a
 * phone number. addCall inserts a row and then trims that number's history, so the size limit is
 * enforced on each write. The remove methods delete rows by number, call type or account, and
 * return whether anything was deleted. The read methods rebuild LocalLogsEntry objects from the
 * cursor rows. All methods take their database handle from DBAdapter.open(), and all but
 * deleteCall are synchronized on the class.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList.RecentCallType;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class CallHistoryTable {
    public static final String CALL_HISTORY = "call_history";
    public static final String RECORD_ID = "_id";
    public static final String CONTACT_NAME = "contact_name";
    public static final String CALL_TIME = "call_time";
    public static final String CALL_TYPE = "call_type";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String LOCAL_ID = "local_id";
    private static final String TAG = "CallHist";

    /**
     * The create statement spells out the same column names as the constants above, so renaming a
     * constant also needs this text changed. Every column except _id is text not null.
     */
    public static final String CREATE_CALL_HISTORY = "create table if not exists " 
            + "call_history" + " (" + "_id" + " integer primary key autoincrement, " 
            + "contact_name" + " text not null, "
            + "local_id" + " text not null, "
            + "call_time" + " text not null, " 
            + "call_type" + " text not null, "
            + "phone_number" + " text not null);";

    /**
     * Used as an OFFSET in cleanCallHistory, so each number keeps this many rows plus one.
     */
    private static final int MAX_CALL_HISTORY = 20;

    /**
     * The call type is stored as its enum name, which the removal and query filters compare
     * against as a quoted literal. The returned id is whatever insert gives back, which is -1 on
     * failure.
     */
    public synchronized static long addCall(LocalLogsEntry call, String local) {
        ContentValues v = new ContentValues();
        v.put(LOCAL_ID, local);
        v.put(CONTACT_NAME, call.getName());
        v.put(PHONE_NUMBER, call.getPhoneNumber());
        v.put(CALL_TIME, call.getTime());
        v.put(CALL_TYPE, call.getType().name());

        long recordId = 0;

        SQLiteDatabase mDB = DBAdapter.open();
        recordId = mDB.insert(CALL_HISTORY, null, v);
        // Trimming runs after the insert, so the new row is counted toward the limit and the
        // oldest rows are removed first.
        cleanCallHistory(call.getPhoneNumber(), local);
        
        return recordId;
    }

    // Removing calls of particular number of particular call type.
    public synchronized static boolean removeCallHistory(String number, RecentCallType recentCallType, String local) {
        // The number and account are bound as arguments, while the call type is written into the
        // SQL as its enum name. A null type removes every type for that number.
        StringBuilder builder = new StringBuilder();
        builder.append(PHONE_NUMBER).append("=?");
        builder.append(" AND ").append(LOCAL_ID).append(" = ?");
        if (recentCallType != null) {
            builder.append(" AND ");
            builder.append(CALL_TYPE).append("=");
            builder.append("'").append(recentCallType.name()).append("'");
        }

        boolean result = false;
        SQLiteDatabase mDB = DBAdapter.open();
        // Returns true only when at least one row was deleted; an empty match gives false.
        if (mDB.delete(CALL_HISTORY, builder.toString(),
                new String[] { String.valueOf(number), String.valueOf(local) }) > 0) {
            result = true;
        }

        return result;
    }

    // removing all calls of one particular call type.
    public synchronized static boolean removeCallHistory(RecentCallType recentCallType, String local) {
        Log.d(TAG, "removeMessageHistory for call type: " + recentCallType);

        // With a null type this deletes every row for the account, the same as removeAllCalls.
        StringBuilder builder = new StringBuilder();
        builder.append(LOCAL_ID).append(" = ?");
        if (recentCallType != null) {
            builder.append(" AND ");
            builder.append(CALL_TYPE).append("=");
            builder.append("'").append(recentCallType.name()).append("'");
        }
        boolean result = false;
        SQLiteDatabase mDB = DBAdapter.open();

        if (mDB.delete(CALL_HISTORY, builder.toString(), new String[] { String.valueOf(local) }) > 0) {
            result = true;
        }

        return result;
    }

    // Removing all calls.
    public synchronized static boolean removeAllCalls(String local) {
        Log.d(TAG, "removeMessageHistory remove all calls");
        SQLiteDatabase mDB = DBAdapter.open();
        boolean result = false;

        StringBuilder builder = new StringBuilder();
        builder.append(LOCAL_ID).append(" = ?");

        if (mDB.delete(CALL_HISTORY, builder.toString(), new String[] { String.valueOf(local) }) > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Rows are sorted by _id in ascending order, so the list runs from oldest insert to newest. An
     * absent or empty result gives an empty list rather than null.
     */
    public synchronized static List<LocalLogsEntry> getCallHistoryByPhoneNumber(
            String phoneNumber, RecentCallType recentCallType, String local) {
        StringBuilder builder = new StringBuilder();
        builder.append(PHONE_NUMBER).append("=?");
        
        builder.append(" AND ").append(LOCAL_ID).append(" = ?");
        if (recentCallType != null) {
            builder.append(" AND ").append(CALL_TYPE).append("=")
            .append("'").append(recentCallType.name()).append("'");
        }
        SQLiteDatabase mDB = DBAdapter.open();
        Cursor cursor = mDB.query(false, CALL_HISTORY, null, builder.toString(),
                new String[] { String.valueOf(phoneNumber), String.valueOf(local) }, null, null, RECORD_ID, null);

        List<LocalLogsEntry> callList = new ArrayList<LocalLogsEntry>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    LocalLogsEntry call = new LocalLogsEntry(cursor);
                    callList.add(call);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return callList;
    }

    /**
     * Same ordering and empty-result handling as the per-number query, but filtered only by
     * account and, when given, call type.
     */
    public synchronized static List<LocalLogsEntry> getCallHistory(RecentCallType recentCallType, String local) {
        StringBuilder builder = new StringBuilder();
        builder.append(LOCAL_ID).append(" = ?");
        if (recentCallType != null) {
            builder.append(" AND ").append(CALL_TYPE).append("=").append("'").append(recentCallType.name()).append("'");
        }
        SQLiteDatabase mDB = DBAdapter.open();
        Cursor cursor = mDB.query(false, CALL_HISTORY, null, builder.toString(),
                new String[] { String.valueOf(local) }, null, null, RECORD_ID, null);

        List<LocalLogsEntry> callList = new ArrayList<LocalLogsEntry>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    LocalLogsEntry call = new LocalLogsEntry(cursor);
                    callList.add(call);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return callList;
    }

    // Keeps only the newest MAX_CALL_HISTORY + 1 entries for the given number.
    private synchronized static void cleanCallHistory(String phoneNumber, String local) {
        SQLiteDatabase mDB = DBAdapter.open();
        // Sorting newest first and skipping MAX_CALL_HISTORY rows picks the 21st-newest id. For
        // example, with ids 1 to 25 for one number, offset 20 returns id 5, and ids 1 to 4 are
        // then deleted, leaving 21 rows. With 21 or fewer rows nothing is found and nothing is
        // deleted.
        Cursor cursor = mDB.rawQuery("SELECT "
                + RECORD_ID + " FROM " + CALL_HISTORY + " WHERE " + PHONE_NUMBER + "=?" 
                + " AND " + LOCAL_ID + " = ?"
                + " ORDER BY " + RECORD_ID
                + " DESC LIMIT 1 OFFSET " + MAX_CALL_HISTORY,
                new String[] { String.valueOf(phoneNumber), String.valueOf(local) });

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long result = cursor.getLong(0);
                // Matches on phone number, local id and record id.
                mDB.delete(CALL_HISTORY, PHONE_NUMBER + "=? AND " + LOCAL_ID + " = ? AND " + RECORD_ID + "<" + result,
                        new String[] { String.valueOf(phoneNumber), String.valueOf(local) });
            }
            cursor.close();
        }
    }
    
    /**
     * Deletes every entry for the call's phone number in this account, whatever its call type;
     * only the number is read from the entry. Unlike the other methods, it is not synchronized.
     */
    public static void deleteCall(LocalLogsEntry recentCall, String local) {
        SQLiteDatabase mDB = DBAdapter.open();
        StringBuilder builder = new StringBuilder();
        builder.append(PHONE_NUMBER).append("=?");
        
        builder.append(" AND ").append(LOCAL_ID).append(" = ?");
        
        mDB.delete(CALL_HISTORY, builder.toString(),
                new String[] { String.valueOf(recentCall.getPhoneNumber()), String.valueOf(local) });
    }
}

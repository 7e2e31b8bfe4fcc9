/*
 * Holds the one SQLiteOpenHelper that the app's table classes share, and defines the full schema
 * of the local database. startDB replaces any existing helper and forces the database file to be
 * created or upgraded. open builds the helper on demand and returns its writable database;
 * EnterpriseDirectoryTable and GroupsTable call it for every operation. The helper lives in a
 * static field, so every caller uses the same connection until totalClose. printDB and printCursor
 * write table contents to the log.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.mvutil.Log;

public class DBAdapter {

	/**
	 * Name of the autoincrement key column that every table created here declares; the table
	 * classes order their queries by it.
	 */
	public static final String RECORD_ID = "_id";

	private static final String TAG = "BSDB";

	/**
	 * Shared by every caller of open. startDB replaces it, and open creates it when it is still
	 * null.
	 */
	private static DatabaseHelper dbHelper;

	/**
	 * Recreates the helper and makes sure the database file exists.
	 */
	public static void startDB() {
		if (dbHelper != null) {
			// Closing the old helper first releases its open database before the field is
			// overwritten.
			totalClose();
		}
		dbHelper = new DatabaseHelper(AndroidAdapter.getContext());
		// getWritableDatabase runs onCreate or onUpgrade when the file is missing or older than
		// version 14. The handle is then closed, so this call only leaves the file created and at
		// the current version.
		dbHelper.getWritableDatabase().close();
	}

	/**
	 * Synchronized on the class, so two threads cannot both build a helper here. SQLiteOpenHelper
	 * keeps the database it opened and hands the same one back on later calls until it is closed,
	 * which is why the table classes never close it.
	 */
	public static synchronized SQLiteDatabase open() throws SQLException {
		if (dbHelper == null) {
			dbHelper = new DatabaseHelper(AndroidAdapter.getContext());
		}
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		return db;
	}

	/**
	 * Expects a helper already made by startDB or open. The field keeps the closed helper, so a
	 * later open reuses it and the database is reopened.
	 */
	public static synchronized void totalClose() {
		dbHelper.close();
	}
	
	public static void printDB(String tableName){
		SQLiteDatabase db=open();
		// Reads every column of every row in _id order; printCursor closes the cursor afterwards.
		Cursor cursor=db.query(false, tableName, null, null, null, null, null, RECORD_ID, null);
		Log.e(TAG,"Show all DataBase");
		Log.e(TAG,"DB="+tableName);
		printCursor(cursor);
	}
	public static void printCursor(Cursor c){
	    String print="";
	    int counter=0;
		// counter advances with each moveToNext, so rows are numbered from 0 in cursor order.
		// Example: a first row with _id 1 and phone 555 logs as "Row (0) _id= 1, phone= 555, ".
		for(c.moveToFirst();!(c.isAfterLast());c.moveToNext(),counter++)
	    {
	        print="";
	        for(int i=0;i<c.getColumnCount();i++)
	        {
	        	// getString returns null for an SQL NULL, and the concatenation then prints it as
	        	// the text null.
	        	print+=c.getColumnName(i)+"= "+c.getString(i)+", ";
	        }
	        Log.d(TAG, "Row ("+counter+") "+print);
	    }
	    c.close();      
	}
	
	public static void removeTable(SQLiteDatabase mDb,String tableName) {
        // "if exists" makes this a no-op when the table is absent.
        mDb.execSQL("drop table if exists "+tableName);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = TAG;
		/**
		 * Raising this number makes SQLiteOpenHelper call onUpgrade when it opens an existing
		 * file.
		 */
		private static final int DATABASE_VERSION = 14;

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Every statement uses "if not exists". Running this on a database that already has some
		 * tables therefore only adds the missing ones, and leaves existing tables, columns and
		 * rows untouched. The enterprise and groups schemas come from the CREATE constants of
		 * their table classes.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(TAG, "create db");
			db.execSQL("create table if not exists CONF_OWNERS (_id integer primary key autoincrement, ConferenceName text,IS_OWNER boolean);");

			db.execSQL("create table if not exists sms_history (local_uid text not null, remote_uid text not null, message text not null, received_time text not null, is_new boolean not null, is_remote boolean not null, _id integer primary key autoincrement)");

			db.execSQL("create table if not exists PRESENCE (_id integer primary key autoincrement, TIME long not null, PRIORITY integer,JID text,local_jid text,RESOURCE text,statusStr text not null, showType text);");

			db.execSQL(EnterpriseDirectoryTable.CREATE_ENTERPRISE);

			db.execSQL("create table if not exists call_history (_id integer primary key autoincrement, contact_name text not null, local_id text not null, call_time text not null, call_type text not null, phone_number text not null);");

			db.execSQL("create table if not exists phones (_id integer primary key autoincrement, old boolean not null, phone text, local text, lable text, location text, contactJID text);");

			db.execSQL("create table if not exists userInfo (_id integer primary key autoincrement, HASH HASH,Jid text,FIRST_NAME text,avatar blob);");

			db.execSQL("create table if not exists Conferences (_id integer primary key autoincrement, ConferenceName text,ConfLocal text,nickName text,contactName text,avatar blob);");

			db.execSQL("create table if not exists contacts (_id integer primary key autoincrement, LAST_MSG text,statusStr text,type text,showType text,contactJid text,local_jid text not null, contactName text,hash text,GOT_VCARD boolean not null, tmp boolean not null, isTyping boolean not null, old boolean not null, avatar blob);");

			db.execSQL(GroupsTable.CREATE_GROUPS);

			db.execSQL("create table if not exists message_history (_id integer primary key autoincrement, local_jid text not null, conversation_id text not null, create_time integer not null, read boolean not null, outgoing boolean not null, active_session boolean not null, body text, favorite_session text not null, writer_jid text not null, id text not null, is_group_chat boolean not null, recived boolean not null, groupChatNickname text not null, groupChatSubject text not null);");

			db.execSQL("create table if not exists conversation_history (_id integer primary key autoincrement, local_jid text not null, conversation_id text not null, last_time long not null, unread integer not null, is_group_chat boolean not null);");

			db.setVersion(DATABASE_VERSION);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");
			// Re-running onCreate keeps every existing table and its rows. A table whose
			// definition has changed keeps its old columns, because nothing here drops or alters a
			// table.
			onCreate(db);
		}
	}
}

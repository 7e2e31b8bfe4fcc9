/*
 * Stores phone numbers per contact in a SQLite table, with every query and write scoped to one
 * local account UID through the local column. Each method is static, gets its database from
 * DBAdapter.open(), and each writer is synchronized on the class. Together the writers support a
 * resync: markAllAsOld flags all of an account's rows, setPhone clears the flag on each row it
 * updates or inserts, and removeAllOld deletes whatever is still flagged.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.phones.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

public class PhonesTable {
	public static final String PHONES = "phones";

	public static final String RECORD_ID = "_id";
	public static final String OLD = "old";
	public static final String PHONE = "phone";
	public static final String LOCATION = "location";
	public static final String LABLE = "lable";
	public static final String CONTACT = "contactJID";
	public static final String LOCAL_JID = "local";

	/**
	 * The declared boolean type gives the old column numeric affinity, so the true and false
	 * stored through ContentValues become 1 and 0, and the '1' literal in removeAllOld compares
	 * equal to a stored 1.
	 */
	public static final String CREATE_PHONES = "create table if not exists "
			+ PHONES + " (" + RECORD_ID
			+ " integer primary key autoincrement, " + OLD
			+ " boolean not null, " + PHONE + " text, " + LOCAL_JID
			+ " text, " + LABLE + " text, " + LOCATION + " text, " + CONTACT
			+ " text" + ");";

	private static final String TAG = "PhonesTable";

	/**
	 * Upsert keyed on contact, phone and local UID: matching rows get their label and location
	 * overwritten and old reset to false, otherwise a new row is inserted.
	 */
	public static synchronized void setPhone(String contactJID, String phone,
			String lable, String location, String localUID) {

		StringBuilder sb = new StringBuilder();
		sb.append(CONTACT).append(" = ?")
				.append(" AND ").append(PHONE).append(" = ?")
				.append(" AND ").append(LOCAL_JID)
				.append(" = ?");

		final String query = sb.toString();
		// String.valueOf turns a null argument into the text "null", so a null key only matches
		// rows holding that literal text, never SQL NULL.
		final String[] queryArgs = { String.valueOf(contactJID),
				String.valueOf(phone), String.valueOf(localUID) };

		final SQLiteDatabase db = DBAdapter.open();

		ContentValues cv = new ContentValues();

		cv.put(LOCAL_JID, localUID);
		cv.put(CONTACT, contactJID);
		cv.put(PHONE, phone);
		cv.put(LABLE, lable);
		cv.put(LOCATION, location);
		cv.put(OLD, false);

		db.beginTransaction();
		
		try {
			final int count = db.update(PHONES, cv, query, queryArgs);
			
			// Marking success before the insert still covers it, because the insert runs before
			// endTransaction in the finally block, so the update and the insert commit together.
			db.setTransactionSuccessful();
			
			if (count == 0) {
				// SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, so
				// a failed insert goes unnoticed here.
				db.insert(PHONES, null, cv);
			}
		} catch (SQLException e) {
			Log.d(TAG, "OOPS", e);
		}
		finally {
			db.endTransaction();
		}
		
	}

	public static List<PhoneNumber> getPhonesBycontact(String contact,
			String localUID) {
		StringBuilder sb = new StringBuilder();
		sb.append(CONTACT).append(" = ?")
				.append(" AND ").append(LOCAL_JID).append(" = ?");

		final String query = sb.toString();
		final String[] queryArgs = { String.valueOf(contact),
				String.valueOf(localUID) };

		final SQLiteDatabase db = DBAdapter.open();

		// Ordering by _id returns the numbers in the order their rows were first inserted.
		final Cursor c = db.query(false, PHONES, null, query, queryArgs, null, null,
				RECORD_ID, null);

		List<PhoneNumber> phones = new ArrayList<PhoneNumber>();

		if (c != null) {

			if (c.moveToFirst()) {
				final int phoneColumn = c.getColumnIndex(PHONE);
				final int lableColumn = c.getColumnIndex(LABLE);
				final int locationColumn = c.getColumnIndex(LOCATION);
				do {
					final String phone = c.getString(phoneColumn);
					final String lable = c.getString(lableColumn);
					final String location = c.getString(locationColumn);

					phones.add(new PhoneNumber(phone, lable, location));
				} while (c.moveToNext());
			}
			c.close();
		}
		return phones;
	}

	public static Contact getContactByPhoneNumber(String phoneNumber,
			String localUID) {
		String conactJID = null;

		StringBuilder sb = new StringBuilder();
		sb.append(PHONE).append(" LIKE ?").append(" AND ").append(LOCAL_JID)
				.append(" = ?");

		final String query = sb.toString();
		// The leading wildcard makes this a suffix match: searching "5551234" also matches a
		// stored "+15551234", so numbers with or without a country prefix resolve to the same
		// contact.
		final String[] queryArgs = { "%" + phoneNumber, String.valueOf(localUID) };

		final SQLiteDatabase db = DBAdapter.open();

		final Cursor c = db.query(false, PHONES, null, query, queryArgs, null, null,
				RECORD_ID, null);

		if (c != null) {
			if (c.moveToFirst()) {
				final int contactColumn = c.getColumnIndex(CONTACT);

				// Each pass overwrites the previous value, so when several rows match, the contact
				// from the row with the highest _id wins.
				do {
					conactJID = c.getString(contactColumn);

				} while (c.moveToNext());
			}
			c.close();
		}

		final Contact contact = ContactsTable.getContact(conactJID, localUID);

		return contact;
	}

	public static synchronized boolean removeAllPhones(String local) {
		final SQLiteDatabase db = DBAdapter.open();
		// Returns true only when at least one row was deleted.
		boolean res = db.delete(PHONES, LOCAL_JID + " = ?",
				new String[] { String.valueOf(local) }) > 0;

		return res;
	}

	public static synchronized boolean removeAllPhonesByContact(String contact, String local) {
		final SQLiteDatabase db = DBAdapter.open();
		
		StringBuilder sb = new StringBuilder();
		sb.append(CONTACT).append(" = ?")
				.append(" AND ").append(LOCAL_JID).append(" = ?");
		
		final String[] queryArgs = { String.valueOf(contact),
				String.valueOf(local) };
		
		boolean res = db.delete(PHONES, sb.toString(), queryArgs) > 0;

		return res;
	}

	public static synchronized void markAllAsOld(String localUID) {

		StringBuilder sb = new StringBuilder();
		sb.append(LOCAL_JID).append(" = ?");

		final String query = sb.toString();
		final String[] queryArgs = { String.valueOf(localUID) };

		ContentValues cv = new ContentValues();
		cv.put(OLD, true);
		final SQLiteDatabase db = DBAdapter.open();
		db.beginTransaction();

		try {
			db.update(PHONES, cv, query, queryArgs);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// Errors are logged and swallowed, so callers cannot tell whether the flagging
			// happened.
			Log.e(TAG, "Oops", e);
		}
		finally {
			db.endTransaction();
		}
	}

	public static synchronized void removeAllOld(String localUID) {
		StringBuilder sb = new StringBuilder();
		sb.append(LOCAL_JID).append(" = ?")
				.append(" AND ").append(OLD).append(" = '1'");

		final String query = sb.toString();
		final String[] queryArgs = { String.valueOf(localUID) };
		final SQLiteDatabase db = DBAdapter.open();
		// Deletes only rows that setPhone did not touch since the last markAllAsOld for this
		// account.
		db.delete(PHONES, query, queryArgs);
	}
}

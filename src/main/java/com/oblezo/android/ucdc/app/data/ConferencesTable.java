package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Participants of the group chats of an account: one row per room and participant JID, with the
 * participant's nickname in the room and the avatar of its vCard.
 */
public class ConferencesTable {

	public static final String CONFERENCES = "Conferences";
	public static final String RECORD_ID = "_id";
	public static final String CONFERENCE_NAME = "ConferenceName";
	public static final String LOCAL_JID = "ConfLocal";
	public static final String NICK_NAME = "nickName";
	public static final String CONTACT_NAME = "contactName";
	public static final String AVATAR = "avatar";

	private static final String WHERE_ROOM = CONFERENCE_NAME + " = ? AND " + LOCAL_JID + " = ?";

	/**
	 * Adds the participant to the room or updates its nickname; the avatar, scaled to 50 by 50 PNG,
	 * only when one is given.
	 */
	public static synchronized void setContact(Contact participant, String conferenceName, String localJid, byte[] avatar) {
		final SQLiteDatabase db = DBAdapter.open();
		final String where = WHERE_ROOM + " AND " + CONTACT_NAME + " = ?";
		final String[] args = { conferenceName.toLowerCase(), localJid, participant.getJID() };
		ContentValues cv = new ContentValues();
		cv.put(NICK_NAME, participant.getName());
		if (avatar != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
			if (bitmap != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				GUIUtils.resizeBitmap(bitmap, 50, 50).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
				cv.put(AVATAR, stream.toByteArray());
			}
		}
		if (db.update(CONFERENCES, cv, where, args) == 0) {
			cv.put(CONFERENCE_NAME, args[0]);
			cv.put(LOCAL_JID, localJid);
			cv.put(CONTACT_NAME, participant.getJID());
			db.insert(CONFERENCES, null, cv);
		}
	}

	public static synchronized void removeContact(String participantJid, String conferenceName, String localJid) {
		DBAdapter.open().delete(CONFERENCES, WHERE_ROOM + " AND " + CONTACT_NAME + " = ?",
				new String[] { conferenceName.toLowerCase(), localJid, participantJid });
	}

	/**
	 * Empties the table for every account.
	 */
	public static synchronized void removeAllContacts() {
		DBAdapter.open().delete(CONFERENCES, null, null);
	}

	/**
	 * Participants of the room whose nickname contains filter ("" gives all), by nickname.
	 */
	public static synchronized List<Contact> getContacts(String conferenceName, String filter, String localJid) {
		return query(WHERE_ROOM + " AND " + NICK_NAME + " LIKE ?",
				new String[] { conferenceName.toLowerCase(), localJid, "%" + filter + "%" });
	}

	public static synchronized Contact getContact(String jid, String conferenceName, String localJid) {
		List<Contact> contacts = query(WHERE_ROOM + " AND " + CONTACT_NAME + " = ?",
				new String[] { conferenceName.toLowerCase(), localJid, jid });
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	public static synchronized Contact getContactByName(String nickName, String conferenceName, String localJid) {
		List<Contact> contacts = query(WHERE_ROOM + " AND " + NICK_NAME + " = ?",
				new String[] { conferenceName.toLowerCase(), localJid, nickName });
		return contacts.isEmpty() ? null : contacts.get(0);
	}

	/**
	 * Roster contacts of the account whose name matches filter and that are not in the room
	 * (all of them when conferenceName is null).
	 */
	public static synchronized List<Contact> getInviteContacts(String conferenceName, String filter, String localJid) {
		final SQLiteDatabase db = DBAdapter.open();
		final Cursor cursor = db.rawQuery("SELECT * FROM " + ContactsTable.CONTACTS + " WHERE ("
				+ ContactsTable.NAME + " LIKE ? OR " + ContactsTable.NAME + " LIKE ?) AND " + ContactsTable.LOCAL_JID + " = ? AND "
				+ ContactsTable.JID + " NOT IN (SELECT " + CONTACT_NAME + " FROM " + CONFERENCES + " WHERE " + WHERE_ROOM + ")"
				+ " ORDER BY LOWER(" + ContactsTable.NAME + ")",
				new String[] { "%" + filter + "%", "% " + filter + "%", localJid,
						String.valueOf(conferenceName).toLowerCase(), localJid });
		return ContactsTable.getContacts(cursor);
	}

	/**
	 * The avatar stored for the participant in any room, or null.
	 */
	public static synchronized Bitmap getAvatar(String jid) {
		Bitmap bitmap = null;
		Cursor cursor = DBAdapter.open().query(CONFERENCES, new String[] { AVATAR },
				CONTACT_NAME + " = ? AND " + AVATAR + " IS NOT NULL", new String[] { jid }, null, null, RECORD_ID);
		if (cursor.moveToFirst()) {
			byte[] blob = cursor.getBlob(0);
			bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
		}
		cursor.close();
		return bitmap;
	}

	/**
	 * Record id and avatar of the given rows of the account, for the photo loader; null for no ids.
	 */
	public static synchronized Cursor getPictures(ArrayList<String> ids, String localJid) {
		if (ids.isEmpty()) {
			return null;
		}
		StringBuilder where = new StringBuilder(LOCAL_JID + " = ? AND " + RECORD_ID + " IN (");
		final String[] args = new String[ids.size() + 1];
		args[0] = localJid;
		for (int i = 0; i < ids.size(); i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i + 1] = ids.get(i);
		}
		where.append(")");
		return DBAdapter.open().query(CONFERENCES, new String[] { RECORD_ID, AVATAR }, where.toString(), args,
				null, null, RECORD_ID);
	}

	private static List<Contact> query(String where, String[] args) {
		final List<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = DBAdapter.open().query(CONFERENCES, new String[] { RECORD_ID, CONTACT_NAME, NICK_NAME }, where, args,
				null, null, NICK_NAME);
		while (cursor.moveToNext()) {
			Contact contact = new Contact(cursor.getString(1), cursor.getString(2));
			contact.setRecordId(cursor.getLong(0));
			contacts.add(contact);
		}
		cursor.close();
		return contacts;
	}
}

/*
 * Keeps each account's contact list in the SQLite table contacts, one row per pair of contact JID
 * and local account JID, and turns those rows back into Contact objects. Every method is static
 * and gets the database from DBAdapter.open(). Most methods are synchronized on the class, so
 * their reads and writes run one at a time. Writers store the JID in the lowercased form built by
 * makeContentValues, and readers look rows up by that form. Flag columns (tmp, isTyping, old,
 * GOT_VCARD) are changed by small single-column updates. markAllAsOld, addContactToDB and
 * removeAllOld work together as a sweep: each addContactToDB clears the old mark on its row, and
 * removeAllOld deletes the rows still marked.
 */
package com.oblezo.android.ucdc.app.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public class ContactsTable {

    public static final String RECORD_ID = "_id";
    /**
     * The contact's JID as written by makeContentValues: lowercased and passed through
     * XMPPAdapter.getJidFromResource. Lookups that use a jid argument as given match only when it
     * is already in that form.
     */
    public static final String JID = "contactJid";
    public static final String LOCAL_JID = "local_jid";
    /**
     * Empty string used as the value of the optional online-filter and sort fragments when the
     * list queries leave them out.
     */
    private static final String DIRECTION = "";
    /**
     * Holds the contact's JID exactly as last given, not lowercased. getLastMessageResource reads
     * it back and setLastMessageResource overwrites it.
     */
    public static final String LAST_MSG = "LAST_MSG";
    public static final String STATUS_STR = "statusStr";
    public static final String TYPE = "type";
    public static final String SHOW_TYPE = "showType";
    public static final String CONTACTS = "contacts";
    public static final String NAME = "contactName";
    public static final String HASH = "hash";
    public static final String AVATAR = "avatar";
    public static final String IS_TYPING = "isTyping";
    public static final String IS_TMP = "tmp";
    public static final String GOT_VCARD = "GOT_VCARD";
    public static final String OLD = "old";

    /**
     * GOT_VCARD, tmp, isTyping, old and local_jid are declared not null, so every insert must give
     * them values; makeContentValues with newContact true supplies all of them. Booleans put
     * through ContentValues are stored as 1 or 0, which is why the queries below compare these
     * columns with '1'.
     */
    public static final String CREATE_CONTACTS = "create table if not exists " + CONTACTS + " ("
            + RECORD_ID + " integer primary key autoincrement, " + LAST_MSG + " text,"
            + STATUS_STR + " text," + TYPE + " text," + SHOW_TYPE + " text," + JID + " text,"
            + LOCAL_JID + " text not null, " + NAME + " text," + HASH + " text," + GOT_VCARD + " boolean not null, "
            + IS_TMP + " boolean not null, " + IS_TYPING + " boolean not null, " + OLD + " boolean not null, "
            + AVATAR + " blob" + ");";
    private static final String TAG = "ContactsTable";

    /**
     * Returns null for a null jid without touching the database. The jid is lowercased to match
     * the stored form. Rows are ordered by _id, so if several rows match, the one with the lowest
     * id is the one getContact(Cursor) converts.
     */
    public static Contact getContact(String jid, String localJid) {
        if (jid == null) {
            return null;
        }
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        final String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        final Cursor cursor = db.query(false, CONTACTS, null, queryStr,
                whereArgs(jid.toLowerCase(), localJid), null, null, RECORD_ID, null);
        return getContact(cursor);
    }

    /**
     * Converts only the first row and closes any non-null cursor, so callers must not use the
     * cursor afterwards. Returns null for a null or empty cursor.
     */
    public static Contact getContact(Cursor cursor) {
        Contact contact = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int jidIndex = cursor.getColumnIndex(JID);
                int nameIndex = cursor.getColumnIndex(NAME);
                int hashIndex = cursor.getColumnIndex(HASH);
                int statusIndex = cursor.getColumnIndex(STATUS_STR);
                int typeIndex = cursor.getColumnIndex(TYPE);
                int showTypeIndex = cursor.getColumnIndex(SHOW_TYPE);
                int typingIndex = cursor.getColumnIndex(IS_TYPING);
                int RecordeIdIndex = cursor.getColumnIndex(RECORD_ID);
                String jid = cursor.getString(jidIndex);
                String name = cursor.getString(nameIndex);
                String hash = cursor.getString(hashIndex);
                String statusStr = cursor.getString(statusIndex);
                String type = cursor.getString(typeIndex);
                String showType = cursor.getString(showTypeIndex);
                String isTypingStr = cursor.getString(typingIndex);
                long recordeId = cursor.getInt(RecordeIdIndex);
                boolean isTyping = false;
                // isTyping is not null in the schema, and a stored true reads back as the string
                // "1"; any other text means not typing.
                if (isTypingStr.equals("1")) {
                    isTyping = true;
                }
                RosterPacket.ItemType it = null;
                // TYPE and SHOW_TYPE can be NULL because makeContentValues skips them when the
                // contact has none. A non-null text must equal a constant name, or valueOf throws
                // IllegalArgumentException.
                if (type != null) {
                    it = RosterPacket.ItemType.valueOf(type);
                }
                BSPresence.ShowType st = null;
                if (showType != null) {
                    st = BSPresence.ShowType.valueOf(showType);
                }
                // Group names come from GroupsTable under the local JID XMPPAdapter currently
                // reports, not under a localJid argument.
                final List<String> groups = GroupsTable.getGroupsBycontact(jid,
                        XMPPAdapter.getLocalJid());
                contact = new Contact(jid, name, it, groups);
                contact.setRecordId(recordeId);
                contact.setTyping(isTyping);
                contact.setImageHash(hash);
                contact.setStatusStr(statusStr);
                contact.setShowType(st);
                contact.setPhoneNumbers();
            }
            cursor.close();
        }
        return contact;
    }

    /**
     * Applies the same row mapping as getContact(Cursor) to every row in cursor order, so the
     * caller's ORDER BY decides the list order. Returns an empty list for a null or empty cursor,
     * and closes the cursor.
     */
    public static synchronized List<Contact> getContacts(Cursor cursor) {
        final List<Contact> contacts = new ArrayList<Contact>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once before the loop; every row of one cursor has
                // the same layout.
                int jidIndex = cursor.getColumnIndex(JID);
                int nameIndex = cursor.getColumnIndex(NAME);
                int hashIndex = cursor.getColumnIndex(HASH);
                int statusIndex = cursor.getColumnIndex(STATUS_STR);
                int typeIndex = cursor.getColumnIndex(TYPE);
                int showTypeIndex = cursor.getColumnIndex(SHOW_TYPE);
                int typingIndex = cursor.getColumnIndex(IS_TYPING);
                int RecordeIdIndex = cursor.getColumnIndex(RECORD_ID);
                do {
                    String jid = cursor.getString(jidIndex);
                    String name = cursor.getString(nameIndex);
                    String hash = cursor.getString(hashIndex);
                    String statusStr = cursor.getString(statusIndex);
                    String type = cursor.getString(typeIndex);
                    String showType = cursor.getString(showTypeIndex);
                    String isTypingStr = cursor.getString(typingIndex);
                    long recordeId = cursor.getInt(RecordeIdIndex);
                    boolean isTyping = false;
                    if (isTypingStr.equals("1")) {
                        isTyping = true;
                    }
                    RosterPacket.ItemType it = null;
                    if (type != null) {
                        it = RosterPacket.ItemType.valueOf(type);
                    }
                    BSPresence.ShowType st = null;
                    if (showType != null) {
                        st = BSPresence.ShowType.valueOf(showType);
                    }
                    final List<String> groups = GroupsTable.getGroupsBycontact(
                            jid, XMPPAdapter.getLocalJid());
                    Contact contact = new Contact(jid, name, it, groups);
                    contact.setRecordId(recordeId);
                    contact.setTyping(isTyping);
                    contact.setImageHash(hash);
                    contact.setStatusStr(statusStr);
                    contact.setShowType(st);
                    contact.setPhoneNumbers();
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Returns this account's contacts whose name contains filter anywhere, case-insensitively for
     * ASCII, as SQLite's LIKE works. For example, "an" matches both "Dan" and "Anna".
     */
    public static synchronized List<Contact> getContacts(String filter, boolean isOnlineOnly,
                                                         boolean isSortByOnline, String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        // The filter is bound as an argument so quotes in the search text cannot break the query
        String filterStr = " WHERE (" + NAME + " LIKE ? OR " + NAME + " LIKE ?)";
        String onlineStr = DIRECTION;
        if (isOnlineOnly) {
            // Rows whose show type is NULL are dropped as well, because a <> comparison with NULL
            // is never true in SQL.
            onlineStr = " AND " + SHOW_TYPE + " <> '" + BSPresence.ShowType.OFFLINE.toString() + "' AND "
                    + SHOW_TYPE + " <> '" + BSPresence.ShowType.ERROR.toString() + "'";
        }
        StringBuilder query = new StringBuilder();
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String sortByOnline = DIRECTION;
        // When set, rows are ordered by the show-type text first and by the lowercased name within
        // each show type.
        if (isSortByOnline) {
            sortByOnline = SHOW_TYPE + ",";
        }
        // Bind arguments must follow placeholder order: the two LIKE patterns first, then
        // local_jid.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + " " + filterStr + onlineStr
                + query.toString() + " ORDER BY " + sortByOnline + "LOWER(" + NAME + ") ",
                new String[]{"%" + filter + "%", "% " + filter + "%", String.valueOf(localJid)});
        final List<Contact> contacts = getContacts(cursor);
        return contacts;
    }

    /**
     * Deletes every row of one account. Returns true only if at least one row was deleted.
     */
    public static synchronized boolean removeAllContacts(String localJid) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(LOCAL_JID).append("=?");
        final SQLiteDatabase db = DBAdapter.open();
        return db.delete(CONTACTS, whereClause.toString(), whereArgs(localJid)) > 0;
    }

    /**
     * Returns null when no row matches, when the avatar is NULL or zero-length, or when the bytes
     * do not decode. With a null or empty jid no WHERE clause is set, and the first row of the
     * whole table supplies the avatar.
     */
    public static synchronized Bitmap getAvatar(String jid, String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        byte[] blob = null;
        Cursor cursor = null;
        String queryStr = null;
        String[] queryArgs = null;
        try {
            if (jid != null && !jid.equals("")) {
                StringBuilder query = new StringBuilder();
                query.append(JID).append(" = ?");
                query.append(" AND ").append(LOCAL_JID).append(" = ?");
                queryStr = query.toString();
                queryArgs = whereArgs(jid, localJid);
            }
            cursor = db.query(CONTACTS, null, queryStr, queryArgs, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    blob = cursor.getBlob(cursor.getColumnIndex(AVATAR));
                }
            } else {
                Log.d(TAG, "query returned null");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ((blob == null) || (blob.length == 0)) ? null : blobToBitmap(blob);
    }

    public static synchronized boolean removeContact(String jid, String localJid) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(JID).append("=?");
        whereClause.append(" AND ").append(LOCAL_JID).append(" = ?");
        final SQLiteDatabase db = DBAdapter.open();
        return db.delete(CONTACTS, whereClause.toString(), whereArgs(jid, localJid)) > 0;
    }

    /**
     * Works as an upsert: it first updates the existing row and inserts only when the update
     * changed nothing. The account's own JID is skipped; the comparison uses the same converted
     * form that is stored in JID.
     */
    public static synchronized void addContactToDB(Contact contact, String localJid) {
        final String jid = XMPPAdapter.getJidFromResource(contact.getJID().toLowerCase());
        if (!jid.equals(localJid)) {
            Log.d(TAG, "add: " + jid);
            String queryStr = null;
            String[] queryArgs = null;
            if (contact.getJID() != null && !contact.getJID().equals("")) {
                StringBuilder query = new StringBuilder();
                query.append(JID).append(" = ?");
                query.append(" AND ").append(LOCAL_JID).append(" = ?");
                queryStr = query.toString();
                queryArgs = whereArgs(jid, localJid);
            }
            final SQLiteDatabase db = DBAdapter.open();
            // The update values leave out tmp, and leave out isTyping unless the contact is
            // offline, so those flags survive an update. The insert values add both because the
            // columns are not null.
            ContentValues cv = makeContentValues(contact, false, localJid);
            int count = updateContact(cv, queryStr, queryArgs, db);
            // count is also 0 when the update threw an SQLException, so a failed update falls
            // through to an insert.
            if (count == 0) {
                cv = makeContentValues(contact, true, localJid);
                db.insert(CONTACTS, null, cv);
            }
        }
    }

    /**
     * Writes only the hash column of the matching row, inside a transaction. An SQLException is
     * logged and the transaction rolls back, leaving the old hash in place.
     */
    public static synchronized void setImageHash(Contact contact, String localJid) {
        String queryStr = null;
        String[] queryArgs = null;
        if (contact.getJID() != null && !contact.getJID().equals("")) {
            StringBuilder query = new StringBuilder();
            query.append(JID).append(" = ?");
            query.append(" AND ").append(LOCAL_JID).append(" = ?");
            queryStr = query.toString();
            queryArgs = whereArgs(contact.getJID(), localJid);
        }
        ContentValues cv = new ContentValues();
        cv.put(HASH, contact.getImageHash());
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, queryStr, queryArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Sets or clears tmp on one contact's row, using the same transaction and error handling as
     * setImageHash.
     */
    public static synchronized void setContactAsTmp(Contact contact,
                                                    boolean isTmp, String localJid) {
        String queryStr = null;
        String[] queryArgs = null;
        if (contact.getJID() != null && !contact.getJID().equals("")) {
            StringBuilder query = new StringBuilder();
            query.append(JID).append(" = ?");
            query.append(" AND ").append(LOCAL_JID).append(" = ?");
            queryStr = query.toString();
            queryArgs = whereArgs(contact.getJID(), localJid);
        }
        ContentValues cv = new ContentValues();
        cv.put(IS_TMP, isTmp);
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, queryStr, queryArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Clears tmp on all of one account's rows; the rows themselves stay.
     */
    public static synchronized void removeAllTmps(String localJid) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(LOCAL_JID).append("=?");
        ContentValues cv = new ContentValues();
        cv.put(IS_TMP, false);
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, whereClause.toString(), whereArgs(localJid));
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True when the account has at least one row flagged tmp; only checks whether the cursor has a
     * first row.
     */
    public static synchronized boolean isAnyTmps(String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        StringBuilder query = new StringBuilder();
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + "  WHERE " + IS_TMP
                + "='1'" + query.toString(), whereArgs(localJid));
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Names of this account's tmp rows, in table order. A name stored from a null becomes ""
     * through turnStrToEmpty.
     */
    public static synchronized List<String> getTmpNames(String localJid) {
        final List<String> contacts = new ArrayList<String>();
        final SQLiteDatabase db = DBAdapter.open();
        StringBuilder query = new StringBuilder();
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        final Cursor cursor = db.rawQuery("SELECT " + NAME + " FROM " + CONTACTS + "  WHERE "
                + IS_TMP + "='1'" + query.toString(), whereArgs(localJid));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(NAME);
                do {
                    String name = cursor.getString(nameIndex);
                    contacts.add(name);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * Maps this account's tmp rows the way getContacts(Cursor) does, but builds its own loop.
     */
    public static synchronized List<Contact> getAllTmpContacts(String localJid) {
        final List<Contact> contacts = new ArrayList<Contact>();
        final SQLiteDatabase db = DBAdapter.open();
        StringBuilder query = new StringBuilder();
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String isTmpStr = " WHERE " + IS_TMP + "='1'";
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + " " + isTmpStr
                + query.toString(), whereArgs(localJid));
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int jidIndex = cursor.getColumnIndex(JID);
                int nameIndex = cursor.getColumnIndex(NAME);
                int hashIndex = cursor.getColumnIndex(HASH);
                int statusIndex = cursor.getColumnIndex(STATUS_STR);
                int typeIndex = cursor.getColumnIndex(TYPE);
                int showTypeIndex = cursor.getColumnIndex(SHOW_TYPE);
                int typingIndex = cursor.getColumnIndex(IS_TYPING);
                int RecordeIdIndex = cursor.getColumnIndex(RECORD_ID);
                do {
                    String jid = cursor.getString(jidIndex);
                    String name = cursor.getString(nameIndex);
                    String hash = cursor.getString(hashIndex);
                    String statusStr = cursor.getString(statusIndex);
                    String type = cursor.getString(typeIndex);
                    String showType = cursor.getString(showTypeIndex);
                    String isTypingStr = cursor.getString(typingIndex);
                    long recordeId = cursor.getInt(RecordeIdIndex);
                    boolean isTyping = false;
                    if (isTypingStr.equals("1")) {
                        isTyping = true;
                    }
                    final List<String> groups = GroupsTable.getGroupsBycontact(
                            jid, XMPPAdapter.getLocalJid());
                    // Here TYPE and SHOW_TYPE go to valueOf without a null check, so a tmp row
                    // with either column NULL throws NullPointerException.
                    Contact contact = new Contact(jid, name, RosterPacket.ItemType.valueOf(type), groups);
                    contact.setRecordId(recordeId);
                    contact.setImageHash(hash);
                    contact.setTyping(isTyping);
                    contact.setStatusStr(statusStr);
                    contact.setShowType(BSPresence.ShowType.valueOf(showType));
                    contact.setPhoneNumbers();
                    contacts.add(contact);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return contacts;
    }

    /**
     * True if this contact's row under the account has tmp set. queryStr is spliced into the raw
     * SQL and queryArgs bound to it, so the two are set together.
     */
    public static synchronized boolean isContactInTmp(Contact contact, String localJid) {
        String queryStr = null;
        String[] queryArgs = null;
        if (contact.getJID() != null && !contact.getJID().equals("")) {
            StringBuilder query = new StringBuilder();
            query.append(JID).append(" = ?");
            query.append(" AND ").append(LOCAL_JID).append(" = ?");
            queryStr = query.toString();
            queryArgs = whereArgs(contact.getJID(), localJid);
        }
        final SQLiteDatabase db = DBAdapter.open();
        String isTmpStr = " AND " + IS_TMP + "='1'";
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + "  WHERE " + queryStr
                + isTmpStr, queryArgs);
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Overload with no bind arguments, for a queryStr that carries its values inline.
     */
    private static synchronized int updateContact(ContentValues cv, String queryStr,
                                                  SQLiteDatabase db) {
        return updateContact(cv, queryStr, null, db);
    }

    /**
     * Runs one update in a transaction and returns the number of rows changed. The result is 0
     * when nothing matched, or when an SQLException was logged and the transaction rolled back.
     */
    private static synchronized int updateContact(ContentValues cv, String queryStr,
                                                  String[] queryArgs, SQLiteDatabase db) {
        int count = 0;
        db.beginTransaction();
        try {
            count = db.update(CONTACTS, cv, queryStr, queryArgs);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
        return count;
    }

    /**
     * Builds the column values for addContactToDB. With newContact true it adds the not-null flags
     * an insert needs. With false it leaves tmp untouched, and leaves isTyping untouched for
     * contacts that are not offline.
     */
    private static synchronized ContentValues makeContentValues(Contact contact,
                                                                boolean newContact, String localJid) {
        final ContentValues cv = new ContentValues();
        // Null strings become "" so that text columns, including local_jid which is not null,
        // never receive NULL.
        cv.put(LOCAL_JID, turnStrToEmpty(localJid));
        cv.put(JID, turnStrToEmpty(XMPPAdapter.getJidFromResource(contact.getJID()
                .toLowerCase())));
        cv.put(NAME, turnStrToEmpty(contact.getName()));
        cv.put(STATUS_STR, turnStrToEmpty(contact.getCleanStatus()));
        if (contact.getType() != null) {
            cv.put(TYPE, contact.getType().toString());
        }
        if (contact.getShowType() != null) {
            cv.put(SHOW_TYPE, contact.getShowType().toString());
        }
        if (newContact) {
            cv.put(IS_TMP, false);
        }
        cv.put(OLD, false);
        // Carries over the stored vCard flag of the row under the JID written above. A contact with
        // no row yet gets false.
        cv.put(GOT_VCARD, isGotVcard(cv.getAsString(JID), localJid));
        // Typing is reset for a new row, and whenever the contact is reported offline.
        if ((contact.getShowType() == BSPresence.ShowType.OFFLINE) || newContact) {
            cv.put(IS_TYPING, false);
        }
        // LAST_MSG receives the contact's JID as given, not the lowercased form in JID. Each
        // addContactToDB update therefore overwrites what setLastMessageResource stored.
        cv.put(LAST_MSG, turnStrToEmpty(contact.getJID()));
        return cv;
    }

    /**
     * Writes isTyping for one row without a transaction. The jid is used as given, so it matches
     * only when it is already in the stored lowercased form.
     */
    public static synchronized void setContactTyping(Contact contact, String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        ContentValues cv = new ContentValues();
        cv.put(IS_TYPING, contact.isTyping());
        db.update(CONTACTS, cv, queryStr, whereArgs(contact.getJID(), localJid));
    }

    /**
     * True only when the row for jid under this account exists and has isTyping set.
     */
    public static synchronized boolean isContactTyping(String jid, String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        String isTypingStr = " AND " + IS_TYPING + "='1'";
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + "  WHERE " + queryStr
                + isTypingStr, whereArgs(jid, localJid));
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * Maps null to "" and returns any other string unchanged.
     */
    private static synchronized String turnStrToEmpty(String str) {
        if (str == null) {
            return "";
        }
        return str;
    }

    /**
     * Converts each value with String.valueOf, so a null becomes the text "null" instead of a null
     * bind argument. For example, whereArgs("a", null) gives {"a", "null"}, and the null value
     * then matches only a column holding that text.
     */
    private static String[] whereArgs(String... values) {
        final String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Sets OFFLINE on every row of every account, since the update has no WHERE clause.
     */
    public static synchronized void setAllContactsOffline() {
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put(SHOW_TYPE, BSPresence.ShowType.OFFLINE.toString());
            db.update(CONTACTS, v, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * decodeByteArray returns null for bytes it cannot decode. Catching Throwable also turns
     * errors such as OutOfMemoryError into a null result with a debug log.
     */
    private static Bitmap blobToBitmap(byte[] blob) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeByteArray(blob, 0, blob.length);
        } catch (Throwable th) {
            Log.d(TAG, "bitmap exeption", th);
        }
        return bitmap;
    }

    /**
     * Writes only the avatar column. The contact's avatar bytes are decoded, passed to
     * GUIUtils.resizeBitmap with 50 and 50, re-encoded as PNG and stored. When the avatar is null
     * or does not decode, the row is left as it is. GOT_VCARD is set separately by setVcardTrue.
     */
    public static synchronized void updateContactVCard(Contact contact, String localJid) {
        String queryStr = null;
        String[] queryArgs = null;
        if (contact.getJID() != null && !contact.getJID().equals("")) {
            StringBuilder query = new StringBuilder();
            query.append(JID).append(" = ?");
            query.append(" AND ").append(LOCAL_JID).append(" = ?");
            queryStr = query.toString();
            queryArgs = whereArgs(contact.getJID(), localJid);
        }
        final SQLiteDatabase db = DBAdapter.open();
        ContentValues cv = new ContentValues();
        /* Avatar */
        final byte[] blob = contact.getAvatar();
        // Decoding first checks that the bytes are an image before anything is written.
        final Bitmap decoded = (blob == null) ? null : blobToBitmap(blob);
        if (decoded != null) {
            BitmapDrawable pic = GUIUtils.resizeBitmap(decoded, 50, 50);
            Bitmap bitmap = pic.getBitmap();
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            cv.put(AVATAR, byteArray);
            Log.d(TAG, "save contact: " + contact.getJID() + " picture");
            db.update(CONTACTS, cv, queryStr, queryArgs);
        }
    }

    /**
     * Sets the avatar column to NULL, after which getAvatar returns null for this contact.
     */
    public static synchronized void removeAvater(Contact contact, String localJid) {
        String queryStr = null;
        String[] queryArgs = null;
        if (contact.getJID() != null && !contact.getJID().equals("")) {
            StringBuilder query = new StringBuilder();
            query.append(JID).append(" = ?");
            query.append(" AND ").append(LOCAL_JID).append(" = ?");
            queryStr = query.toString();
            queryArgs = whereArgs(contact.getJID(), localJid);
        }
        final SQLiteDatabase db = DBAdapter.open();
        ContentValues cv = new ContentValues();
        byte[] t = null;
        cv.put(AVATAR, t);
        db.update(CONTACTS, cv, queryStr, queryArgs);
    }

    /**
     * Lists one account's contacts that belong to group, by pairing each contacts row with the
     * groups rows whose contactJID equals its JID. A name matches when the name, or any word after
     * a space, starts with filter. For example, "an" matches "Anna" and "Jo Ann" but not "Dan".
     */
    public static synchronized List<Contact> getContactsByGroup(String filter,
                                                                boolean isOnlineOnly, boolean isSortByOnline, String group, String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        StringBuilder whereGroup = new StringBuilder();
        String filterStr = " WHERE (" + NAME + " LIKE ?" + " OR " + NAME + " LIKE ?" + ")";
        String onlineStr = DIRECTION;
        if (isOnlineOnly) {
            onlineStr = " AND " + SHOW_TYPE + " <> '" + BSPresence.ShowType.OFFLINE.toString() + "' AND "
                    + SHOW_TYPE + " <> '" + BSPresence.ShowType.ERROR.toString() + "'";
        }
        StringBuilder query = new StringBuilder();
        String sortByOnline = DIRECTION;
        if (isSortByOnline) {
            sortByOnline = SHOW_TYPE + ",";
        }
        // The local account is checked on both tables, so a group row of another account cannot
        // pair with this account's contact.
        query.append(" AND ").append(CONTACTS).append(".").append(LOCAL_JID)
                .append(" = ?");
        query.append(" AND ").append("groups").append(".")
                .append("local").append(" = ?");
        whereGroup.append(" AND ").append("groups").append(".")
                .append("contactJID").append(" = ").append(CONTACTS)
                .append(".").append(JID);
        whereGroup.append(" AND ").append("groups").append(".")
                .append("groupe").append(" = ?");
        // The five arguments follow placeholder order: both LIKE patterns, contacts.local_jid,
        // groups.local, then groups.groupe, because whereGroup is appended after query.
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + ", " + "groups"
                + " " + filterStr + onlineStr + query.toString() + whereGroup.toString()
                + " ORDER BY " + sortByOnline + "LOWER(" + NAME + ") ",
                new String[]{filter + "%", "% " + filter + "%", String.valueOf(localJid),
                        String.valueOf(localJid), String.valueOf(group)});
        final List<Contact> contacts = getContacts(cursor);
        return contacts;
    }

    /**
     * Splits contacts by presence. isOnline true keeps rows whose show type is neither OFFLINE nor
     * ERROR; false keeps only OFFLINE or ERROR rows. Rows with a NULL show type fail both tests
     * and appear in neither list. Name matching uses the same prefix-or-word-prefix rule as
     * getContactsByGroup.
     */
    public static synchronized List<Contact> getContactsByClassification(
            String filter, boolean isOnline, boolean isSortByOnline, String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        String filterStr = " WHERE (" + NAME + " LIKE ?" + " OR " + NAME + " LIKE ?" + ")";
        String onlineStr = DIRECTION;
        if (isOnline) {
            onlineStr = " AND " + SHOW_TYPE + " <> '" + BSPresence.ShowType.OFFLINE.toString() + "' AND "
                    + SHOW_TYPE + " <> '" + BSPresence.ShowType.ERROR.toString() + "'";
        } else {
            onlineStr = " AND (" + SHOW_TYPE + " = '" + BSPresence.ShowType.OFFLINE.toString()
                    + "' OR " + SHOW_TYPE + " = '" + BSPresence.ShowType.ERROR.toString() + "')";
        }
        StringBuilder query = new StringBuilder();
        String sortByOnline = DIRECTION;
        if (isSortByOnline) {
            sortByOnline = SHOW_TYPE + ",";
        }
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + " " + filterStr + onlineStr
                + query.toString() + " ORDER BY " + sortByOnline + "LOWER(" + NAME + ") ",
                new String[]{filter + "%", "% " + filter + "%", String.valueOf(localJid)});
        final List<Contact> contacts = getContacts(cursor);
        return contacts;
    }

    /**
     * Sets old on all of one account's rows. Each later addContactToDB writes old as false for the
     * contact it stores, so only rows not rewritten stay marked.
     */
    public static synchronized void markAllAsOld(String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(LOCAL_JID).append(" = ?");
        final String queryStr = query.toString();
        ContentValues cv = new ContentValues();
        cv.put(OLD, true);
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, queryStr, whereArgs(localJid));
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes this account's rows still marked old. Run right after markAllAsOld, with no
     * addContactToDB in between, it empties the account.
     */
    public static synchronized void removeAllOld(String localJid) {
        StringBuilder whereClause = new StringBuilder();
        whereClause.append(LOCAL_JID).append(" = ?");
        whereClause.append(" AND ").append(OLD).append(" = '1'");
        final SQLiteDatabase db = DBAdapter.open();
        db.delete(CONTACTS, whereClause.toString(), whereArgs(localJid));
    }

    /**
     * Returns an open cursor of _id and avatar for the given record ids under one account, ordered
     * by _id; the caller owns the cursor and must close it. An empty list returns null without
     * querying. For example, ids ["3","7"] build local_jid = ? AND (_id = ? OR _id = ? ) with
     * arguments {localJid, "3", "7"}.
     */
    public static synchronized Cursor getPictures(ArrayList<String> ids, String localJid) {
        if (!ids.isEmpty()) {
            StringBuilder query = new StringBuilder();
            // Slot 0 holds localJid, so id i is bound at i + 1.
            final String[] queryArgs = new String[ids.size() + 1];
            queryArgs[0] = String.valueOf(localJid);
            query.append(LOCAL_JID).append(" = ?")
                    .append(" AND (");
            for (int i = 0; i < ids.size(); i++) {
                query.append(RECORD_ID).append(" = ?");
                queryArgs[i + 1] = String.valueOf(ids.get(i));
                // " OR " goes between ids, and the last id closes the parenthesis instead.
                if (i < (ids.size() - 1)) {
                    query.append(" OR ");
                } else {
                    query.append(" ) ");
                }
            }
            final String queryStr = query.toString();
            final SQLiteDatabase db = DBAdapter.open();
            final Cursor cursor = db.query(false, CONTACTS, new String[]{RECORD_ID, AVATAR}, queryStr,
                    queryArgs, null, null, RECORD_ID, null);
            return cursor;
        } else {
            return null;
        }
    }

    /**
     * Overwrites LAST_MSG for one row through updateContact; an SQLException is logged and the old
     * value kept.
     */
    public static synchronized void setLastMessageResource(String jid,
                                                           String resource, String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        ContentValues cv = new ContentValues();
        cv.put(LAST_MSG, resource);
        updateContact(cv, queryStr, whereArgs(jid, localJid), db);
    }

    /**
     * Returns the stored LAST_MSG value only when it is non-empty and PresenceTable reports it
     * available for this account. Otherwise, including when no row matches, it falls back to the
     * jid passed in.
     */
    public static synchronized String getLastMessageResource(String jid,
                                                             String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        final Cursor cursor = db.query(CONTACTS, new String[]{LAST_MSG}, queryStr,
                whereArgs(jid, localJid), null, null, null);
        String resource = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                final int resourceIndex = cursor.getColumnIndex(LAST_MSG);
                resource = cursor.getString(resourceIndex);
            }
            cursor.close();
        }
        if ((resource == null) || resource.equals("")) {
            return jid;
        }
        if (!PresenceTable.isResourceAvailable(resource, localJid)) {
            return jid;
        }
        return resource;
    }

    /**
     * Sets GOT_VCARD on one row. makeContentValues then carries the flag over on later updates.
     */
    public static synchronized void setVcardTrue(String jid, String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        ContentValues cv = new ContentValues();
        cv.put(GOT_VCARD, true);
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, query.toString(), whereArgs(jid, localJid));
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * True only when a row for jid under this account has GOT_VCARD set. No row gives false, which
     * is the value makeContentValues uses for new contacts.
     */
    public static synchronized boolean isGotVcard(String jid, String localJid) {
        final SQLiteDatabase db = DBAdapter.open();
        StringBuilder query = new StringBuilder();
        query.append(" AND ").append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        final Cursor cursor = db.rawQuery("SELECT * FROM " + CONTACTS + "  WHERE " + GOT_VCARD
                + "='1'" + query.toString(), whereArgs(jid, localJid));
        boolean res = cursor.moveToFirst();
        cursor.close();
        return res;
    }

    /**
     * True when the first matching row, by _id, has a non-null hash; an empty string counts as
     * present.
     */
    public static synchronized boolean isGotHash(String jid, String localJid) {
        StringBuilder query = new StringBuilder();
        query.append(JID).append(" = ?");
        query.append(" AND ").append(LOCAL_JID).append(" = ?");
        String queryStr = query.toString();
        final SQLiteDatabase db = DBAdapter.open();
        final Cursor cursor = db.query(false, CONTACTS, null, queryStr,
                whereArgs(jid, localJid), null, null, RECORD_ID, null);
        boolean res = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                String hash;
                hash = cursor.getString(cursor.getColumnIndex(HASH));
                if (hash != null) {
                    res = true;
                }
            }
            cursor.close();
        }
        return res;
    }

    /**
     * Clears GOT_VCARD on every row of every account, so isGotVcard returns false until
     * setVcardTrue runs again for a contact.
     */
    public static synchronized void resetVcards() {
        ContentValues cv = new ContentValues();
        cv.put(GOT_VCARD, false);
        final SQLiteDatabase db = DBAdapter.open();
        db.beginTransaction();
        try {
            db.update(CONTACTS, cv, null, null);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Oops", e);
        } finally {
            db.endTransaction();
        }
    }
}

/*
 * Reads and writes the device's contacts through the ContactsContract provider, getting a
 * ContentResolver from AndroidAdapter's context for each call. The set* overrides give the base
 * adapter the column names, MIME types and URIs this implementation uses, all held in the
 * constants below. Writes build ContentProviderOperation batches: one raw contact insert, then
 * data rows tied to it by back reference. Edits replace existing data rows by deleting and
 * reinserting them. Reads query the aggregated contact first, then its raw contact to learn rawId,
 * then the name, phone and email data rows that fill a NativeContact.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.ArrayList;
import java.util.List;

public class NativeContactNewVersion extends NativeContactAdapter {
	private static final String TAG = "NativeContactNewVersion";

	/**
	 * These constants are the values the set* methods return. Most alias ContactsContract names,
	 * and a few are literal column names or URIs.
	 */
	private static final Uri CONTACTS_CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;
	private static final Uri RAW_CONTACTS_CONTENT_URI = ContactsContract.RawContacts.CONTENT_URI;
	private static final Uri DATA_CONTENT_URI = ContactsContract.Data.CONTENT_URI;
	private static final Uri PHONE_CONTENT_URI = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
	private static final Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

	private static final String PHONE_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String EMAIL_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
	private static final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHOTO_CONTENT_ITEM_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

	private static final String CONTACT_CONTENT_TYPE = ContactsContract.Contacts.CONTENT_TYPE;
	private static final String CONTACT_CONTENT_ITEM_TYPE = ContactsContract.Contacts.CONTENT_ITEM_TYPE;
	private static final String PHONE_DISPLAY_NAME = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.TYPE;
	private static final String PHONE_IS_PRIMARY = ContactsContract.CommonDataKinds.Phone.IS_PRIMARY;
	private static final String PHONE_NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
	private static final String PHONE_RAW_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID;
	private static final String PHONE_CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;
	private static final String EMAIL_RAW_CONTACT_ID = ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID;
	private static final String PHOTO = ContactsContract.CommonDataKinds.Photo.PHOTO;
	private static final String PHONE__ID = ContactsContract.CommonDataKinds.Phone._ID;
	private static final String EMAIL__ID = ContactsContract.CommonDataKinds.Email._ID;
	private static final String CONTACT_ID_RAW = ContactsContract.RawContacts.CONTACT_ID;
	private static final String DATA_RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;
	private static final String DATA_MIMETYPE = ContactsContract.Data.MIMETYPE;
	private static final String DATA_PHOTO_ID = ContactsContract.Data._ID;
	private static final String PHOTO_ID = ContactsContract.Contacts.PHOTO_ID;
	private static final String CONTACT_ID = ContactsContract.Contacts._ID;
	/**
	 * The SIM constants are used here only as return values of the setSim* methods.
	 */
	private static final String SIM_URI = "content://icc/adn";
	private static final String SIM_NUMBER = "number";
	private static final String SIM_NAME = "name";
	private static final String SIM_TAG = "tag";
	private static final String STARRED = ContactsContract.Contacts.STARRED;
	private static final String RAW_CONTACT_ID = ContactsContract.RawContacts._ID;
	private static final String DISPLAY_NAME = "display_name";
	private static final String GIVEN_NAME = ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME;
	private static final String FAMILY_NAME = ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME;
	private static final String MIDDLE_NAME = ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME;
	/**
	 * Email rows keep their address and type in the generic data1 and data2 columns, which these
	 * literals name directly.
	 */
	private static final String EMAIL_NAME = "data1";
	private static final String EMAIL_TYPE = "data2";
	private static final String HAS_PHONE = ContactsContract.Contacts.HAS_PHONE_NUMBER;
	private static final String IN_VISIBLE_GROUP = ContactsContract.Contacts.IN_VISIBLE_GROUP;
	private static final String ACCOUNT_TYPE = ContactsContract.RawContacts.ACCOUNT_TYPE;
	private static final String ACCOUNT_NAME = ContactsContract.RawContacts.ACCOUNT_NAME;
	private static final String EMAIL_CONTACT_ID = ContactsContract.CommonDataKinds.Email.CONTACT_ID;

	/**
	 * Each set* override only returns one of the constants above and stores nothing.
	 */
	@Override
	protected String setEmailContentItemType() {
		return EMAIL_CONTENT_ITEM_TYPE;

	}

	@Override
	protected String setEmailRawContactId() {
		return EMAIL_RAW_CONTACT_ID;
	}

	@Override
	protected String setDataPhotoId() {
		return DATA_PHOTO_ID;
	}

	@Override
	protected String setPhoneIsPrimery() {
		return PHONE_IS_PRIMARY;
	}

	@Override
	protected String setHasPhone() {
		return HAS_PHONE;
	}

	@Override
	protected String setContactContentType() {
		return CONTACT_CONTENT_TYPE;
	}

	@Override
	protected String setContactContentItemType() {
		return CONTACT_CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setInVisibleGroup() {
		return IN_VISIBLE_GROUP;
	}

	@Override
	protected String setStarred() {
		return STARRED;
	}

	@Override
	protected String setAccountName() {
		return ACCOUNT_NAME;
	}

	@Override
	protected String setAccountType() {
		return ACCOUNT_TYPE;
	}

	@Override
	protected String setContactId() {
		return CONTACT_ID;
	}

	@Override
	protected String setContactIdRaw() {
		return CONTACT_ID_RAW;
	}

	@Override
	protected Uri setContactsContentUri() {
		return CONTACTS_CONTENT_URI;
	}

	@Override
	protected Uri setDataContentUri() {
		return DATA_CONTENT_URI;
	}

	@Override
	protected String setDataMimetype() {
		return DATA_MIMETYPE;
	}

	@Override
	protected String setDataRawContactId() {
		return DATA_RAW_CONTACT_ID;
	}

	@Override
	protected String setDisplayName() {
		return DISPLAY_NAME;
	}

	@Override
	protected String setEmailContactId() {
		return EMAIL_CONTACT_ID;
	}

	@Override
	protected Uri setEmailContentUri() {
		return EMAIL_CONTENT_URI;
	}

	@Override
	protected String setEmailName() {
		return EMAIL_NAME;
	}

	@Override
	protected String setEmailType() {
		return EMAIL_TYPE;
	}

	@Override
	protected String setFamilyName() {
		return FAMILY_NAME;
	}

	@Override
	protected String setGivenName() {
		return GIVEN_NAME;
	}

	@Override
	protected String setMiddleName() {
		return MIDDLE_NAME;
	}

	@Override
	protected String setPhoneContactId() {
		return PHONE_CONTACT_ID;
	}

	@Override
	protected String setPhoneContentItemType() {
		return PHONE_CONTENT_ITEM_TYPE;
	}

	@Override
	protected Uri setPhoneContentUri() {
		return PHONE_CONTENT_URI;
	}

	@Override
	protected String setPhoneNumber() {
		return PHONE_NUMBER;
	}

	@Override
	protected String setPhoneRawContactId() {
		return PHONE_RAW_CONTACT_ID;
	}

	@Override
	protected String setPhoneType() {
		return PHONE_TYPE;
	}

	@Override
	protected String setPhoneDisplayName() {
		return PHONE_DISPLAY_NAME;
	}

	@Override
	protected String setPhoto() {
		return PHOTO;
	}

	@Override
	protected String setPhotoContentItemType() {
		return PHOTO_CONTENT_ITEM_TYPE;
	}

	@Override
	protected String setPhotoId() {
		return PHOTO_ID;
	}

	@Override
	protected String setRawContactId() {
		return RAW_CONTACT_ID;
	}

	@Override
	protected Uri setRawContactsContentUri() {
		return RAW_CONTACTS_CONTENT_URI;
	}

	@Override
	protected String setSimName() {
		return SIM_NAME;
	}

	@Override
	protected String setSimNumber() {
		return SIM_NUMBER;
	}

	@Override
	protected String setSimTag() {
		return SIM_TAG;
	}

	@Override
	protected String setSimUri() {
		return SIM_URI;
	}

	@Override
	protected String setStructuredNameContentItemType() {
		return STRUCTURED_NAME_CONTENT_ITEM_TYPE;
	}

	@Override
	public synchronized boolean addContact(String firstName, String lastName, String mobileNumber, int mobileType,
			String email, int emailType, byte[] photo, String accountName, String accountType) {

		// A contact is rejected only when both names are missing; a single null name is written as
		// null in the name row. Nothing is queried or written on rejection.
		if (lastName == null && firstName == null) {
			return false;
		}

		// Operation 0 must stay the raw contact insert, because every data row below takes its raw
		// contact id from that operation's result through withValueBackReference(..., 0).
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI).withValue(ACCOUNT_TYPE, accountType)
				.withValue(ACCOUNT_NAME, accountName).build());

		ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
				.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
				.withValue(FAMILY_NAME, lastName).withValue(GIVEN_NAME, firstName).build());

		// A null or empty number skips the phone row. The type written is the caller's index plus
		// one, so a mobileType of 0 is stored as 1.
		if (mobileNumber != null && !mobileNumber.equals("")) {

			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE).withValue(PHONE_NUMBER, mobileNumber)
					.withValue(PHONE_TYPE, mobileType + 1).build());
		}

		// The same rule applies to email: an emailType of 2 is stored as 3.
		if (email != null && !email.equals("")) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE).withValue(EMAIL_NAME, email)
					.withValue(EMAIL_TYPE, emailType + 1).build());
		}

		if (photo != null) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE).withValue(PHOTO, photo).build());
		}

		// Any Throwable thrown while applying the batch is logged and reported as false instead of
		// propagating.
		try {
			AndroidAdapter.getContext().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Throwable oe) {
			Log.d(TAG, "oops", oe);
			return false;
		}

		return true;
	}

	@Override
	public synchronized boolean addContact(NativeContact contact, byte[] photo, String accountName, String accountType) {
		if (contact == null) {
			return false;
		}
		// Unlike the other overload, type numbers come from each entry's typeAsNumber and are
		// written unchanged, with no plus-one shift.
		String firstName = contact.firstName;
		String lastName = contact.lastName;
		if (lastName == null && firstName == null) {
			return false;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RAW_CONTACTS_CONTENT_URI).withValue(ACCOUNT_TYPE, accountType)
				.withValue(ACCOUNT_NAME, accountName).build());

		ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
				.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
				.withValue(DATA_MIMETYPE, STRUCTURED_NAME_CONTENT_ITEM_TYPE)
				.withValue(FAMILY_NAME, lastName).withValue(GIVEN_NAME, firstName).build());

		// Entries flagged deleted or with empty numbers are skipped. A contact whose phones are
		// all deleted is still created, with just its name row.
		for (PhoneNumber numberTmp : contact.phones) {
			if (numberTmp.number != null && !numberTmp.number.equals("") && !numberTmp.deleted) {
				String mobileNumber = numberTmp.number;
				int mobileType = numberTmp.typeAsNumber;
				if (mobileNumber != null && !mobileNumber.equals("")) {
					ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
							.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
							.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
							.withValue(PHONE_NUMBER, mobileNumber).withValue(PHONE_TYPE, mobileType).build());
				}
			}
		}

		// Emails are filtered the same way as phones before each gets its own data row.
		for (Email emailTmp : contact.emails) {
			if (emailTmp.email != null && !emailTmp.email.equals("") && !emailTmp.deleted) {
				String email = emailTmp.email;
				int emailType = emailTmp.typeAsNumber;
				if (email != null && !email.equals("")) {
					ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
							.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
							.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE).withValue(EMAIL_NAME, email)
							.withValue(EMAIL_TYPE, emailType).build());
				}
			}
		}

		// The photo row is added only when bytes are given; an empty array is still written.
		if (photo != null) {
			ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
					.withValueBackReference(DATA_RAW_CONTACT_ID, 0)
					.withValue(DATA_MIMETYPE, PHOTO_CONTENT_ITEM_TYPE).withValue(PHOTO, photo).build());
		}

		try {
			AndroidAdapter.getContext().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Throwable oe) {
			Log.d(TAG, "oops", oe);
			return false;
		}

		return true;
	}

	@Override
	public synchronized boolean editContact(long contactId, String phoneNumber, int mobileType, String email,
			int emailType) {
		// Only rawId and the account fields are loaded here. rawId is what
		// editContact(NativeContact) keys new rows to.
		NativeContact contact = new NativeContact();
		contact.id = contactId;
		getRawContactDetails(contact, AndroidAdapter.getContext().getContentResolver());

		// Existing phone and email rows are never loaded, so the edit sees only these two new
		// entries. As in addContact, types are shifted by one, so an emailType of 0 becomes 1.
		List<Email> emails = new ArrayList<Email>();
		Email emailTmp = new Email(emailType + 1, email);
		emails.add(emailTmp);
		contact.emails = emails;

		List<PhoneNumber> numbers = new ArrayList<PhoneNumber>();
		PhoneNumber number = new PhoneNumber(mobileType + 1, phoneNumber);
		numbers.add(number);
		contact.phones = numbers;

		// False here covers both a null contact and a failed batch in the overload below.
		return editContact(contact);
	}

	@Override
	public synchronized boolean editContact(NativeContact contact) {
		if (contact == null) {
			return false;
		}

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		for (PhoneNumber phone : contact.phones) {
			// new entries are inserted directly, existing ones are replaced in the batch
			if (phone._id == -1 && !phone.deleted) {
				if (phone.number != null && !phone.number.equals("")) {
					ContentValues valuesPhone = new ContentValues();
					// rawId must already be loaded, for example by getRawContactDetails, because
					// new rows are keyed by raw contact and not by aggregate id.
					valuesPhone.put(DATA_RAW_CONTACT_ID, contact.rawId);
					valuesPhone.put(PHONE_NUMBER, phone.number);
					valuesPhone.put(PHONE_TYPE, phone.typeAsNumber);
					valuesPhone.put(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE);
					// These inserts run immediately, outside the batch, so they stay written even
					// if applyBatch later fails and false is returned.
					AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, valuesPhone);
				}
				// The continue skips the delete step, since a new entry has no stored row yet.
				continue;
			}
			// An existing row is replaced by deleting it by its data-row _id and inserting a fresh
			// row, so the stored row gets a new _id. For example, an entry with _id 42 and deleted
			// false yields a delete of row 42, then an insert with the current number and type. An
			// entry marked deleted gets only the delete.
			ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
					.withSelection(PHONE__ID + "=? ", new String[] { phone._id + "" }).build());
			if (!phone.deleted) {
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID, (int) contact.rawId)
						.withValue(DATA_MIMETYPE, PHONE_CONTENT_ITEM_TYPE)
						.withValue(PHONE_NUMBER, phone.number)
						.withValue(PHONE_TYPE, phone.typeAsNumber).build());
			}

			Log.d("BBB", "Phone updated");
		}

		// Emails use the same split as phones: new entries are inserted at once, and existing ones
		// are deleted and reinserted in the batch.
		for (Email email : contact.emails) {
			if (email._id == -1 && !email.deleted) {
				if (email.email != null && !email.email.equals("")) {
					ContentValues valuesEmail = new ContentValues();
					valuesEmail.put(DATA_RAW_CONTACT_ID, contact.rawId);
					valuesEmail.put(EMAIL_NAME, email.email);
					valuesEmail.put(EMAIL_TYPE, email.typeAsNumber);
					valuesEmail.put(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE);
					AndroidAdapter.getContext().getContentResolver().insert(DATA_CONTENT_URI, valuesEmail);
				}
				continue;
			}
			ops.add(ContentProviderOperation.newDelete(DATA_CONTENT_URI)
					.withSelection(EMAIL__ID + "=? ", new String[] { email._id + "" }).build());
			if (!email.deleted) {
				ops.add(ContentProviderOperation.newInsert(DATA_CONTENT_URI)
						.withValue(DATA_RAW_CONTACT_ID, (int) contact.rawId)
						.withValue(DATA_MIMETYPE, EMAIL_CONTENT_ITEM_TYPE)
						.withValue(EMAIL_NAME, email.email)
						.withValue(EMAIL_TYPE, email.typeAsNumber).build());
			}

			Log.d("BBB", "Phone updated");
		}

		// A failed batch is logged and returns false, but the direct inserts made above are not
		// undone.
		try {
			AndroidAdapter.getContext().getContentResolver()
					.applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Throwable oe) {
			Log.d(TAG, "oops", oe);
			return false;
		}
		return true;
	}

	@Override
	public synchronized List<NativeContactSimple> getSimpleContacts(boolean isFavorite) {
		List<NativeContactSimple> list = new ArrayList<NativeContactSimple>();

		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

		StringBuilder selection = new StringBuilder();
		// With isFavorite true the selection reads has_phone_number >0 AND in_visible_group = 1
		// AND starred = 1. Contacts without a phone or outside visible groups are never listed.
		selection.append(HAS_PHONE).append(" >0").append(" AND ").append(IN_VISIBLE_GROUP).append(" = ").append("1");

		if (isFavorite) {
			selection.append(" AND ").append(STARRED).append(" = ").append("1");
		}

		final String SORT = DISPLAY_NAME;
		// Rows come back ordered by display name. The null projection returns all columns, which
		// the getColumnIndex lookups below rely on.
		Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, selection.toString(), null, SORT);

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					NativeContactSimple contact = new NativeContactSimple();
					contact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
					contact.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
					contact.photoId = cur.getLong(cur.getColumnIndex(PHOTO_ID));
					list.add(contact);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		return list;
	}

	@Override
	public List<NativeContact> getContacts(boolean isFavorite) {
		List<NativeContact> list = new ArrayList<NativeContact>();

		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();

		StringBuilder selection = new StringBuilder();
		selection.append(HAS_PHONE).append(" >0").append(" AND ").append(IN_VISIBLE_GROUP).append(" = ").append("1");

		if (isFavorite) {
			selection.append(" AND ").append(STARRED).append(" = ").append("1");
		}

		Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, selection.toString(), null, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					NativeContact contact = new NativeContact();
					contact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
					contact.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
					contact.photoId = cur.getLong(cur.getColumnIndex(PHOTO_ID));
					// getRawContactDetails must run before getDataDetails, which finds the name
					// row by contact.rawId. Phones and emails are found by contact.id instead.
					getRawContactDetails(contact, cr);
					getDataDetails(contact, cr);
					getPhoneDetails(contact, cr);
					getEmailDetails(contact, cr);
					list.add(contact);
				} while (cur.moveToNext());
			}
			cur.close();
		}
		return list;
	}

	@Override
	public synchronized NativeContact getContactByDisplayName(String displayName) {
		// The value returned by cleanSQLValue is placed inside single quotes in the selection.
		// Only the first matching contact is returned.
		displayName = cleanSQLValue(displayName);
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, DISPLAY_NAME + " = '" + displayName + "'", null, null);
		return getContact(cur, cr);
	}

	@Override
	public synchronized NativeContact getContactByPhoneNumber(String number) {
		// the number is compared in code, not in the query, so no need to escape.
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		// Every phone row on the device is scanned. Stored numbers have hyphens removed before an
		// exact comparison, but the argument is not altered. A stored 555-1234 matches an argument
		// of 5551234, while an argument of 555-1234 matches nothing.
		Cursor cur = cr.query(PHONE_CONTENT_URI, null, null, null, null);
		long id = -1;
		NativeContact contact = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					String numberTmp = cur.getString(cur.getColumnIndex(PHONE_NUMBER))
							.replace("-", "");
					// The loop keeps going after a match, so each match reloads the contact and
					// the last matching row wins. Null is returned when nothing matches.
					if (numberTmp.equals(number)) {
						id = cur.getLong(cur.getColumnIndex(PHONE_CONTACT_ID));
						contact = getContactById(id);
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}

		return contact;
	}

	@Override
	public String getNameByPhoneNumber(String number) {
		// the number is compared in code, not in the query, so no need to escape.
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		Cursor cur = cr.query(PHONE_CONTENT_URI, null, null, null, null);
		String name = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				do {
					String numberTmp = cur.getString(cur.getColumnIndex(PHONE_NUMBER))
							.replace("-", "");
					if (numberTmp.equals(number)) {
						// The last matching row's display name wins here too, and null is returned
						// when none match.
						name = cur.getString(cur.getColumnIndex(PHONE_DISPLAY_NAME));
					}
				} while (cur.moveToNext());
			}
			cur.close();
		}
		return name;
	}

	@Override
	public synchronized NativeContact getContactById(long id) {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		// The id is compared as a quoted string, and getContact reads only the first row.
		Cursor cur = cr.query(CONTACTS_CONTENT_URI, null, CONTACT_ID + " = '" + id + "'", null, null);
		return getContact(cur, cr);
	}

	private synchronized NativeContact getContact(Cursor cur, ContentResolver cr) {
		// getSimpleData closes the cursor, so each detail lookup below opens its own query. A null
		// or empty cursor yields null with no further queries.
		NativeContact contact = getSimpleData(cur);
		if (contact != null) {
			getRawContactDetails(contact, cr);

			getDataDetails(contact, cr);
			getPhoneDetails(contact, cr);
			getEmailDetails(contact, cr);
		}

		return contact;
	}

	/**
	 * Only the first row is read, and the cursor is always closed here, so callers must not reuse
	 * it.
	 */
	private synchronized NativeContact getSimpleData(Cursor cur) {
		NativeContact contact = null;
		if (cur != null) {
			if (cur.moveToFirst()) {
				contact = new NativeContact();
				contact.id = cur.getLong(cur.getColumnIndex(CONTACT_ID));
				contact.displayName = cur.getString(cur.getColumnIndex(DISPLAY_NAME));
				contact.photoId = cur.getLong(cur.getColumnIndex(PHOTO_ID));
			}
			cur.close();
		}
		return contact;
	}

	private synchronized void getRawContactDetails(NativeContact contact, ContentResolver cr) {
		long contactId = contact.id;
		// Only the first raw contact of the aggregate is used. If none exists, rawId and the
		// account fields keep their prior values.
		Cursor cur = cr.query(RAW_CONTACTS_CONTENT_URI, null, CONTACT_ID_RAW + " = '" + contactId + "'", null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				contact.rawId = cur.getLong(cur.getColumnIndex(RAW_CONTACT_ID));
				contact.accountName = cur.getString(cur.getColumnIndex(ACCOUNT_NAME));
				contact.accountType = cur.getString(cur.getColumnIndex(ACCOUNT_TYPE));
			}
			cur.close();
		}
	}

	private synchronized void getDataDetails(NativeContact contact, ContentResolver cr) {
		long rawId = contact.rawId;

		Cursor cur = cr.query(DATA_CONTENT_URI, null, DATA_MIMETYPE
				+ " = '" + STRUCTURED_NAME_CONTENT_ITEM_TYPE + "' AND " + DATA_RAW_CONTACT_ID + " = '" + rawId + "'",
				null, null);
		if (cur != null) {
			// On a fresh cursor, moveToNext lands on the first row just as moveToFirst would. Only
			// one structured-name row is read, and the name fields stay unchanged when there is
			// none.
			if (cur.moveToNext()) {
				contact.firstName = cur.getString(cur.getColumnIndex(GIVEN_NAME));
				contact.middleName = cur.getString(cur.getColumnIndex(MIDDLE_NAME));
				contact.lastName = cur.getString(cur.getColumnIndex(FAMILY_NAME));
			}
			cur.close();
		}
	}

	private synchronized void getPhoneDetails(NativeContact contact, ContentResolver cr) {
		// get the contact's phone numbers
		Cursor phoneCursor = cr.query(PHONE_CONTENT_URI, null, PHONE_CONTACT_ID + " = ?",
				new String[] { String.valueOf(contact.id) }, null);
		// Rows are appended to contact.phones with their data-row _id, which editContact later
		// uses to delete and replace them. Calling this twice on the same contact adds duplicates.
		if (phoneCursor != null) {
			if (phoneCursor.moveToNext()) {
				do {
					String phoneNumber = phoneCursor.getString(phoneCursor.getColumnIndex(PHONE_NUMBER));
					int phoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(PHONE_TYPE));
					long _id = phoneCursor.getLong(phoneCursor.getColumnIndex(PHONE__ID));
					contact.phones.add(new PhoneNumber(_id, phoneType, phoneNumber));

				} while (phoneCursor.moveToNext());
			}
			phoneCursor.close();
		}
	}

	private synchronized void getEmailDetails(NativeContact contact, ContentResolver cr) {
		Cursor emailCursor = cr.query(EMAIL_CONTENT_URI, null, EMAIL_CONTACT_ID + " = ?",
				new String[] { String.valueOf(contact.id) }, null);
		// Emails are appended the same way as phones, each carrying its data-row _id and the type
		// from data2.
		if (emailCursor != null) {
			if (emailCursor.moveToNext()) {
				do {
					long _id = emailCursor.getLong(emailCursor.getColumnIndex(EMAIL__ID));
					String email = emailCursor.getString(emailCursor.getColumnIndex(EMAIL_NAME));
					int emailType = emailCursor.getInt(emailCursor.getColumnIndex(EMAIL_TYPE));
					contact.emails.add(new Email(_id, emailType, email));
				} while (emailCursor.moveToNext());
			}
			emailCursor.close();
		}
	}

	@Override
	public byte[] getPhotobyId(long photoId) {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		// photoId is a data-row id, the value held in a contact's photo_id column, so the blob is
		// read from that Data row. Null is returned if no row matches.
		Cursor cur = cr.query(DATA_CONTENT_URI, null, DATA_PHOTO_ID + " = '" + photoId + "'", null, null);
		byte[] photo = null;

		if (cur != null) {
			if (cur.moveToFirst()) {
				photo = cur.getBlob(cur.getColumnIndex(PHOTO));
			}
			cur.close();
		}

		return photo;
	}

	@Override
	public void setFavoriteEnabled(long id, boolean isFavorite) {
		ContentResolver cr = AndroidAdapter.getContext().getContentResolver();
		ContentValues values = new ContentValues(1);
		// Starred is written as 1 or 0 on the aggregate contact addressed by appending id to the
		// contacts URI. No other column is changed.
		values.put(STARRED, isFavorite ? 1 : 0);

		Uri selectedUri = ContentUris.withAppendedId(CONTACTS_CONTENT_URI, id);
		cr.update(selectedUri, values, null, null);

	}

}

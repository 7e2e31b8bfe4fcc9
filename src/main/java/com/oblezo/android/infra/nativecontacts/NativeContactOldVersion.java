package com.oblezo.android.infra.nativecontacts;

import android.net.Uri;
import android.provider.Contacts;

import java.util.List;

/**
 * Adapter for the phone book of SDK 4 and older (android.provider.Contacts), picked by
 * NativeContactAdapter.getInstance only there. It hands the base class that provider's column
 * names and URIs (null where that provider has none); the contact operations are not supported.
 */
@SuppressWarnings("deprecation")
class NativeContactOldVersion extends NativeContactAdapter {

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException("phone book of SDK <= 4 is not supported");
	}

	public NativeContact getContactById(long contactId) { throw unsupported(); }
	public byte[] getPhotobyId(long contactId) { throw unsupported(); }
	public List<NativeContact> getContacts(boolean isAlsoGetPhoto) { throw unsupported(); }
	public NativeContact getContactByDisplayName(String displayName) { throw unsupported(); }
	public NativeContact getContactByPhoneNumber(String phoneNumber) { throw unsupported(); }
	public String getNameByPhoneNumber(String phoneNumber) { throw unsupported(); }
	public List<NativeContactSimple> getSimpleContacts(boolean isAlsoGetPhoto) { throw unsupported(); }
	public boolean addContact(String firstName, String middleName, String lastName, int phoneType,
			String phoneNumber, int emailType, byte[] photo, String email, String accountType) { throw unsupported(); }
	public boolean addContact(NativeContact contact, byte[] photo, String email, String accountType) { throw unsupported(); }
	public boolean editContact(NativeContact contact) { throw unsupported(); }
	public void setFavoriteEnabled(long contactId, boolean isFavorite) { throw unsupported(); }
	public boolean editContact(long rawId, String type, int typeAsNumber, String number,
			int typeNumberIndex) { throw unsupported(); }

	protected String setContactId() { return Contacts.People._ID; }
	protected String setPhotoId() { return Contacts.Photos._ID; }
	protected String setDisplayName() { return Contacts.People.DISPLAY_NAME; }
	protected String setRawContactId() { return Contacts.People._ID; }
	protected String setAccountName() { return null; }
	protected String setAccountType() { return null; }
	protected String setPhoto() { return Contacts.Photos.DATA; }
	protected String setContactContentType() { return Contacts.People.CONTENT_TYPE; }
	protected String setContactIdRaw() { return Contacts.People._ID; }
	protected String setContactContentItemType() { return Contacts.People.CONTENT_ITEM_TYPE; }
	protected String setPhoneNumber() { return Contacts.Phones.NUMBER; }
	protected String setPhoneType() { return Contacts.Phones.TYPE; }
	protected String setPhoneDisplayName() { return Contacts.Phones.DISPLAY_NAME; }
	protected String setPhoneIsPrimery() { return Contacts.Phones.ISPRIMARY; }
	protected String setEmailName() { return Contacts.ContactMethods.DATA; }
	protected String setEmailType() { return Contacts.ContactMethods.TYPE; }
	protected String setInVisibleGroup() { return null; }
	protected String setStarred() { return Contacts.People.STARRED; }
	protected String setHasPhone() { return Contacts.People.PRIMARY_PHONE_ID; }
	protected Uri setContactsContentUri() { return Contacts.People.CONTENT_URI; }
	protected Uri setRawContactsContentUri() { return Contacts.People.CONTENT_URI; }
	protected String setStructuredNameContentItemType() { return Contacts.People.CONTENT_ITEM_TYPE; }
	protected String setPhoneContentItemType() { return Contacts.Phones.CONTENT_ITEM_TYPE; }
	protected String setEmailContentItemType() { return Contacts.ContactMethods.CONTENT_EMAIL_ITEM_TYPE; }
	protected String setPhotoContentItemType() { return null; }
	protected String setDataPhotoId() { return Contacts.Photos._ID; }
	protected String setDataMimetype() { return null; }
	protected String setGivenName() { return Contacts.People.NAME; }
	protected String setMiddleName() { return null; }
	protected String setFamilyName() { return null; }
	protected Uri setDataContentUri() { return Contacts.ContactMethods.CONTENT_URI; }
	protected Uri setPhoneContentUri() { return Contacts.Phones.CONTENT_URI; }
	protected Uri setEmailContentUri() { return Contacts.ContactMethods.CONTENT_EMAIL_URI; }
	protected String setDataRawContactId() { return Contacts.ContactMethods.PERSON_ID; }
	protected String setPhoneContactId() { return Contacts.Phones.PERSON_ID; }
	protected String setPhoneRawContactId() { return Contacts.Phones.PERSON_ID; }
	protected String setEmailRawContactId() { return Contacts.ContactMethods.PERSON_ID; }
	protected String setEmailContactId() { return Contacts.ContactMethods.PERSON_ID; }
	protected String setSimName() { return "name"; }
	protected String setSimNumber() { return "number"; }
	protected String setSimTag() { return "tag"; }
	protected String setSimUri() { return "content://icc/adn"; }
}

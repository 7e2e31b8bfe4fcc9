/*
 * Defines an abstract gateway to the device contacts store. Each column name, MIME type and
 * content Uri is fetched once per instance from an abstract set... method as the object is built.
 * getInstance picks one concrete subclass by SDK level and caches it. The shared helpers then use
 * those values: the SIM methods insert and query through SIM_URI with the app context's
 * ContentResolver, and the nested PhoneNumber and Email types turn numeric type codes into labels
 * from Android string array resources.
 */
package com.oblezo.android.infra.nativecontacts;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.oblezo.android.infra.AndroidAdapter;

import java.util.List;

public abstract class NativeContactAdapter {
	private static final String TAG="NativeContactAdapter";

	/**
	 * Instance field initializers run in declaration order during construction, before any
	 * subclass field is initialized. Each set... override is therefore called on a partly built
	 * object and must return its value without reading the subclass's own fields.
	 */
	public final String SIM_NAME = setSimName();
	public final String SIM_NUMBER = setSimNumber();
	public final String SIM_TAG = setSimTag();
	public final String SIM_URI = setSimUri();
	
	// Method to be implemented
	public abstract NativeContact getContactById(long contactId);
	public abstract byte[] getPhotobyId(long contactId);
	public abstract List<NativeContact> getContacts(boolean isAlsoGetPhoto);
	public abstract NativeContact getContactByDisplayName(String displayName);
	public abstract NativeContact getContactByPhoneNumber(String phoneNumber);
	public abstract String getNameByPhoneNumber(String phoneNumber);
	public abstract List<NativeContactSimple> getSimpleContacts(boolean isAlsoGetPhoto);
	public abstract boolean addContact(
			String firstName, 
			String middleName, 
			String lastName,
			int phoneType, 
			String phoneNumber,
			int emailType, 
			byte[] photo,String email,String accountType);
	public abstract boolean addContact(NativeContact contact, byte[] photo,String email,String accountType);
	public abstract boolean editContact(NativeContact contact);
	public abstract void setFavoriteEnabled(long contactId, boolean isFavorite);
	public abstract boolean editContact(long rawId, String type, int typeAsNumber,
			String number, int typeNumberIndex);
	
     /**
      * In this class, each of these set... methods is called once per instance by the public final
      * field initializer that matches it.
      */
     protected abstract String setContactId();
	
	protected abstract String setPhotoId();
	
	protected abstract String setDisplayName();
	
	protected abstract String setRawContactId();
	protected abstract String setAccountName();
	protected abstract String setAccountType();
	protected abstract String setPhoto();
	
	protected abstract String setContactContentType();

	protected abstract String setContactIdRaw(); 

	protected abstract String setContactContentItemType() ;

	protected abstract String setPhoneNumber()  ;

	protected abstract String setPhoneType() ;

	protected abstract String setPhoneDisplayName() ; 

	protected abstract String setPhoneIsPrimery();
	
	protected abstract String setEmailName() ;
	
	protected abstract String setEmailType() ;

	protected abstract String setInVisibleGroup() ;
	protected abstract String setStarred() ;
	protected abstract String setHasPhone();

	protected abstract Uri setContactsContentUri() ;

	protected abstract Uri setRawContactsContentUri();

	protected abstract String setStructuredNameContentItemType();

	protected abstract String setPhoneContentItemType(); 

	protected abstract String setEmailContentItemType() ;

	protected abstract String setPhotoContentItemType();

	protected abstract String setDataPhotoId() ;

	protected abstract String setDataMimetype();

	protected abstract String setGivenName();

	protected abstract String setMiddleName();

	protected abstract String setFamilyName() ;

	protected abstract Uri setDataContentUri() ;

	protected abstract Uri setPhoneContentUri();

	protected abstract Uri setEmailContentUri() ;

	protected abstract String setDataRawContactId() ;

	protected abstract String setPhoneContactId();

	protected abstract String setPhoneRawContactId();

	protected abstract String setEmailRawContactId();
	protected abstract String setEmailContactId() ;
	
	protected abstract String setSimName();
	protected abstract String setSimNumber();
	protected abstract String setSimTag();
	protected abstract String setSimUri();
	/**
	 * Cached singleton; in this class it is written only by getInstance while holding the class
	 * lock.
	 */
	private static NativeContactAdapter instance = null;
	
	
	public final String CONTACT_ID = setContactId();
	public final String PHOTO_ID = setPhotoId();
	public final String DISPLAY_NAME = setDisplayName();
	public final String CONTACT_CONTENT_TYPE = setContactContentType();
	public final String CONTACT_CONTENT_ITEM_TYPE = setContactContentItemType();
	public final String IN_VISIBLE_GROUP = setInVisibleGroup();
	public final String STARRED = setStarred();
	public final String HAS_PHONE = setHasPhone();
	public final Uri CONTACTS_CONTENT_URI = setContactsContentUri();
	public final String RAW_CONTACT_ID = setRawContactId();

	public final String CONTACT_ID_RAW = setContactIdRaw();
	public final String ACCOUNT_NAME = setAccountName();
	public final String ACCOUNT_TYPE = setAccountType();

	public final Uri RAW_CONTACTS_CONTENT_URI = setRawContactsContentUri();

	public final String STRUCTURED_NAME_CONTENT_ITEM_TYPE = setStructuredNameContentItemType();
	public final String PHONE_CONTENT_ITEM_TYPE = setPhoneContentItemType(); 
	public final String EMAIL_CONTENT_ITEM_TYPE = setEmailContentItemType();
	public final String PHOTO_CONTENT_ITEM_TYPE = setPhotoContentItemType(); 

	public final String DATA_PHOTO_ID = setDataPhotoId();
	public final String PHOTO = setPhoto();
	public final String DATA_MIMETYPE = setDataMimetype();
	public final String GIVEN_NAME = setGivenName();
	public final String MIDDLE_NAME = setMiddleName();
	public final String FAMILY_NAME = setFamilyName();
	public final String DATA_RAW_CONTACT_ID = setDataRawContactId();
	public final Uri DATA_CONTENT_URI = setDataContentUri();
	public final String PHONE_CONTACT_ID = setPhoneContactId();
	public final String PHONE_RAW_CONTACT_ID = setPhoneRawContactId();
	public final String PHONE_NUMBER = setPhoneNumber();
	public final String PHONE_TYPE = setPhoneType();
	public final String PHONE_DISPLAY_NAME = setPhoneDisplayName();
	public final String PHONE_IS_PRIMARY = setPhoneIsPrimery();
	public final Uri PHONE_CONTENT_URI = setPhoneContentUri();
	public final String EMAIL_RAW_CONTACT_ID = setEmailRawContactId();
	public final String EMAIL_CONTACT_ID = setEmailContactId();
	public final String EMAIL_NAME = setEmailName();
	public final String EMAIL_TYPE = setEmailType();
	public final Uri EMAIL_CONTENT_URI = setEmailContentUri();

	/**
	 * Gets thread safe instance
	 * @return instance of NativeContactAdapter matching the SDK level, since the contacts API changed from SDK 5 on
	 */

	public static synchronized NativeContactAdapter getInstance() {
		// The adapter is created on the first call, and later calls return that same object.
		if (instance == null) {
			// Build.VERSION.SDK holds the API level as a string. "8" parses to 8, which is above 4
			// and selects NativeContactNewVersion, while "3" selects NativeContactOldVersion. A
			// non-numeric value makes parseInt throw NumberFormatException and leaves instance
			// null.
			if ( Integer.parseInt(Build.VERSION.SDK) >4){
				Log.i(TAG, "release > 4 = " + Integer.parseInt(Build.VERSION.SDK));
				instance = new NativeContactNewVersion();
			}
			else{
				Log.i(TAG, "release <= 4 = " + Integer.parseInt(Build.VERSION.SDK));
				instance = new NativeContactOldVersion();
			}
		}
		return instance;
	}  
	
	/**
	 * Inserts one SIM row with fullName under the SIM_TAG column and mobileNumber under
	 * SIM_NUMBER. It returns true once insert returns; the Uri that insert gives back is not
	 * inspected.
	 */
	public synchronized boolean addContactToSim(String fullName, String mobileNumber) {
		Uri simUri = Uri.parse(SIM_URI);

        ContentValues values = new ContentValues();
        values.put(SIM_TAG, fullName);
        values.put(SIM_NUMBER, mobileNumber);
        AndroidAdapter.getContext().getContentResolver().insert(simUri, values);
		
        return true;
	}
	/**
	 * Scans the SIM rows and copies the first row whose SIM_NAME value exactly equals fullName,
	 * case-sensitive. With no match or a null cursor, it returns a new empty NativeContact rather
	 * than null.
	 */
	public synchronized NativeContact getContactFromSim(String fullName) {
		Uri simUri = Uri.parse(SIM_URI);
		Cursor cursor = AndroidAdapter.getContext().getContentResolver().query(simUri, null, null, null, null);
		NativeContact sc = new NativeContact();
		if (cursor!=null){
			try {
			while(cursor.moveToNext()){
				String name = cursor.getString(cursor.getColumnIndex(SIM_NAME));
				if (name!=null && name.equals(fullName)){
					sc.displayName = name;
					sc.firstName = name;
					// The number is stored with type 1, and the PhoneNumber constructor removes
					// its hyphens; its _id stays -1.
					PhoneNumber pn = new PhoneNumber(
							1,cursor.getString(cursor.getColumnIndex(SIM_NUMBER)));
					sc.phones.add(pn);
					// Stops at the first match, so later rows with the same name are ignored.
					break;
				}
			}
			} finally {
				// Closing in finally releases the cursor even when reading a column throws.
				cursor.close();
			}
		}
		return sc;
	}
	
	

	
	/**
	 * Doubles each single quote so the value can sit inside a quoted SQL literal: O'Neil becomes
	 * O''Neil. A null s throws NullPointerException.
	 */
	protected String cleanSQLValue(String s) {
		String res = s.replaceAll("'", "''");
		return res;
	}
	     
   /**
    * Returns the label for a 1-based type from the given string array resource,
    * falling back to the first label when the type is out of range.
    */

	private static String getTypeAsString(int type, int array) {
    	String[] types = AndroidAdapter.getContext().getResources().getStringArray(array);
		String rv = null;
		// Any exception from the lookup falls back to the first label, for example type 0 giving
		// index -1 or a type past the array's end. Type 2 yields types[1].
		try {rv = types[type - 1];} catch (Exception e) {rv = types[0];}
		return rv;
	}
        
	/**
	 * Removes hyphens, parentheses and spaces, one pattern at a time, so "(555) 123-4567" becomes
	 * "5551234567". Other characters such as '+' or '.' are kept, and a null number throws
	 * NullPointerException.
	 */
	public String cleanPhoneNumber(String number){
		 String[] dirtyItems = {"-", ")", "(" , " " };
		 for(int i=0;i<dirtyItems.length;i++) {
			 number = number.replace(dirtyItems[i], "");
		 }
		 return number;
	}
	
	/**
	 * Holds one e-mail entry: type keeps the resolved label, typeAsNumber keeps the raw code, and
	 * deleted starts false.
	 */
	public static class Email {
		public final long _id;
		public String type;
		public int typeAsNumber;
		public String email;
		public boolean deleted = false;
        
        public Email(long _id, int type, String email) {
			this._id = _id;
			this.type = getTypeAsString(type, android.R.array.emailAddressTypes);
			this.typeAsNumber = type;
			this.email = email;
		}

		/**
		 * For entries with no row id, _id is set to -1.
		 */
		public Email(int type, String email) {
			this._id = -1;
			this.type = getTypeAsString(type, android.R.array.emailAddressTypes);
			this.typeAsNumber = type;
			this.email = email;
		}
	}
	/**
	 * Holds one phone entry with both its raw type code and the label resolved from
	 * android.R.array.phoneTypes.
	 */
	public static class PhoneNumber {
		public long _id = -1;
		public int typeAsNumber;
		public String type;
		public String number;
		public boolean deleted = false;
	
		public PhoneNumber(long _id, int type, String number) {
			this._id = _id;
			typeAsNumber = type;
			this.type = getTypeAsString(type, android.R.array.phoneTypes);
			// Unlike cleanPhoneNumber, only hyphens are stripped here: "555-1234" becomes
			// "5551234", but "(555) 1234" keeps its parentheses and space.
			number = number.replace("-", "");
			this.number = number;
		}

		/**
		 * _id keeps its field default of -1.
		 */
		public PhoneNumber(int type, String number) {
			this.typeAsNumber = type;
			this.type = getTypeAsString(type, android.R.array.phoneTypes);
			number = number.replace("-", "");
			this.number = number;
		}

	}
}

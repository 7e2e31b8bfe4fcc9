/*
 * Lets the user pick a contact from the system address book and returns that contact's first phone
 * number to the caller as a result intent. The picker opens only while
 * UcdcApplication.isApplicationWorking is true; otherwise the activity closes at once. The picked
 * URI is turned into a display name, that name is looked up through NativeContactAdapter, and the
 * result goes back under the "phoneNumber" extra. When the first stored number is null or empty,
 * the name goes back under "currentRemoteUIDName" instead.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.mvutil.ui.GUIUtils;

public class PhoneNumberSelectionActivity extends Activity {
	
	/**
	 * Request code for the contact picker; onActivityResult handles only this code.
	 */
	private static final int ADDRESS_BOOK_GET = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        if (UcdcApplication.isApplicationWorking) {
            Intent addressBookIntent = new Intent(Intent.ACTION_PICK);
            addressBookIntent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
            startActivityForResult(addressBookIntent, ADDRESS_BOOK_GET);
    	} else {
    		finish();
    	}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        
        Intent resultIntent = new Intent();
		// Every result carries an empty "dtmf" extra. When no number or name can be found, it is
		// the only extra returned.
		resultIntent.putExtra("dtmf", "");


		switch (requestCode) {
		case ADDRESS_BOOK_GET:
			// No data came back, for example when the picker was left without a choice, so the
			// activity finishes with only the empty dtmf extra.
			if (data == null) {
				setResult(RESULT_OK, resultIntent);
				finish();
			} else {
				String currentRemoteUIDName = addressBookGetName(this, data.getData());
				// The contact is found again by its display name, not by the picked URI, so the
				// lookup relies on that name matching a NativeContact.
				NativeContact nativeContact = NativeContactAdapter.getInstance().getContactByDisplayName(currentRemoteUIDName);
				// A contact without phones gets a toast and still returns RESULT_OK with no
				// number.
				if (nativeContact.phones.isEmpty()) {
					GUIUtils.createToast(this, getString(R.string.no_numbers));
				} else {
					String number = nativeContact.phones.get(0).number;
					if (number != null && !number.equals("")) {
						resultIntent.putExtra("phoneNumber", number);
					} else {
						resultIntent.putExtra("currentRemoteUIDName", currentRemoteUIDName);
					}
				}
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}        
    }

    /**
     * Reads the display name from the first row of the picked contact URI. It returns "" for a
     * null URI, an empty cursor or a null name, and getColumnIndexOrThrow throws if the column is
     * absent. The cursor is closed before returning.
     */
    private String addressBookGetName(Context context, Uri contactData) {
    	String name = "";
    	if (contactData == null) {
    		return name;
    	}
    	ContentResolver cr = context.getContentResolver();
    	Cursor cur = cr.query(contactData, null, null, null, null);
    	if (cur.moveToFirst()) {
    		String res = cur.getString(cur.getColumnIndexOrThrow(android.provider.ContactsContract.PhoneLookup.DISPLAY_NAME));
    		if (res != null) {
    			name = res;
    		}
    	}
    	cur.close();
    	return name;
    }


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}

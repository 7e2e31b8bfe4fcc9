/*
 * Lists the phone numbers of one roster contact, whose jid Prefs resolves from the intent's "jid"
 * extra or stored preferences. If the roster has no such contact, the screen goes back at once.
 * Otherwise a PhoneAdapter shows the numbers, and the empty-list text is turned on when there are
 * none.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.os.Bundle;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.listadapter.PhoneAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

public class ContactPhonesActivity extends BaseActivity {
    private static final String TAG = "ContactPhonesActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	initGui();
    }

    @Override
    protected void initGui() {
	setContentView(R.layout.phones_list);

	String jid = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "jid", getClass());

	Contact contact = ContactRoster.getInstance().getContact(jid);
	// An unknown jid gets only a debug log and leaves the screen; no adapter is set.
	if (contact == null) {
	    Log.d(TAG, "Contact for contact details not found");
	    goBack();
	}
	else {
	    ListView list = (ListView) findViewById(R.id.listView_phones);
	    PhoneAdapter pa = new PhoneAdapter(this, contact.getRealPhoneNumbers());
	    list.setAdapter(pa);
	    // Passing true, meaning the contact has no numbers, turns on the empty-list text.
	    setEmptyPhoneListTextView(contact.getRealPhoneNumbers().isEmpty());
	}

    }
}

/*
 * Filters the roster by text typed into a search field, always in alphabetical order. A text edit,
 * a roster change, or the delete button each query ContactRoster again and push the result into
 * the SearchContactsListAdapter. The search type, read from the intent or Prefs, is given to the
 * adapter when it is created. The roster listener is registered in onCreate and removed in
 * onDestroy.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.ContactChangedListener;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.SortOrder;
import com.oblezo.android.ucdc.app.gui.listadapter.SearchContactsListAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity for contact search
 */
public class ContactSearchActivity extends BaseActivity {

    /**
     * Holds the latest query result; it is replaced, not edited, on each query.
     */
    private List<Contact> contactList = new ArrayList<Contact>();
    private SearchContactsListAdapter sla;
    private EditText searchEt;

    private final ContactChangedListener contactChangeListener = new ContactChangedListener() {
	@Override
	public void contactsChanged() {
	    // Runs the requery on the handler's thread, so adapter and view updates happen there.
	    handler.post(new Runnable() {

		@Override
		public void run() {
		    updateContacts();
		}
	    });
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	initGui();

	// Registered after initGui, because updateContacts reads searchEt and sla, which initGui sets.
	ContactRoster.getInstance().registerOnContactChangedListener(contactChangeListener);
    }

    protected void updateContacts() {
	// Uses the current field text, so a roster change keeps the active filter instead of showing
	// every contact.
	contactList = ContactRoster.getInstance().getContacts(SortOrder.SORTING_ABC, searchEt.getText().toString(), false);
	sla.setListItems(contactList);
	sla.notifyDataSetChanged();
    }

    @Override
    protected void initGui() {
	setContentView(R.layout.search);

	ListView listView = (ListView) findViewById(R.id.search_listview);
	ImageButton deleteBtn = (ImageButton) findViewById(R.id.search_delete_btn);
	searchEt = (EditText) findViewById(R.id.search_edittext);
	// The first fill passes null where later queries pass the typed text.
	contactList = ContactRoster.getInstance().getContacts(SortOrder.SORTING_ABC, null, false);

	String searchType = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "searchType", getClass());

	// searchType must name a SearchType constant; valueOf throws IllegalArgumentException for any
	// other string, and NullPointerException for null.
	sla = new SearchContactsListAdapter(this, contactList, BaseActivity.SearchType.valueOf(searchType));
	listView.setAdapter(sla);

	searchEt.addTextChangedListener(new TextWatcher() {

	    @Override
	    public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Requeries on every text change, so the list follows each keystroke.
		contactList = ContactRoster.getInstance().getContacts(SortOrder.SORTING_ABC, searchEt.getText().toString(), false);
		sla.setListItems(contactList);
		sla.notifyDataSetChanged();
	    }

	    @Override
	    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	    }

	    @Override
	    public void afterTextChanged(Editable s) {
	    }
	});

	searchEt.setText("");

	deleteBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		searchEt.setText("");
		// The delete button clears the field and reloads the full alphabetical list, with null in
		// place of search text.
		contactList = ContactRoster.getInstance().getContacts(SortOrder.SORTING_ABC, null, false);
		sla.setListItems(contactList);
		sla.notifyDataSetChanged();
	    }
	});
    }

    @Override
    protected void onDestroy() {
	ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangeListener);
	super.onDestroy();
    }

}

/*
 * Shows the roster in an expandable list, laid out either as one section per stored contact group
 * or as two sections of available and offline contacts. The layout choice and sort order are read
 * from Prefs on creation and written back when the options menu changes them, so they carry over
 * to later visits. makeLists rebuilds the section names and contact lists, hands them to the
 * adapter and expands every section. It runs at start, after a menu change, and through the
 * handler whenever the roster reports a change. The roster listener lives from onCreate until
 * onDestroy.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.GroupsTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.ContactChangedListener;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.SortOrder;
import com.oblezo.android.ucdc.app.gui.listadapter.ContactsGroupListAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity showing the contacts, either grouped by availability or by contact groups
 */
public class ContactListActivity extends BaseActivity {
    protected static final String TAG = "ConListAct";

    private ExpandableListView listView;
    private ContactsGroupListAdapter cgla;

    /**
     * True shows one section per contact group; false shows the available/offline split.
     */
    private boolean isGroup;
    /**
     * Sort order passed to every roster query made by this screen.
     */
    private SortOrder currentSortOrder;

    /**
     * Menu item ids, offset from Menu.FIRST so each one is distinct and onMenuItemSelected can
     * tell the choices apart by id.
     */
    private final static int ADD_CONTACT = Menu.FIRST;
    private final static int SEARCH = Menu.FIRST + 1;
    private final static int SORT_ONLINE = Menu.FIRST + 2;
    private final static int SORT_ABC = Menu.FIRST + 3;
    private final static int GROUP_OR_NORMAL = Menu.FIRST + 4;
    private final static int XSI_CONTACT = Menu.FIRST + 5;

    /**
     * Kept parallel with groupNames: entry i holds the contacts shown under heading
     * groupNames.get(i). Both lists are replaced, not edited, on every rebuild.
     */
    private List<List<Contact>> groupsList;
    private List<String> groupNames;

    /**
     * UI listener in order to update the Contacts list while user is in Contact list screen
     */
    private final ContactChangedListener contactsChangedCall = new ContactChangedListener() {

	@Override
	public void contactsChanged() {
	    // Posting to the handler defers the rebuild to the handler's thread, so the adapter and
	    // list view are not touched on the thread that reported the change.
	    handler.post(new Runnable() {

		@Override
		public void run() {
		    makeLists();
		}
	    });
	}
    };

    private void makeLists() {
	// The branch picks which pair of groupNames and groupsList is built; both branches leave the
	// two lists the same length.
	if (isGroup) {
	    makeGroupLists();
	}
	else {
	    updateContacts();
	}
	// Both lists go to the adapter in one call so headings and children stay aligned.
	cgla.setGroupsList(groupsList, groupNames);
	// Every section is expanded after each rebuild; for example, in the available/offline layout
	// groups 0 and 1 are expanded.
	for (int i = 0; i < cgla.getGroupCount(); i++) {
	    listView.expandGroup(i);
	}
    }

    private void makeGroupLists() {
	// Each group name stored for the local account becomes one section, in the order GroupsTable
	// returns them.
	groupNames = GroupsTable.getGroupsList(XMPPAdapter.getLocalJid());
	groupsList = new ArrayList<List<Contact>>();
	for (String groupName : groupNames) {
	    // A contact is listed under every group query that returns it, so it can appear in more
	    // than one section.
	    List<Contact> group = ContactRoster.getInstance().getContactsByGroup(currentSortOrder, null, false, groupName);
	    groupsList.add(group);
	}
    }

    protected void updateContacts() {
	// Two fixed sections: index 0 is available and index 1 is offline, matching the order of the
	// two queries below.
	groupNames = new ArrayList<String>();
	groupNames.add(getString(R.string.available));
	groupNames.add(getString(R.string.offline));
	groupsList = new ArrayList<List<Contact>>();

	List<Contact> contacts = ContactRoster.getInstance().getContactsByClassification(currentSortOrder, null, true);
	groupsList.add(contacts);

	contacts = ContactRoster.getInstance().getContactsByClassification(currentSortOrder, null, false);
	groupsList.add(contacts);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	// Both values must be set before initGui, because makeLists reads them.
	currentSortOrder = Prefs.getCurrentSortOrder();
	isGroup = Prefs.getCurrentShowType();

	initGui();

	// Registered after initGui, so listView and cgla exist before any posted makeLists can run.
	ContactRoster.getInstance().registerOnContactChangedListener(contactsChangedCall);
    }

    @Override
    protected void initGui() {

	setContentView(R.layout.contacts_list);

	listView = (ExpandableListView) findViewById(R.id.ListView_contact_list);
	cgla = new ContactsGroupListAdapter(this);
	listView.setAdapter(cgla);
	makeLists();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	// The menu is rebuilt each time it is prepared, so the toggle label follows the current
	// isGroup value.
	onCreateOptionsMenu(menu);
	menu.clear();
	menu.add(Menu.NONE, ADD_CONTACT, Menu.NONE, R.string.add_new_contact).setIcon(R.drawable.menu_add_invite);
	menu.add(Menu.NONE, SEARCH, Menu.NONE, R.string.search).setIcon(R.drawable.menu_search);
	// The label names the layout the toggle switches to: "contacts" while grouped, "groups"
	// otherwise.
	if (isGroup) {
	    menu.add(Menu.NONE, GROUP_OR_NORMAL, Menu.NONE, R.string.contacts).setIcon(R.drawable.menu_abc);
	}
	else {
	    menu.add(Menu.NONE, GROUP_OR_NORMAL, Menu.NONE, R.string.groups).setIcon(R.drawable.menu_abc);

	}

	// The enterprise search item is added only while XSI is enabled in Prefs.
	if (Prefs.isXsiEnabled()) {
	    menu.add(Menu.NONE, XSI_CONTACT, Menu.NONE, R.string.enterprise).setIcon(R.drawable.menu_abc);
	}

	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
	Intent intent;

	switch (item.getItemId()) {
	// Each navigation case stops the photo loader, opens its target screen and finishes this one.
	case XSI_CONTACT:
	    stopContactPhotoLoader();
	    intent = new Intent(this, XsiContactsSearchActivity.class);
	    startActivity(intent);
	    finish();
	    break;
	case ADD_CONTACT:
	    stopContactPhotoLoader();
	    intent = new Intent(this, AddContactActivity.class);
	    startActivity(intent);
	    finish();
	    break;
	case GROUP_OR_NORMAL:
	    // The flipped layout is saved first and then the list is rebuilt in place, without
	    // restarting the activity.
	    isGroup = !isGroup;
	    Prefs.setCurrentShowType(isGroup);
	    makeLists();
	    break;

	case SEARCH:
	    stopContactPhotoLoader();
	    intent = new Intent(this, ContactSearchActivity.class).putExtra("searchType", BaseActivity.SearchType.SIMPLE_SEARCH.name());
	    startActivity(intent);
	    finish();
	    break;
	case SORT_ONLINE:
	    // Each sort choice is saved to Prefs and the list is rebuilt with the new order.
	    currentSortOrder = SortOrder.SORTING_ON_LINE;
	    Prefs.setCurrentSortOrder(currentSortOrder);
	    makeLists();
	    break;
	case SORT_ABC:
	    currentSortOrder = SortOrder.SORTING_ABC;
	    Prefs.setCurrentSortOrder(currentSortOrder);
	    makeLists();
	    break;
	}
	return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Unregistering stops the roster from posting rebuilds into a destroyed activity.
	ContactRoster.getInstance().unregisterOnContactChangedListener(contactsChangedCall);
    }

}

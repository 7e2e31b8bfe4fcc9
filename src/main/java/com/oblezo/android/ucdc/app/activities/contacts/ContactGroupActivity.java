/*
 * Lets the user pick which groups a roster contact belongs to. initGui lists every group that
 * GroupsTable knows for the local account, ticking those in the contact's own group list, and adds
 * the static newGroup name when one is set. The save button sends the ticked names to the XMPP
 * roster in a UcdcTask. The locally stored "other contacts" group stands for having no selection:
 * it is written to GroupsTable when nothing else is ticked and removed otherwise. An options menu
 * item opens NewGroupActivity, and onDestroy clears newGroup.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.GroupsTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.listadapter.GroupAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;

/**
 * Lets the user choose the groups a contact belongs to
 */
public class ContactGroupActivity extends BaseActivity {

    private static final String TAG = "ContactGroupActivity";


    private static final int ADD_NEW_GROUP = 1;
    /**
     * Public and static so other code can set it; when it is not null it appears as an extra
     * unticked row after the stored groups.
     */
    public static String newGroup;

    private GroupAdapter ga;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initGui();
    }

    @Override
    protected void initGui() {
        setContentView(R.layout.groups_list);
        // Declared final so the save task's anonymous callback, which runs after this method
        // returns, can read it.
        final String jid = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "jid", getClass());
        Contact contact = ContactRoster.getInstance().getContact(jid);

        if (contact != null) {
            ListView list = (ListView) findViewById(R.id.listView_groups);
            ga = new GroupAdapter(this, list);

            // The rows come from the local groups table, while the ticks come from the Contact's
            // own group list.
            List<String> groups = GroupsTable.getAllGroups(XMPPAdapter.getLocalJid());
            for (String group : groups) {
                ga.addListRow(group, isInGroup(contact, group));
            }

            if (newGroup != null) {
                ga.addListRow(newGroup, false);
            }

            Button save = (Button) findViewById(R.id.group_save);
            save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UcdcTask task = new UcdcTask(ContactGroupActivity.this, new ExecuteFunction() {
                        boolean result;

                        @Override
                        public void executePost() {
                            if (!result) {
                                Toast.makeText(ContactGroupActivity.this,
                                        getString(R.string.connection_problem),
                                        Toast.LENGTH_LONG).show();
                            } else {

                                goBack();
                            }
                        }

                        @Override
                        public void executeBackgroundFunction() {

                            if (!XMPPAdapter.isConnected()) {
                                result = false;
                            } else {
                                result = true; // Assume success until the roster update fails
                                Roster roster = XMPPAdapter.getRoster();
                                RosterEntry entry = roster.getEntry(jid);

                                // Example: rows Friends ticked, Work unticked and Other contacts
                                // ticked give groupNames [Friends] and isInGroup true, so Other
                                // contacts is removed from GroupsTable. With only Other contacts
                                // ticked, groupNames stays empty and the contact is put into that
                                // group locally. Because the label comes from a string resource, a
                                // server group with exactly that name is never sent.
                                int size = ga.groups.size();
                                boolean isInGroup = false;
                                ArrayList<String> groupNames = new ArrayList<String>();
                                String otherContactsStr = getString(R.string.other_contacts);
                                for (int i = 0; i < size; i++) {
                                    if (ga.isInGroup(i)) {
                                        String groupName = ga.getGroupName(i);
                                        if (!groupName.equals(otherContactsStr)) {
                                            isInGroup = true;
                                            groupNames.add(groupName);
                                        }
                                    }
                                }
                                if (isInGroup == false) {
                                    // There is no group selected
                                    GroupsTable.setGroup(jid, getString(R.string.other_contacts),
                                            XMPPAdapter.getLocalJid());
                                } else {
                                    GroupsTable.removeGroupsByContact(
                                            getString(R.string.other_contacts), jid,
                                            XMPPAdapter.getLocalJid());
                                }
                                // GroupsTable has already been changed before this call and stays
                                // changed if it throws; any Throwable sets result to false, which
                                // shows the connection-problem toast and keeps the screen open.
                                try {
                                    roster.setGroupsToJid(entry, groupNames);
                                } catch (Throwable e) {
                                    result = false;
                                    Log.e(TAG, "Oops", e);
                                }

                            }
                        }
                    });
                    task.execute();
                }
            });
        } else {
            Log.d(TAG, "Contact for contact details not found");
            goBack();
        }
    }

    /**
     * Uses an exact, case-sensitive comparison against the contact's group list and returns false
     * when that list is empty.
     */
    private boolean isInGroup(Contact contact, String group) {
        List<String> contactGroups = contact.getGroups();
        for (String contactGroup : contactGroups) {
            if (contactGroup.equals(group))
                return true;
        }
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is built and then cleared, so each time it is shown it holds only the
        // add-new-group item.
        onCreateOptionsMenu(menu);
        menu.clear();
        menu.add(0, ADD_NEW_GROUP, 0, R.string.add_new_group).setIcon(R.drawable.menu_add_invite);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        // Item ids other than ADD_NEW_GROUP fall through to the superclass unchanged.
        switch (item.getItemId()) {
        case ADD_NEW_GROUP:
            startActivity(new Intent(this, NewGroupActivity.class));
            break;
        }

        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onDestroy() {
        // Cleared before super.onDestroy so a pending new group name is not listed the next time
        // this screen opens.
        newGroup = null;
        super.onDestroy();
    }
}

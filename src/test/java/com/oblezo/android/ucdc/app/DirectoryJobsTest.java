/*
 * Logs the program in, fills the directory search form with a last name and a department, and
 * checks the list of matches and one details screen. It then writes a directory entry straight
 * into EnterpriseDirectoryTable under the logged-in Xsi username and opens that entry's details by
 * user ID. The program exits after each test.
 */
package com.oblezo.android.ucdc.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Cyvarel.android.uc.AppTestRunner;
import com.Cyvarel.android.uc.Host;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.contacts.XsiContactDetailsActivity;
import com.oblezo.android.ucdc.app.activities.contacts.XsiContactsListActivity;
import com.oblezo.android.ucdc.app.activities.contacts.XsiContactsSearchActivity;
import com.oblezo.android.ucdc.app.data.EnterpriseDirectoryTable;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.miniphone.SipPeersLock;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The enterprise directory of the Xsi stand-in: search form, list of matches, details. */
@RunWith(AppTestRunner.class)
public class DirectoryJobsTest extends SipPeersLock {

	@After
	public void exit() throws Exception {
		StartJobsTest.exit();
	}

	@Test
	public void searchListsTheMatchesAndOpensTheirDetails() throws Exception {
		StartJobsTest.logIn();
		Activity search = Robolectric.buildActivity(XsiContactsSearchActivity.class).setup().get();
		Host.type(search, R.id.LinearLayout_last_name, "smith");
		Host.type(search, R.id.LinearLayout_department, "sales");
		Activity list = Host.press(search, R.id.Button_search);
		assertEquals(XsiContactsListActivity.class, list.getClass());
		ListView listView = (ListView) list.findViewById(R.id.search_listview);
		ListAdapter adapter = listView.getAdapter();
		// Exactly two entries are expected to match both smith and sales.
		assertEquals(2, adapter.getCount());
		View row = adapter.getView(0, null, listView);
		// Rows show the last name first, so the first match reads "Smith Erin".
		assertEquals("Smith Erin", ((TextView) row.findViewById(R.id.simple_text_row_tv)).getText().toString());

		// The row comes from getView with no list as parent, so the click runs the row's own
		// handler, which should start the details screen.
		row.performClick();
		Activity details = Host.follow(list);
		assertEquals(XsiContactDetailsActivity.class, details.getClass());
		assertEquals("erin", ((TextView) details.findViewById(R.id.xsi_userid_tv)).getText().toString());
		assertEquals("5550505", ((TextView) details.findViewById(R.id.xsi_mobile_tv)).getText().toString());

		// an entry with a last name only shows no first name
		EnterpriseDirectoryTable.setEntry(new EnterpriseDirectoryEntry("v2.0", true, "desk", null, "Reception", null, null, null, null, null,
				null, null, null, null, null, null, null, null, null, null, null, null, null), Prefs.getSrw().getXsiUsername());
		Activity desk = Robolectric.buildActivity(XsiContactDetailsActivity.class,
				new Intent(list, XsiContactDetailsActivity.class).putExtra("xsiUserID", "desk")).setup().get();
		// Last name, a space, then an empty first name: "Reception " keeps the trailing space.
		assertEquals("Reception ", ((TextView) desk.findViewById(R.id.xsi_contacts_details_textview_name)).getText().toString());
	}
}

/*
 * Builds an enterprise directory search from five text fields and shows the first page of results.
 * Each field row opens a popup keyboard with no OK listener, so nothing is sent until the search
 * button is pressed. The search runs in a UcdcTask whose background step asks XsiManager for one
 * page of entries. On success it replaces the cached entries stored under the current Xsi
 * username. The post step then always opens XsiContactsListActivity with the five criteria and the
 * total count, even when the fetch failed.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.EnterpriseDirectoryTable;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectory;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.mvutil.Log;

/**
 * The enterprise directory search form: fetches the first page of 50 matching entries into
 * EnterpriseDirectoryTable and opens XsiContactsListActivity with the search and the total count.
 */
public class XsiContactsSearchActivity extends BaseActivity {

	private static final String TAG = "XsiContactsSearchActivity";
	/**
	 * Entries asked for in one call. Only the first page (start index 1) is fetched here.
	 */
	private static final int PAGE_SIZE = 50;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.xsi_search_contact);
		// Name and department rows use the normal keyboard; number and extension rows use the
		// phone keyboard.
		setField(R.id.LinearLayout_first_name, R.id.textView_first_name, "First name", BasePopupKeyboard.Type.NORMAL);
		setField(R.id.LinearLayout_last_name, R.id.textView_last_name, "Last name", BasePopupKeyboard.Type.NORMAL);
		setField(R.id.LinearLayout_phone_number, R.id.textView_phone_number, "Number", BasePopupKeyboard.Type.PHONE);
		setField(R.id.LinearLayout_extension, R.id.textView_extension, "Extension", BasePopupKeyboard.Type.PHONE);
		setField(R.id.LinearLayout_department, R.id.textView_department, "Department", BasePopupKeyboard.Type.NORMAL);
		findViewById(R.id.Button_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// All five texts are read at click time, so empty fields are passed as empty
				// strings, never null.
				search(text(R.id.textView_first_name), text(R.id.textView_last_name), text(R.id.textView_phone_number),
						text(R.id.textView_extension), text(R.id.textView_department));
			}
		});
	}

	private void setField(int layoutId, final int textViewId, final String title, final BasePopupKeyboard.Type type) {
		findViewById(layoutId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first argument is the OK listener. Null means closing the keyboard sends
				// nothing by itself.
				PopupKeyboard.showPopupKeyboard(null, XsiContactsSearchActivity.this, textViewId, title, type, false, null);
			}
		});
	}

	private String text(int textViewId) {
		return ((TextView) findViewById(textViewId)).getText().toString();
	}

	private void search(final String firstName, final String lastName, final String phoneNumber, final String extension,
			final String department) {
		UcdcTask task = new UcdcTask(this, new ExecuteFunction() {

			// Stays -1 when the call throws or returns null, and -1 is then passed on to the list
			// activity as the count.
			private int totalAvailableRecords = -1;

			@Override
			public void executeBackgroundFunction() {
				// The username is read once and used both for deleting and for storing entries, so
				// only this user's cached rows are replaced.
				String xsiUserName = Prefs.getSrw().getXsiUsername();
				try {
					EnterpriseDirectory directory = XsiManager.getInstance().getEnterpriseDirectory(firstName, lastName,
							phoneNumber, extension, department, 1, PAGE_SIZE);
					if (directory != null) {
						// Old entries are removed only after a non-null result, so a failed search
						// leaves the previous cache in place.
						EnterpriseDirectoryTable.removeAllEntries(xsiUserName);
						for (EnterpriseDirectoryEntry entry : directory.getEntries()) {
							EnterpriseDirectoryTable.setEntry(entry, xsiUserName);
						}
						// The total can exceed the page. For example, 120 matches store 50 rows
						// here and pass 120 to the list.
						totalAvailableRecords = directory.getTotalAvailableRecords();
					}
				} catch (XsiException e) {
					// The exception is only logged. The post step still runs and opens the list
					// with whatever the table holds.
					Log.d(TAG, "Oops", e);
				}
			}

			@Override
			public void executePost() {
				stopContactPhotoLoader();
				Intent intent = new Intent(XsiContactsSearchActivity.this, XsiContactsListActivity.class);
				// The list activity must read these extras under the same key names, including the
				// odd "getTotalAvailableRecords" below.
				intent.putExtra("firstName", firstName);
				intent.putExtra("lastName", lastName);
				intent.putExtra("phoneNumber", phoneNumber);
				intent.putExtra("extension", extension);
				intent.putExtra("department", department);
				intent.putExtra("getTotalAvailableRecords", totalAvailableRecords);
				startActivity(intent);
			}
		});
		task.execute();
	}
}

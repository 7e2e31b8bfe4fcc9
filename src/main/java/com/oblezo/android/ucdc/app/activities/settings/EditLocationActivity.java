/*
 * Manages the BroadWorks Anywhere locations by number and description. On open, a UcdcTask loads
 * the service and fills the adapter, or goes back with an error if nothing was loaded. A row tap
 * opens AddLocationActivity in edit mode and finishes this screen. A long press removes that
 * location, and clear all removes every one, both through remove's UcdcTask. The rows change only
 * after the server call succeeds.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.listadapter.EditLocationListAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.XsiManagerInterface;
import com.oblezo.android.ucdc.xsi.data.LocationInfo;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhere;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The BroadWorks Anywhere locations to edit: a row opens its description, a long press removes
 * it, clear all removes every location.
 */
public class EditLocationActivity extends BaseActivity {
	private static final String TAG = "EditLocationAct";

	private EditLocationListAdapter locations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.edit_location);
		locations = new EditLocationListAdapter(this, R.id.ListView_edit_location, R.layout.edit_location_row);
		// The adapter exposes its list view as a field, and both listeners are set on it directly.
		locations.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(EditLocationActivity.this, AddLocationActivity.class);
				// Passing PHONE_NUMBER is what puts AddLocationActivity into edit mode.
				intent.putExtra(AddLocationActivity.PHONE_NUMBER, locations.getPhoneNumber(position));
				intent.putExtra(AddLocationActivity.DESCRIPTION, locations.getDescription(position));
				startActivity(intent);
				finish();
			}
		});
		locations.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				// Returning true consumes the long press, so the row's normal click does not also
				// open the editor.
				remove(locations.getPhoneNumber(position), position);
				return true;
			}
		});
		findViewById(R.id.edit_location_button_clear_all).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The null number and -1 position mean every location and every row.
				remove(null, -1);
			}
		});
		findViewById(R.id.edit_location_button_done).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});

		new UcdcTask(this, new ExecuteFunction() {
			UserServicesBroadWorksAnywhere anywhere;

			public void executeBackgroundFunction() {
				try {
					anywhere = XsiManager.getInstance().getUserServicesBroadWorksAnywhere();
				} catch (XsiException e) {
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				// Null when the fetch threw, because the exception is only logged.
				if (anywhere == null) {
					goBackError();
					return;
				}
				// The list is cleared before refilling, so rows are not doubled.
				locations.clearList();
				for (LocationInfo location : anywhere.getLocations()) {
					locations.addListRow(location.getPhoneNumber(), location.getDescription());
				}
			}
		}).execute();
	}

	/**
	 * Removes the location with the number (null: every location) at the server and in the cache,
	 * then its row (position -1: every row).
	 */
	private void remove(final String number, final int position) {
		new UcdcTask(this, new ExecuteFunction() {
			boolean isFail = false;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					// A null number removes all locations in one server call.
					if (number == null) {
						xsiManager.removeUserServicesBroadWorksAnywhereLocations();
					} else {
						// The server entry is removed first. If it throws, removeLocation is
						// skipped.
						xsiManager.removeUserServicesBroadWorksAnywhereLocation(number);
						xsiManager.removeLocation(number);
					}
				} catch (XsiException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				// On failure the rows stay as they were and a toast is shown.
				if (isFail) {
					GUIUtils.createToast(EditLocationActivity.this, getString(R.string.connection_problem));
				} else if (position < 0) {
					locations.clearList();
				} else {
					// The row is removed by the position captured at the long press.
					locations.removeItem(position);
				}
			}
		}).execute();
	}
}

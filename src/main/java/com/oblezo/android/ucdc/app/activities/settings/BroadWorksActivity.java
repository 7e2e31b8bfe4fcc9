/*
 * Lists the BroadWorks Anywhere locations by phone number with each one's active flag. On open, a
 * UcdcTask fetches the service and executePost refills the adapter from its locations. If the
 * fetch failed, executePost calls goBackError instead. The add and edit buttons start
 * AddLocationActivity and EditLocationActivity and finish this screen.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.listadapter.LocationListAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.LocationInfo;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhere;
import com.oblezo.mvutil.Log;

/**
 * BroadWorks Anywhere: the locations with their active check boxes (LocationListAdapter sends each
 * toggle), and the ways to add and edit locations.
 */
public class BroadWorksActivity extends BaseActivity {
	private static final String TAG = "BroadWorksAct";

	private LocationListAdapter locations;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.broad_works);
		// The adapter is bound to the list view and row layout by resource id. Rows are added
		// later by the task.
		locations = new LocationListAdapter(this, R.id.ListView_broad, R.layout.broad_row);
		setStart(R.id.Broad_add, AddLocationActivity.class);
		setStart(R.id.Broad_edit, EditLocationActivity.class);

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
					locations.addListRow(location.getPhoneNumber(), location.isActive());
				}
			}
		}).execute();
	}

	private void setStart(int viewId, final Class<?> activity) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(BroadWorksActivity.this, activity));
				// This screen is finished when the next one starts.
				finish();
			}
		});
	}
}

/*
 * Shows phone-number locations with an active checkbox and sends each checkbox change to the
 * server through XsiManager. The wrapper and BroadWorksRowAdapter share the locations list. A
 * click first updates the row item, then a UcdcTask runs the server update in
 * executeBackgroundFunction. In executePost, if an XsiException was caught, it restores the old
 * state and shows a connection-problem toast. Adding and clearing rows call setAdapter again so
 * the ListView redraws.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.XsiManagerInterface;
import com.oblezo.android.ucdc.xsi.data.LocationInfo;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhere;
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhereLocation;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class LocationListAdapter {

	static class BroadWorksRowAdapter extends ArrayAdapter<LocationRowItem> {
		private static final String TAG = "BWRAdapter";

		/**
		 * Must be an Activity, because the click handler casts it to one to build the UcdcTask.
		 */
		final Context context;
		private final int textViewResourceId;
		private final List<LocationRowItem> items;

		public BroadWorksRowAdapter(final Context context, final int textViewResourceId, final List<LocationRowItem> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View,
		 * android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			// Recycled rows are rebound completely: text, checked state and a new listener tied to
			// this position's item.
			if (view == null) {
				final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(textViewResourceId, null);
			}

			final LocationRowItem locationRowItem = items.get(position);

			final TextView tv = (TextView) view.findViewById(R.id.broad_row_tv);
			tv.setText(locationRowItem.gePhoneNumber());

			final android.widget.CheckBox cb = (CheckBox) view.findViewById(R.id.broad_row_checkbox);
			cb.setChecked(locationRowItem.isEnable());

			cb.setOnClickListener(new View.OnClickListener() {

				public void onClick(android.view.View v) {

					// The item is updated before the server call, so the row keeps its new state
					// while the request runs.
					locationRowItem.setEnable(cb.isChecked());

					// Both values are copied into finals at click time, so the background work
					// sends the state this click chose even if the item changes meanwhile.
					final String phoneNumber = locationRowItem.gePhoneNumber();
					final boolean active = locationRowItem.isEnable();
					UcdcTask task = new UcdcTask((Activity) context, new ExecuteFunction() {
						boolean isFail = false;

						public void executeBackgroundFunction() {
							try {
								XsiManagerInterface xsiManager = XsiManager.getInstance();
								UserServicesBroadWorksAnywhere userServicesBroadWorksAnywhere = xsiManager.getUserServicesBroadWorksAnywhere();

								// Looks up the location by phone number, fetches its full record,
								// changes only the active flag and writes it back under the
								// location's own number.
								LocationInfo locationInfo = userServicesBroadWorksAnywhere.getLocation(phoneNumber);

								UserServicesBroadWorksAnywhereLocation loc = xsiManager.getUserServicesBroadWorksAnywhereLocation(locationInfo);
								loc.setActive(active);
								xsiManager.updateUserServicesBroadWorksAnywhereLocation(locationInfo.getPhoneNumber(), loc);

								xsiManager.getUserServicesBroadWorksAnywhere();

							} catch (XsiException e) {
								// Only XsiException sets this flag; executePost reads it to decide
								// whether to undo the click.
								isFail = true;
								android.util.Log.e(TAG, "Oops ", e);
							}
						}

						public void executePost() {

							// Revert the row state when the server update failed
							if (isFail) {
								// Restores the item's state from before the click unless a newer
								// toggle changed it, then rebinds the rows to show it.
								if (locationRowItem.isEnable() == active) {
									// Example: a click turns a row on, so active is true. If the
									// update fails and the row is still on, it is set back to off.
									locationRowItem.setEnable(!active);
									BroadWorksRowAdapter.this.notifyDataSetChanged();
								}
								GUIUtils.createToast(context, context.getString(R.string.connection_problem));
							}
							android.util.Log.d(TAG, "In executePost");
						}

					});
					task.execute();
				}
			});
			return view;
		}
	}

	// ***********************************************************************//
	// * Inner Class
	// ***********************************************************************//
	static class LocationRowItem {
		private final String phoneNumber;
		private boolean enable;

		public LocationRowItem(final String phoneNumber, final boolean enable) {
			this.phoneNumber = phoneNumber;
			this.enable = enable;
		}

		public String gePhoneNumber() {
			return phoneNumber;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(final boolean enable) {
			this.enable = enable;
		}
	}

	// ***********************************************************************//
	// * Variables
	// ***********************************************************************//
	public final List<LocationRowItem> locations = new ArrayList<LocationListAdapter.LocationRowItem>();
	public final android.widget.ListView listView;
	private final BroadWorksRowAdapter adapter;

	// ***********************************************************************//
	// * Constractor
	// ***********************************************************************//

	public LocationListAdapter(final Activity activity, final int listLayout, final int rowLayout) {
		// listLayout must be the id of a ListView in the activity's current content view, so
		// setContentView has to run first.
		this.listView = (android.widget.ListView) activity.findViewById(listLayout);
		this.adapter = new BroadWorksRowAdapter(activity, rowLayout, locations);
		this.listView.setAdapter(adapter);
	}

	// ***********************************************************************//
	// * Methods
	// ***********************************************************************//

	public void addListRow(String phoneNumber, boolean isEnable) {
		locations.add(new LocationRowItem(phoneNumber, isEnable));
		// Setting the same adapter again makes the list view rebuild its rows from locations.
		listView.setAdapter(adapter);
	}

	public void clearList() {
		locations.clear();
		listView.setAdapter(adapter);
	}

	public boolean isEmpty() {
		return locations.isEmpty();
	}

}

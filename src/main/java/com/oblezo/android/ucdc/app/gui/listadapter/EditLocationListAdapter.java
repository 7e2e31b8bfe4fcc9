/*
 * Keeps a list of locations, each a phone number with a description, and shows it in a ListView
 * taken from the activity by id. The wrapper and its private ArrayAdapter share one ArrayList, so
 * the adapter reads rows straight from it. Methods that add, clear or remove rows call setAdapter
 * again so the list view redraws from the current contents.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;

import java.util.ArrayList;
import java.util.List;

public class EditLocationListAdapter {

	/**
	 * Binds each row's description and phone number; textViewResourceId is inflated as the whole
	 * row layout, not looked up as a text view.
	 */
	private static class EditLocationRowAdapter extends ArrayAdapter<EditLocationRowItem> {
		private final Context context;
		private final int textViewResourceId;
		private final List<EditLocationRowItem> items;

		public EditLocationRowAdapter(Context context, int textViewResourceId, List<EditLocationRowItem> items) {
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as given, so both texts are always overwritten with the
			// current item's values.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(textViewResourceId, null);
			}

			if (v != null) {
				EditLocationRowItem editLocationRowItem = items.get(position);

				TextView tvdescription = (TextView) v.findViewById(R.id.edit_location_description);
				tvdescription.setText(editLocationRowItem.getDescription());

				TextView tvPhoneNumber = (TextView) v.findViewById(R.id.edit_location_phoneNumber);
				tvPhoneNumber.setText(editLocationRowItem.getPhoneNumber());

			}
			return v;
		}
	}

	// ***********************************************************************//
	// * Inner Class
	// ***********************************************************************//
	private static class EditLocationRowItem {
		/**
		 * The phone number is fixed for the life of a row; only the description can change,
		 * through setDescription.
		 */
		private final String phoneNumber;
		private String description;

		public EditLocationRowItem(String phoneNumber, String description) {
			this.phoneNumber = phoneNumber;
			this.description = description;
		}

		public String getPhoneNumber() {
			return phoneNumber;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}
	}

	// ***********************************************************************//
	// * Variables
	// ***********************************************************************//
	private final List<EditLocationRowItem> editLocations = new ArrayList<EditLocationListAdapter.EditLocationRowItem>();
	public final android.widget.ListView listView;
	/**
	 * Built over editLocations itself, so whatever that list holds is what the adapter shows.
	 */
	private final EditLocationRowAdapter adapter;

	// ***********************************************************************//
	// * Constractor
	// ***********************************************************************//

	public EditLocationListAdapter(Activity activity, int listLayout, int rowLayout) {
		// listLayout must be the id of a ListView in the activity's current content view, so
		// setContentView has to run before this constructor.
		this.listView = (android.widget.ListView) activity.findViewById(listLayout);
		this.adapter = new EditLocationRowAdapter(activity, rowLayout, editLocations);
		this.listView.setAdapter(adapter);
	}

	// ***********************************************************************//
	// * Methods
	// ***********************************************************************//

	public void addListRow(String phoneNumber, String description) {
		editLocations.add(new EditLocationRowItem(phoneNumber, description));
		// Setting the same adapter again makes the list view rebuild its rows, which shows the
		// added item.
		listView.setAdapter(adapter);
	}

	public void clearList() {
		editLocations.clear();
		listView.setAdapter(adapter);
	}

	public boolean isEmpty() {
		return editLocations.isEmpty();
	}

	public void removeItem(int index) {
		// index must be a valid row position, or ArrayList.remove throws
		// IndexOutOfBoundsException; later rows shift down by one.
		editLocations.remove(index);
		listView.setAdapter(adapter);
	}

	public String getPhoneNumber(int index) {
		return editLocations.get(index).getPhoneNumber();
	}

	public String getDescription(int index) {
		return editLocations.get(index).getDescription();
	}

	public void setDescriotion(int index, String description) {
		// Updates the stored item without calling setAdapter; the new text appears when the row is
		// next bound.
		editLocations.get(index).setDescription(description);
	}

}

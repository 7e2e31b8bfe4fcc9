/*
 * Shows named groups with checkboxes in a given ListView and keeps a selection flag for each group
 * in the public groups list, which the row adapter also uses as its data. Clicking a checkbox
 * marks that row's group as the only enabled one and rebinds every row, so isInGroup reports the
 * new selection. addListRow appends one group and notifies the adapter, while clearList empties
 * the list and sets the adapter again.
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

import java.util.ArrayList;
import java.util.List;

public class GroupAdapter {

	static class GroupRowAdapter extends ArrayAdapter<GroupRowItem> {
		private final Context context;
		private final int textViewResourceId;
		/**
		 * This is the same list as GroupAdapter.groups, so the flags set by the click handler are
		 * what isInGroup reads.
		 */
		final List<GroupRowItem> items;

		public GroupRowAdapter(final Context context, final int textViewResourceId, final List<GroupRowItem> items, final ListView listView) {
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				final LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(textViewResourceId, null);
			}

			final GroupRowItem groupRowItem = items.get(position);

			final TextView tv = (TextView) convertView.findViewById(R.id.group_name);
			tv.setText(groupRowItem.getName());
			final android.widget.CheckBox cb = (CheckBox) convertView.findViewById(R.id.group_CheckBox);
			// The checkbox is set from the stored flag on every bind, which overwrites any state
			// left over from a recycled row.
			cb.setChecked(groupRowItem.isEnable());
			// Only one group can be selected: the clicked row becomes the single enabled one
			cb.setOnClickListener(new View.OnClickListener() {

				public void onClick(android.view.View v) {
					// Example with three rows and row 1 clicked: the flags become false, true,
					// false. Checking cb again keeps the clicked box ticked even if the click had
					// just unticked it, and notifyDataSetChanged rebinds the other rows so their
					// boxes clear.
					for (int j = 0; j < items.size(); j++) {
						GroupRowItem item = items.get(j);
						if (j == position) {
							cb.setChecked(true);
							item.setEnable(true);
						} else {
							item.setEnable(false);
						}
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}

	// ***********************************************************************//
	// * Inner Class
	// ***********************************************************************//
	static class GroupRowItem {
		private final String name;
		/**
		 * Selection flag; it starts as the value passed to addListRow and is rewritten by row
		 * clicks.
		 */
		private boolean enable;

		public GroupRowItem(final String name, final boolean enable) {
			this.name = name;
			this.enable = enable;
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(final boolean enable) {
			this.enable = enable;
		}

		public String getName() {
			return name;
		}

	}

	// ***********************************************************************//
	// * Variables
	// ***********************************************************************//
	public final List<GroupRowItem> groups = new ArrayList<GroupAdapter.GroupRowItem>();
	public final android.widget.ListView listView;
	private final GroupRowAdapter adapter;

	// ***********************************************************************//
	// * Constractor
	// ***********************************************************************//

	public GroupAdapter(final Activity activity, final ListView listView) {
		this.listView = listView;
		// R.layout.group_row is the row layout, and groups is the adapter's data list.
		this.adapter = new GroupRowAdapter(activity, R.layout.group_row, groups, listView);
		this.listView.setAdapter(adapter);
	}

	// ***********************************************************************//
	// * Methods
	// ***********************************************************************//

	public void addListRow(String name, boolean isEnable) {
		groups.add(new GroupRowItem(name, isEnable));
		adapter.notifyDataSetChanged();
	}

	public void clearList() {
		groups.clear();
		listView.setAdapter(adapter);
	}

	public boolean isInGroup(int index) {
		// Returns the stored flag for the row at index, which must lie within groups.
		return groups.get(index).isEnable();
	}

	public String getGroupName(int index) {
		return groups.get(index).getName();

	}

}

/*
 * Feeds a flat list view with every recent call of the RecentCallList singleton. Each row shows a
 * direction icon, the roster name or stored call name, the number, the entry's date string and a
 * repeat count. The call list and the counts list are read together, in the constructor and again
 * in setListItems, and are indexed by the same position, so they must stay the same length. Rows
 * get no click handling here.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.mvutil.Log;

import java.util.List;

/**
 * General adapter for call history representation.
 *
 */
public class RecentsListAdapter extends BaseAdapter {

	private static final String TAG = "RecentsAdp";
	private final Context context;
	private List<LocalLogsEntry> callList;
	private List<Integer> counts;

	public RecentsListAdapter(Context context) {
		this.context = context;
		callList = RecentCallList.getInstance().getCallList();
		counts = RecentCallList.getInstance().getCounts();
	}

	/**
	 * Refreshes both references from the singleton but does not call notifyDataSetChanged; the
	 * caller must do that for the view to redraw.
	 */
	public void setListItems() {
		callList = RecentCallList.getInstance().getCallList();
		counts = RecentCallList.getInstance().getCounts();
	}

	public int getCount() {
		return callList == null ? 0 : callList.size();
	}

	public Object getItem(int position) {
		return callList == null ? null : callList.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	public long getItemId(int position) {
		// The position doubles as the id.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LocalLogsEntry call = callList.get(position);
		View v = null;
		if (call == null) {
			Log.d(TAG, "Oops call is null");
		} else {
			LayoutInflater li = LayoutInflater.from(context);
			if (convertView == null)
				convertView = li.inflate(R.layout.recents_cell, parent, false);
			v = convertView;
			ImageView iconIv = (ImageView) v.findViewById(R.id.recent_cell_icon);
			TextView nameTv = (TextView) v.findViewById(R.id.recent_cell_name_tv);
			TextView phoneTv = (TextView) v.findViewById(R.id.recent_cell_phone_tv);
			TextView timeTv = (TextView) v.findViewById(R.id.recent_cell_time_tv);
			TextView countTv = (TextView) v.findViewById(R.id.recent_cell_count);
			

			// Call types outside the three cases leave p at 0, clearing the icon background.
			int p = 0;
			switch (call.getType()) {
			case CALL_MISSED:
				p = R.drawable.icon_missed;
				break;
			case CALL_INCOMING:
				p = R.drawable.icon_incoming;
				break;
			case CALL_OUTGOING:
				p = R.drawable.icon_outgoing;
				break;
			}
			iconIv.setBackgroundResource(p);
			
			Contact contact = ContactRoster.getInstance().getContactByPhoneNumber(
					call.getPhoneNumber());
			// A roster match by phone number takes precedence over the name stored with the call.
			if (contact != null)
				nameTv.setText(contact.getName());
			else {
				nameTv.setText(call.getName());
			}
			phoneTv.setText(call.getPhoneNumber());
			timeTv.setText(call.getDateAsString());
			// counts is read at the same position as callList; a value of 2 shows " (2) ", and 1
			// or less writes an empty string, so a recycled row loses its old count.
			if (counts.get(position) > 1)
				countTv.setText(" (" +String.valueOf(counts.get(position)) + ") ");
			else
				countTv.setText("");
			
		}
		return v;
	}
}

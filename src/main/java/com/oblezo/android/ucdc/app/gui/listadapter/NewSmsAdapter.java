/*
 * Builds a checkbox list of phone numbers, each paired with an on/off flag. Rows are SmsRowItem
 * objects kept in the public phones list, which the nested phonesRowAdapter also holds. Each row
 * shows the number cut to 15 characters and a checkbox. Ticking the checkbox writes the new state
 * back into the item, and isContactInConference and getPhones read that state back.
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
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class NewSmsAdapter {
	
	public final ListView listView;
	private final phonesRowAdapter adapter;
	/**
	 * This is the same list object given to the row adapter, so adding to it is enough for a row
	 * to appear once the adapter is notified.
	 */
	public final List<SmsRowItem> phones = new ArrayList<SmsRowItem>();
	
	
	public NewSmsAdapter(Activity activity, ListView listView , int resource){
		this.listView = listView;
		adapter = new phonesRowAdapter(activity, resource, phones);
		listView.setAdapter(adapter);
	}
	
	
	public void addListRow(String phone, boolean enable){
		phones.add(new SmsRowItem(phone, enable));
		// Passes the list the adapter already holds, so the rows are redrawn by the notify call,
		// not by this assignment.
		adapter.setList(phones);
		adapter.notifyDataSetChanged();
	}
	
	public void clearList(){
	}
	
	/**
	 * Reads the flag as last written by the row's checkbox; an index outside the list throws.
	 */
	public boolean isContactInConference(int index){
		return phones.get(index).isEnable();
	}

	public List<SmsRowItem> getPhones() {
		// Returns the live list, so a caller can read each row's current checkbox state.
		return phones;
	}

	public static class SmsRowItem {

		private final String phone;
		private boolean enable;

		public SmsRowItem(String phone, boolean enable) {
			this.phone = phone;
			this.enable = enable;
			
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public String getPhone() {
			return phone;
		}
	}

	static class phonesRowAdapter extends ArrayAdapter<SmsRowItem> {

		private final Context context;
		private List<SmsRowItem> items;
		private final int textViewResourceId;

		
		public phonesRowAdapter(Context context, int textViewResourceId,
				List<SmsRowItem> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.textViewResourceId = textViewResourceId;
		}
		
		public void setList(List<SmsRowItem> items){
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(textViewResourceId, null);
			}
			
			final SmsRowItem smsRowItem = items.get(position);

			TextView tv = (TextView) convertView.findViewById(R.id.new_sms_name);;
			tv.setText(GUIUtils.fixStringFormat(smsRowItem.getPhone(), 15));

            final CheckBox cb = (CheckBox) convertView.findViewById(R.id.new_sms_CheckBox);
			// The checkbox is restored from the item on every bind, so a recycled view never shows
			// the state of the row it displayed before.
			cb.setChecked(smsRowItem.isEnable());
			cb.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
							// Writes into the item captured for this bind, keeping the tick state
							// in the data rather than in the reused view.
							smsRowItem.setEnable(cb.isChecked());
					}
			});
			
			return convertView;
		}
	}
	
	
}

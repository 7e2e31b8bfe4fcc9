/*
 * Shows subscription contacts as rows with a JID and a checkbox. Selection state lives on the
 * SubscriptionContact objects. Tapping either the checkbox or the row toggles it, and the caller
 * reads the result back through getList. setAllItemsSelected marks every contact and refreshes the
 * view.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.contacts.SubscriptionContact;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsListAdapter extends BaseAdapter{

	private List<SubscriptionContact> contactList = new ArrayList<SubscriptionContact>();
	private final Context context;
	private static final String TAG = "SubscrListAdp";
	
	public SubscriptionsListAdapter(Context context, List<SubscriptionContact> list) {
		this.context = context;
		contactList = list;
	}
	public void addItem(SubscriptionContact it) {
		contactList.add(it);
	}

	public void clearList() {
		contactList.clear();
	}

	public void setListItems(List<SubscriptionContact> lit) {
		if(lit != null)
			contactList = lit;
	}
	
	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		// Declared final so the click listeners below can capture the contact for this row.
		final SubscriptionContact contact = contactList.get(position);

		if (contact == null) {
			Log.d(TAG, "Oops contact is null");
		} else {

			LayoutInflater inflater = LayoutInflater.from(context);

			// A recycled row keeps its view, but it gets new listeners bound to this contact,
			// which replace the earlier ones.
			if (convertView == null) {
				view = inflater.inflate(R.layout.subscription_cell, parent,
						false);
			} else {
				view = convertView;
			}
			TextView nameTv = (TextView) view .findViewById(R.id.subscription_row_name_tv);
			
			final CheckBox chkBox = (CheckBox)view.findViewById(R.id.subscription_row_chk);
			// The checkbox is reset from the model on each bind, so a recycled row never shows
			// another contact's state.
			chkBox.setChecked(contact.isSelected());
			
			chkBox.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A click has already toggled the checkbox itself. Flipping the model and then
					// setting the box from it leaves both agreeing: the model goes from false to
					// true and the box shows true.
					contact.setSelected(!contact.isSelected());
					chkBox.setChecked(contact.isSelected());
					Log.d(TAG, "contact item clicked: " + contact.getJid());
				}
			});
			
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap elsewhere on the row toggles the selection the same way as tapping the
					// checkbox.
					contact.setSelected(!contact.isSelected());
					chkBox.setChecked(contact.isSelected());
					Log.d(TAG, "contact item clicked: " + contact.getJid());
				}
			});
			nameTv.setText(contact.getJid());
		}
		return view;
	}

	/**
	 * Marks every contact as selected, then notifies the view so visible checkboxes redraw.
	 */
	public void setAllItemsSelected() {
		for(SubscriptionContact c : contactList) {
			c.setSelected(true);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns the live list, so the selection flags the caller reads are the ones the rows toggle.
	 */
	public List<SubscriptionContact> getList() {
		return contactList;
	}
}

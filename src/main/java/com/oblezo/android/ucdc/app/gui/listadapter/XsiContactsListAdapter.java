/*
 * Shows enterprise directory entries as single-line rows, with the name written last name first.
 * Tapping a row opens XsiContactDetailsActivity with the entry's user id under the key
 * "xsiUserID". The list is supplied by the constructor, setContactList or setListItems, and each
 * of them replaces the reference. getCount treats a null list as empty.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.contacts.XsiContactDetailsActivity;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.mvutil.Log;

import java.util.List;

public class XsiContactsListAdapter extends BaseAdapter {

	private List<EnterpriseDirectoryEntry> contactList;

	private final Context context;

	private static final String TAG = "XsiContactsListAdapter";

	public XsiContactsListAdapter(Context context,
			List<EnterpriseDirectoryEntry> list) {
		this.context = context;
		contactList = list;
	}

	public List<EnterpriseDirectoryEntry> getContactList() {
		return contactList;
	}

	public void setContactList(List<EnterpriseDirectoryEntry> contactList) {
		this.contactList = contactList;
	}

	/**
	 * Binds one entry to a row view, whether newly inflated or recycled. The row's click listener
	 * is replaced on every call, so it always opens the entry currently shown.
	 */
	private void fillContactView(View convertView, int childPosition) {
		final EnterpriseDirectoryEntry contact = contactList.get(childPosition);
		if (contact == null) {
			// A null entry is logged, and a recycled row loses its earlier text and listener.
			Log.d(TAG, "Contact is null in listview?");
			convertView.setOnClickListener(null);
			((TextView) convertView.findViewById(R.id.simple_text_row_tv)).setText("");
		} else {
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					Log.d(TAG,
							"contact item clicked: " + contact.getFirstName()
									+ " " + contact.getLastName());
					Intent intent = new Intent(context,
							XsiContactDetailsActivity.class);
					Bundle b = new Bundle();
					// The details screen identifies the entry only by its user id, passed under
					// "xsiUserID".
					b.putString("xsiUserID", contact.getUserId());
					intent.putExtras(b);
					context.startActivity(intent);
				}
			});

			TextView nameTv = (TextView) convertView
					.findViewById(R.id.simple_text_row_tv);
			// The name is shown last name first. For example, last "B" and first "A" give "B A". A
			// null part is shown as empty text.
			nameTv.setText((new StringBuilder(contact.getLastName() == null ? "" : contact
					.getLastName())).append(" ")
					.append(contact.getFirstName() == null ? "" : contact.getFirstName()).toString());
		}
	}

	@Override
	public int getCount() {
		// A null list reports 0 rows, so the list view never calls getView or getItem against it.
		return contactList == null ? 0 : contactList.size();
	}

	@Override
	public EnterpriseDirectoryEntry getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every position has item id 0.
		return 0L;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A row is inflated only when there is nothing to recycle. fillContactView then overwrites
		// its text and listener either way.
		if (convertView == null) {

			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.simple_text_row, null);
		}
		fillContactView(convertView, position);
		return convertView;
	}

	/**
	 * Does the same as setContactList: it replaces the reference, and a null list is accepted and
	 * treated as empty by getCount.
	 */
	public void setListItems(List<EnterpriseDirectoryEntry> lit) {
		contactList = lit;
	}

}

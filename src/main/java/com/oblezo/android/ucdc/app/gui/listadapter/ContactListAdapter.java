/*
 * Adapts a plain list of contacts to contact_list_cell_new rows, each showing status text, a 50x50
 * picture, the name and a presence icon. getView reuses or inflates a row and hands it to
 * fillContactView. That method either blanks the row for a null entry or fills it and sets a click
 * listener. The listener opens ContactDetailsActivity with the contact's JID under the key "jid".
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.contacts.ContactDetailsActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class ContactListAdapter extends BaseAdapter
{
	public static final int MESSAGE_GROUP = 0;
	public static final int CONFERENCE_GROUP = 1;
	public static final int CONTACTS_GROUP = 2;


	private List<Contact> contactList; 
	private final Context context;

	private static final String TAG = "conlistadp";

	public List<Contact> getContactList() {
		return contactList;
	}

	/**
	 * Does not call notifyDataSetChanged, so the caller must do so for the list to redraw.
	 */
	public void setContactList(List<Contact> contactList) {
		this.contactList = contactList;
	}

	public ContactListAdapter(Context context, List<Contact> list) {
		this.context = context;
		contactList = list;
	}

	/**
	 * Both branches write every field, so a recycled row never keeps text, images or a click
	 * handler from the contact it showed before.
	 */
	private void fillContactView(View convertView, int childPosition) 
	{
		final Contact contact = this.contactList.get(childPosition);
		if (contact == null) {
			// the list may hold a null object
			Log.d(TAG, "Contact is null in listview?");
			// Dropping the listener keeps a tap on an empty row from opening details of an earlier
			// contact.
			convertView.setOnClickListener(null);
			((TextView) convertView.findViewById(R.id.contacts_list_textview_status)).setText("");
			((ImageView) convertView.findViewById(R.id.contacts_list_ImageView_picture)).setBackgroundDrawable(null);
			((TextView) convertView.findViewById(R.id.contacts_list_textview_name)).setText("");
			((ImageView) convertView.findViewById(R.id.contacts_list_Image_status)).setBackgroundDrawable(null);
		}else{

			convertView.setOnClickListener(new View.OnClickListener(){

				public void onClick(View v) {
					Log.d(TAG, "contact item clicked: "+ contact.getName());
					Intent i = new Intent(context, ContactDetailsActivity.class);
					Bundle b = new Bundle();
					// The JID is the only data handed to the details screen.
					b.putString("jid",contact.getJID());
					i.putExtras(b);
					context.startActivity(i);
				}

			});

			TextView statusTv = (TextView)convertView.findViewById(R.id.contacts_list_textview_status);
			statusTv.setText(contact.getStatusStr());

			ImageView image = (ImageView)convertView.findViewById(R.id.contacts_list_ImageView_picture);
			Bitmap bitmap = contact.getImage();
			// The contact's bitmap is scaled to 50 by 50 before being used as the picture
			// background.
			image.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));

			TextView nameTv = (TextView) convertView.findViewById(R.id.contacts_list_textview_name);
			nameTv.setText(contact.getName());

			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.contacts_list_Image_status);
			statusIcon.setBackgroundDrawable(contact.getIconMode());
		}


	}
	

	public int getCount() 
	{

		// A null list counts as empty, so the adapter can be attached before data arrives.
		return contactList == null?0:contactList.size();
	}

	@Override
	public Contact getItem(int position)
	{
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{

		// Only a missing row is inflated; recycled rows go straight to fillContactView.
		if ( convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_list_cell_new, null);
		}

		fillContactView(convertView, position);
		return convertView;
	}

}

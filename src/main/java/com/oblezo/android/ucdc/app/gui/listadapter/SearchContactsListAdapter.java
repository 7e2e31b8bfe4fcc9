/*
 * Shows a list of contacts with status text, photo, name and presence icon, and decides by search
 * type what a tap does. For PARTICIPANTS, rows get no click handler. For CHOOSE_CONVERSATION a tap
 * opens ConversationActivity with the contact's JID as singleChatName, and for SIMPLE_SEARCH it
 * opens ContactDetailsActivity; both intents also carry the JID under jid. The adapter works on
 * the caller's list directly, and none of its list methods refresh the view by themselves.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactDetailsActivity;
import com.oblezo.android.ucdc.app.data.BSPhotoLoader;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * General adapter for contact information representation.
 *
 */
public class SearchContactsListAdapter extends BaseAdapter {

	private static final String TAG = "SearchListAdp";

	private List<Contact> contactList = new ArrayList<Contact>();
	private final Context context;
	/**
	 * Fixed for the adapter's life, so every row follows the same click rule.
	 */
	private final BaseActivity.SearchType searchType;
	private ContactPhotoLoader cpl;

	public SearchContactsListAdapter(Context context, List<Contact> contacts, BaseActivity.SearchType sType) {
		this.context = context;
		// Keeps the caller's list by reference, so addItem and clearList change that same list
		// object.
		contactList = contacts;
		searchType = sType;
		cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSPhotoLoader());

	}

	public void addItem(Contact contact) {
		contactList.add(contact);
	}

	public void clearList() {
		contactList.clear();
	}

	public void setListItems(List<Contact> lit) {
		// A null argument is ignored and the current list stays.
		if (lit != null) {
			contactList = lit;
		}
	}

	public int getCount() {
		return contactList.size();
	}

	public Contact getItem(int position) {
		return contactList.get(position);
	}

	public boolean areAllItemsSelectable() {
		return false;
	}

	public boolean isSelectable(int position) {
		return false;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final Contact contact = contactList.get(position);
		View v = null;
		if (contact == null) {
			Log.d(TAG, "Oops contact is null");
		} else {
			LayoutInflater li = LayoutInflater.from(context);
			if (convertView == null)
				convertView = li.inflate(R.layout.contact_list_cell_new, parent, false);
			v = convertView;
			
			// Because searchType never changes, a PARTICIPANTS adapter never attaches a listener;
			// other types replace the listener on each bind with one bound to this row's contact.
			if (!searchType.equals(BaseActivity.SearchType.PARTICIPANTS))
				convertView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Log.d(TAG, "contact item clicked: " + contact.getName());

					Intent intent = null;
					switch(searchType) {
					case CHOOSE_CONVERSATION:
						intent = new Intent(context, ConversationActivity.class).putExtra("singleChatName", contact.getJID()); 
						break;
					
					case SIMPLE_SEARCH:
						intent = new Intent(context, ContactDetailsActivity.class);
						break;
					}

					// The jid extra is added on top of whatever the chosen case already put in the
					// intent.
					Bundle data = new Bundle();
					data.putString("jid", contact.getJID());					
					intent.putExtras(data);
					context.startActivity(intent);				
				}
			});
				
			TextView tv = (TextView) v.findViewById(R.id.contacts_list_textview_status);
			tv.setText(contact.getStatusStr());
			
				
			ImageView image =(ImageView)v.findViewById(R.id.contacts_list_ImageView_picture);
				
			// The photo lookup is keyed by the contact's record id through the shared loader.
			cpl.loadPhoto(image,contact.getRecordId());
			
			tv = (TextView) v.findViewById(R.id.contacts_list_textview_name);
			tv.setText(contact.getName());
			
			ImageView iv = (ImageView) v.findViewById(R.id.contacts_list_Image_status);
			// The contact's mode icon is set directly as the status image background.
			iv.setBackgroundDrawable(contact.getIconMode());
				

		}

		return v;
	}
}

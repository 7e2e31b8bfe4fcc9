/*
 * Shows a conference's contacts in a ListView through the nested MucRowAdapter. The outer class
 * and the row adapter are built on the same list object, so adding a contact or clearing the list
 * through the outer class changes what the rows show. Each row shows a name cut to 15 characters,
 * a photo loaded by record id, and the contact's status icon. Its long-press context menu offers
 * "remove participant" only when the selected conversation's owner check passes. In that case the
 * row's position is stored in the static position field.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSConferencePhotoLoader;
import com.oblezo.android.ucdc.app.data.ConferenceOwnerTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class MucAdapter {
	
	private static final String TAG = "MucAdp";
	private ListView listView;
	/**
	 * This starts as the same list object the row adapter holds, so add and clear here change the
	 * rows the view draws.
	 */
	private List<Contact> contactList = new ArrayList<Contact>();
	private MucRowAdapter adapter;
	/**
	 * Static, so every instance shares it. The context-menu listener sets it to the position of
	 * the row whose menu offered the removal item.
	 */
	public static int position;
	
	/**
	 * The row adapter is built on the caller's list rather than a copy, which is what ties the two
	 * contactList references together until setListItems replaces them.
	 */
	public MucAdapter(Activity activity, ListView listView, List<Contact> contactList){
		adapter = new MucRowAdapter(activity, R.layout.contact_list_cell, contactList);
		listView.setAdapter(adapter);
		this.listView = listView;
		this.contactList = contactList;
		
	}
	
	public void clearList(){
		contactList.clear();
		// Setting the same adapter again makes the ListView rebuild its rows from the list that
		// was just changed.
		listView.setAdapter(adapter);
	}
	
	public void addListRow(Contact contact){
		contactList.add(contact);
		listView.setAdapter(adapter);
	}
	
	/**
	 * On null, both this class and the row adapter keep their current lists, but the row adapter
	 * still calls notifyDataSetChanged.
	 */
	public void setListItems(List<Contact> listItems) {
        if(listItems != null)
            this.contactList = listItems;

        adapter.setListItems(listItems);
    }
	
	public int getCount(){
		return contactList.size();
	}
	
	
	public Contact getItem(int position){
		return contactList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void notifyDataSetChanged(){
		adapter.notifyDataSetChanged();
	}

	/**
	 * getCount and getItem read this class's own contactList field, not ArrayAdapter's internal
	 * storage, so the list most recently passed to setListItems is the one the view shows.
	 */
	static class MucRowAdapter extends ArrayAdapter<Contact> {

		final Context context;
		private List<Contact> contactList;
		private final int textViewResourceId;
		private ContactPhotoLoader cpl;
		private final int MENU_DELETE = 1;

		public MucRowAdapter(Context context, int textViewResourceId,
				List<Contact> contactList) {
			super(context, textViewResourceId, contactList);
			this.context = context;
			this.contactList = contactList;
			this.textViewResourceId = textViewResourceId;
			// One photo loader per adapter, reused for every row it binds.
			this.cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSConferencePhotoLoader());
		}
		
		public void setListItems(List<Contact> listItems) {
			if(listItems != null)
				this.contactList = listItems;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return contactList.size();
		}

		@Override
		public Contact getItem(int position) {
			return contactList.get(position);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
				Contact contact = contactList.get(position);
				
	            // A null entry in the list yields a null row view instead of a bound cell.
	            if (contact == null) {
	                Log.d(TAG, "Oops contact is null");
	                return null;
	            }
	            
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(textViewResourceId, null);
			}

			if (convertView != null) {
				TextView nameTextView = (TextView) convertView
						.findViewById(R.id.contact_list_cell_name_tv);;
				nameTextView.setText(GUIUtils.fixStringFormat(contact.getName(),
						15));

				ImageView avatarContact = (ImageView) convertView
						.findViewById(R.id.contacts_list_ImageView_picture);
				cpl.loadPhoto(avatarContact , contact.getRecordId());

				ImageView statusImageView = (ImageView) convertView
					.findViewById(R.id.contact_list_cell_status_img);
				statusImageView.setBackgroundDrawable(contact.getIconMode());
			}
			
			// The listener is replaced on every bind, so a recycled view's menu always captures
			// the position it currently shows.
			convertView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
				
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
					String conferenceJid = ConversationTypeList.getInstance().getSelectedConversation().getId();
					// The owner check uses the id of the selected conversation. When it fails, no
					// item is added and the menu stays empty.
					if(ConferenceOwnerTable.isOwner(conferenceJid)){
						menu.add(0, MENU_DELETE , 0, context.getResources().getText(R.string.remove_participant));
						MucAdapter.position = position;
					}
				}
			});

			return convertView;
		}
		
	}
}

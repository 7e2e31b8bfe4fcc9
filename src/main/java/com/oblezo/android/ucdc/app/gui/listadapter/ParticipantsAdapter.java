/*
 * Builds a checkbox list of conference participant candidates. ParticipantsRowItem wraps a Contact
 * and an on/off flag, and the participants list is shared with ParticipantsRowAdapter. Each row
 * shows the contact's status icon, a photo loaded by record id, a name cut to 15 characters and a
 * checkbox. Ticking the checkbox updates the item's flag and also marks the contact in
 * ContactRoster through setContactAsTmp with the same value. isContactInConference reads the flag
 * back by index.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.BSPhotoLoader;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class ParticipantsAdapter {
	
	public final ListView listView;
	private final ParticipantsRowAdapter adapter;
	/**
	 * The row adapter is built on this same list, so add and clear here are what its rows show.
	 */
	public final List<ParticipantsRowItem> participants = new ArrayList<ParticipantsRowItem>();
	
	
	public ParticipantsAdapter(Activity activity, ListView listView , int resource){
		this.listView = listView;
		adapter = new ParticipantsRowAdapter(activity, resource, participants);
		listView.setAdapter(adapter);
	}
	
	
	public void addListRow(String nickName, Contact contact, boolean enable){
		participants.add(new ParticipantsRowItem(nickName, contact, enable));
		// The row adapter already holds this list, so the notify call is all that is needed for
		// the new row to be drawn.
		adapter.notifyDataSetChanged();
	}
	
	public void clearList(){
		participants.clear();
		// Setting the same adapter again makes the ListView rebuild its rows from the now empty
		// list.
		listView.setAdapter(adapter);
	}
	
	public boolean isContactInConference(int index){
		// Reads the flag as last written by the row's checkbox; an index outside the list throws.
		return participants.get(index).isEnable();
	}


	static class ParticipantsRowAdapter extends ArrayAdapter<ParticipantsRowItem> {

		private final Context context;
		private final List<ParticipantsRowItem> items;
		private final int textViewResourceId;
		private ContactPhotoLoader cpl;

		
		public ParticipantsRowAdapter(Context context, int textViewResourceId,
				List<ParticipantsRowItem> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
			this.textViewResourceId = textViewResourceId;
			this.cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSPhotoLoader());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(textViewResourceId, null);
			}
			
			// Every item must hold a non-null contact, because the status icon, photo and name
			// below all read from it.
			final ParticipantsRowItem participantsRowItem = items.get(position);
			
			ImageView statusImageView = (ImageView) convertView
				.findViewById(R.id.participants_status_contact);
			
			statusImageView.setBackgroundDrawable(participantsRowItem.getContact().getIconMode());
			ImageView avatarContact = (ImageView) convertView.findViewById(R.id.participants_ImageView_picture);
			// The photo is looked up by the contact's record id through the adapter's shared
			// loader, built with BSPhotoLoader.
			cpl.loadPhoto(avatarContact, participantsRowItem.getRecordId());
			TextView tv = (TextView) convertView.findViewById(R.id.participants_contact_name);;
			tv.setText(GUIUtils.fixStringFormat(participantsRowItem.getContact().getName(), 15));

            final CheckBox cb = (CheckBox) convertView.findViewById(R.id.participants_CheckBox);
			// The checkbox is restored from the item on each bind, so a recycled view does not
			// carry over the state of another row.
			cb.setChecked(participantsRowItem.isEnable());
			cb.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
							participantsRowItem.setEnable(cb.isChecked());
					        // The roster is given the same checked value as the item, so the
					        // roster's temporary mark follows each click on or off.
					        ContactRoster.getInstance().setContactAsTmp(participantsRowItem.getContact(), cb.isChecked());
					}
			});
			
			return convertView;
		}

	}
	
	static class ParticipantsRowItem {

		private final Contact contact;
		private boolean enable;

		public ParticipantsRowItem(String nickName, Contact contact, boolean enable) {
			this.contact = contact;
			this.enable = enable;
			
		}
		
		/**
		 * Delegates to the wrapped contact, so a null contact fails here as well.
		 */
		public long getRecordId(){
			return this.contact.getRecordId();
		}

		public boolean isEnable() {
			return enable;
		}

		public void setEnable(boolean enable) {
			this.enable = enable;
		}

		public Contact getContact() {
			return contact;
		}
	}
}

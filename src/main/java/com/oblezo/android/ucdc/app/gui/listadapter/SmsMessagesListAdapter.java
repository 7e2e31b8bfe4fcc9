/*
 * Shows the messages of one conversation as chat rows, using an incoming or an outgoing layout for
 * each message. Each inflated view is tagged with a ViewType, so a recycled view is reused only
 * when its tag matches the message direction; otherwise a new view is inflated. Incoming rows show
 * the remote's name, the message, a short time and an avatar from the shared ContactPhotoLoader.
 * Outgoing rows show the "me" string instead of a name. The backing list is held by reference and
 * changed through addItem, removeItem, clearList and setListItems.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SmsMessagesListAdapter extends BaseAdapter {

	/**
	 * The constructor replaces this list with the caller's list without copying it. Changes the
	 * caller makes to that list therefore appear once the view refreshes.
	 */
	private List<SmsMessage> smsMessageList = new ArrayList<SmsMessage>();
	private final Context context;
	private ContactPhotoLoader cpl;
	
	private static final String TAG = "SmsMessagesListAdapter";
	/**
	 * Passed to GUIUtils.textLimit for the name view in both incoming and outgoing rows.
	 */
	private static final int LIMIT_NAME_TEXT = 12;
	

	/**
	 * Stored as each row view's tag, recording which layout the row was inflated from.
	 */
	private static enum ViewType {
		INCOMING, OUTGOING
	}

	public SmsMessagesListAdapter(Context context, List<SmsMessage> list) {
		this.context = context;
		smsMessageList = list;
		cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new PhotoLoderNative());
	}

	public void addItem(SmsMessage it) {
		smsMessageList.add(it);
	}

	public void removeItem(int pos) {
		smsMessageList.remove(pos);
	}

	public void clearList() {
		smsMessageList.clear();
	}

	/**
	 * A null argument is ignored, and the current list is kept.
	 */
	public void setListItems(List<SmsMessage> lit) {
		if(lit != null)
			smsMessageList = lit;
	}
	
	@Override
	public int getCount() {
		return smsMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return smsMessageList.get(position);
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

		// view stays null when the message is null, so getView returns null for that position.
		View view = null;
		SmsMessage sms = smsMessageList.get(position);

		if (sms == null) {
			Log.d(TAG, "Oops SmsMessage is null");
		} else {

			LayoutInflater inflater = LayoutInflater.from(context);

			// A fresh row gets the layout for its direction and a matching tag.
			if (convertView == null) {
				if (!sms.isIncoming()) {
					view = inflater.inflate(R.layout.conversation_outgoing_row,
							parent, false);
					view.setTag(ViewType.OUTGOING);
				} else {
					view = inflater.inflate(R.layout.conversation_incoming_row,
							parent, false);
					view.setTag(ViewType.INCOMING);
				}
			}
			else {
				// Recycled rows are only reused when their layout matches the message direction
				ViewType viewType = (ViewType) convertView.getTag();

				// A direction mismatch inflates a new view instead of reusing this one. For
				// example, an outgoing message offered a view tagged INCOMING gets a new outgoing
				// row, while one tagged OUTGOING is reused.
				if (!sms.isIncoming() && viewType == ViewType.INCOMING) {
					view = inflater.inflate(R.layout.conversation_outgoing_row,
							parent, false);
					view.setTag(ViewType.OUTGOING);
				} else if (sms.isIncoming() && viewType == ViewType.OUTGOING) {
					view = inflater.inflate(R.layout.conversation_incoming_row,
							parent, false);
					view.setTag(ViewType.INCOMING);
				}
				else  {
					view = convertView;
				}
			}

			Date date = sms.getDate();
			// Only the time of day is shown, in SHORT style for the device's default locale.
			DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
			String time = df.format(date);
			
			ImageView incomingImage = (ImageView) view.findViewById(R.id.conversation_row_avatar_icon);
			// The received icon is hidden on every row, whatever the message direction.
			ImageView recivedImage = (ImageView) view.findViewById(R.id.recived_icon);
			recivedImage.setVisibility(View.GONE);
			
			if(sms.isIncoming()) {
				TextView timeTv = (TextView) view .findViewById(R.id.conversation_row_time_tv);
				TextView messageTv = (TextView) view .findViewById(R.id.conversation_row_message_tv);
				TextView nameTv = (TextView) view .findViewById(R.id.conversation_row_contact_name_tv);
				nameTv.setText(sms.getRemote());
				GUIUtils.textLimit(nameTv, LIMIT_NAME_TEXT);
				messageTv.setText(sms.getMessage());
				timeTv.setText(time);
				
				// The remote's avatar is loaded only for incoming rows, by matching the remote as a
				// display name. Outgoing rows keep the picture they were inflated with.
				NativeContact contact = NativeContactAdapter.getInstance().getContactByDisplayName(sms.getRemote());
				if (contact != null) {
					cpl.loadPhoto(incomingImage, contact.photoId);
				} else {
					cpl.loadPhoto(incomingImage, 0L);
				}
			} else {
				
				// The outgoing layout uses the same view ids as the incoming one, filled here with
				// the "me" string, the message and the time.
				TextView myNameTv = (TextView) view .findViewById(R.id.conversation_row_contact_name_tv);
				myNameTv.setText(context.getString(R.string.me));
				GUIUtils.textLimit(myNameTv, LIMIT_NAME_TEXT);
				
				TextView outMsgTv = (TextView) view .findViewById(R.id.conversation_row_message_tv);
				outMsgTv.setText(sms.getMessage());
				
				TextView outTimeTv = (TextView) view .findViewById(R.id.conversation_row_time_tv);
				outTimeTv.setText(time);
			} 
		}
		return view;
	}

}

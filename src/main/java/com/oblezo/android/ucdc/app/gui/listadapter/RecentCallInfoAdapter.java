/*
 * Feeds a list view with detail rows for a set of calls, reading the temporary call list of the
 * RecentCallList singleton once, when the adapter is built. Each row shows a direction icon and
 * the contact name if the number matches a roster contact, or else the name stored with the call.
 * It also shows the number and the time and date of the call. The rows reflect whatever list the
 * singleton handed out at construction time.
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
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.Date;
import java.util.List;

/**
 * General adapter for call history representation in detailed view.
 *
 */
public class RecentCallInfoAdapter extends BaseAdapter {

	private static final String TAG = "RecentsCallInfAdp";
	private List<LocalLogsEntry> tmpCalls;
	private Context context;

	public RecentCallInfoAdapter(Context context) {
		this.context = context;
		// The reference is taken here only; if the singleton later hands out a different list,
		// this adapter keeps the old one.
		tmpCalls = RecentCallList.getInstance().getTmpCalls();
	}

	public int getCount() {
		return tmpCalls.size();
	}

	public LocalLogsEntry getItem(int position) {
		return tmpCalls.get(position);
	}

	public long getItemId(int position) {
		// Every row reports id 0, so ids do not tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LocalLogsEntry call = tmpCalls.get(position);
		View v = null;
		if (call == null) {
			Log.d(TAG, "Oops call is null");
		} else {
			LayoutInflater li = LayoutInflater.from(context);
			if (convertView == null)
				convertView = li.inflate(R.layout.recent_call_info_row, parent,	false);
			v = convertView;
			ImageView iconIv = (ImageView) v.findViewById(R.id.recent_cell_icon);
			TextView nameTv = (TextView) v.findViewById(R.id.recent_cell_name_tv);
			TextView phoneTv = (TextView)v.findViewById(R.id.recent_cell_phone_tv);
			TextView timeTv = (TextView) v.findViewById(R.id.recent_cell_hours);
			TextView dateTv = (TextView) v.findViewById(R.id.recent_cell_date);
			
			// A call type outside these three cases leaves p at 0, and a background resource of 0
			// clears the icon's background.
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
			
			// The roster name wins over the name stored with the call: a call logged under some
			// stored name whose number is in the roster shows the roster name.
			Contact contact = ContactRoster.getInstance().getContactByPhoneNumber(call.getPhoneNumber());
			if (contact != null)
				nameTv.setText(contact.getName());
			else {
				nameTv.setText(call.getName());
			}
			phoneTv.setText(call.getPhoneNumber());
			
			// getTime is used as epoch milliseconds, which is what the Date constructor expects.
			Date date = new Date(call.getTime());
			timeTv.setText(GeneralUtils.getHourInGMT(date));
			dateTv.setText(GeneralUtils.getDate(date));
			}
		return v;
	}
}

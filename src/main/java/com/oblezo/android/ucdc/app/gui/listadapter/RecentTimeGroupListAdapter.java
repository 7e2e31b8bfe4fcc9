/*
 * Groups the recent calls of the RecentCallList singleton into expandable sections by calendar
 * day, one header per day with its formatted date, and renders each call as a child row.
 * setGroupsList runs from the constructor and can be called again. It walks the call list in
 * order, splits it into day runs, pairs each run with its title through setLists and refreshes the
 * view. Child rows load contact photos through one shared ContactPhotoLoader and show a repeat
 * count from the singleton's counts list. Tapping a row prepares the singleton's temporary list
 * for that entry, opens RecentCallInfoActivity and finishes the current activity, so the context
 * must be a BaseActivity.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.calls.RecentCallInfoActivity;
import com.oblezo.android.ucdc.app.data.BSPhotoLoader;
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecentTimeGroupListAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "groupAdpt";
	private List<GroupItem> groupList = new ArrayList<GroupItem>();
	private Context context;
	private ContactPhotoLoader cpl;
	/**
	 * Passed on unchanged to RecentCallInfoActivity as the phoneNumber extra on every row tap.
	 */
	private final String phoneNumber;
	/**
	 * Parallel to the singleton's flat call list; it is indexed by an entry's location in that
	 * list, not by the entry's place inside a group.
	 */
	private List<Integer> counts;

	/**
	 * Builds one GroupItem per index, so dl and dateList must have the same length and order;
	 * earlier groups are dropped first.
	 */
	private void setLists(List<List<LocalLogsEntry>> dl, List <String> dateList) {
		groupList.clear();
		for (int i = 0; i < dl.size(); i++){
			GroupItem gi = new GroupItem(dl.get(i),dateList.get(i));
			groupList.add(gi);
		}
	}
	
	public RecentTimeGroupListAdapter(Context context,final String phoneNumber) {
		this.context = context;
		this.phoneNumber = phoneNumber;
		// One loader is shared by every child row built by this adapter.
		cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new BSPhotoLoader());
		setGroupsList();
	}
	
	public int getGroupCount() {
		return groupList.size();
	}

	public int getChildrenCount(int groupPosition) {
		// A group built by setGroupsList always holds at least one entry, because each run starts
		// with the entry that opened it.
		return groupList.get(groupPosition).getList().size();
	}

	public Object getGroup(int groupPosition) {
		// Returns the day's entry list itself rather than the GroupItem; getChildView casts the
		// result back to that list.
		return groupList.get(groupPosition).getList();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new header view is inflated on each call; convertView is not reused here.
		convertView = infalInflater.inflate(R.layout.contact_list_group_cell,null);
		TextView hdrTitle = (TextView) convertView.findViewById(R.id.contacc_list_group_cell_tv);
		hdrTitle.setText(groupList.get(groupPosition).getTitle());
		return convertView;
	}

	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.recents_cell, null);
		}
		List<LocalLogsEntry> dl = (List<LocalLogsEntry>) getGroup(groupPosition);
		fillContactView(convertView, childPosition, dl);
		return convertView;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	/**
	 * Pairs one day's entries with the header text shown for that day.
	 */
	private class GroupItem{

		private List<LocalLogsEntry> list;
		private String title;
		
		public GroupItem(List<LocalLogsEntry> list, String title) {
			this.list = list;
			this.title = title;
		}
		
		public List<LocalLogsEntry> getList() {
			return list;
		}
		
		public String getTitle() {
			return title;
		}
	}
	
	private void fillContactView(View convertView, int childPosition, List<LocalLogsEntry> dl){
		LocalLogsEntry call = dl.get(childPosition);
		// The entry's index in the full call list, captured for the click handler and for the
		// counts lookup.
		final int position = call.getLocationInList();
		View v = null;
		if (call == null) {
			Log.d(TAG, "Contact is null in listview?");
		} else {
			v = convertView;
			
			// The listener is replaced on every bind, so a recycled row opens the entry it now
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					((BaseActivity) context).stopContactPhotoLoader();
					// Builds the singleton's temporary list for this entry before the detail
					// activity is started.
					RecentCallList.getInstance().makeTmpList(position);
					Intent intent = new Intent(context, RecentCallInfoActivity.class);
					intent.putExtra("phoneNumber", phoneNumber);
					context.startActivity(intent);
					((BaseActivity) context).finish();
				}
			});

			ImageView iconIv = (ImageView) v.findViewById(R.id.recent_cell_icon);
			TextView nameTv = (TextView) v.findViewById(R.id.recent_cell_name_tv);
			TextView phoneTv = (TextView) v.findViewById(R.id.recent_cell_phone_tv);
			TextView timeTv = (TextView) v.findViewById(R.id.recent_cell_time_tv);
			TextView countTv = (TextView) v.findViewById(R.id.recent_cell_count);
			
			// Call types outside the three cases leave p at 0, which clears the icon background.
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
			
			ImageView image =(ImageView)v.findViewById(R.id.recents_list_ImageView_picture);
				
			Contact contact = ContactRoster.getInstance().getContactByPhoneNumber(call.getPhoneNumber());
			// The photo is keyed by the roster record id; numbers with no roster contact request
			// id 0 instead.
			if (contact != null) {
				nameTv.setText(contact.getName());
				cpl.loadPhoto(image,contact.getRecordId());
				
			} else {
				nameTv.setText(call.getName());
				cpl.loadPhoto(image,0);
			}
			
			phoneTv.setText(call.getPhoneNumber());
			timeTv.setText(GeneralUtils.getHourInGMT(new Date(call.getTime())));
			// The count label appears only above 1: a count of 3 gives " (3) ", while 1 writes an
			// empty label that also clears text left in a recycled row.
			if (counts.get(position) > 1)
				countTv.setText(" (" +String.valueOf(counts.get(position)) + ") ");
			else
				countTv.setText("");
			
		}
	}
			
	public void setGroupsList(){
		counts = RecentCallList.getInstance().getCounts();
		List <String> dateList = new ArrayList<String>();
		List<List<LocalLogsEntry>> dl = new ArrayList<List<LocalLogsEntry>>();
		List<LocalLogsEntry> callList = RecentCallList.getInstance().getCallList();
		List<LocalLogsEntry> tmp = new ArrayList<LocalLogsEntry>();
		// An empty call list yields no groups, but setLists and notifyDataSetChanged still run, so
		// old groups are cleared.
		if (!callList.isEmpty()){
			Date tmpDate = new Date(callList.get(0).getTime());
			Date nextDate;
			for (LocalLogsEntry cle : callList){
				nextDate = new Date(cle.getTime());
				 // Consecutive entries stay in one run while both the day of month and the month
				 // match the previous entry; for example, entries on 5 Mar, 5 Mar and 4 Mar give
				 // runs of sizes 2 and 1.
				 if ((nextDate.getDate() == tmpDate.getDate()) && (nextDate.getMonth() == tmpDate.getMonth())){
					 tmp.add(cle);
				 } else {
					 // Closing a run titles it with tmpDate, the date of its last entry, before a
					 // new run starts with the current entry.
					 dl.add(tmp);		
					 dateList.add(GeneralUtils.getDate(tmpDate));
					 tmp = new ArrayList<LocalLogsEntry>();
					 tmp.add(cle);
				 }
				 tmpDate = nextDate;
			}
			// The last run is never closed inside the loop, so it is added here with its own
			// title.
			dl.add(tmp);
			dateList.add(GeneralUtils.getDate(tmpDate));
		}
		setLists(dl,dateList);
		notifyDataSetChanged();
	}
}

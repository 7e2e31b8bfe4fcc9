/*
 * Builds an expandable list of SMS messages grouped by age into up to five headed sections: today,
 * yesterday, last week, last month and older. The constructor and setCoversationList both go
 * through setLists, which rebuilds groupList in that fixed order and skips empty input lists. Each
 * child row is filled by fillContactView with the remote, message, date, an unread badge read from
 * SmsTable and a photo from the shared ContactPhotoLoader. Tapping a row stops the host's photo
 * loader, opens SmsMessagesActivity for that remote and finishes the current activity, so the
 * context passed in must be a BaseActivity.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.infra.photoloader.PhotoLoderNative;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.sms.SmsMessagesActivity;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

public class SmsListAdapter extends BaseExpandableListAdapter {
	private static final String TAG = "convAdpt";
	
	public static final String SINGLE_CHAT_NAME = "singleChatName";
	public static final String CONFERENCE_NAME = "conferenceName";

	/**
	 * One GroupItem per non-empty input list, in date order, so group positions index straight
	 * into this list.
	 */
	private List<GroupItem> groupList;

	private Context context;
	
	/**
	 * A single photo loader shared by every row, with img_contact_pic as its default picture.
	 */
	private ContactPhotoLoader cpl;

	/**
	 * groupList is created before setLists fills it. All five lists must be non-null, because
	 * setLists calls isEmpty on each one.
	 */
	public SmsListAdapter(Context context, List<SmsMessage> currentDayList, List<SmsMessage> previousDayList, List<SmsMessage> lastWeekList,
			List<SmsMessage> lastMonthList, List<SmsMessage> olderList) { 
		groupList = new ArrayList<GroupItem>();
		this.context = context;
		setLists(currentDayList, previousDayList, lastWeekList, lastMonthList, olderList);
		cpl = new ContactPhotoLoader(context, R.drawable.img_contact_pic, new PhotoLoderNative());
	}
	
	/**
	 * Clears groupList and rebuilds it, holding the given lists by reference. Group positions
	 * shift with content: if today and yesterday are empty but last week and older are not, group
	 * 0 is last week and group 1 is older.
	 */
	private void setLists(List<SmsMessage> currentDayList, List<SmsMessage> previousDayList, List<SmsMessage> lastWeekList,
			List<SmsMessage> lastMonthList, List<SmsMessage> olderList) {
		
		groupList.clear();
		// pos counts the groups added so far, so each new group goes at the end and the
		// today-to-older order holds.
		int pos = 0;
		if (!currentDayList.isEmpty()) {
			GroupItem group = new GroupItem(currentDayList, R.string.today);
			groupList.add(pos, group);
			pos++;
		}
		if (!previousDayList.isEmpty()) {
			GroupItem group = new GroupItem(previousDayList, R.string.yesterday);
			groupList.add(pos, group);
			pos++;
		} 
		if (!lastWeekList.isEmpty()) {
			GroupItem group = new GroupItem(lastWeekList, R.string.last_week);
			groupList.add(pos, group);
			pos++;
		}  
		if (!lastMonthList.isEmpty()) {
			GroupItem group = new GroupItem(lastMonthList, R.string.last_month);
			groupList.add(pos, group);
			pos++;
		} 
		if (!olderList.isEmpty()) {
			GroupItem group = new GroupItem(olderList, R.string.older);
			groupList.add(pos, group);
			pos++;
		}
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groupList.get(groupPosition).getList().size();
	}

	/**
	 * Returns the group's message list, not its title. getChildView depends on this when it casts
	 * the result to List<SmsMessage>.
	 */
	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition).getList();
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	/**
	 * Group and child ids are plain positions, which matches hasStableIds returning false.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

		// The header is inflated on every call. Its text comes from the group's string resource
		// id, resolved here through the context.
		LayoutInflater infalInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = infalInflater.inflate(R.layout.contact_list_group_cell, null);

		TextView title = (TextView) v.findViewById(R.id.contacc_list_group_cell_tv);
		title.setText(context.getString(groupList.get(groupPosition).getTitle()));

		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

		// A recycled row is reused as is, because fillContactView overwrites its listener and all
		// of its fields.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.sms_row, null);
		}
		@SuppressWarnings("unchecked")
		List<SmsMessage> smses = (List<SmsMessage>) getGroup(groupPosition);
		fillContactView(convertView, childPosition, smses);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	
	private void fillContactView(View convertView, int childPosition, List<SmsMessage> smses) {
		final SmsMessage sms = smses.get(childPosition);
		// A null entry is logged, and the row loses its listener and name.
		if(sms == null) {
			Log.d(TAG, "conversation is null in listview?");
			convertView.setOnClickListener(null);
			((TextView)convertView.findViewById(R.id.sms_list_textview_name)).setText("");
		} else {
			// The listener captures this row's sms. The cast to BaseActivity and the later cast to
			// Activity both require that context is such an activity.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((BaseActivity)context).stopContactPhotoLoader();
					Intent intent = new Intent(context, SmsMessagesActivity.class);
					Bundle b = new Bundle();
					// The remote is passed under the key "sms", so SmsMessagesActivity opens the
					// conversation with that remote.
					b.putString("sms", sms.getRemote());
					intent.putExtras(b);
					context.startActivity(intent);
					((Activity)context).finish();
				}
			});
			
			TextView unreadTv = (TextView)convertView.findViewById(R.id.sms_list_row_new_mess_tv);
			// The unread count is queried on every bind, for the app's unique id and this remote.
			// A count of 0 hides the badge, and any other count shows it.
			int count = SmsTable.getUnreadMessagesCount(UserInfo.getAppUniqueId(), sms.getRemote());
			unreadTv.setText(String.valueOf(count));
			
			if(count == 0) {
				unreadTv.setVisibility(View.GONE);
			} else {
				unreadTv.setVisibility(View.VISIBLE);
			}
			
			TextView timeTv = (TextView)convertView.findViewById(R.id.sms_list_textview_time);
			timeTv.setText(sms.getDate().toLocaleString());
			
			TextView nameTv = (TextView)convertView.findViewById(R.id.sms_list_textview_name);
			// The remote serves three purposes: it is the shown name, the key for the contact
			// lookup and the intent extra. The name and message are passed through
			// GUIUtils.fixStringFormat with the same value, 15.
			nameTv.setText(GUIUtils.fixStringFormat(sms.getRemote(), 15));
			
			TextView messageTv = (TextView)convertView.findViewById(R.id.sms_list_textview_message);
			messageTv.setText(GUIUtils.fixStringFormat(sms.getMessage(), 15));
			
			ImageView image = (ImageView)convertView.findViewById(R.id.sms_ImageView_picture);
			// The remote is looked up as a contact display name. When no contact matches, 0L is
			// passed as the photo id instead.
			NativeContact contact = NativeContactAdapter.getInstance().getContactByDisplayName(sms.getRemote());
			if (contact != null) {
				cpl.loadPhoto(image, contact.photoId);
			} else {
				cpl.loadPhoto(image, 0L);
			}
		}
	}
	
	/**
	 * Public entry point for new data. The first list is today's messages, and the groups are
	 * rebuilt exactly as in the constructor.
	 */
	public void setCoversationList(List<SmsMessage> coversationList, List<SmsMessage> previousDayList, 
			List<SmsMessage> lastWeekList, List<SmsMessage> lastMonthList, List<SmsMessage> olderList) {
		setLists(coversationList, previousDayList, lastWeekList, lastMonthList, olderList);
	}

	/**
	 * Pairs a message list with the string resource id that is shown as its group header.
	 */
	private class GroupItem {
		private List<SmsMessage> list;
		private int title;

		public GroupItem(List<SmsMessage> mList, int sTitle) {
			list = mList;
			title = sTitle;
		}

		public List<SmsMessage> getList() {
			return list;
		}

		public int getTitle() {
			return title;
		}
	}

}

/*
 * Shows conversations in an expandable list whose groups are age buckets: today, yesterday, last
 * week, last month and older. The constructor and setCoversationList both hand five lists to
 * setLists, which keeps each non-empty one as a group, in that fixed order, with a string resource
 * as its title. As a result, group positions shift whenever a bucket is empty. The list view asks
 * getGroupView for headers and getChildView for rows, and fillContactView binds one conversation,
 * including a click listener that opens ConversationActivity and finishes the hosting activity.
 */
package com.oblezo.android.ucdc.app.gui.listadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.SingleConversation;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationsGroupListAdapter extends BaseExpandableListAdapter {

	/**
	 * Bundle keys under which a row click passes the conversation id: CONFERENCE_NAME for a
	 * ConferenceConversation and SINGLE_CHAT_NAME for any other entry.
	 */
	public static final String CONFERENCE_NAME = "conferenceName";
	public static final String SINGLE_CHAT_NAME = "singleChatName";

	/**
	 * Pairs one bucket's conversations with the string resource id used as its header text. The
	 * list is stored by reference, so later changes to the caller's list show up on the next bind.
	 */
	private class GroupItem {
		private List<ConversationType> list;
		private int title;

		public GroupItem(List<ConversationType> list, int title) {
			this.list = list;
			this.title = title;
		}

		public List<ConversationType> getList() {
			return list;
		}

		public int getTitle() {
			return title;
		}

	}

	private static final String TAG = "convAdpt";

	/**
	 * Holds only non-empty buckets, in bucket order; an index here is the group position the list
	 * view uses.
	 */
	private List<GroupItem> groupList = new ArrayList<GroupItem>();
	private Context context;

	public ConversationsGroupListAdapter(Context context, List<ConversationType> todayList, List<ConversationType> yesterdayList, List<ConversationType> lastWeekList, List<ConversationType> lastMonthList,
			List<ConversationType> olderList) {
		this.context = context;
		setLists(todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
	}

	private void setLists(List<ConversationType> todayList, List<ConversationType> yesterdayList, List<ConversationType> lastWeekList, List<ConversationType> lastMonthList, List<ConversationType> olderList) {
		// Clearing first makes repeated calls replace the groups instead of appending to them.
		// Each list must be non-null, since isEmpty is called on it. For example, with today empty
		// and yesterday and older holding entries, the result is group 0 = yesterday and group 1 =
		// older.
		groupList.clear();

		int pos = 0;

		if (!todayList.isEmpty()) {
			GroupItem group = new GroupItem(todayList, R.string.today);
			groupList.add(group);
			pos++;
		}

		if (!yesterdayList.isEmpty()) {
			GroupItem group = new GroupItem(yesterdayList, R.string.yesterday);
			groupList.add(group);
			pos++;
		}

		if (!lastWeekList.isEmpty()) {
			GroupItem group = new GroupItem(lastWeekList, R.string.last_week);
			groupList.add(group);
			pos++;
		}

		if (!lastMonthList.isEmpty()) {
			GroupItem group = new GroupItem(lastMonthList, R.string.last_month);
			groupList.add(group);
			pos++;
		}
		if (!olderList.isEmpty()) {
			GroupItem group = new GroupItem(olderList, R.string.older);
			groupList.add(group);
			pos++;
		}

	}

	public int getGroupCount() {
		return groupList.size();
	}

	public int getChildrenCount(int groupPosition) {
		return groupList.get(groupPosition).getList().size();
	}

	/**
	 * Returns the bucket's List of ConversationType rather than the GroupItem; getChildView casts
	 * the result back to that list.
	 */
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition).getList();
	}

	public Object getChild(int groupPosition, int childPosition) {
		return groupList.get(groupPosition).getList().get(childPosition);
	}

	/**
	 * Ids are plain positions and hasStableIds is false, so the same id can refer to a different
	 * bucket after setLists drops or restores an empty one.
	 */
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inf.inflate(R.layout.contact_list_group_cell, null);

		TextView title = (TextView) v.findViewById(R.id.contacc_list_group_cell_tv);
		// The stored title is a resource id, resolved to text through the context on each bind.
		title.setText(context.getString(groupList.get(groupPosition).getTitle()));

		return v;
	}

	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		// Inflates the row layout only when no recycled view is given; fillContactView then writes
		// the chosen conversation's values into it.
		if (convertView == null) {
			LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inf.inflate(R.layout.conversations_list_new, null);
		}
		List<ConversationType> conversations = (List<ConversationType>) getGroup(groupPosition);
		fillContactView(convertView, childPosition, conversations);

		return convertView;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	// ***********************************************************************//
	// * Methods
	// ***********************************************************************//

	private void fillContactView(android.view.View convertView, int childPosition, List<ConversationType> conversations) {

		// A null entry is logged, and the row loses its listener and name.
		final ConversationType conversation = conversations.get(childPosition);
		if (conversation == null) {
			Log.d(TAG, "conversation is null in listview?");
			convertView.setOnClickListener(null);
			((TextView) convertView.findViewById(R.id.conversations_list_textview_name)).setText("");
		} else {

			// The listener captures this row's conversation and is replaced on every bind, so a
			// recycled row never opens the conversation it showed before.
			convertView.setOnClickListener(new android.view.View.OnClickListener() {

				public void onClick(android.view.View v) {
					// Both branches start ConversationActivity with the conversation id and finish
					// the current screen; only the bundle key differs. The context must be an
					// Activity, because it is cast to one for finish().
					if (conversation instanceof ConferenceConversation) {
						Intent intent = new Intent(context, ConversationActivity.class);
						Bundle b = new Bundle();
						b.putString(CONFERENCE_NAME, conversation.getId());
						intent.putExtras(b);
						context.startActivity(intent);
						((Activity) context).finish();

					} else {
						Intent intent = new Intent(context, ConversationActivity.class);
						Bundle b = new Bundle();
						b.putString(SINGLE_CHAT_NAME, conversation.getId());
						intent.putExtras(b);
						context.startActivity(intent);
						((Activity) context).finish();
					}

				}

			});

			TextView unreadTv = (TextView) convertView.findViewById(R.id.conversations_list_row_new_mess_tv);
			unreadTv.setText(conversation.getUnreadMessages().toString());
			// The count text is always set, but the badge is hidden when the count is zero; for
			// example, 3 shows "3" and 0 hides the view.
			if (conversation.getUnreadMessages() == 0)
				unreadTv.setVisibility(View.GONE);
			else
				unreadTv.setVisibility(View.VISIBLE);

			TextView timeTv = (TextView) convertView.findViewById(R.id.conversations_list_textview_time);
			// getTime is taken as milliseconds since the epoch, as Date(long) expects, and shown
			// in the device locale's format.
			Date date = new Date(conversation.getTime());
			timeTv.setText(date.toLocaleString());

			TextView nameTv = (TextView) convertView.findViewById(R.id.conversations_list_textview_name);
			nameTv.setText(GUIUtils.fixStringFormat(conversation.getName(), 15));

			ImageView statusIcon = (ImageView) convertView.findViewById(R.id.conversations_list_Image_status);
			statusIcon.setBackgroundDrawable(conversation.getShowType());

			// Conferences set their own picture. Every other entry must be a SingleConversation,
			// because it is cast to one to reach the contact's bitmap.
			if (conversation instanceof ConferenceConversation) {
				conversation.setImage(convertView, R.id.conversations_list_ImageView_picture);

			} else {
				ImageView image = (ImageView) convertView.findViewById(R.id.conversations_list_ImageView_picture);
				Bitmap bitmap = ((SingleConversation) conversation).getContact().getImage();
				image.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));
			}
		}
	}

	/**
	 * Rebuilds the groups from five new lists in the same way as the constructor.
	 */
	public void setCoversationList(List<ConversationType> todayList, List<ConversationType> yesterdayList, List<ConversationType> lastWeekList, List<ConversationType> lastMonthList, List<ConversationType> olderList) {
		setLists(todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
	}
}

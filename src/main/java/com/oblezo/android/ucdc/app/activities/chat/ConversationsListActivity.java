/*
 * Shows the local user's conversations in an expandable list, grouped by age into today,
 * yesterday, last week, last month and older. initGui loads the conversations for the local JID
 * from ConversationsTable, makeList sorts them into the five member lists, and an adapter is built
 * over those lists with every group expanded. Message and contact change listeners, registered in
 * onCreate and removed in onDestroy, repeat the same load on the handler and push the refilled
 * lists into the adapter. The options menu opens one of three ways to start a new conversation and
 * then finishes this screen.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactSearchActivity;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.gui.listadapter.ConversationsGroupListAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConversationsListActivity extends BaseActivity {

	/**
	 * Menu item ids for the three options; each is one above the last (5, 6, 7), so they stay
	 * distinct, and onMenuItemSelected switches on them.
	 */
	private static final int SIMPLE_CONVERSATION = 5;
	private static final int CONFERENCE = SIMPLE_CONVERSATION + 1;
	private static final int NONE_LIST = CONFERENCE + 1;

	/**
	 * The same five list instances are passed to the adapter each time; makeList empties and
	 * refills them rather than replacing them.
	 */
	private final List<ConversationType> todayList = new ArrayList<ConversationType>();
	private final List<ConversationType> yesterdayList = new ArrayList<ConversationType>();
	private final List<ConversationType> lastWeekList = new ArrayList<ConversationType>();
	private final List<ConversationType> lastMonthList = new ArrayList<ConversationType>();
	private final List<ConversationType> olderList = new ArrayList<ConversationType>();
	private ConversationsGroupListAdapter cla;

	/**
	 * Empties all five buckets and puts each conversation into exactly one, by the day count from
	 * its timestamp to now: 0 goes to today, 1 to yesterday, 2 to 7 to last week, 8 to 30 to last
	 * month, and anything larger to older. For example, a conversation 10 days old fails the first
	 * three tests and lands in lastMonthList.
	 */
	private void makeList(final List<ConversationType> generalList) {

		todayList.clear();
		yesterdayList.clear();
		lastWeekList.clear();
		lastMonthList.clear();
		olderList.clear();
		
		// One timestamp is taken before the loop so every conversation is measured against the
		// same moment.
		final long now = System.currentTimeMillis();
		final Date currentDate = new Date(now);

		for (final ConversationType conv : generalList) {

			final Date convDate = new Date(conv.getTime());
			long daysBetween = GeneralUtils.daysBetween(convDate, currentDate);

			if (daysBetween == 0) {
				todayList.add(conv);
			} else if (daysBetween == 1) {
				yesterdayList.add(conv);
			} else if (daysBetween <= 7) {
				lastWeekList.add(conv);
			} else if (daysBetween <= 30) {
				lastMonthList.add(conv);
			} else {
				olderList.add(conv);
			}
		}
	}

	/**
	 * Reloads and regroups all conversations whenever the message list changes, and also updates
	 * the empty-list text, which the contact listener below does not.
	 */
	private final MessageList.MessageListChangedListener messageListChangedListener = new MessageList.MessageListChangedListener() {

		@Override
		public void messageListChanged() {
			// The listener may be called off the UI thread, so the list and adapter work is posted
			// through the handler.
			handler.post(new Runnable() {

				@Override
				public void run() {
					final List<ConversationType> generalList = ConversationsTable.getConversations(XMPPAdapter.getLocalJid());
					makeList(generalList);
					cla.setCoversationList(todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
					cla.notifyDataSetChanged();
					setEmptyPhoneListTextView(cla.isEmpty());
				}
			});

		}
	};

	/**
	 * Same reload as the message listener, so contact changes such as new names are shown, but it
	 * leaves the empty-list text as it is.
	 */
	private final ContactRoster.ContactChangedListener contactsChangedCall = new ContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					final List<ConversationType> generalList = ConversationsTable.getConversations(XMPPAdapter.getLocalJid());
					makeList(generalList);
					cla.setCoversationList(todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
					cla.notifyDataSetChanged();
				}
			});
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initGui runs before the listeners are registered, so cla already exists when any
		// callback uses it.
		initGui();
		ContactRoster.getInstance().registerOnContactChangedListener(contactsChangedCall);
		MessageList.getInstance().registerMessageListChangedListener(messageListChangedListener);
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.conversations_new);

		final ExpandableListView listView = (ExpandableListView) findViewById(R.id.conversation_ListView);
		final List<ConversationType> generalList = ConversationsTable.getConversations(XMPPAdapter.getLocalJid());
		makeList(generalList);
		cla = new ConversationsGroupListAdapter(this, todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
		listView.setAdapter(cla);
		setEmptyPhoneListTextView(cla.isEmpty());
		
		// Expands every group at start so all conversations are visible without tapping the
		// headers.
		for (int i = 0; i < cla.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContactRoster.getInstance().unregisterOnContactChangedListener(contactsChangedCall);
		MessageList.getInstance().unregisterMessageListChangedListener(messageListChangedListener);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		super.onCreateOptionsMenu(menu);

		menu.add(0, SIMPLE_CONVERSATION, 0, R.string.single_chat).setIcon(R.drawable.menu_single_chat);
		menu.add(0, CONFERENCE, 0, R.string.conference_title).setIcon(R.drawable.menu_conference);
		menu.add(0, NONE_LIST, 0, R.string.none_list_conversation).setIcon(R.drawable.menu_conference);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(final int featureId, final MenuItem item) {

		switch (item.getItemId()) {

		case SIMPLE_CONVERSATION:

			// The contact search screen is told by the "searchType" extra to pick a contact for a
			// new conversation.
			startActivity(new Intent(this, ContactSearchActivity.class).putExtra("searchType", SearchType.CHOOSE_CONVERSATION.name()));
			finish();
			break;

		case CONFERENCE:

			// Conference settings are reset before the conference screen opens so it starts empty.
			ConferenceActivity.resetSettings();
			startActivity(new Intent(this, ConferenceActivity.class));
			finish();
			break;

		case NONE_LIST:

			startActivity(new Intent(this, NotInListConversationActivity.class));
			finish();
			break;
		}

		// The base class is called for every item, including the three handled above.
		return super.onMenuItemSelected(featureId, item);
	}
}

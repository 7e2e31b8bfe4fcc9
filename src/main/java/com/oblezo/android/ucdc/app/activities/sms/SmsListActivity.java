/*
 * Loads every stored SMS of the app user from SmsTable once, in initGui. Each message is sorted
 * into one of five buckets by the whole days between its date and now. The five lists become the
 * groups of an expandable list, and every group is opened. The options menu has one item, which
 * replaces this screen with an SmsMessagesActivity started without a number, that is, a new
 * thread.
 */
package com.oblezo.android.ucdc.app.activities.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.gui.listadapter.SmsListAdapter;
import com.oblezo.mvutil.GeneralUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The SMS threads, newest message of each, by age; a row opens its thread, the menu a new one.
 */
public class SmsListActivity extends BaseActivity {

	/**
	 * Item id of the new-message menu entry, matched in onMenuItemSelected.
	 */
	private static final int NEW_SMS = 1;

	/**
	 * The buckets are passed to SmsListAdapter in this order: today, yesterday, last week, last
	 * month, older.
	 */
	private final List<SmsMessage> todayList = new ArrayList<SmsMessage>();
	private final List<SmsMessage> yesterdayList = new ArrayList<SmsMessage>();
	private final List<SmsMessage> lastWeekList = new ArrayList<SmsMessage>();
	private final List<SmsMessage> lastMonthList = new ArrayList<SmsMessage>();
	private final List<SmsMessage> olderList = new ArrayList<SmsMessage>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.list);
		final Date currentDate = new Date(System.currentTimeMillis());
		for (SmsMessage sms : SmsTable.getSmsHistoryList(UserInfo.getAppUniqueId(), null, SmsTable.SMS_TYPE_ALL)) {
			// Worked example: 3 days gives lastWeekList, 10 gives lastMonthList and 31 gives
			// olderList. The bounds 7 and 30 are inclusive.
			long daysBetween = GeneralUtils.daysBetween(sms.getDate(), currentDate);
			if (daysBetween == 0) {
				todayList.add(sms);
			} else if (daysBetween == 1) {
				yesterdayList.add(sms);
			} else if (daysBetween <= 7) {
				lastWeekList.add(sms);
			} else if (daysBetween <= 30) {
				lastMonthList.add(sms);
			} else {
				olderList.add(sms);
			}
		}
		SmsListAdapter adapter = new SmsListAdapter(this, todayList, yesterdayList, lastWeekList, lastMonthList, olderList);
		ExpandableListView listView = (ExpandableListView) findViewById(R.id.expandableListView1);
		listView.setAdapter(adapter);
		// Every group is expanded so all threads show without tapping their headers.
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			listView.expandGroup(i);
		}
		// The empty-list view depends on the group count reported by the adapter.
		setEmptyPhoneListTextView(adapter.getGroupCount() == 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, NEW_SMS, 0, R.string.sms_messages);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (item.getItemId() == NEW_SMS) {
			startActivity(new Intent(this, SmsMessagesActivity.class));
			// Finishing here means the new thread does not return to a stale list.
			finish();
		}
		// The base class still sees every item, including NEW_SMS.
		return super.onMenuItemSelected(featureId, item);
	}
}

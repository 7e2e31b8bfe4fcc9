package com.oblezo.android.ucdc.app.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.calls.DialerActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationsListActivity;
import com.oblezo.android.ucdc.app.activities.contacts.ContactListActivity;
import com.oblezo.android.ucdc.app.activities.settings.SettingsActivity;
import com.oblezo.android.ucdc.app.activities.sms.SmsListActivity;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;

/**
 * The dashboard: the user's header and the ways to contacts, dialer, profile, conversations,
 * recent calls, SMS and settings, with the counts of unread messages and missed calls.
 */
public class HomeActivity extends BaseActivity {

	private final MessageList.MessageListChangedListener messageListChangedListener = new MessageList.MessageListChangedListener() {

		@Override
		public void messageListChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateBadges();
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
		MessageList.getInstance().registerMessageListChangedListener(messageListChangedListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateBadges();
	}

	@Override
	protected void onDestroy() {
		MessageList.getInstance().unregisterMessageListChangedListener(messageListChangedListener);
		super.onDestroy();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.home);
		initMyStatusLayout();

		setStart(R.id.home_contacts_btn, new Intent(this, ContactListActivity.class));
		Intent dialer = new Intent(this, DialerActivity.class);
		dialer.putExtra(DialerActivity.DIALER_OPTION, DialerActivity.DialerOption.SIMPLE);
		dialer.putExtra(DialerActivity.PHONE_NUMBER, "");
		setStart(R.id.home_dialer_btn, dialer);
		setStart(R.id.home_my_profile_btn, new Intent(this, MyProfileDetailsActivity.class));
		setStart(R.id.home_layout_chat, new Intent(this, ConversationsListActivity.class));
		setStart(R.id.home_sms_btn, new Intent(this, SmsListActivity.class));
		setStart(R.id.home_settings_btn, new Intent(this, SettingsActivity.class));
		findViewById(R.id.home_layout_recents).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RecentCallList.getInstance().setCalls(HomeActivity.this, null);
			}
		});
		if (!Prefs.isXmppEnabled()) {
			findViewById(R.id.home_layout_chat).setVisibility(View.GONE);
			findViewById(R.id.home_contacts_btn).setVisibility(View.GONE);
		}
		updateBadges();
	}

	private void setStart(int viewId, final Intent intent) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				stopContactPhotoLoader();
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Shows each count in its badge, and hides the badge when the count is 0.
	 */
	private void updateBadges() {
		long unread = Prefs.isXmppEnabled() ? ConversationsTable.getAllUnreadMessages(XMPPAdapter.getLocalJid()) : 0;
		setBadge(R.id.home_alart_chat_layout, R.id.home_TextView_chat, unread);
		setBadge(R.id.home_alart_recents_layout, R.id.home_TextView_recents, RecentCallList.getInstance().getMissedCallsNumber());
		setBadge(R.id.home_sms_count, R.id.home_sms_textview, SmsTable.getUnreadMessagesCount(UserInfo.getAppUniqueId(), null));
	}

	private void setBadge(int layoutId, int textId, long count) {
		((TextView) findViewById(textId)).setText(String.valueOf(count));
		findViewById(layoutId).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}

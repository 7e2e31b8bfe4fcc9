package com.oblezo.android.ucdc.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.calls.ConnectedCallActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.activities.contacts.SubscriptionsActivity;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.contacts.SubscriptionContact;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;

import java.util.List;

/**
 * Lists pending items: unread messages, subscription requests, an active call and missed calls. A
 * row is shown only when its item exists, and the screen goes back by itself when there are none.
 */
public class NotificationsActivity extends BaseActivity {

	private static final int DIALOG_ERROR = 1;

	private boolean isEmptyNotfication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Starts true; each section that finds an item clears it.
		isEmptyNotfication = true;
		removeFromHistoryStack();
		// When not logged in, the login screen is started and finish is called, but onCreate still
		// goes on to initGui, because finish does not return early.
		checkIfUcdcLoggedIn();

		initGui();

		// The listener rebuilds the screen; it is removed in onDestroy.
		UserInfo.getLocalUser().registerLocalUserChangedListener(
				localUserChangedListener);

	}

	private void checkIfUcdcLoggedIn() {
		boolean loggedIn = Prefs.isLoggedIn();
		if (!loggedIn || !UcdcApplication.isApplicationWorking) {
			Intent intent = new Intent(this, XsiLoginActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Called again from the listener. setContentView gives a freshly inflated layout each time, so
	 * visibility set by an earlier run does not carry over.
	 */
	protected void initGui() {

		setContentView(R.layout.notifications_screen);
		initMyStatusLayout();

		if (ConversationsTable.getAllUnreadMessages(XMPPAdapter.getLocalJid()) > 0) {
			isEmptyNotfication = false;

			ImageView newMessage = (ImageView) findViewById(R.id.notications_new_message_icon);
			newMessage.setVisibility(View.VISIBLE);
			LinearLayout newMessageLayout = (LinearLayout) findViewById(R.id.notifications_new_message_layout);
			newMessageLayout.setVisibility(View.VISIBLE);
			newMessageLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The conversation selection is marked as coming from a notification before
					// ConversationActivity starts.
					ConversationTypeList.getInstance().setselectedByNotification();

					if (getLastActivity() != null && getLastActivity() instanceof ConversationActivity)
						finishLastActivity();
					Intent intent = new Intent(NotificationsActivity.this,
							ConversationActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}

		List<SubscriptionContact> subscriptonList = ContactRoster.getInstance()
				.getSubscriptionList();

		if (subscriptonList.size() > 0) {
			isEmptyNotfication = false;
			ImageView subscription = (ImageView) findViewById(R.id.notifications_subscription_icon);
			subscription.setVisibility(View.VISIBLE);
			LinearLayout subscriptionLayout = (LinearLayout) findViewById(R.id.notifications_subscription_layout);
			subscriptionLayout.setVisibility(View.VISIBLE);
			subscriptionLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NotificationsActivity.this,
							SubscriptionsActivity.class);
					startActivity(intent);
					finish();

				}
			});
		}

		if (ConnectedCallActivity.isActive()) {
			isEmptyNotfication = false;
			ImageView activeCall = (ImageView) findViewById(R.id.notications_active_call_icon);
			activeCall.setVisibility(View.VISIBLE);
			LinearLayout activeCallLayout = (LinearLayout) findViewById(R.id.notifications_active_call_layout);
			activeCallLayout.setVisibility(View.VISIBLE);
			activeCallLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(NotificationsActivity.this,
							ConnectedCallActivity.class);
					startActivity(intent);
					finish();
				}
			});
		}

		// xsiMissedcalls is cleared as soon as the row is shown, so on later rebuilds only the
		// missed-call count keeps the row.
		if (RecentCallList.getInstance().getMissedCallsNumber() > 0 || RecentCallList.xsiMissedcalls) {
			RecentCallList.xsiMissedcalls = false;
			isEmptyNotfication = false;
			ImageView missedCall = (ImageView) findViewById(R.id.notications_missed_call_icon);
			missedCall.setVisibility(View.VISIBLE);
			LinearLayout missedCallLayout = (LinearLayout) findViewById(R.id.notifications_missed_call_layout);
			missedCallLayout.setVisibility(View.VISIBLE);
			missedCallLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clears the missed-call notification and calls setCalls with an empty string.
					// Unlike the other rows, this one does not finish the screen.
					BSNotifications.getInstance()
							.removeNotification(
									BSNotifications.NotificationInfoType.MISSED_CALL);
					RecentCallList.getInstance().setCalls(
							NotificationsActivity.this, "");
				}
			});
		}

		// Nothing to show, so the info notification is removed and the screen goes back.
		if (isEmptyNotfication) {
			BSNotificationManager
					.getInstance().removeInfoNotification();
			goBack();
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {

		// The only id handled; any other id returns null.
		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.notification_no_login_title));
			builder.setMessage(getString(R.string.notification_no_login))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.close),
							new DialogInterface.OnClickListener() {

								// Empty on purpose: the positive button only dismisses the dialog.
								public void onClick(DialogInterface dialog,
										int id) {

								}

							});
			dialog = builder.create();
			break;

		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		UserInfo.getLocalUser().unregisterLocalUserChangedListener(
				localUserChangedListener);
	}

	private final UserInfo.LocalUserChangedListener localUserChangedListener = new UserInfo.LocalUserChangedListener() {
		public void localUserChanged() {
			handler.post(new Runnable() {
				public void run() {
					initGui();
				}
			});

		}
	};

}

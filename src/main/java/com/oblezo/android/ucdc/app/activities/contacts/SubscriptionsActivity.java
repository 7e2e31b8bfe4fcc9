/*
 * Shows pending incoming subscription requests from ContactRoster and lets the user select some or
 * all of them, then accept or reject the selection. The answer runs in a UcdcTask. Its background
 * step sends the answer for each selected contact through XMPPAdapter and removes that contact
 * from the roster's pending list. Its post step reloads the list and updates the adapter, or, once
 * nothing is pending, clears the subscription notification and returns to the last activity. A
 * roster listener, registered in onCreate and removed in onDestroy, does a similar reload when
 * requests change while the screen is open.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster.ContactChangedListener;
import com.oblezo.android.ucdc.app.data.contacts.SubscriptionContact;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications;
import com.oblezo.android.ucdc.app.data.notifications.BSNotifications.NotificationInfoType;
import com.oblezo.android.ucdc.app.gui.listadapter.SubscriptionsListAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to handle incoming subscription requests from contacts
 */
public class SubscriptionsActivity extends BaseActivity {
    protected static final String TAG = "SubscAct";

    /**
     * Reassigned from the roster, and in the task from the adapter, by the listener, initGui and
     * both task steps.
     */
    private List<SubscriptionContact> subscriptionsList = new ArrayList<SubscriptionContact>();
    private SubscriptionsListAdapter sla;

    /**
     * The UI listener for the Subscription activity - in case a new subscription request arrived while the user is inside the activity, the list will
     * be updated.
     */
    private final ContactChangedListener contactsChangedCall = new ContactChangedListener() {

	@Override
	public void contactsChanged() {
	    // The reload is posted to the handler, so the roster's callback thread never touches the
	    // views.
	    handler.post(new Runnable() {
		@Override
		public void run() {
		    // Reloads the pending list from the roster. If it is empty, clear the subscription
		    // notification and return to the last activity; otherwise the whole screen is rebuilt.
		    subscriptionsList = ContactRoster.getInstance().getSubscriptionList();
		    if (subscriptionsList.isEmpty()) {
			BSNotifications.getInstance().removeNotification(NotificationInfoType.SUBSCRIPTION_REQUEST);
			// The last activity is started explicitly, and this one is finished.
			Intent intent = new Intent(SubscriptionsActivity.this, SubscriptionsActivity.getLastActivityClass());
			startActivity(intent);
			finish();
		    }
		    else {
			// Rebuilds the layout, adapter and button listeners from the freshly loaded list.
			initGui();
		    }
		}
	    });
	}
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	removeFromHistoryStack();
	initGui();

	// Registered after initGui, so the adapter exists before any posted reload runs.
	ContactRoster.getInstance().registerOnContactChangedListener(contactsChangedCall);
    }

    @Override
    protected void initGui() {
	setContentView(R.layout.subscription);

	subscriptionsList = ContactRoster.getInstance().getSubscriptionList();

	sla = new SubscriptionsListAdapter(this, subscriptionsList);
	ListView listView = (ListView) findViewById(R.id.subscriptions_listview);
	listView.setAdapter(sla);

	Button skpBtn = (Button) findViewById(R.id.subscriptions_skip_btn);
	// Skip leaves without answering, so the requests stay pending in the roster.
	skpBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		Intent intent = new Intent(SubscriptionsActivity.this, SubscriptionsActivity.getLastActivityClass());
		startActivity(intent);
		finish();
	    }
	});

	ImageButton selectAllBtn = (ImageButton) findViewById(R.id.subscriptions_select_all_btn);
	selectAllBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		// Only marks items through the adapter; nothing is sent until accept or reject is pressed.
		sla.setAllItemsSelected();
	    }
	});

	Button rejectBtn = (Button) findViewById(R.id.subscriptions_reject_btn);
	rejectBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		subscribe(false);
	    }
	});

	Button acceptBtn = (Button) findViewById(R.id.subscriptions_accept_btn);
	acceptBtn.setOnClickListener(new View.OnClickListener() {

	    @Override
	    public void onClick(View v) {
		subscribe(true);
	    }
	});
    }

    /**
     * accept or reject contacts according to their selection
     * 
     * @param accept true to accept the selected requests, false to reject them
     */
    private void subscribe(final boolean accept) {
	// The task is given two steps: executeBackgroundFunction sends the answers, and executePost
	// refreshes the screen from the roster.
	UcdcTask task = new UcdcTask(this, new ExecuteFunction() {

	    @Override
	    public void executePost() {
		subscriptionsList = ContactRoster.getInstance().getSubscriptionList();
		// Reading the list again after the removals tells whether any requests remain; an empty
		// list ends the screen.
		if (subscriptionsList.size() < 1) {
		    BSNotifications.getInstance().removeNotification(NotificationInfoType.SUBSCRIPTION_REQUEST);

		    // Go back
		    Intent intent = new Intent(SubscriptionsActivity.this, SubscriptionsActivity.getLastActivityClass());
		    startActivity(intent);
		    finish();
		}
		sla.setListItems(subscriptionsList);
		sla.notifyDataSetChanged();
	    }

	    @Override
	    public void executeBackgroundFunction() {
		// The adapter's list is read because it holds the selection flags set through the list and
		// the select-all button.
		subscriptionsList = sla.getList();
		for (SubscriptionContact contact : subscriptionsList) {
		    // Unselected requests are left pending. For example, with 3 requests and 2 selected,
		    // two are answered and removed, and the post step shows the one left.
		    if (contact.isSelected()) {
			Log.i(TAG, "Contact is selected : " + contact.getJid());
			// The same accept flag from the pressed button applies to every selected contact.
			XMPPAdapter.enableSubscription(contact.getPresence(), accept);
			// Removal from the roster keeps an answered contact out of the post step's reload.
			ContactRoster.getInstance().removeSubscribeContact(contact.getJid());
		    }
		}

	    }
	});
	task.execute();
    }

    @Override
    protected void onDestroy() {
	super.onDestroy();
	// Unregistering stops the roster from posting reloads into a destroyed activity.
	ContactRoster.getInstance().unregisterOnContactChangedListener(contactsChangedCall);
    }

}

/*
 * Lets the user pick a presence show type from six rows and edit a status message, then saves both
 * to the local user. initGui reads the current show type and text, wires each row to
 * setStatusText, and wires the delete and save buttons. setStatusText moves the checkmark and
 * keeps currentSelectedStatus as the latest choice. Save runs a UcdcTask that calls setStatus only
 * when XMPP is connected, then either shows a connection-problem toast or goes back. A call-info
 * callback, registered in onCreate and removed in onDestroy, reloads the message text from the
 * user through the handler.
 */
package com.oblezo.android.ucdc.app.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.BSPresence.ShowType;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.CallInfoCallback;
import com.oblezo.android.ucdc.engine.SubscriptionClient;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.mvutil.ui.GUIUtils;

public class MyStatusActivity extends BaseActivity {

	protected static final String TAG = "MyStatusAct";

	UserInfo userInfo;
	/**
	 * Show type most recently chosen on screen; it reaches the user only on save, and
	 * setStatusText compares the message text against this value's default string before
	 * overwriting it.
	 */
	ShowType currentSelectedStatus;

	LinearLayout availableLayout;
	LinearLayout awayLayout;
	LinearLayout brbLayout;
	LinearLayout dndLayout;
	LinearLayout invisibleLayout;
	LinearLayout offlineLayout;
	EditText statusTv;
	ImageButton deleteBtn;
	Button saveBtn;

	protected final CallInfoCallback callInfoCallback = new CallInfoCallback() {
		@Override
		public void callInfo(String[] appearanceIndex,
				String[] appearanceState) {
			// Each call-info event replaces whatever the user has typed with the stored status
			// text.
			handler.post(new Runnable() {

				@Override
				public void run() {
					statusTv.setText(userInfo.getStatusText());
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SubscriptionClient.registerCallInfoCallback(callInfoCallback);
		setContentView(R.layout.change_my_status);
		initGui();
	}

	protected void initGui() {

		userInfo = UserInfo.getLocalUser();
		currentSelectedStatus = userInfo.getShowType();

		statusTv = (EditText) findViewById(R.id.my_status_edit_status);
		statusTv.setText(userInfo.getStatusText());
		// statusTv is already assigned here, so the text-rewrite branch of setStatusText runs
		// against the text just loaded.
		setStatusText(currentSelectedStatus);

		deleteBtn = (ImageButton) findViewById(R.id.my_status_delete_btn);
		deleteBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				statusTv.setText("");
			}
		});

		saveBtn = (Button) findViewById(R.id.my_status_save_btn);
		saveBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				UcdcTask task = new UcdcTask(MyStatusActivity.this,
						new ExecuteFunction() {
							// Set in the background step when not connected and read in
							// executePost, carrying the outcome from one step to the other.
							boolean errorFlag = false;

							@Override
							public void executePost() {
								if (errorFlag) {
									GUIUtils.createToast(
											MyStatusActivity.this,
											getString(R.string.connection_problem));
								} else {
									goBack();

								}
							}

							@Override
							public void executeBackgroundFunction() {
								if (XMPPAdapter.isConnected()) {

									// Sends the show type selected at this moment together with
									// the field's current text.
									userInfo.setStatus(currentSelectedStatus, statusTv.getText().toString());
								} else {
									errorFlag = true;
								}
							}
						});
				task.execute();

			}
		});

		availableLayout = (LinearLayout) findViewById(R.id.my_status_available_layout);
		availableLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.AVAILABLE);

			}
		});

		offlineLayout = (LinearLayout) findViewById(R.id.my_status_offline_layout);
		offlineLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.OFFLINE);

			}
		});

		awayLayout = (LinearLayout) findViewById(R.id.my_status_away_layout);
		awayLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.AWAY);

			}
		});

		dndLayout = (LinearLayout) findViewById(R.id.my_status_dnd_layout);
		dndLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.DND);

			}
		});

		brbLayout = (LinearLayout) findViewById(R.id.my_status_brb_layout);
		brbLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.BRB);

			}
		});

		invisibleLayout = (LinearLayout) findViewById(R.id.my_status_invisible_layout);
		invisibleLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setStatusText(ShowType.INVISIBLE);
			}
		});

		// When invisible is not allowed its row is hidden and the DND row takes the list_bottom
		// background; otherwise the invisible row is shown and DND uses list_main.
		if (!XMPPAdapter.isInvisibleAllowd()) {
			invisibleLayout.setVisibility(View.GONE);
			dndLayout.setBackgroundResource(R.drawable.list_bottom);

		} else {
			invisibleLayout.setVisibility(View.VISIBLE);
			dndLayout.setBackgroundResource(R.drawable.list_main);
		}

	}

	private void setStatusText(ShowType status) {

		// All six checkmarks are hidden first, so at most one is visible after the switch,
		// whatever was shown before.
		ImageView availableCheck = (ImageView) findViewById(R.id.my_status_available_icon);
		availableCheck.setVisibility(View.GONE);

		ImageView awayCheck = (ImageView) findViewById(R.id.my_status_away_icon);
		awayCheck.setVisibility(View.GONE);

		ImageView brbCheck = (ImageView) findViewById(R.id.my_status_brb_icon);
		brbCheck.setVisibility(View.GONE);

		ImageView dndCheck = (ImageView) findViewById(R.id.my_status_dnd_icon);
		dndCheck.setVisibility(View.GONE);

		ImageView invisibleCheck = (ImageView) findViewById(R.id.my_status_invisible_icon);
		invisibleCheck.setVisibility(View.GONE);

		ImageView offlineCheck = (ImageView) findViewById(R.id.my_status_offline_icon);
		offlineCheck.setVisibility(View.GONE);

		switch (status) {
		case AVAILABLE:
			availableCheck.setVisibility(View.VISIBLE);
			break;
		case BRB:
			brbCheck.setVisibility(View.VISIBLE);
			break;
		case AWAY:
			awayCheck.setVisibility(View.VISIBLE);
			break;
		case DND:
			dndCheck.setVisibility(View.VISIBLE);
			break;
		case INVISIBLE:
			invisibleCheck.setVisibility(View.VISIBLE);
			break;
		case OFFLINE:
			offlineCheck.setVisibility(View.VISIBLE);
			break;
		}

		// The message follows the choice only while it is empty or still equal to the previous
		// show type's default string; any other text is kept. Example: the previous type is AWAY
		// and the text equals AWAY's string; the user taps DND and the text becomes DND's string.
		// Text the user typed stays unchanged.
		if (statusTv != null) {

			String text = statusTv.getText().toString();
			if (text == null || text. equals("")) {
				text = status.getStatusTypeAsString();
			} else if (text.equals(currentSelectedStatus.getStatusTypeAsString())) {
				text = status.getStatusTypeAsString();
			}

			statusTv.setText(text);
		}

		// Updated last because the comparison above needs the previous show type.
		currentSelectedStatus = status;
	}

	@Override
	protected void onDestroy() {
		// The callback is removed before super.onDestroy, so it stays registered no longer than
		// the activity.
		SubscriptionClient.unregisterCallInfoCallback(callInfoCallback);
		super.onDestroy();
	}

}

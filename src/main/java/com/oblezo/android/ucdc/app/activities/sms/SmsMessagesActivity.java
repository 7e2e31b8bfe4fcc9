/*
 * Reads the remote number from the "sms" extra before building the screen. With a number, the
 * number field is fixed, the address-book button is hidden, that thread is loaded from SmsTable
 * and its unread mark is cleared. Without one, the number comes from the popup phone keyboard or
 * from an address-book pick delivered to nativeOnClick. Sending runs sendSms in the background
 * step of a UcdcTask. Only after a successful send does the post step store the message, adopt the
 * number as remote and reload the list through the shared adapter.
 */
package com.oblezo.android.ucdc.app.activities.sms;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseNativeActivity;
import com.oblezo.android.ucdc.app.data.SmsTable;
import com.oblezo.android.ucdc.app.data.sms.SmsMessage;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.gui.listadapter.SmsMessagesListAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * One SMS thread with a phone number (extra "sms"), or a new one when the number is not given:
 * the messages, and sending a new one.
 */
public class SmsMessagesActivity extends BaseNativeActivity {

	private String remote;
	private SmsMessagesListAdapter adapter;
	private TextView phoneTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the screen is opened from the list menu for a new thread.
		remote = getIntent().getStringExtra("sms");
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.new_sms);
		phoneTv = (TextView) findViewById(R.id.new_sms_phone_number);
		Button nativeBtn = (Button) findViewById(R.id.new_sms_native_btn);
		if (remote != null) {
			phoneTv.setText(remote);
			nativeBtn.setVisibility(View.GONE);
		} else {
			phoneTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					PopupKeyboard.showPopupKeyboard(null, SmsMessagesActivity.this, R.id.new_sms_phone_number,
							getString(R.string.dial), BasePopupKeyboard.Type.PHONE, false, null);
				}
			});
			nativeBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getContactFromAddressBook();
				}
			});
		}
		// A new thread starts from an empty list, so the adapter is never given null.
		List<SmsMessage> messages = new ArrayList<SmsMessage>();
		if (remote != null) {
			messages = SmsTable.getSmsHistoryByUser(UserInfo.getAppUniqueId(), remote);
			// Unread messages are cleared as soon as the thread is opened, so the ones shown now
			// count as read.
			SmsTable.clearUnreadMessages(UserInfo.getAppUniqueId(), remote);
		}
		adapter = new SmsMessagesListAdapter(this, messages);
		((ListView) findViewById(R.id.new_sms_listview)).setAdapter(adapter);

		final EditText messageEt = (EditText) findViewById(R.id.new_sms_message_et);
		Button send = (Button) findViewById(R.id.new_sms_send_btn);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String phone = phoneTv.getText().toString();
				String text = messageEt.getText().toString();
				// Both fields must be non-empty. Text made only of spaces is not equal to "" and
				// passes this check.
				if (phone.equals("") || text.equals("")) {
					GUIUtils.createToast(SmsMessagesActivity.this, getString(R.string.wrong_input));
				} else {
					send(phone, text, messageEt);
				}
			}
		});
	}

	/**
	 * Sends on a UcdcTask; a sent message is stored and the thread shown again.
	 */
	private void send(final String phone, final String text, final EditText messageEt) {
		UcdcTask task = new UcdcTask(this, new ExecuteFunction() {

			// Carries the send result from executeBackgroundFunction to executePost.
			private boolean sent;

			@Override
			public void executeBackgroundFunction() {
				sent = sendSms(phone, text);
			}

			@Override
			public void executePost() {
				if (sent) {
					// The message is stored only after sendSms succeeds, stamped with the current
					// time.
					SmsTable.addSms(UserInfo.getAppUniqueId(), phone, text, System.currentTimeMillis(), false, false);
					// From here on, remote is the number just sent to, and the reload below reads
					// the thread for that number.
					remote = phone;
					messageEt.setText("");
					// The whole thread is read again from SmsTable, so the new message appears in
					// stored order rather than being appended in memory.
					adapter.setListItems(SmsTable.getSmsHistoryByUser(UserInfo.getAppUniqueId(), remote));
					adapter.notifyDataSetChanged();
				} else {
					GUIUtils.createToast(SmsMessagesActivity.this, getString(R.string.send_message_error));
				}
			}
		});
		task.execute();
	}

	@Override
	protected void nativeOnClick(String number) {
		// A null pick keeps whatever number is already in the field.
		if (number != null) {
			phoneTv.setText(number);
		}
	}
}

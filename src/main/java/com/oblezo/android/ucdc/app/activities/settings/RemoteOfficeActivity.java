/*
 * Shows and edits remote office. On open, a UcdcTask loads the service into the check box and
 * number view, or goes back with an error if nothing was loaded. A check box click or a number
 * keyboard OK calls update. It sends the current flag and number together and marks the check box
 * or the number view when the send fails.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.XsiManagerInterface;
import com.oblezo.android.ucdc.xsi.data.UserServicesRemoteOffice;
import com.oblezo.mvutil.Log;

/**
 * Remote office: the active flag and the phone number calls ring at, each change sent to the Xsi
 * server.
 */
public class RemoteOfficeActivity extends BaseActivity {
	private static final String TAG = "RemoteOfficeAct";

	private CheckBox activeCb;
	private TextView numberTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.remote_office);
		activeCb = (CheckBox) findViewById(R.id.remote_office_checkbox);
		numberTv = (TextView) findViewById(R.id.remote_office_textview_phoneNumber);
		activeCb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box is passed as changed so a failed send marks it.
				update(activeCb);
			}
		});
		findViewById(R.id.remote_office_linearLayout_phoneNumber).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupKeyboard.showPopupKeyboard(new BasePopupKeyboard.OnOkListener() {

					public void okClicked() {
						// The keyboard OK passes no box, so a failure marks the number view
						// instead.
						update(null);
					}
				}, RemoteOfficeActivity.this, R.id.remote_office_textview_phoneNumber, getString(R.string.dial),
						BasePopupKeyboard.Type.PHONE, false, null);
			}
		});

		new UcdcTask(this, new ExecuteFunction() {
			// Stays null when the fetch throws, because the exception is only logged.
			UserServicesRemoteOffice remoteOffice;

			public void executeBackgroundFunction() {
				try {
					remoteOffice = XsiManager.getInstance().getUserServicesRemoteOffice();
				} catch (XsiException e) {
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (remoteOffice == null) {
					goBackError();
				} else {
					activeCb.setChecked(remoteOffice.isActive());
					numberTv.setText(remoteOffice.getRemoteOfficeNumber());
				}
			}
		}).execute();
	}

	/**
	 * Sends the flag and the number; on failure a changed check box is set back.
	 */
	private void update(final CheckBox changed) {
		// Both values are read before the task and sent together, whichever one changed.
		final boolean active = activeCb.isChecked();
		final String number = numberTv.getText().toString();
		new UcdcTask(this, new ExecuteFunction() {
			boolean isFail = false;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					// The setters stage the values; updateUserServicesRemoteOffice then sends
					// them, so it must come last.
					xsiManager.setActiveRemoteOffice(active);
					xsiManager.setNumberRemoteOffice(number);
					xsiManager.updateUserServicesRemoteOffice();
				} catch (XsiException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (isFail) {
					// Exactly one of the two marks applies: the changed box, or the number view
					// when no box was passed.
					errorCheckBox(changed);
					errorTextView(changed == null ? numberTv : null);
				}
			}
		}).execute();
	}
}

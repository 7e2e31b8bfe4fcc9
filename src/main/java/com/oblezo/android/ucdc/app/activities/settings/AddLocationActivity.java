/*
 * Adds a BroadWorks Anywhere location or changes the description of an existing one, chosen by
 * whether the intent carries PHONE_NUMBER. In edit mode the number is shown but gets no keyboard,
 * so it cannot change and serves as the key at the server. Save runs a UcdcTask. Add mode creates
 * the location and adds it to the service. Edit mode reads the stored location, replaces its
 * description and sends it back. A failure shows a connection toast and keeps the screen; success
 * calls goBack.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;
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
import com.oblezo.android.ucdc.xsi.data.UserServicesBroadWorksAnywhereLocation;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * A new BroadWorks Anywhere location (number and description), or, with the extra PHONE_NUMBER,
 * the description of an existing one.
 */
public class AddLocationActivity extends BaseActivity {
	private static final String TAG = "AddLocationAct";
	/**
	 * Extra keys that EditLocationActivity fills when it opens a row for editing.
	 */
	public static final String PHONE_NUMBER = "phoneNumber";
	public static final String DESCRIPTION = "description";

	private TextView numberTv;
	private TextView descriptionTv;
	/**
	 * Null means add mode. It is set in onCreate before initGui, which branches on it.
	 */
	private String editedNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editedNumber = getIntent().getStringExtra(PHONE_NUMBER);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.add_location);
		numberTv = (TextView) findViewById(R.id.location_textview_phoneNumber);
		descriptionTv = (TextView) findViewById(R.id.location_textview_description);
		// Edit mode fills both fields from the extras and skips the number keyboard.
		if (editedNumber != null) {
			numberTv.setText(editedNumber);
			descriptionTv.setText(getIntent().getStringExtra(DESCRIPTION));
		} else {
			setKeyboard(R.id.location_layout_phoneNumber, R.id.location_textview_phoneNumber, BasePopupKeyboard.Type.PHONE);
		}
		// The description row is editable in both modes.
		setKeyboard(R.id.location_layout_description, R.id.location_textview_description, BasePopupKeyboard.Type.NORMAL);
		findViewById(R.id.location_button_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both texts are read at click time and captured for the background step.
				save(numberTv.getText().toString(), descriptionTv.getText().toString());
			}
		});
	}

	private void setKeyboard(int layout, final int tv, final BasePopupKeyboard.Type type) {
		findViewById(layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupKeyboard.showPopupKeyboard(null, AddLocationActivity.this, tv, "", type, false, null);
			}
		});
	}

	private void save(final String number, final String description) {
		new UcdcTask(this, new ExecuteFunction() {
			// Set in the background step and read by executePost to choose between the toast and
			// goBack.
			boolean isFail = false;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					if (editedNumber == null) {
						// The returned service is not used in add mode; the call only comes before
						// addLocation.
						xsiManager.getUserServicesBroadWorksAnywhere();
						UserServicesBroadWorksAnywhereLocation location = xsiManager.addLocation(number, true, description);
						xsiManager.addUserServicesBroadWorksAnywhereLocation(location);
					} else {
						// The location is found by its number in the service list and read in
						// full. Only its description changes, so its other fields are sent back as
						// they were read.
						UserServicesBroadWorksAnywhereLocation location = xsiManager.getUserServicesBroadWorksAnywhereLocation(
								xsiManager.getUserServicesBroadWorksAnywhere().getLocation(number));
						location.setDescription(description);
						// The unchanged number identifies which location the update replaces.
						xsiManager.updateUserServicesBroadWorksAnywhereLocation(number, location);
					}
				} catch (XsiException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (isFail) {
					// On failure the screen stays open with the entered values, so saving can be
					// retried.
					GUIUtils.createToast(AddLocationActivity.this, getString(R.string.connection_problem));
				} else {
					goBack();
				}
			}
		}).execute();
	}
}

/*
 * Each settings row starts its screen and finishes this one, through one shared helper. The logout
 * row asks for confirmation, and only the yes answer calls exitApplicationFromMenu.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.MyProfileDetailsActivity;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * The settings rows: my profile, the Xsi services, the codec order, support (sending the log) and
 * leaving the program.
 */
public class SettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.settings);
		// My profile lives outside the settings package and is imported. The other three targets
		// share this package.
		setStart(R.id.LinearLayout_my_profile, MyProfileDetailsActivity.class);
		setStart(R.id.LinearLayout_xsi_settings, XsiSettingsActivity.class);
		setStart(R.id.LinearLayout_codecs, CodecSettingsActivity.class);
		setStart(R.id.LinearLayout_support, SupportActivity.class);
		findViewById(R.id.LinearLayout_logout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The yes and no labels are passed last, after the callback.
				GUIUtils.areYouSurePopup(SettingsActivity.this, getString(R.string.exit),
						getString(R.string.are_you_sure_you_want_to_exit), new GUIUtils.ExecuteAreYouSure() {

							public void executeOnYes() {
								UcdcApplication.exitApplicationFromMenu();
							}

							// Answering no only closes the popup.
							public void executeOnNo() {
							}
						}, getString(R.string.yes), getString(R.string.no));
			}
		});
	}

	private void setStart(int viewId, final Class<?> activity) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, activity));
				// This screen is finished when the chosen screen starts.
				finish();
			}
		});
	}
}

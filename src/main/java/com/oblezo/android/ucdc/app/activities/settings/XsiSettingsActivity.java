/*
 * Shows the Xsi service menu. setStart ties each of its four rows to the activity that edits that
 * service.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;

/**
 * The Xsi service settings: do not disturb, call forwarding, remote office, BroadWorks Anywhere.
 */
public class XsiSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.xsi_settings);
		setStart(R.id.LinearLayout_dnd, DndActivity.class);
		setStart(R.id.LinearLayout_callForwarding, CallForwardingActivity.class);
		setStart(R.id.LinearLayout_remote, RemoteOfficeActivity.class);
		setStart(R.id.LinearLayout_broad, BroadWorksActivity.class);
	}

	/**
	 * Each click starts the target activity and finishes this menu, so the menu is not left under
	 * the target on the back stack.
	 */
	private void setStart(int viewId, final Class<?> activity) {
		findViewById(viewId).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(XsiSettingsActivity.this, activity));
				finish();
			}
		});
	}
}

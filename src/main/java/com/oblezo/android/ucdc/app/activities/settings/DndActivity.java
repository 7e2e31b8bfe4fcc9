/*
 * Shows and edits do not disturb. On open, a UcdcTask loads the service and sets both check boxes,
 * or goes back with an error if nothing was loaded. Any later click on either box calls update. It
 * sends both current flags together and marks the clicked box if the send fails.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.XsiManagerInterface;
import com.oblezo.android.ucdc.xsi.data.UserServicesDnd;
import com.oblezo.mvutil.Log;

/**
 * Do not disturb: the active and ring splash flags, each change sent to the Xsi server.
 */
public class DndActivity extends BaseActivity {
	private static final String TAG = "DndAct";

	private CheckBox activeCb;
	private CheckBox ringSplashCb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.dnd);
		activeCb = (CheckBox) findViewById(R.id.dnd_checkbox_active);
		ringSplashCb = (CheckBox) findViewById(R.id.dnd_checkbox_ringSplash);
		// One listener serves both boxes. The clicked view tells update which box changed.
		View.OnClickListener update = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				update((CheckBox) v);
			}
		};
		activeCb.setOnClickListener(update);
		ringSplashCb.setOnClickListener(update);

		new UcdcTask(this, new ExecuteFunction() {
			// Stays null when the fetch throws, because the exception is only logged.
			UserServicesDnd dnd;

			public void executeBackgroundFunction() {
				try {
					dnd = XsiManager.getInstance().getUserServicesDnd();
				} catch (XsiException e) {
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (dnd == null) {
					goBackError();
				} else {
					activeCb.setChecked(dnd.isActive());
					ringSplashCb.setChecked(dnd.isRingSplash());
				}
			}
		}).execute();
	}

	private void update(final CheckBox changed) {
		// Both flags are read and sent on every click, not just the one that changed.
		final boolean active = activeCb.isChecked();
		final boolean ringSplash = ringSplashCb.isChecked();
		new UcdcTask(this, new ExecuteFunction() {
			boolean isFail = false;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					// The two setters stage the values; updateUserServicesDnd then sends them, so
					// it must come last.
					xsiManager.setActiveDnd(active);
					xsiManager.setRingSplashDnd(ringSplash);
					xsiManager.updateUserServicesDnd();
				} catch (XsiException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (isFail) {
					// Only the clicked box is marked. The other flag is left as shown.
					errorCheckBox(changed);
				}
			}
		}).execute();
	}
}

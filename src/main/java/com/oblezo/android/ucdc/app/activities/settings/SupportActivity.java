/*
 * Builds the support screen and wires its two actions. Tapping the address row opens the popup
 * keyboard and passes it the id of the address text view. The send button hands the address text,
 * the description text and the support title string to DebugInstructions.readAndSendLog. The
 * address view starts out filled with the support_email string, so a send with no edits uses that
 * address.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.support.DebugInstructions;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Sends the device log by e-mail with the user's description of the problem.
 */
public class SupportActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.support);
		final TextView emailTv = (TextView) findViewById(R.id.support_textview_email);
		emailTv.setText(getString(R.string.support_email));
		findViewById(R.id.support_email).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The keyboard is given the id of support_textview_email, the same view that
				// emailTv reads when the user sends.
				PopupKeyboard.showPopupKeyboard(null, SupportActivity.this, R.id.support_textview_email, "",
						BasePopupKeyboard.Type.EMAIL, false, null);
			}
		});
		final EditText descriptionEt = (EditText) findViewById(R.id.support_description);
		findViewById(R.id.support_button_send_email).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both views are read at click time, so edits made after the screen opened are
				// used. A false result only shows a toast.
				if (!DebugInstructions.getInstance().readAndSendLog(emailTv.getText().toString(),
						descriptionEt.getText().toString(), getString(R.string.support_title))) {
					GUIUtils.createToast(SupportActivity.this, getString(R.string.support_failure_to_read_and_send_log));
				}
			}
		});
	}
}

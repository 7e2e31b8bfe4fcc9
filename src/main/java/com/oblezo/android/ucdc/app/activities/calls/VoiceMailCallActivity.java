/*
 * Starts a call to the configured voice mail number when the launching intent carries VOICE_MAIL
 * set to true, after removing itself from the history stack. Without that extra, the activity
 * starts with no layout and does nothing more.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.preferences.Prefs;

public class VoiceMailCallActivity extends BaseActivity {
	/**
	 * Boolean intent extra key; a missing extra counts as false.
	 */
	public static final String VOICE_MAIL = "VOICE_MAIL";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // call the voice mail number when requested
		Intent i = getIntent();
		if (i.getBooleanExtra(VoiceMailCallActivity.VOICE_MAIL, false)) {
	        removeFromHistoryStack();
	        String number = Prefs.getClrw().getVoiceMailPhoneNumber();
	        startCallToContact(number, number);
		}
	}

	@Override
	protected void initGui() {
	}
}

/*
 * Chooses how a requested call proceeds, based on extras on the launching intent. A close-app
 * notice finishes the activity once it is confirmed. A yes/no prompt chooses between makeGsmCall
 * and startCallToContact. With neither flag set, the number goes straight to startCallToContact.
 * onCreate calls removeFromHistoryStack and then runs initGui once.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.mvutil.ui.GUIUtils;

public class CallIntersaptionActivity extends BaseActivity {
	
	/**
	 * Keys for the intent extras read in initGui; any boolean extra that is missing counts as
	 * false.
	 */
	public static final String POP_UP = "POP_UP";
	public static final String UNREGISTER = "UNREGISTER";
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String CLOSE_APP = "CLOSE_APP";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		removeFromHistoryStack();
		initGui();
	}

	@Override
	protected void initGui() {
		Intent intent = getIntent();
		final boolean isPopUp = intent.getBooleanExtra(POP_UP, false);
		final boolean isUnregister = intent.getBooleanExtra(UNREGISTER, false);
		final String phoneNumber = intent.getStringExtra(PHONE_NUMBER);
		boolean isCloseApp =  intent.getBooleanExtra(CLOSE_APP, false);
		// CLOSE_APP is checked before POP_UP, so when both are true only the close-app dialog
		// appears and no number is dialled.
		if (isCloseApp) {
			GUIUtils.createAlertDialog(this, getString(R.string.app_name), getString(R.string.gsm_call_close_app),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			},null);
		}
		else if (isPopUp) {
			
			GUIUtils.areYouSurePopup(this, getString(R.string.call_intersaptino), getString(R.string.gsm_call), new GUIUtils.ExecuteAreYouSure() {

				public void executeOnYes() {
					makeGsmCall(phoneNumber);
				}

				public void executeOnNo() {
					// Answering No with UNREGISTER set just closes the screen; otherwise No still
					// places the call through startCallToContact, with the number passed as both
					// arguments.
					if (isUnregister){
						finish();
					}else{
						startCallToContact(phoneNumber, phoneNumber);
					}
				}
			}, getString(R.string.yes), getString(R.string.no));
		}
		else {
			startCallToContact(phoneNumber, phoneNumber);
		}
	}

}

/*
 * Base for screens that get a phone number from the native address book and hand it to the
 * subclass through nativeOnClick. getContactFromAddressBook opens the number selection screen for
 * a result; that result either names a contact, which opens a dialog listing its numbers, or
 * carries a number that is forwarded directly. The same dialog opens on creation when the starting
 * intent carries a contact name. The dialog uses the showDialog, onCreateDialog and
 * onPrepareDialog calls, and its rows are rebuilt each time it is shown.
 */
package com.oblezo.android.ucdc.app.activities.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.oblezo.android.infra.nativecontacts.NativeContact;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.calls.PhoneNumberSelectionActivity;

public abstract class BaseNativeActivity extends BaseActivity {

	protected String currentRemoteUIDName;
	protected static final int RESULT = 1;
	protected static final int DIALOG_SELECT_PHONE_NUMBER = 2;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// Opens the number picker straight away when the caller already named a contact.
		currentRemoteUIDName = getIntent().getStringExtra("currentRemoteUIDName");
		if(currentRemoteUIDName != null)
			showDialog(DIALOG_SELECT_PHONE_NUMBER);
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		
		switch (requestCode) {
		// Matches RESULT, the request code used by getContactFromAddressBook.
		case 1:
			if (intent != null) {
				currentRemoteUIDName = intent.getStringExtra("currentRemoteUIDName");
				// A contact name means the user still has to pick a number; otherwise the
				// phoneNumber extra goes straight to the subclass and is null if that extra is
				// missing.
				if(currentRemoteUIDName != null)
					showDialog(DIALOG_SELECT_PHONE_NUMBER);
				else {
					String number = intent.getStringExtra("phoneNumber");
					nativeOnClick(number);
				}
			}
			break;
		}
	}
	
	/**
	 * Any native screen may click on some number. The others, like Contacts have 
	 * to get a number from native address book.
	 */
	
	public void getContactFromAddressBook() {
		 
		Intent addressbook = new Intent(this, PhoneNumberSelectionActivity.class);
		startActivityForResult(addressbook, RESULT);	
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {

		super.onPrepareDialog(id, dialog);
		
		// Runs on every display, so the dialog title and rows follow the current contact name.
		switch (id) {

		case DIALOG_SELECT_PHONE_NUMBER:

			dialog.setTitle(currentRemoteUIDName);
			createSelectPhoneNrDialog(currentRemoteUIDName, dialog);
			break;
		}
	}
	
	private void createSelectPhoneNrDialog(String contactName, Dialog dialog) {

		final NativeContact contact = NativeContactAdapter.getInstance()
				.getContactByDisplayName(contactName);
		final Dialog dialogToCancel = dialog;

		final LinearLayout numbersLayout = (LinearLayout) dialog
				.findViewById(R.id.select_favorite_list_layout);
		// onCreateDialog and onPrepareDialog both build rows on first display; clearing first
		// stops them from doubling.
		numbersLayout.removeAllViews();
		String ns = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater vi = (LayoutInflater) getSystemService(ns);
		int i = 0;
		// Only non-empty numbers get a row; selecting one checks its radio button, forwards the
		// number and cancels the dialog.
		for (NativeContactAdapter.PhoneNumber number : contact.phones) {
			if (number != null && number.number != null
					&& !number.number.equals("")) {
				i++;
				final String n = number.number;
				LinearLayout numberLayout = (LinearLayout) vi.inflate(
						R.layout.select_number_row, null);
				TextView typeTV = (TextView) numberLayout
						.findViewById(R.id.select_number_type);
				typeTV.setText(number.type);
				TextView numberTV = (TextView) numberLayout
						.findViewById(R.id.select_number_tv);
				numberTV.setText(number.number);
				final RadioButton numberBTN = (RadioButton) numberLayout
						.findViewById(R.id.select_number_btn);
				numberBTN.setChecked(false);
				// Expand the click area to the whole row.
				View.OnClickListener listener = new View.OnClickListener() {
					public void onClick(View v) {
						numberBTN.setChecked(true);
						nativeOnClick(n);
						dialogToCancel.cancel();
					}
				};
				numberBTN.setOnClickListener(listener);
				numberLayout.setOnClickListener(listener);
				numbersLayout.addView(numberLayout);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {

		Dialog dialog = null;

		// Only DIALOG_SELECT_PHONE_NUMBER is built; any other id returns null.
		switch (id) {
		case DIALOG_SELECT_PHONE_NUMBER:
			dialog = new Dialog(this);
			dialog.setContentView(R.layout.select_phone_number);
			dialog.setTitle(currentRemoteUIDName);
			Button cancelBTN = (Button) dialog
					.findViewById(R.id.select_favorite_cancel_btn);
			final Dialog dialogToCancel = dialog;
			cancelBTN.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialogToCancel.cancel();
				}
			});
			createSelectPhoneNrDialog(currentRemoteUIDName, dialog);
			break;
		}
		return dialog;
	}
	
	// ### ABSTRACT METHODS #########
	
	/**
	 * Called with the phone number the user selected.
	 * @param number
	 */
	protected abstract void nativeOnClick(String number);
}

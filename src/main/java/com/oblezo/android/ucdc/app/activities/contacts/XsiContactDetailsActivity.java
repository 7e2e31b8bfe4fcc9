/*
 * Shows one enterprise directory entry, found by the user id read from prefs or the intent, and
 * offers to call it, chat with it, add it to the native contacts, or add or remove it as an XMPP
 * contact. initGui does all the work: it loads the entry, inflates the layout, fills the fields
 * and wires each click handler, calling goBackError when no entry matches. The roster entry found
 * at build time decides whether the status block is shown and whether the add/remove button adds
 * or unsubscribes. A roster change reruns initGui, so the screen stays in step with the roster.
 */
package com.oblezo.android.ucdc.app.activities.contacts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.activities.chat.ConversationActivity;
import com.oblezo.android.ucdc.app.data.EnterpriseDirectoryTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.data.EnterpriseDirectoryEntry;
import com.oblezo.mvutil.ui.GUIUtils;

/**
 * Shows the details of an XSI enterprise directory contact.
 * <p>The contact is passed as a user id String and looked up in the enterprise directory table;
 * the matching XMPP contact, if any, is taken from ContactRoster.
 */
public class XsiContactDetailsActivity extends BaseActivity {
	/**
	 * Reread by every initGui and used later by the chat button, the add task and the call dialog.
	 */
	private String userId;
	/**
	 * Written by the phone or mobile row click just before showCallDialog, whose item handler
	 * reads it back.
	 */
	private String phoneNumber;
	private final ContactRoster.ContactChangedListener contactChangedListener = new ContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged() {
			// Posting through handler runs initGui, which replaces the whole content view, on the
			// handler's thread instead of the thread that reports the roster change.
			handler.post(new Runnable() {
				@Override
				public void run() {
					initGui();
				}
			});
		}
	};
	/** Called when the activity is first created. */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
		// Registered after the first build; onDestroy removes it, so the roster stops calling
		// initGui on a finished activity.
		ContactRoster.getInstance().registerOnContactChangedListener(contactChangedListener);
    }

	@Override
	protected void initGui() {
		userId = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "xsiUserID",getClass());
		final EnterpriseDirectoryEntry xsiContact = EnterpriseDirectoryTable
				.getEntry(userId,Prefs.getSrw().getXsiUsername());
		//Check if the xsiContact is valid
		if(xsiContact == null){
			// The rest of the build is skipped, so no view is looked up when the entry is missing.
			goBackError();
		} else {
			// Captured once per build; null means the user is not in the roster, which switches
			// the button, status block and click behaviour to add mode.
			final Contact xmppContact = ContactRoster.getInstance().getContact(userId);
			setContentView(R.layout.xsi_contact_details);

			TextView userIdTv = (TextView) findViewById(R.id.xsi_userid_tv);
			userIdTv.setText(nullToEmptyString(xsiContact.getUserId()));

			TextView groupIdTv = (TextView) findViewById(R.id.xsi_groupid_tv);
			groupIdTv.setText(nullToEmptyString(xsiContact.getGroupId()));

			TextView phoneTv = (TextView)findViewById(R.id.xsi_phone_tv);
			// Number and extension are joined with " * "; for number "100" and a null extension
			// the text is "100 * ".
			phoneTv.setText(nullToEmptyString(xsiContact.getNumber())+" * "+nullToEmptyString(xsiContact.getExtension()));

			TextView mobileTv = (TextView)findViewById(R.id.xsi_mobile_tv);
			mobileTv.setText(nullToEmptyString(xsiContact.getMobile()));

			TextView departmentTv = (TextView)findViewById(R.id.xsi_department_tv);
			departmentTv.setText(xsiContact.getDepartment());

			TextView emailTv = (TextView)findViewById(R.id.xsi_email_tv);
			emailTv.setText(nullToEmptyString(xsiContact.getEmailAddress()));

			// Shown as "Last First". A null part is treated as empty text,
			// so name itself is never null.
			final String name = nullToEmptyString(xsiContact.getLastName())+" "+nullToEmptyString(xsiContact.getFirstName());
			TextView nameTv = (TextView)findViewById(R.id.xsi_contacts_details_textview_name);
			nameTv.setText(nullToEmptyString(name));

			//Handle the long text.
			GUIUtils.textLineLimit(userIdTv, 20);
			GUIUtils.textLineLimit(groupIdTv, 20);
			GUIUtils.textLineLimit(mobileTv, 20);
			GUIUtils.textLineLimit(departmentTv, 20);
			GUIUtils.textLineLimit(emailTv, 20);
			GUIUtils.textLineLimit(nameTv, 20);

			Button addNative = (Button) findViewById(R.id.xsi_add_native_btn);
			addNative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Passes the raw number and email, which may be null, unlike the displayed
					// text.
					addContactToNative(name, xsiContact.getNumber(), xsiContact.getEmailAddress());
				}
			});
			Button addRemoveContact = (Button)findViewById(R.id.xsi_add_contact_btn);
			addRemoveContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Uses the roster state from the last build, not a fresh lookup, to choose
					// between remove and add.
					if(xmppContact != null){
						if(!XMPPAdapter.isConnected()){
							GUIUtils.createToast(XsiContactDetailsActivity.this, getString(R.string.server_is_unreachable));
						} else {
							//Ask to confirm to unsubscribe.
							GUIUtils.areYouSurePopup(XsiContactDetailsActivity.this,
								getString(R.string.unsubscribe_contact_title),
								getString(R.string.are_you_sure_you_want_to_unsubscribe_this_user),
								new GUIUtils.ExecuteAreYouSure() {

								@Override
								public void executeOnYes() {
									//Unsubscribe and remove the contact on a background task.
									UcdcTask task = new UcdcTask(XsiContactDetailsActivity.this,new ExecuteFunction() {
										private boolean result;
										@Override
										public void executePost() {
											if(result){
												GUIUtils.createToast(XsiContactDetailsActivity.this,
														getString(R.string.contact_removed));
											} else {
												GUIUtils.createToast(XsiContactDetailsActivity.this,
														getString(R.string.connection_problem));
											}
										} //end post
										public void executeBackgroundFunction() {
												// Removal is attempted only after a successful
												// unsubscribe, so result ends false if either call
												// fails and executePost then shows
												// connection_problem.
												result = XMPPAdapter.unsubscribeContact(xmppContact.getJID());
												if(result){
													result = XMPPAdapter.removeUser(xmppContact.getJID());
												}
										}//end background
									});
									task.execute();
								}//end execute operation
									@Override
								public void executeOnNo() {
								}
								},
								getString(R.string.yes), getString(R.string.no));
						}
					} else {
						//Add the contact on a background task.
						UcdcTask task = new UcdcTask(XsiContactDetailsActivity.this,new ExecuteFunction() {
							boolean result;
							@Override
							public void executeBackgroundFunction() {
								// Connectivity is checked inside the task here, so a lost
								// connection gives connection_problem rather than the
								// server_is_unreachable toast of the remove path.
								if(!XMPPAdapter.isConnected()){
									result=false;
								} else {
									result = XMPPAdapter.addUser(userId,
									name);
								}
							} //end background
							@Override
							public void executePost() {
								if(!result){
									GUIUtils.createToast(XsiContactDetailsActivity.this,
											getString(R.string.connection_problem));
								} else {
									GUIUtils.createToast(XsiContactDetailsActivity.this,
											getString(R.string.contact_added));
								}
							} //end post
						});
						task.execute();
					}
				}
			});

			//Open a chat with this contact.
			Button textMessage = (Button)findViewById(R.id.xsi_text_message_btn);
			textMessage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(XsiContactDetailsActivity.this, ConversationActivity.class);
					Bundle bundle = new Bundle();
					// Looks up the roster at click time, so the extra key reflects the current
					// roster rather than xmppContact from the build.
					if(ContactRoster.getInstance().getContact(userId) == null){
						bundle.putString("notInListName", userId);
					} else {
						bundle.putString("singleChatName", userId);
					}
					intent.putExtras(bundle);
					startActivity(intent);
					// The details screen closes once the conversation is started.
					finish();

				}
			});

			LinearLayout phoneLayout = (LinearLayout)findViewById(R.id.xsi_phone_layout);
			phoneLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Stored in the field because the dialog's item handler reads phoneNumber, not
					// this local entry.
					phoneNumber = xsiContact.getNumber();
					showCallDialog();
				}
			});
			if(xsiContact.getNumber() == null || xsiContact.getNumber().equals("")){
				phoneLayout.setBackgroundResource(R.drawable.list_main);
				// Must follow setOnClickListener, which makes the view clickable again on Android;
				// with a null or empty number the row stays inert.
				phoneLayout.setClickable(false);
			}
			LinearLayout mobileLayout = (LinearLayout)findViewById(R.id.xsi_mobile_layout);
			mobileLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					phoneNumber = xsiContact.getMobile();
					showCallDialog();
				}
			});
			// Same rule as the phone row: a null or empty mobile disables the row after its
			// listener is set.
			if(xsiContact.getMobile() == null || xsiContact.getMobile().equals("")){
				mobileLayout.setBackgroundResource(R.drawable.list_main);
				mobileLayout.setClickable(false);
			}

			if(xmppContact != null){
				addRemoveContact.setBackgroundResource(R.drawable.unsubscribe_button);
				//Handle Status icon and text.
				TextView status = (TextView) findViewById(R.id.contacts_details_textview_status);
                // set text.
                status.setText(xmppContact.getStatusStr());
                ImageView image = (ImageView) findViewById(R.id.contacts_details_ImageView_picture);
                // set image.
                Bitmap bitmap = xmppContact.getImage();
                // The roster image is scaled to 50 by 50 before being set as the background.
                image.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));
                // set status icon.
                ImageView statusIcon = (ImageView) findViewById(R.id.contacts_details_Image_status);
                statusIcon.setBackgroundDrawable(xmppContact.getIconMode());
			} else {
				addRemoveContact.setBackgroundResource(R.drawable.add_to_contact_button);
				LinearLayout statusLayout = (LinearLayout) findViewById(R.id.xsi_status_layout);
				// Non-roster users have no presence data, so the whole status block is hidden.
				statusLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Keeps TextView text and the built name free of the literal "null" for missing fields.
	 */
	private String nullToEmptyString(String string) {
		return string == null?"":string;
	}

	private void showCallDialog(){
		// The order of this array fixes the item indices handled in the switch below.
		final CharSequence[] items = { getString(R.string.call_title),getString( R.string.click_to_call_title)};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        // Item 0 starts a call with userId and the stored number; item 1 starts
		        // click-to-call with the number only; any other index does nothing.
		        switch(item){
		        case 0:
		        	startCallToContact(userId,phoneNumber);
		        	break;
		        case 1:
					startClickToCall(phoneNumber);
		        	break;
		        }
		    }
		});
		AlertDialog alert = builder.create();
		alert.show();

	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Balances the registration in onCreate so the roster no longer holds this activity's
		// listener.
		ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangedListener);
	}
}

/*
 * Lets the user pick contacts, either as invitees for the selected conference or from the whole
 * roster, depending on the "invite" flag read in onCreate. Every change to the search text
 * rebuilds the adapter's rows, marking each contact by whether ContactRoster holds it among its
 * temporary selections. In invite mode the add button copies the temporary selections into the
 * selected conference and clears them, while the back key clears them without copying. Both paths
 * stop the photo loader and go back.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.ConferencesTable;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.gui.listadapter.ParticipantsAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.preferences.Prefs;

import java.util.List;

public class PeekParticipantsActivity extends BaseActivity {

	private ParticipantsAdapter pa;
	private EditText et;
	private boolean invite;
	private List<Contact> allContactsList;
	private final ContactRoster.ContactChangedListener contactsChangedCall = new ContactRoster.ContactChangedListener() {
		public void contactsChanged() {
			handler.post(new Runnable() {
				public void run() {
					// Re-setting the same text fires onTextChanged, which rebuilds the rows with
					// the changed contacts.
					et.setText(et.getText());
				}
			});
		}
	};

	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.participants);
		super.onCreate(savedInstanceState);
		// The flag comes from the intent or from preferences, as Prefs decides, and selects invite
		// mode.
		invite = Prefs.getBooleanValueFromPrefsOrIntent(getIntent(), "invite", this.getClass());
		ContactRoster.getInstance().registerOnContactChangedListener(contactsChangedCall);
		initGui();
	}

	@Override
	protected void initGui() {
		
		final ListView listView = (ListView) findViewById(R.id.participants_listview);
		pa = new ParticipantsAdapter(this, listView, R.layout.participants_row);
		final Button add = (Button) findViewById(R.id.participants_button_add);
		add.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Only invite mode changes the conference; without it the button just stops the
				// photo loader and goes back.
				if (invite) {
					handler.post(new Runnable() {
						public void run() {
							// Temporary selections are copied only when the selected conversation
							// is a conference, but they are cleared either way.
							if (ConversationTypeList.getInstance().isConference()) {
								((ConferenceConversation) ConversationTypeList.getInstance().getSelectedConversation())
										.addPaticipantsList(ContactRoster.getInstance().getAllTmpContacts());
							}
							ContactRoster.getInstance().removeAllTmps();
						}
					});
				}
				stopContactPhotoLoader();
				goBack();
			}
		});
		et = (EditText) findViewById(R.id.participants_edittext);
		et.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(final Editable s) {
			}

			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

				if (invite) {
					String conferenceName = null;
					ConversationType conference = ConversationTypeList.getInstance().getSelectedConversation();
					// When no conversation is selected the name stays null and is passed on as
					// null.
					if (conference != null) {
						conferenceName = ConversationTypeList.getInstance().getSelectedConversation().getId();
					}
					// Invite mode lists contacts from ConferencesTable for this conference,
					// filtered by the typed text and the local JID.
					allContactsList = ConferencesTable.getInviteContacts(conferenceName, et.getText().toString(),
							XMPPAdapter.getLocalJid());
				} else {
					// Outside invite mode the whole roster is listed in alphabetical order,
					// filtered by the typed text.
					allContactsList = ContactRoster.getInstance().getContacts(ContactRoster.SortOrder.SORTING_ABC, et.getText().toString(), true);
				}

				// Rows are cleared first, so each change replaces the list instead of adding to
				// it.
				pa.clearList();
				for (final Contact cProb : allContactsList) {
					// The third argument pre-marks contacts already held as temporary selections,
					// so ticks survive refiltering.
					pa.addListRow(cProb.getName(), cProb, ContactRoster.getInstance().isContactInTmp(cProb));
				}
			}
		});
		// Empty text fires the watcher once, filling the list with all matching contacts at start.
		et.setText("");
		
		final ImageButton deleteBtn = (ImageButton) findViewById(R.id.participants_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				et.setText("");
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ContactRoster.getInstance().unregisterOnContactChangedListener(contactsChangedCall);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			stopContactPhotoLoader();
			// Leaving with back in invite mode drops the temporary selections without adding them
			// to the conference.
			if (invite) {
				ContactRoster.getInstance().removeAllTmps();
			}
			goBack();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}

/*
 * Lists the participants of the currently selected conference, filtered by the text typed in the
 * search field, and lets the user kick one through a context menu. Each text change asks the
 * selected ConferenceConversation for matching participants and builds a new MucAdapter over the
 * result, and setting the field to "" in initGui performs the first fill. Contact changes and
 * group presence changes re-set the field to its own text to force the same refresh, while a kick
 * of the local user leaves the screen. Kicking runs on a UcdcTask and shows a toast when it fails.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.gui.listadapter.MucAdapter;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.engine.XMPPCallbackHandler;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class MucParticipantsActivity extends BaseActivity {

	private EditText editText;
	private final int MENU_DELETE = 1;
	/**
	 * The most recent filtered participant list; the context menu reads the chosen participant
	 * from it.
	 */
	private List<Contact> contactList;

	private final ContactRoster.ContactChangedListener contactChangeListener = new ContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {

					// Re-setting the current text fires onTextChanged, which re-queries and
					// redraws the participant list without changing what the user typed.
					editText.setText(editText.getText());
				}
			});
		}
	};

	private final XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks xmppGroupChatPresenceChangeddCallbacks = new XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks() {

		@Override
		public void xmppGroupChatPresenceStateChanged(final boolean isKicked) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// A kick of the local user closes this screen; any other presence change only
					// refreshes the list.
					if (isKicked) {
						goBack();
					} else {
						editText.setText(editText.getText());
					}
				}
			});
		}
	};

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ContactRoster.getInstance().registerOnContactChangedListener(contactChangeListener);
		XMPPCallbackHandler.registerXMPPGroupChatPresenceCallback(xmppGroupChatPresenceChangeddCallbacks);

		initGui();
	}

	@Override
	protected void initGui() {

		setContentView(R.layout.muc_participants);

		final ListView listView = (ListView) findViewById(R.id.participants_listview);

		editText = (EditText) findViewById(R.id.participants_edittext);
        editText.addTextChangedListener(new TextWatcher() {
	           public void afterTextChanged(Editable s) {}
	           public void beforeTextChanged(CharSequence s, int start, int count,int after) {}
	           public void onTextChanged(CharSequence s, int start,int before, int count) {
	              // The cast requires the selected conversation to be a conference; the typed text
	              // is the filter.
	              contactList = ((ConferenceConversation) ConversationTypeList.getInstance().getSelectedConversation()).getParticipantsList(editText.getText().toString());
	              final MucAdapter mua = new MucAdapter(MucParticipantsActivity.this, listView, contactList);
	              mua.notifyDataSetChanged();
	           }
	        });
		// Setting empty text fires the watcher once, so the full unfiltered list is shown at
		// start.
		editText.setText("");
		
		final ImageButton deleteBtn = (ImageButton) findViewById(R.id.participants_delete_btn);
		deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Clearing the field triggers the watcher, restoring the unfiltered list.
				editText.setText("");
			}
		});
	}

	@Override
	protected void onDestroy() {

		ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangeListener);
		XMPPCallbackHandler.unregisterXMPPGroupChatPresenceCallback(xmppGroupChatPresenceChangeddCallbacks);
		super.onDestroy();
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {

		boolean retVal = true;

		final int num = item.getItemId();
		switch (num) {
		case MENU_DELETE:

			final String roomName = ConversationTypeList.getInstance().getSelectedConversation().getName();
			// The participant is taken from the last filtered list at the index stored in
			// MucAdapter.position, so list and index must refer to the same rows.
			final String nickName = contactList.get(MucAdapter.position).getName();

			final UcdcTask task = new UcdcTask(this, new ExecuteFunction() {

				// Written by the background step and read afterwards in executePost; it starts
				// false.
				boolean result;

				@Override
				public void executePost() {
					// A toast appears when there was no connection or the kick call returned
					// false.
					if (!result) {
						GUIUtils.createToast(MucParticipantsActivity.this, getString(R.string.kick_error));
					}
				}

				@Override
				public void executeBackgroundFunction() {

					// Without a connection the kick is not tried and the result stays false.
					if (!XMPPAdapter.isConnected()) {
						result = false;
					} else {
						result = XMPPAdapter.kickUserFromGroupChat(roomName, nickName);
					}
				}
			});
			task.execute();
			retVal = true;
			break;

		default:
			retVal = false;
		}
		return retVal;
	}
}

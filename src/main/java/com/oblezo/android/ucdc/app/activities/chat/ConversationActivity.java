/*
 * Shows one chat screen for either a single contact or a conference room, picked from intent
 * extras, and keeps it in step with the shared singletons ConversationTypeList, MessageList and
 * ContactRoster. onCreate resolves or creates the conversation and adds it to ConversationTypeList
 * as the selected entry. Only if a selected conversation exists does it build the views and
 * register the listeners, whose callbacks post updateLists through handler; onDestroy unregisters
 * them all. Typing notices go out on background threads, with a 15-second Timer that sends
 * "stopped typing" after the last edit. Outgoing text goes through SendMessageTask, and the
 * options menu is rebuilt from the conversation kind, the connection and room ownership.
 */
package com.oblezo.android.ucdc.app.activities.chat;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.ConferenceOwnerTable;
import com.oblezo.android.ucdc.app.data.ContactsTable;
import com.oblezo.android.ucdc.app.data.ConversationsTable;
import com.oblezo.android.ucdc.app.data.conferences.Conference;
import com.oblezo.android.ucdc.app.data.conferences.ConferenceList;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.data.conversationType.ConferenceConversation;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationType;
import com.oblezo.android.ucdc.app.data.conversationType.ConversationTypeList;
import com.oblezo.android.ucdc.app.data.conversationType.SingleConversation;
import com.oblezo.android.ucdc.app.data.messages.Message;
import com.oblezo.android.ucdc.app.data.messages.MessageList;
import com.oblezo.android.ucdc.app.gui.PhonesDialog;
import com.oblezo.android.ucdc.app.gui.listadapter.ConversationTypeAdapter;
import com.oblezo.android.ucdc.app.gui.listadapter.MessageListAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.engine.XMPPCallbackHandler;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ConversationActivity extends PhonesDialog {
	
	private static final String TAG = "ConversationActivity";
	private TextView title;
	/**
	 * Static, so it outlives this activity; a later launch with none of the three extras re-adds
	 * this conversation instead of opening an empty screen.
	 */
	public static ConversationType tmpConversation = null;
	private ListView msgListView;
	private TextView error;

	private List<Message> messageList;
	private MessageListAdapter mla;
	private EditText messageEt;
	private Button send;
	
	private Gallery gallery;
	private ConversationTypeAdapter cta;
	
	private Timer timer;
	/**
	 * Idle time in milliseconds after the last edit before the stop-typing notice is sent.
	 */
	private final static int PERIOD = 15 * 1000;
	/**
	 * Set by the send button so the afterTextChanged call caused by clearing the input is not
	 * taken as new typing; that call consumes the flag and resets it.
	 */
	private boolean endTypingFlag = false;
	
	private String conversationId;

	/**
	 * Options-menu item ids; they must differ from MENU_CLEAR_ALL (Menu.FIRST + 7, i.e. 8), which
	 * shares the same switch.
	 */
	private static final int CALL = 3;
	private static final int CLICK_TO_CALL = 4;
	private static final int INVITE = 5;
	private static final int PARTICIPANTS = 6;
	private static final int CLOSE_CONVERSATIN = 7;

	/**
	 * Any message change re-renders through handler.post, so the lists and adapters are updated in
	 * one place, updateLists, and not on the notifying thread.
	 */
	private final MessageList.MessageListChangedListener messageListChangedListener = new MessageList.MessageListChangedListener() {
		
		@Override
		public void messageListChanged() {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					updateLists();
				}
			});
		}
	};
	
	/**
	 * A group-chat presence change, such as being removed from a room, can change the conversation
	 * list or its validity, so the whole screen is refreshed.
	 */
	private final XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks xmppGroupChatPresenceChangeddCallbacks = new XMPPCallbackHandler.XMPPGroupChatPresenceChangeddCallbacks() {
		
		@Override
		public void xmppGroupChatPresenceStateChanged(final boolean isKicked) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateLists();
				}
			});
		}
	};
	
	private final ContactRoster.ContactChangedListener contactChangedListener 	= new ContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged() {
			handler.post(new Runnable() {
		
				@Override
				public void run() {
					updateLists();
				}
			});
			
		}
	};
	
	/**
	 * Registered in onCreate before the GUI may exist, so the callback can run while error is
	 * still null.
	 */
	private final XMPPCallbackHandler.XMPPStateChangedCallback xmppStateChangedCallback = new XMPPCallbackHandler.XMPPStateChangedCallback() {
		
		@Override
		public void xmppStateChanged(boolean registered) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					// showOfflineMessage dereferences error, messageEt and send, which initGui
					// binds; without this check, a state change before initGui, or after goBack
					// skipped it, would throw.
					if(error != null){
						showOfflineMessage();
					}
				}
			});
			
		}
	};
	
	/**
	 * Cancelling drops the pending stop-typing task, and setting timer to null tells
	 * afterTextChanged that the next edit starts a new typing burst.
	 */
	private void closeTimer(){
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}
	
	/**
	 * Restarts the countdown, so each edit pushes the stop-typing notice another PERIOD into the
	 * future.
	 */
	private void startTimer(){
		closeTimer();
		if(timer == null){
			final Timer newTimer = new Timer();
			timer = newTimer;
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					// TimerTask runs on the Timer's own thread, so the work is posted back through
					// handler, where the timer field is otherwise read and written.
					handler.post(new Runnable() {

						@Override
						public void run() {
							// If the timer was closed or replaced after this task fired but before
							// the posted Runnable ran, timer no longer equals newTimer, and the
							// stale task sends nothing.
							if(timer == newTimer){
								sendStatusChatMessage(false);
								timer = null;
							}
						}
					});
				}
			}, PERIOD);
		}	
	}
	
	
	/**
	 * This method update all lists.
	 */
	private void updateLists(){
		Log.d(TAG,"message list changed");
		
		// refreshConversations(conversationId) may change the list, so messages are re-read from
		// the selected conversation, and the selected index is re-applied to the gallery after
		// cta.setList replaces its data.
		if(ConversationTypeList.getInstance().getSize()>0) {
			ConversationTypeList.getInstance().refreshConversations(conversationId);
			messageList = ConversationTypeList.getInstance().getSelectedConversation().getConversation();
			mla.setListItems(messageList);
			int index = ConversationTypeList.getInstance().getSelectedIndex();
			cta.setList(ConversationTypeList.getInstance().getConversations());
			gallery.setSelection(index);
			ConversationTypeList.getInstance().setSelectedConversation(index);

		}
		else {
			// With no conversations left, both adapters get empty data before the screen closes
			// below.
			messageList = new ArrayList<Message>();
			mla.setListItems(messageList);
			cta.setList(ConversationTypeList.getInstance().getConversations());
		}
	
		mla.notifyDataSetChanged();
		cta.notifyDataSetChanged();
	
		// Scrolls to the newest message; with an empty list this is setSelection(-1).
		msgListView.setSelection(msgListView.getCount() - 1);
		msgListView.invalidate();
		
		// Reached with zero conversations after, for example, leaving the last room; the screen
		// then closes instead of showing an empty chat.
		if(ConversationTypeList.getInstance().getSize() == 0){
			goBack();
		}else{
			showOfflineMessage();
		}
		
		TextView typingTV = (TextView) findViewById(R.id.typingTV);
		// The typing indicator is only for single chats and shows only when ContactsTable reports
		// the selected id typing toward the local JID and the conversation is valid.
		if(!ConversationTypeList.getInstance().isConference()){
			ConversationType conversation = ConversationTypeList.getInstance().getSelectedConversation();
			boolean isTyping = ContactsTable.isContactTyping(conversation.getId(), XMPPAdapter.getLocalJid());
			if(isTyping && conversation.isValid()){
	               typingTV.setVisibility(View.VISIBLE);
			}else{
				typingTV.setVisibility(View.GONE);
			}
		}else{
			typingTV.setVisibility(View.GONE);
		}
	}
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		XMPPCallbackHandler.registerXMPPStateChangedCallback(xmppStateChangedCallback);
		
		
		// Extras are tried in order: singleChatName, then conferenceName, then notInListName; with
		// none of them the static tmpConversation is reused.
		conversationId =  getIntent().getStringExtra("singleChatName");
		ConversationTypeList.getInstance().setActiveList(conversationId);
		if(conversationId != null){
			// Look for the remote contact in the roster.
			Contact remoteContact = ContactRoster.getInstance().getContact(conversationId);
			if (remoteContact == null){
				Log.d(TAG, "Remote contact is not found, jid = " + conversationId);
				// An unknown JID still gets a conversation, using the JID as both constructor
				// arguments of a placeholder Contact.
				remoteContact = new Contact(conversationId, conversationId);
			}
			
			tmpConversation = new SingleConversation(remoteContact);
			ConversationTypeList.getInstance().addConversation(tmpConversation, true);
		}
		else{
			conversationId = getIntent().getStringExtra("conferenceName");
			if(conversationId != null){
				Conference conference = ConferenceList.getInstance().getConference(conversationId);
				if (conference == null){
					Log.d(TAG, "Conference is not found, jid = " + conversationId);
					conference = new Conference(conversationId);
					// Registering the new Conference lets later ConferenceList lookups for this id
					// find the same object.
					ConferenceList.getInstance().addConference(conference);
				}
	
				final ConferenceConversation confConv = new ConferenceConversation(conference);
				tmpConversation = confConv;
				ConversationTypeList.getInstance().addConversation(confConv, true);
				// For a room that is not valid, the join runs on its own thread so the XMPP call
				// does not block onCreate; the presence callback later refreshes the screen.
				if (!confConv.isValid()) {
					Thread th = new Thread(new Runnable() {
						@Override
						public void run() {
							XMPPAdapter.joinRoom(XMPPAdapter.getJidFromRoomName(confConv.getId()));
						}
					});
					
					th.start();
				}
			}
			else {
				conversationId = getIntent().getStringExtra("notInListName");
				if (conversationId != null) {
					Contact remoteContact = new Contact(conversationId, conversationId);
					
					tmpConversation = new SingleConversation(remoteContact);
					ConversationTypeList.getInstance().addConversation(tmpConversation, true);
				}
				else {
					if(tmpConversation != null){
						ConversationTypeList.getInstance().addConversation(tmpConversation, false);
					}
				}
			}
		}
			
			
		// Without a selected conversation there is nothing to render, so the activity leaves
		// before initGui. The listeners are registered only on the other path.
		if(ConversationTypeList.getInstance().getSize() == 0 || ConversationTypeList.getInstance().getSelectedConversation() == null){
			goBack();
		}else{
			initGui();

			XMPPCallbackHandler.registerXMPPGroupChatPresenceCallback(xmppGroupChatPresenceChangeddCallbacks);
			MessageList.getInstance().registerMessageListChangedListener(messageListChangedListener);	
			ContactRoster.getInstance().registerOnContactChangedListener(contactChangedListener);
			// Opening the conversation counts as reading it; onPause does the same when leaving.
			ConversationTypeList.getInstance().getSelectedConversation().markMessagesRead();
		}
	}

	@Override
	protected void initGui() {

		setContentView(R.layout.conversation);
		
		gallery = (Gallery) findViewById(R.id.conversation_group_gallery);
		cta = new ConversationTypeAdapter(this, ConversationTypeList.getInstance().getConversations());
		gallery.setAdapter(cta);
		gallery.setSelection(ConversationTypeList.getInstance().getSelectedIndex());
		gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position,
					long arg3) {
				// Tapping a gallery item makes it the selected conversation, then refreshes the
				// lists, title and input state for it.
				ConversationTypeList.getInstance().setSelectedConversation(position);
				updateLists();
				title.setText(ConversationTypeList.getInstance().getSelectedConversation().getName());
				GUIUtils.textLimit(ConversationActivity.this.title, 15);
				showOfflineMessage();
				((ImageView)cta.currentView.findViewById(R.id.ImageView02)).setVisibility(View.INVISIBLE);
				((ImageView)view.findViewById(R.id.ImageView02)).setVisibility(View.VISIBLE);
				cta.currentView = view;
				TextView tv = (TextView)view.findViewById(R.id.TextView01);
				tv.setTextColor(Color.WHITE);
			}
		} );
		
		final LinearLayout galleryLayout = (LinearLayout) findViewById(R.id.conversation_group_gallery_layout);
		
		LinearLayout titleLayout = (LinearLayout) findViewById(R.id.conversation_layout_title);
		// Tapping the title bar shows or hides the conversation strip.
		titleLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(galleryLayout.getVisibility() == View.VISIBLE){
					galleryLayout.setVisibility(View.GONE);
				}
				else {
					galleryLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		title = (TextView) findViewById(R.id.conversation_title);
		title.setText(ConversationTypeList.getInstance().getSelectedConversation().getName());
		GUIUtils.textLimit(ConversationActivity.this.title, 15);
		
		msgListView = (ListView) findViewById(R.id.conversation_listview);
		messageList = ConversationTypeList.getInstance().getSelectedConversation().getConversation();
		mla = new MessageListAdapter(this, messageList);
		msgListView.setAdapter(mla);

		msgListView.setSelection(mla.getCount()-1);
	
		messageEt = (EditText) findViewById(R.id.conversation_message_et);
		messageEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence charsequence, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence charsequence, int start, int before,
					int count) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				// The first edit of a burst (timer null) sends typing=true, and every edit
				// restarts the timer; for edits at 0 s and 10 s, one typing notice is sent and
				// "stopped" follows at 25 s.
				if(!endTypingFlag){
					if(timer == null){
						sendStatusChatMessage(true);
					}
					startTimer();
				}else{
					endTypingFlag = false;
				}
			}
		});
		
		messageEt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				msgListView.setSelection(msgListView.getCount()-1);
				msgListView.invalidate();
			}
		});
		
		send = (Button) findViewById(R.id.conversation_send_btn);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Input is trimmed, so text of only spaces is never sent.
				String msg = messageEt.getText().toString().trim();
				if(!msg.equals("")) {
					// The flag is set and the timer closed before setText("") so that the clearing
					// edit neither sends a typing notice nor starts a timer.
					endTypingFlag = true;
					closeTimer();
					new SendMessageTask().execute(msg);
					messageEt.setText("");
					GUIUtils.closeKeyBoard(ConversationActivity.this, findViewById(R.id.conversation_title));
				}

			}
		});
		
		msgListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
			}
		});

		
		error = (TextView) findViewById(R.id.conversation_offline_textview);
		showOfflineMessage();
	}
	
	/**
	 * Runs on a new thread, keeping the network call off the calling thread. It reads the selected
	 * conversation when the thread runs, so it targets whichever single chat is selected at that
	 * moment, and does nothing for conferences.
	 */
	private void sendStatusChatMessage(final boolean isTyping){
		//to prevent networkOnMainThreadException we use thread.
		Thread th = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(!ConversationTypeList.getInstance().isConference()){
					String jid 				= ConversationTypeList.getInstance().getSelectedConversation().getId();
					XMPPAdapter.sendTypingMessage(jid, isTyping);
				}
			}
		});
		
		th.start();
		
	}

	/**
	 * Menu.FIRST is 1, so MENU_DELETE is 1 and MENU_CLEAR_ALL is 8.
	 */
	private final static int MENU_DELETE = Menu.FIRST;
	private final static int MENU_CLEAR_ALL = Menu.FIRST + 7;
	
	@SuppressWarnings("unchecked")
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		boolean result = false;

		ContextMenu.ContextMenuInfo menuInfo       = aItem.getMenuInfo();
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		switch (aItem.getItemId()) {
		
		case MENU_DELETE:{
			result = true;
			GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_delete_the_message), new GUIUtils.ExecuteAreYouSure() {
				
				@Override
				public void executeOnYes() {
					// info.position is applied to messageList as it stands when Yes is pressed.
					// deleteMessage returns the list that replaces the adapter's data.
					Message message = messageList.get(info.position);
					messageList = MessageList.getInstance().deleteMessage(message);
					mla.setListItems(messageList);
					mla.notifyDataSetChanged();
				}
				@Override
				public void executeOnNo() {
				}
			}, getString(R.string.yes), getString(R.string.no));
			break;
			} 
		case MENU_CLEAR_ALL:{
			result = true;
			GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_clear_all_messages), new GUIUtils.ExecuteAreYouSure() {
				
				@Override
				public void executeOnYes() {
					// deleteConversation returns the list to show afterwards, so the adapter is
					// pointed at it instead of the old one.
					messageList = ConversationTypeList.getInstance().getSelectedConversation().deleteConversation();
					mla.setListItems(messageList);
					mla.notifyDataSetChanged();
				}
				@Override
				public void executeOnNo() {
				}
			}, getString(R.string.yes), getString(R.string.no));
			break;
			}
		}

		return result;
	}
	
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		
		case CALL:
			contact = ((SingleConversation)ConversationTypeList.getInstance().getSelectedConversation()).getContact();
			isClickToCall = false;
			showPhoneDialog();
			break;
			
		case CLICK_TO_CALL:
			contact = ((SingleConversation)ConversationTypeList.getInstance().getSelectedConversation()).getContact();
			isClickToCall = true;
			showPhoneDialog();
			break;
	
		// In a conference, invite opens PeekParticipantsActivity with "invite" set. In a single
		// chat it clears ConferenceActivity settings, marks the contact as temporary in the roster
		// and opens ConferenceActivity in invite mode. Either way this screen finishes.
		case INVITE:
			if(ConversationTypeList.getInstance().isConference() == true) {
				startActivity(new Intent(ConversationActivity.this, PeekParticipantsActivity.class).putExtra("invite", true)); 
			}
			else {
				contact = ((SingleConversation)ConversationTypeList.getInstance().getSelectedConversation()).getContact();
				ConferenceActivity.resetSettings();
				ContactRoster.getInstance().setContactAsTmp(contact, true);
				ConferenceActivity.isInvite = true;
				Intent i = new Intent(this, ConferenceActivity.class);
				startActivity(i);
			}
			finish();
			break;
		
		case PARTICIPANTS:
			startActivity(new Intent(ConversationActivity.this, MucParticipantsActivity.class));
			finish();
			break;
			
		case CLOSE_CONVERSATIN:
			// Leaves the room by id, then refreshes; updateLists closes the screen if no
			// conversation remains.
			XMPPAdapter.removeMuc(ConversationTypeList.getInstance().getSelectedConversation().getId());
			updateLists();
			break;
			
		case MENU_CLEAR_ALL:
			GUIUtils.areYouSurePopup(this, getString(R.string.delete_title), getString(R.string.are_you_sure_you_want_to_clear_all_messages), new GUIUtils.ExecuteAreYouSure() {
				
				@Override
				public void executeOnYes() {
					messageList = ConversationTypeList.getInstance().getSelectedConversation().deleteConversation();
					mla.setListItems(messageList);
					mla.notifyDataSetChanged();
				}

				@Override
				public void executeOnNo() {
				}
			}, getString(R.string.yes), getString(R.string.no));
			// Returns directly, unlike the cases above, which fall through to the superclass.
			return true;
		}
		
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and rebuilt each time it is shown, so it reflects the current
		// selection, connection and ownership.
		menu.clear();
		if(ConversationTypeList.getInstance().isConference() == false) {
			menu.add(0, CALL, 0, R.string.call_title).setIcon(R.drawable.menu_call_all);
			
			if (Prefs.isXsiEnabled() == true){
					menu.add(0, CLICK_TO_CALL, 0,
							R.string.click_to_call_title).setIcon(
							R.drawable.menu_click_call);
			}
		}
		
		// Room items need a connection and a valid room. Inviting to a room is offered only when
		// ConferenceOwnerTable reports the local user as its owner.
		if(XMPPAdapter.isConnected()){
			if(ConversationTypeList.getInstance().isConference() == true){
				if(ConversationTypeList.getInstance().getSelectedConversation().isValid()){
					if(ConferenceOwnerTable.isOwner(ConversationTypeList.getInstance().getSelectedConversation().getId())){
						menu.add(0, INVITE, 0, R.string.invite_friend_title).setIcon(R.drawable.menu_add_invite);
					}

					menu.add(0, PARTICIPANTS, 0, R.string.participants_title).setIcon(R.drawable.menu_conference);
					menu.add(0, CLOSE_CONVERSATIN, 0, R.string.leave_room).setIcon(R.drawable.menu_clear_all);
				}
			}else{
				menu.add(0, INVITE, 0, R.string.invite_friend_title).setIcon(R.drawable.menu_add_invite);
			}
		}
		
		menu.add(0, MENU_CLEAR_ALL, 0, R.string.delete_messages).setIcon(R.drawable.menu_clear_all);

		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The size check avoids asking for a selected conversation when none exists.
		if(ConversationTypeList.getInstance().getSize()>0){
			ConversationTypeList.getInstance().getSelectedConversation().markMessagesRead();
		}
	}

	@Override
	protected void onDestroy() {	
		MessageList.getInstance().unregisterMessageListChangedListener(messageListChangedListener);
		ContactRoster.getInstance().unregisterOnContactChangedListener(contactChangedListener);
		XMPPCallbackHandler.unregisterXMPPStateChangedCallback(xmppStateChangedCallback);
		XMPPCallbackHandler.unregisterXMPPGroupChatPresenceCallback(xmppGroupChatPresenceChangeddCallbacks);
		
		super.onDestroy();
	}
	
	/**
	 * Three outcomes: disconnected shows "No connection" and hides the input; a connected
	 * conference that is not valid shows the out-of-room text and hides the input; otherwise the
	 * input is shown.
	 */
	private void showOfflineMessage(){
		if(XMPPAdapter.isConnected() == false){
			error.setText("No connection");
			error.setVisibility(View.VISIBLE);
			messageEt.setVisibility(View.GONE);
			send.setVisibility(View.GONE);
		}
		else {
			if(ConversationTypeList.getInstance().isConference() == true){
				error.setText(getString(R.string.out_of_the_room));
				if(!ConversationTypeList.getInstance().getSelectedConversation().isValid()){
					error.setVisibility(View.VISIBLE);
					messageEt.setVisibility(View.GONE);
					send.setVisibility(View.GONE);
				}
				else{
					error.setVisibility(View.GONE);
					messageEt.setVisibility(View.VISIBLE);
					send.setVisibility(View.VISIBLE);
				}
			}
			else{
				error.setVisibility(View.GONE);
				messageEt.setVisibility(View.VISIBLE);
				send.setVisibility(View.VISIBLE);
			}			
		}		
	}
	
	
	/**
	 * Sends on a background thread and reports on the UI thread. The message field carries the
	 * text from doInBackground to onPostExecute.
	 */
	class SendMessageTask extends AsyncTask<String, Void, Boolean>{
		String message;

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if(result){
				// After a successful send, the text is added to the conversation locally only for
				// conferences; for both kinds the conversation is recorded in ConversationsTable
				// with the current time as the local user's entry.
				if(ConversationTypeList.getInstance().isConference()){
					ConversationTypeList.getInstance().getSelectedConversation().
						addMessage(message, XMPPAdapter.getLocalJid(), "");
				}
				ConversationsTable.addConversation(
						ConversationTypeList.getInstance().getSelectedConversation().getId(),
						XMPPAdapter.getLocalJid(),
						System.currentTimeMillis(),
						ConversationTypeList.getInstance().isConference(), false);
			} else {
				// A failed send keeps nothing and only shows a long toast.
				Toast.makeText(ConversationActivity.this, AndroidAdapter.getContext().getString(R.string.send_message_error),Toast.LENGTH_LONG).show();
			}
			
		}

		@Override
		protected Boolean doInBackground(String... params) {
			message = params[0];
			// Uses the conversation selected when the background step runs, which may differ from
			// the one shown when Send was tapped.
			return ConversationTypeList.getInstance().getSelectedConversation().sendMessage(message);
		}
		
	}
	
}

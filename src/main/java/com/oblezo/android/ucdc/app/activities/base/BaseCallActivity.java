/*
 * Base for the in-call screens: it binds the call option buttons (mute, hold, speaker,
 * add/merge/split, keypad, transfer, more/less) to SIPAdapter and shows one list row per SIP
 * session with its call status. The shared static contacts list and the static mute/speaker/more
 * toggles carry state from one call screen instance to the next, and initParameters resets the
 * toggles. setDetails redraws everything; it runs on creation, on list taps, and from roster
 * changes, duration timer ticks and transfer events, each posted through handler. A proximity
 * listener clears allowButtonAction, which every button handler checks first. onDestroy undoes the
 * listener registrations made in onCreate.
 */
package com.oblezo.android.ucdc.app.activities.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.media.AudioEngine;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.calls.ConnectedCallActivity;
import com.oblezo.android.ucdc.app.activities.calls.DialerActivity;
import com.oblezo.android.ucdc.app.data.contacts.Contact;
import com.oblezo.android.ucdc.app.data.contacts.ContactRoster;
import com.oblezo.android.ucdc.app.gui.DurationTimer;
import com.oblezo.android.ucdc.app.gui.listadapter.CallListAdapter;
import com.oblezo.android.ucdc.app.sensors.ProximitySensor;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.android.ucdc.engine.SIPCallbacks;
import com.oblezo.android.ucdc.engine.SessionCallInfo;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.media.service.IAudioEngineService;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.RosterPacket;

public abstract class BaseCallActivity extends BaseActivity {

	private final static String TAG = "BaseCallActivity";

	/**
	 * Static so the toggle survives when one call screen is finished and another is started;
	 * initParameters clears it.
	 */
	protected static boolean isMute = false;
	protected static boolean isSpeaker = false;

	protected static boolean isMore = false;

	protected boolean isLocalReject = false;

	/**
	 * Filled by setContacts in session order and shown through callListAdapter; static, so every
	 * call screen instance shares it.
	 */
	public static List<Contact> contacts = new ArrayList<Contact>();
	protected ImageButton transfer;
	protected ImageButton mute;
	protected ImageButton addCall;
	protected ImageButton hold;

	protected LinearLayout optionsLayout;
	protected LinearLayout moreLayout;
	private CallListAdapter callListAdapter;

	private ProximitySensor proximitySensor;
	/**
	 * Active session id that mute was last reset for; setContacts compares it with the current
	 * active id.
	 */
	private String oldActiveId;

	/**
	 * Resets the static toggles so a new call does not start muted, on speaker or with the "more"
	 * panel open.
	 */
	public static void initParameters() {
		isSpeaker = false;
		isMute = false;
		isMore = false;
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		removeFromHistoryStack();
		optionsLayout = (LinearLayout) findViewById(R.id.call_options_layout);
		moreLayout = (LinearLayout) findViewById(R.id.call_more_layout);
		transfer = (ImageButton) findViewById(R.id.call_more_transfer);
		mute = (ImageButton) findViewById(R.id.call_option_mute);
		hold = (ImageButton) findViewById(R.id.call_option_hold);
		addCall = (ImageButton) findViewById(R.id.call_option_add_call);
		ListView listView = (ListView) findViewById(R.id.call_top_lv);
		// Must be created before setDetails below, because setContacts ends by handing the list to
		// this adapter.
		callListAdapter = new CallListAdapter(this, listView, contacts);
		ContactRoster.getInstance().registerOnContactChangedListener(contactsChangedCall);
		SIPCallbackHandler.registerTransferCallBack(transferCallBack);
		// Needs transfer and callListAdapter already set, since setContacts writes the transfer
		// icon; initCallOptionGui runs after it and reads the restored isSpeaker and isMore.
		setDetails();
		initCallOptionGui();
		
		DurationTimer.registerDurationTimerListener(durationTimerListener);
		// Only the connected screen lets a row tap switch the active call.
		if(this instanceof ConnectedCallActivity){
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					List<String> sessions = SIPAdapter.getSessions();
					// Ignored with a single session or during a transfer; the row position is used
					// directly as an index into the session list.
					if(sessions.size() != 1 && !SIPAdapter.isInTransferCallState()){
						String sessionId = sessions.get(position);
						SessionCallInfo sessionCallInfo = SIPAdapter.getSessionCallInfo(sessionId);
						// Conference members are not switched one by one.
						if(!sessionCallInfo.isInConference()){
							String activeId = SIPAdapter.getActiveSessionID();
							// Only when the tapped session is not already active are all other
							// sessions put on hold, which makes the tapped one active; the redraw
							// runs either way.
							if(activeId == null || !activeId.equals(sessionId)){
								Session session = SIPAdapter.getSession(sessionId);
								SIPAdapter.setAllSessionsOnHoldExcept(session);
							}
							setDetails();
						}
					}
				}
			});
		}
		// Its listener drives allowButtonAction, so taps while the sensor reports CLOSE are
		// dropped.
		proximitySensor = new ProximitySensor(this, true, new ProximityChange());
		proximitySensor.resume();
	}
	
	private void initCallOptionGui() {
		mute.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					try {
						// Sends the opposite of the current flag; the icon then shows the new
						// state (was muted, so show plain mute) and the flag flips only after the
						// call returns, so an exception leaves the flag unchanged.
						SIPAdapter.setMute(!isMute);
						if(isMute){
							mute.setBackgroundResource(R.drawable.option_mute);
						} else {
							mute.setBackgroundResource(R.drawable.option_mute_pressed);
						}
						isMute = !isMute;
					} catch (Exception e) {
						Log.e(TAG, "Oops ", e);
					}
				}
			}
		});
		addCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					// Fewer than two sessions opens the dialer in ADD_CALL mode and closes this
					// screen; at two sessions with conference support the button toggles merge and
					// split; otherwise the tap does nothing.
					if(!SIPAdapter.isReached2Sessions()){
						Intent intent = new Intent(BaseCallActivity.this, DialerActivity.class);
		                intent.putExtra("DIALER_OPTION", DialerActivity.DialerOption.ADD_CALL);
		                intent.putExtra("PHONE_NUMBER", "");
		                startActivity(intent);
		                finish();
					} else if(conferenceEnable()) { // Support conference call
						if(!SIPAdapter.isInConference()){
							SIPAdapter.mergeSessions();
							addCall.setBackgroundResource(R.drawable.option_split);
						} else {
							List<String> sessions = SIPAdapter.getSessions();
							// The split is told whether the local side holds the first session.
							SIPAdapter.splitSessions(SIPAdapter.isIMakeSessionOnHold(sessions.get(0)));
							addCall.setBackgroundResource(R.drawable.option_merge);
						}
					}
				}
			}
		});
		ImageButton keypad = (ImageButton) findViewById(R.id.call_option_keypad);
		keypad.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					Intent intent = new Intent(BaseCallActivity.this, DialerActivity.class);
		            intent.putExtra("DIALER_OPTION", DialerActivity.DialerOption.DTMF);
		            // The active session id goes in as PHONE_NUMBER so the dialer sends DTMF on
		            // that call.
		            intent.putExtra("PHONE_NUMBER", SIPAdapter.getActiveSessionID());
		            startActivity(intent);
		            finish();
				}				
			}
		});
		hold.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					List<String> sessions = SIPAdapter.getSessions();
					// Hold acts only on the first session, and only when there is one session or a
					// conference; with two separate calls switching is done by tapping list rows.
					if(sessions.size() == 1 || SIPAdapter.isInConference()){
						try {
							String activeId = sessions.get(0);
							boolean isHold = SIPAdapter.isIMakeSessionOnHold(activeId);
							SIPAdapter.setHold(!isHold, activeId, null);
							if(isHold){
								hold.setBackgroundResource(R.drawable.option_hold);
							} else {
								hold.setBackgroundResource(R.drawable.option_hold_selected);
							}
						} catch (Exception e) {
							Log.e(TAG, "Oops ", e);
						}
					} 
				}
			}
		});
		final ImageButton speaker = (ImageButton) findViewById(R.id.call_option_speaker);
		speaker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					try {
						IAudioEngineService audioEngine = AudioEngineConnection.getService();
						// When the audio engine service is not connected the tap is ignored and
						// isSpeaker stays as it was.
						if(audioEngine != null){
							SIPAdapter.useSpeaker(!isSpeaker, true);
							if(isSpeaker){
								speaker.setBackgroundResource(R.drawable.option_speaker);
							} else {
								speaker.setBackgroundResource(R.drawable.option_speaker_pressed);
							}
							isSpeaker = !isSpeaker;
						}
					} catch (Exception e) {
						Log.e(TAG, "Oops ", e);
					}
				}
			}
		});
		// isSpeaker is static, so a new instance shows the pressed icon if speaker mode is still
		// on.
		if(isSpeaker){
			speaker.setBackgroundResource(R.drawable.option_speaker_pressed);
		}
		ImageButton more = (ImageButton) findViewById(R.id.call_option_more);
		more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					// The more and less buttons run the same toggle, so either one swaps between
					// the option panel and the more panel.
					if(isMore){
						optionsLayout.setVisibility(View.VISIBLE);
						moreLayout.setVisibility(View.GONE);
					} else {
						optionsLayout.setVisibility(View.GONE);
						moreLayout.setVisibility(View.VISIBLE);
					}
					isMore = !isMore;
				}
			}
		});
		ImageButton less = (ImageButton) findViewById(R.id.call_option_less);
		less.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					if(isMore){
						optionsLayout.setVisibility(View.VISIBLE);
						moreLayout.setVisibility(View.GONE);
					} else {
						optionsLayout.setVisibility(View.GONE);
						moreLayout.setVisibility(View.VISIBLE);
					}
					isMore = !isMore;
				}
			}
		});
		// Restores the panel that was open on the previous instance from the static isMore.
		if(!isMore){
			optionsLayout.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.GONE);
		} else {
			optionsLayout.setVisibility(View.GONE);
			moreLayout.setVisibility(View.VISIBLE);
		}
		ImageButton info = (ImageButton) findViewById(R.id.call_more_info);
		info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
				}
			}
		});
		transfer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(allowButtonAction){
					List<String> sessions = SIPAdapter.getSessions();
					// One session: the dialer opens in TRANSFER mode for the active call.
					// Otherwise an attended transfer runs between the first two sessions with the
					// active one first, e.g. sessions [A, B] with B active gives
					// attendedTransfer(B, A).
					if(sessions.size() == 1){
						Intent intent = new Intent(BaseCallActivity.this, DialerActivity.class);
			            intent.putExtra("DIALER_OPTION", DialerActivity.DialerOption.TRANSFER);
			            intent.putExtra("PHONE_NUMBER", SIPAdapter.getActiveSessionID());
			            startActivity(intent);
			            finish();
					} else {
						List<String> sessionIds = SIPAdapter.getSessions();
						String session1Id = sessionIds.get(0);
						String session2Id = sessionIds.get(1);
						if(session1Id.equals(SIPAdapter.getActiveSessionID())){
							SIPAdapter.attendedTransfer(session1Id, session2Id);
						} else {
							SIPAdapter.attendedTransfer(session2Id, session1Id);
						}
					}
				}
			}
		});
		// Screens other than the connected one show mute and add-call with their disabled icons.
		if(!(this instanceof ConnectedCallActivity)){
			mute.setBackgroundResource(R.drawable.option_mute_disabled);
			addCall.setBackgroundResource(R.drawable.option_add_call_disabled);
		}
	}
	
	//Helper methods
	
	protected void setDetails() {
		setContacts();

		if (this instanceof ConnectedCallActivity) {
			setUI();
		}
	}
	
	/**
	 * Undoes each registration made in onCreate and stops the proximity sensor.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(proximitySensor != null){
			proximitySensor.shutdown();
		}
		DurationTimer.unregisterDurationTimerListener(durationTimerListener);
		SIPCallbackHandler.unregisterTransferCallBack(transferCallBack);
		ContactRoster.getInstance().unregisterOnContactChangedListener(contactsChangedCall);
	}
	
	/**
	 * Returns true and leaves the screen once no session remains: home if the previous screen was
	 * the dialer, otherwise back; returns false while any session exists.
	 */
	public static boolean terminatedCall(BaseActivity activity) {

		if (SIPAdapter.getSessions().isEmpty()) {

			if (BaseActivity.getLastActivity() instanceof DialerActivity) {
				activity.startActivity(new Intent(activity, HomeActivity.class));
				activity.finish();
			} else {
				activity.goBack();
			}
			return true;
		}

		return false;
	}
	
	/**
	 * Starts at -1 so the first setContacts call always counts as a change.
	 */
	private int numberOfSessions = -1;
	private void setContacts() {

		// Because the list is emptied here, the check below finds it empty and contacts are looked
		// up again on each call.
		contacts.clear();
		List<String> sessions = SIPAdapter.getSessions();
		int currentNumberOfSessions = sessions.size();
		boolean updateContacts = false;
		if(contacts.isEmpty() || numberOfSessions != currentNumberOfSessions){
			contacts.clear();
			numberOfSessions = currentNumberOfSessions;
			updateContacts = true;
		}
		String activeId = SIPAdapter.getActiveSessionID();
		int cnt = 0;
		for (String sessionId : sessions) {
			Contact contact;
			if(updateContacts){
				// Looks the party up by user id, falling back to the session id when none is
				// known.
				String jid = SIPAdapter.getUserId(sessionId);
				if(jid == null){
					jid = sessionId;
				}
				contact = getContact(jid);
			} else {
				// Reuse path: the contact at the same index is kept and its active flag cleared
				// before the status is set again.
				contact = contacts.get(cnt);
				contact.isActiveCall = false; // it should disable line of another contact
			}
			SessionCallInfo sessionCallInfo = SIPAdapter.getSessionCallInfo(sessionId);
			// A session without call info gets no status and is not added to the list.
			if(sessionCallInfo != null){
				// Status priority: conference, then transfer, then incoming ring, then the active
				// session, then outgoing ring, else on hold; conference and transfer also grey out
				// the transfer icon.
				if(sessionCallInfo.isInConference()){
					transfer.setBackgroundResource(R.drawable.option_transfer_disabled);
					contact.callStatus = R.string.conference_title;
				} else if(sessionCallInfo.getCallState() == SessionCallInfo.CallState.TRANSFER){
					transfer.setBackgroundResource(R.drawable.option_transfer_disabled);
					contact.callStatus = R.string.transfer_title;
				} else if(sessionCallInfo.getCallState() == SessionCallInfo.CallState.INCOMING_RING){
					contact.callStatus = R.string.incoming_title;
				} else if(activeId != null && activeId.equals(sessionId)){
					contact.isActiveCall = true;
					contact.callStatus = R.string.connected_title;
					// The duration timer follows whichever session is active.
					DurationTimer.setCurrentSession(activeId);
					// When the active session changes on the connected screen, mute is shown off
					// and the flag cleared.
					if(oldActiveId != activeId && this instanceof ConnectedCallActivity) {
						mute.setBackgroundResource(R.drawable.option_mute);
						isMute = false;
						oldActiveId = activeId;
					}
					// Transfer is disabled when the active call was not placed locally and another
					// session exists.
					if(!sessionCallInfo.isiMakeTheCall() && sessions.size() > 1){
						transfer.setBackgroundResource(R.drawable.option_transfer_disabled);
					} else {
						transfer.setBackgroundResource(R.drawable.option_transfer_button);
					}
				} else {
					if(sessionCallInfo.getCallState() == SessionCallInfo.CallState.OUTGOING_RING){
						contact.callStatus = R.string.calling_title;
					} else{
						contact.callStatus = R.string.on_hold;
					}
				}
				if(updateContacts){
					contacts.add(contact);
				}
			}
			cnt++;
		}
		callListAdapter.setListItems(contacts);
	}
	
	/**
	 * Hold shows disabled with several sessions outside a conference; otherwise it reflects
	 * whether the local side holds the active session. Add-call shows add below two sessions,
	 * merge or split at two with conference support, else disabled.
	 */
	private void setUI() {
		List<String> sessions = SIPAdapter.getSessions();
		String id = SIPAdapter.getActiveSessionID();
		boolean isHold = SIPAdapter.isIMakeSessionOnHold(id);
		if (sessions.size() > 1) { // supports conference call
			if(!SIPAdapter.isInConference()){
				hold.setBackgroundResource(R.drawable.option_hold_disabled);
			} else if (isHold) {
				hold.setBackgroundResource(R.drawable.option_hold_selected);
			} else {
				hold.setBackgroundResource(R.drawable.option_hold);
			}
		} else {
			if (isHold) {
				hold.setBackgroundResource(R.drawable.option_hold_selected);
			} else {
				hold.setBackgroundResource(R.drawable.option_hold);
			}
		}

		if (isMute) {
			mute.setBackgroundResource(R.drawable.option_mute_pressed);
		} else {
			mute.setBackgroundResource(R.drawable.option_mute);
		}
		
		if (!SIPAdapter.isReached2Sessions()) {
			addCall.setBackgroundResource(R.drawable.option_add_call);
		} else if(conferenceEnable()) { // Supports conference calling
			if(SIPAdapter.isInConference()){
				addCall.setBackgroundResource(R.drawable.option_split);
			} else {
				addCall.setBackgroundResource(R.drawable.option_merge);
			}
		} else {
			addCall.setBackgroundResource(R.drawable.option_add_call_disabled);
		}
	}
	
	/**
	 * Roster change callbacks are posted through handler so the redraw runs on that handler's
	 * thread.
	 */
	private final class ContactsChangedCallback implements ContactRoster.ContactChangedListener {
		public void contactsChanged(){
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					setDetails();
				}
			});
		}
	}
	
	private final ContactsChangedCallback contactsChangedCall = new ContactsChangedCallback();
	
	/**
	 * Tries the roster by id, then by phone number taken from the id's name part; otherwise builds
	 * a contact on the spot with the id as both name and selected number.
	 */
	private Contact getContact(String sessionId){
		Contact contact = ContactRoster.getInstance().getContact(sessionId);
		if(contact == null){
			contact = ContactRoster.getInstance().getContactByPhoneNumber(XMPPAdapter.getNameFromJid(sessionId));
			if (contact == null) {
				//create on the fly contact (new or unknown remote party)
				contact = new Contact(sessionId, sessionId, RosterPacket.ItemType.to, new ArrayList<>());
				contact.setSelectedPhoneNumber(sessionId);
			} 
		}
		return contact;
	}
	
	//Supports conference call
	private boolean conferenceEnable(){
		return UcdcApplication.veType == AudioEngine.VeType.AC;
	}
	
	
	/**
	 * True by default; ProximityChange writes it and every button handler checks it.
	 */
	public boolean allowButtonAction = true;
	
	class ProximityChange implements ProximitySensor.ProximityChangeListener {

		/**
		 * CLOSE disables the buttons; any other reading enables them again.
		 */
		public void onProximityChanged(ProximitySensor.SensorValue proximity, float value) {
		    boolean disableKeys = (proximity == ProximitySensor.SensorValue.CLOSE);
		    Log.d(TAG, "proximity=" + value + " buttons disabled = " + disableKeys);
			setEnableCallButtons(!disableKeys);
		}

		private void setEnableCallButtons(boolean isEnabled){
			allowButtonAction = isEnabled;
		}
	}

	/**
	 * Each tick stores the formatted time in the adapter and redraws the whole call detail.
	 */
	private DurationTimer.DurationTimerListener durationTimerListener = new DurationTimer.DurationTimerListener() {
		
		@Override
		public void onTime(final String timeStr) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(callListAdapter != null){
						callListAdapter.timeStr = timeStr;
						setDetails();
					}
				}
			});
		}
	};
	
	/**
	 * A failed transfer shows a toast; every transfer event then redraws the session rows.
	 */
	private SIPCallbackHandler.TransferCallBack transferCallBack = new SIPCallbackHandler.TransferCallBack() {
		@Override
		public void onTransferEvent(String Id, final SIPCallbacks.TransferState transferState) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if(transferState == SIPCallbacks.TransferState.FAIL){
						GUIUtils.createToast(BaseCallActivity.this, getString(R.string.transfer_failed));
					}
					setDetails();
				}
			});
		}
	};
}

/*
 * Runs a keypad that builds a number string, with behaviour set by a DialerOption read from the
 * intent or from preferences. SIMPLE and ADD_CALL place calls, TRANSFER blind-transfers an
 * existing session, and DTMF sends key codes into a live session. For DTMF and TRANSFER, the
 * PHONE_NUMBER value holds a session dialog id instead of a number. Every edit updates the field
 * number and then writes it into numberEt, so the two stay in step. In every mode except SIMPLE,
 * Back returns to ConnectedCallActivity, and the terminated-call callback leaves once no active
 * call remains.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseCallActivity;
import com.oblezo.android.ucdc.app.activities.base.BaseNativeActivity;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.SIPCallbackHandler;
import com.oblezo.android.ucdc.engine.SessionCallInfo;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.miniphone.MiniphoneUtils;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;

public class DialerActivity extends BaseNativeActivity {
	public static final String PHONE_NUMBER = "PHONE_NUMBER";
	public static final String DIALER_OPTION = "DIALER_OPTION";
	private static final String TAG = "DialerActivity";
	/**
	 * Each volume-key press moves the tone volume by ToneGenerator.MAX_VOLUME / VOLUME_STEPS,
	 * which is 100 / 10 = 10.
	 */
	private static final int VOLUME_STEPS = 10;
	private EditText numberEt;
	/**
	 * Never null after onCreate; the handlers call equals, length and substring on it without
	 * checking.
	 */
	private String number = "";
	private ImageButton button1, button2, button3, button4, button5, button6,
			button7, button8, button9, button0, buttonPound, buttonAsterisk;
	private DialerOption dialerOption;
	/**
	 * Set only in the DTMF and TRANSFER modes, where it takes the incoming PHONE_NUMBER value and
	 * the field is then cleared.
	 */
	private String sessionDialogId;

	public enum DialerOption {
		SIMPLE, DTMF, TRANSFER, ADD_CALL
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		number = Prefs.getStringValueFromPrefsOrIntent(getIntent(),
				DialerActivity.PHONE_NUMBER, getClass());

		// A missing value becomes an empty string, so the handlers cannot hit null.
		if (number == null) {
			number = "";
		}

		// valueOf accepts only the exact name of a constant; any other string throws
		// IllegalArgumentException.
		dialerOption = DialerOption.valueOf(Prefs
				.getSerializableValueFromPrefsOrIntent(getIntent(),
						DIALER_OPTION, getClass()));
		// SIMPLE has no case, so it keeps the incoming number for editing and stays in the history
		// stack.
		switch (dialerOption) {
		case DTMF:
			this.sessionDialogId = number;
			number = "";
			removeFromHistoryStack();
			break;
		case TRANSFER:
			this.sessionDialogId = number;
			number = "";
			removeFromHistoryStack();
			break;
		case ADD_CALL:
			removeFromHistoryStack();
			break;
		}
		SIPCallbackHandler.registerCallTerminatedCallback(callTerminatedCallback);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.dialer);
		numberEt = (EditText) findViewById(R.id.dialer_et);
		numberEt.setText(number);

		ImageButton call = (ImageButton) findViewById(R.id.dialer_call);
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the field is empty, the call button acts as redial. It fills in the number
				// last saved by setLastPhoneNumber without dialling, so a second tap places the
				// call.
				if (!number.equals("")) {
					Prefs.setLastPhoneNumber(number);
					if (dialerOption == DialerOption.TRANSFER) {
						// A transfer passes the session to the typed number and goes back to the
						// connected-call screen; SIMPLE and ADD_CALL both dial through makeCall.
						SIPAdapter.blindTransfer(sessionDialogId, number);
						Intent intent = new Intent(DialerActivity.this,
								ConnectedCallActivity.class);
						startActivity(intent);
						finish();
					} else {
						makeCall(number);
					}
				} else {
					String lastNumber = Prefs.getLastPhoneNumber();
					if (lastNumber != null) {
						numberEt.setText(lastNumber);
						number = lastNumber;
					}
				}
			}
		});

		ImageButton nativeBtn = (ImageButton) findViewById(R.id.dialer_nativeBtn);
		nativeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getContactFromAddressBook();

			}
		});

		ImageButton clickToCall = (ImageButton) findViewById(R.id.dialer_clickToCall);
		clickToCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!number.equals("")) {
					startClickToCall(number);
				}
			}
		});

		// Click-to-call stays hidden unless Prefs.isXsiEnabled is true; the mode checks below can
		// only hide more buttons, never show them.
		if (!Prefs.isXsiEnabled()) {
			clickToCall.setVisibility(View.GONE);
		}

		ImageButton buttonDelete = (ImageButton) findViewById(R.id.dialer_delete);
		buttonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (number.length() > 0) {
					number = number.substring(0, number.length() - 1);
					numberEt.setText(number);
				}
			}
		});
		buttonDelete.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				number = "";
				numberEt.setText(number);
				// Returning false lets the normal click fire as well, but it finds the number
				// empty and changes nothing.
				return false;
			}
		});

		// DTMF mode keeps only the digit keys, because each key press goes straight to the
		// session.
		if (dialerOption == DialerOption.DTMF) {
			nativeBtn.setVisibility(View.GONE);
			call.setVisibility(View.GONE);
			clickToCall.setVisibility(View.GONE);
			buttonDelete.setVisibility(View.GONE);
		}

		if (dialerOption == DialerOption.TRANSFER
				|| dialerOption == DialerOption.ADD_CALL) {
			clickToCall.setVisibility(View.GONE);
		}

		button1 = (ImageButton) findViewById(R.id.dialer_1);
		button1.setOnClickListener(dtmfListener);
		button2 = (ImageButton) findViewById(R.id.dialer_2);
		button2.setOnClickListener(dtmfListener);
		button3 = (ImageButton) findViewById(R.id.dialer_3);
		button3.setOnClickListener(dtmfListener);
		button4 = (ImageButton) findViewById(R.id.dialer_4);
		button4.setOnClickListener(dtmfListener);
		button5 = (ImageButton) findViewById(R.id.dialer_5);
		button5.setOnClickListener(dtmfListener);
		button6 = (ImageButton) findViewById(R.id.dialer_6);
		button6.setOnClickListener(dtmfListener);
		button7 = (ImageButton) findViewById(R.id.dialer_7);
		button7.setOnClickListener(dtmfListener);
		button8 = (ImageButton) findViewById(R.id.dialer_8);
		button8.setOnClickListener(dtmfListener);
		button9 = (ImageButton) findViewById(R.id.dialer_9);
		button9.setOnClickListener(dtmfListener);
		buttonAsterisk = (ImageButton) findViewById(R.id.dialer_asterisk);
		buttonAsterisk.setOnClickListener(dtmfListener);
		button0 = (ImageButton) findViewById(R.id.dialer_0);
		button0.setOnClickListener(dtmfListener);
		// A long press on 0 adds a plus sign without a tone; returning true stops the click from
		// also adding a 0.
		button0.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				number += "+";
				numberEt.setText(number);
				return true;
			}
		});

		switch (dialerOption) {
		case SIMPLE:
			// Only in SIMPLE mode does a long press on 1 dial voicemail, and returning true keeps
			// the digit 1 out of the field.
			button1.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					callVoiceMail();
					return true;
				}
			});
			break;
		case DTMF:
			break;
		default:
			break;
		}

		buttonPound = (ImageButton) findViewById(R.id.dialer_pound);
		buttonPound.setOnClickListener(dtmfListener);

		// Standard click sounds are turned off because each key plays its own tone through
		// GeneralUtils.playTone.
		button1.setSoundEffectsEnabled(false);
		button2.setSoundEffectsEnabled(false);
		button3.setSoundEffectsEnabled(false);
		button4.setSoundEffectsEnabled(false);
		button5.setSoundEffectsEnabled(false);
		button6.setSoundEffectsEnabled(false);
		button7.setSoundEffectsEnabled(false);
		button8.setSoundEffectsEnabled(false);
		button9.setSoundEffectsEnabled(false);
		button0.setSoundEffectsEnabled(false);
		buttonAsterisk.setSoundEffectsEnabled(false);
		buttonPound.setSoundEffectsEnabled(false);
	}

	/**
	 * The voicemail number comes from Prefs.getClrw() and is dialled without being shown in the
	 * field.
	 */
	private void callVoiceMail() {
		String voiceMailNumber = Prefs.getClrw()
				.getVoiceMailPhoneNumber();
		makeCall(voiceMailNumber);
	}

	private void makeCall(String phoneNumber) {
		startCallToContact(phoneNumber, phoneNumber);
	}

	View.OnClickListener dtmfListener = new View.OnClickListener() {
		// Code given to sendDtmf: 0 to 9 for the digits, 10 for star and 11 for pound. It is a
		// listener field, so a click on an unmatched view would resend the previous value.
		int intNumber;

		@Override
		public void onClick(View v) {
			GeneralUtils.setToneGenerator(DialerActivity.this, -1, 0);
			if (v == button1) {
				editTextAppend("1");
				GeneralUtils.playTone(1);
				Log.d(TAG, "click 4");
				intNumber = 1;
			} else if (v == button2) {
				editTextAppend("2");
				GeneralUtils.playTone(2);
				intNumber = 2;
			} else if (v == button3) {
				editTextAppend("3");
				GeneralUtils.playTone(3);
				intNumber = 3;
			} else if (v == button4) {
				editTextAppend("4");
				GeneralUtils.playTone(4);
				intNumber = 4;
			} else if (v == button5) {
				editTextAppend("5");
				GeneralUtils.playTone(5);
				intNumber = 5;
			} else if (v == button6) {
				editTextAppend("6");
				GeneralUtils.playTone(6);
				intNumber = 6;
			} else if (v == button7) {
				editTextAppend("7");
				GeneralUtils.playTone(7);
				intNumber = 7;
			} else if (v == button8) {
				editTextAppend("8");
				GeneralUtils.playTone(8);
				intNumber = 8;
			} else if (v == button9) {
				editTextAppend("9");
				GeneralUtils.playTone(9);
				intNumber = 9;
			} else if (v == buttonAsterisk) {
				editTextAppend("*");
				// Star and pound play ToneGenerator's DTMF S and P tones, while each digit passes
				// its own value to playTone.
				GeneralUtils.playTone(ToneGenerator.TONE_DTMF_S);
				intNumber = 10;
			} else if (v == button0) {
				editTextAppend("0");
				GeneralUtils.playTone(0);
				intNumber = 0;
			} else if (v == buttonPound) {
				editTextAppend("#");
				GeneralUtils.playTone(ToneGenerator.TONE_DTMF_P);
				intNumber = 11;
			}

			// Only DTMF mode forwards the key to the SIP session; every other mode just edits the
			// number.
			if (dialerOption == DialerOption.DTMF) {
				SIPAdapter.sendDtmf(sessionDialogId, intNumber);
			}
		}

		private void editTextAppend(String text) {
			number += text;
			numberEt.setText(number);
			// Moves the cursor to the end, since setText does not keep it after the appended
			// character.
			numberEt.setSelection(numberEt.getText().length());
		}
	};

	@Override
	protected void onDestroy() {
		SIPCallbackHandler.unregisterCallTerminatedCallback(callTerminatedCallback);
		super.onDestroy();
	}

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back from any mode except SIMPLE reopens ConnectedCallActivity. Volume keys are taken
		// over in every mode to set the tone volume rather than the default stream.
		if (keyCode == KeyEvent.KEYCODE_BACK && isFromConnectedCall()) {
			Intent intent = new Intent(this, ConnectedCallActivity.class);
			startActivity(intent);
			finish(); 
			handled = true;
		} else {
			switch (keyCode) {
				case KeyEvent.KEYCODE_VOLUME_UP :
					setDTMFVolume(KeyEvent.KEYCODE_VOLUME_UP);
					handled = true;
					break;
				case KeyEvent.KEYCODE_VOLUME_DOWN :
					setDTMFVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
					handled = true;
					break;
				default:
					handled = super.onKeyDown(keyCode, event);
					break;
			}
		}

		return handled;
		
	}

	@Override
	protected void nativeOnClick(String phoneNumber) {
		// An address-book pick that returns null or an empty string leaves the typed number
		// unchanged.
		if (phoneNumber != null && !phoneNumber.equals("")) {
			number = phoneNumber;
			numberEt.setText(number);
		}
	}

	public void setDTMFVolume(int keyCode) {
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		int currrentVolume = GeneralUtils.getToneGeneratorVolume();

		audioManager.setMode(AudioManager.MODE_NORMAL);

		// Example: at 50, volume up gives 50 + 10 = 60. At 95 it gives 105, which is clamped to
		// 100. At 5, volume down gives -5, which is clamped to ToneGenerator.MIN_VOLUME, 0.
		int newVolume = currrentVolume
				+ ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) ? ToneGenerator.MAX_VOLUME
						/ VOLUME_STEPS
						: -(ToneGenerator.MAX_VOLUME / VOLUME_STEPS));
		if (newVolume < ToneGenerator.MIN_VOLUME) {
			newVolume = ToneGenerator.MIN_VOLUME;
		} else if (newVolume > ToneGenerator.MAX_VOLUME) {
			newVolume = ToneGenerator.MAX_VOLUME;
		}
		int maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);

		// Maps the 0 to 100 tone scale onto the voice-call stream's range. With a stream maximum
		// of 5, a tone volume of 60 gives 5 / 100 × 60 = 3; the cast truncates, so 50 gives 2.5
		// and becomes 2.
		int newStreamVolume = (int) (((double) maxVolume / ToneGenerator.MAX_VOLUME) * newVolume);
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL,
				newStreamVolume, AudioManager.FLAG_SHOW_UI);
		Log.d(TAG, "DTMF change volume " + currrentVolume + " --> "
				+ newVolume);
		GeneralUtils.setToneGenerator(this, newVolume, 0);
	}

	/**
	 * True for every mode except SIMPLE; it drives both Back handling and the terminated-call
	 * exit.
	 */
	private boolean isFromConnectedCall() {
		return dialerOption == DialerOption.DTMF
				|| dialerOption == DialerOption.ADD_CALL
				|| dialerOption == DialerOption.TRANSFER ;
	}
	
	private final SIPCallbackHandler.CallTerminatedCallback callTerminatedCallback = new SIPCallbackHandler.CallTerminatedCallback() {
		@Override
		public void callTerminated(SessionCallInfo callInfo,
				final String sessionDialogId, int terminatedReason,
				int notAcceptedStatus, MiniphoneUtils.CallType callType, long callDurationMilliseconds) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					Log.i(TAG, "Connected call terminated");
					// The dialer leaves only when it was opened from a call and SIPAdapter reports
					// no active call. Ending one of several sessions therefore keeps it open.
					if (isFromConnectedCall() && ! SIPAdapter.isInActiveCall()) {
						BaseCallActivity.terminatedCall(DialerActivity.this);
					}
				}
			});
			
		}
	};	
}

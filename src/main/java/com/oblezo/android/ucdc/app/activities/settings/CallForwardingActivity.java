/*
 * Shows and edits four call forwarding kinds, each with an active check box and a forwarding
 * number. The always kind also has a ring splash flag, and the no-answer kind has a ring count.
 * One UcdcTask loads all four services on open, and any missing one sends the user back with an
 * error. After that, each check box click or keyboard OK calls update for one kind. update stages
 * that kind's values in XsiManager and sends them. On failure it marks the changed check box, or,
 * if a keyboard caused the update, the kind's number view.
 */
package com.oblezo.android.ucdc.app.activities.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.XsiManagerInterface;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingAlways;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingBusy;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingNoAnswer;
import com.oblezo.android.ucdc.xsi.data.UserServicesCallForwardingNotReachable;
import com.oblezo.mvutil.Log;

/**
 * Call forwarding always (with ring splash), when busy, when not answered (with the number of
 * rings) and when not reachable: each kind's active flag and number, sent to the Xsi server on
 * every change.
 */
public class CallForwardingActivity extends BaseActivity {
	private static final String TAG = "CallForwardingAct";

	/**
	 * Kind indexes pick entries in the three id arrays and the two view arrays, and select the
	 * case in update's switch, so all these must keep the same order.
	 */
	private static final int ALWAYS = 0;
	private static final int BUSY = 1;
	private static final int NO_ANSWER = 2;
	private static final int NOT_REACHABLE = 3;

	/**
	 * Check boxes, number rows and number text views, one per kind, in kind order.
	 */
	private static final int[] CHECK_BOXES = { R.id.CheckBox_callForwarding_always, R.id.CheckBox_callForwarding_onBusy,
			R.id.CheckBox_callForwarding_noAnswer, R.id.CheckBox_callForwarding_unavailable };
	private static final int[] NUMBER_LAYOUTS = { R.id.call_forwarding_layout_always_active,
			R.id.call_forwarding_layout_onBusy_acitve, R.id.call_forwarding_layout_onNoAnswer_active,
			R.id.call_forwarding_layout_onUnavailable_active };
	private static final int[] NUMBERS = { R.id.call_forwarding_textview_always, R.id.call_forwarding_textview_onBusy,
			R.id.call_forwarding_textview_onNoAnswer, R.id.call_forwarding_textview_onUnavailable };

	/**
	 * Four slots, one per kind, filled in initGui.
	 */
	private final CheckBox[] activeCbs = new CheckBox[4];
	private final TextView[] numberTvs = new TextView[4];
	private CheckBox ringSplashCb;
	private TextView ringsTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initGui();
	}

	@Override
	protected void initGui() {
		setContentView(R.layout.settings_location);
		for (int i = 0; i < 4; i++) {
			// The loop index is copied to a final so each listener keeps its own kind.
			final int kind = i;
			activeCbs[i] = (CheckBox) findViewById(CHECK_BOXES[i]);
			numberTvs[i] = (TextView) findViewById(NUMBERS[i]);
			activeCbs[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The clicked box is passed as changed, so a failed send can mark that box.
					update(kind, (CheckBox) v);
				}
			});
			setKeyboard(NUMBER_LAYOUTS[i], NUMBERS[i], kind);
		}
		ringSplashCb = (CheckBox) findViewById(R.id.CheckBox_callForwarding_ringSplash);
		ringSplashCb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Ring splash belongs to the always kind. Clicking it resends the always flag,
				// number and ring splash together.
				update(ALWAYS, ringSplashCb);
			}
		});
		ringsTv = (TextView) findViewById(R.id.call_forwarding_textview_numberOfRings);
		// The rings row uses the no-answer kind, so its OK sends the no-answer flag, number and
		// the new ring count.
		setKeyboard(R.id.call_forwarding_layout_numberOfRings, R.id.call_forwarding_textview_numberOfRings, NO_ANSWER);

		new UcdcTask(this, new ExecuteFunction() {
			UserServicesCallForwardingAlways always;
			UserServicesCallForwardingBusy busy;
			UserServicesCallForwardingNoAnswer noAnswer;
			UserServicesCallForwardingNotReachable notReachable;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					// The calls run one after another. If one throws, it and the later ones stay
					// null.
					always = xsiManager.getUserServicesCallForwardingAlways();
					busy = xsiManager.getUserServicesCallForwardingBusy();
					noAnswer = xsiManager.getUserServicesCallForwardingNoAnswer();
					notReachable = xsiManager.getUserServicesCallForwardingNotReachable();
				} catch (XsiException e) {
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				// One missing service sends the user back from the whole screen, not just that
				// section.
				if (always == null || busy == null || noAnswer == null || notReachable == null) {
					goBackError();
					return;
				}
				set(ALWAYS, always.isActive(), always.getForwardToPhoneNumber());
				// Ring splash and the ring count are filled next to their own kinds.
				ringSplashCb.setChecked(always.isRingSplash());
				set(BUSY, busy.isActive(), busy.getForwardToPhoneNumber());
				set(NO_ANSWER, noAnswer.isActive(), noAnswer.getForwardToPhoneNumber());
				ringsTv.setText(String.valueOf(noAnswer.getNumberOfRings()));
				set(NOT_REACHABLE, notReachable.isActive(), notReachable.getForwardToPhoneNumber());
			}
		}).execute();
	}

	/**
	 * Fills one kind's check box and number view by kind index.
	 */
	private void set(int kind, boolean active, String number) {
		activeCbs[kind].setChecked(active);
		numberTvs[kind].setText(number);
	}

	private void setKeyboard(int layout, final int tv, final int kind) {
		findViewById(layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupKeyboard.showPopupKeyboard(new BasePopupKeyboard.OnOkListener() {

					public void okClicked() {
						// A keyboard OK passes no check box, so a failure marks this kind's number
						// view instead.
						update(kind, null);
					}
				}, CallForwardingActivity.this, tv, getString(R.string.dial), BasePopupKeyboard.Type.PHONE, false, null);
			}
		});
	}

	/**
	 * Sends one kind's flag and number (and ring splash or rings); on failure a changed check box
	 * is set back.
	 */
	private void update(final int kind, final CheckBox changed) {
		// All values are read from the views before the task starts and captured as finals for the
		// background step.
		final boolean active = activeCbs[kind].isChecked();
		final String number = numberTvs[kind].getText().toString();
		final boolean ringSplash = ringSplashCb.isChecked();
		// The rings text is read for every kind but used only in the no-answer case.
		final String rings = ringsTv.getText().toString();
		new UcdcTask(this, new ExecuteFunction() {
			boolean isFail = false;

			public void executeBackgroundFunction() {
				try {
					XsiManagerInterface xsiManager = XsiManager.getInstance();
					switch (kind) {
					case ALWAYS:
						// Each case stages its values with setters, then one update call sends
						// them. The update must come last.
						xsiManager.setActiveCallForwardingAlways(active);
						xsiManager.setForwardToPhoneNumberAlways(number);
						xsiManager.setRingSplashCallForwardingAlways(ringSplash);
						xsiManager.updateUserServicesCallForwardingAlways();
						break;
					case BUSY:
						xsiManager.setActiveCallForwardingBusy(active);
						xsiManager.setForwardToPhoneNumberBusy(number);
						xsiManager.updateUserServicesCallForwardingBusy();
						break;
					case NO_ANSWER:
						xsiManager.setActiveCallForwardingNoAnswer(active);
						xsiManager.setForwardToPhoneNumberNoAnswer(number);
						// Empty or non-digit text makes parseInt throw, so nothing is sent; for
						// example, "3" sends 3 and "" fails. The flag and number are already
						// staged by then, but no update for this kind is sent.
						xsiManager.setNumberOfRingsCallForwardingNoAnswer(Integer.parseInt(rings));
						xsiManager.updateUserServicesCallForwardingNoAnswer();
						break;
					case NOT_REACHABLE:
						xsiManager.setActiveCallForwardingNotReachable(active);
						xsiManager.setForwardToPhoneNumberNotReachable(number);
						xsiManager.updateUserServicesCallForwardingNotReachable();
						break;
					}
				} catch (XsiException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				} catch (NumberFormatException e) {
					isFail = true;
					Log.e(TAG, "Oops", e);
				}
			}

			public void executePost() {
				if (isFail) {
					// One of the two arguments is null in each case. A box click marks the box. A
					// keyboard OK marks the kind's number view, which for the rings row is the
					// no-answer number, not the rings view.
					errorCheckBox(changed);
					errorTextView(changed == null ? numberTvs[kind] : null);
				}
			}
		}).execute();
	}
}

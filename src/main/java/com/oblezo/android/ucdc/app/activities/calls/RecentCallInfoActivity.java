/*
 * Shows the details of one entry from the recent calls list and offers a normal call or, when Xsi
 * is enabled, a click-to-call to its number. Both buttons take the number from the first entry of
 * RecentCallList's temporary list, which RecentsActivity fills with makeTmpList before opening
 * this screen. Pressing back clears this screen from the history stack and rebuilds the call list
 * for the stored phoneNumber.
 */
package com.oblezo.android.ucdc.app.activities.calls;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.base.BaseActivity;
import com.oblezo.android.ucdc.app.data.calls.LocalLogsEntry;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.gui.listadapter.RecentCallInfoAdapter;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;

import java.util.List;

public class RecentCallInfoActivity extends BaseActivity {

	private String phoneNumber;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recent_call_info);
		
		// phoneNumber is read from the intent or preferences under the "phoneNumber" key. It is
		// used only for the back-key rebuild, not for dialling.
		phoneNumber = Prefs.getStringValueFromPrefsOrIntent(getIntent(), "phoneNumber", getClass());
		
		initGui();
	}

	@Override
	protected void initGui() {
		RecentCallInfoAdapter rcia = new RecentCallInfoAdapter(this);
		ListView listView= (ListView) findViewById(R.id.ListView_recent_call_info);
		listView.setAdapter(rcia);
		
		Button clickToCall = (Button)findViewById(R.id.recente_call_button_clickToCall);
		clickToCall.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// This requires the temporary list to be non-empty; get(0) throws on an empty
				// list.
				List<LocalLogsEntry> tmpCalls = RecentCallList.getInstance().getTmpCalls();
				startClickToCall(tmpCalls.get(0).getPhoneNumber());
			}
		});
		// Click-to-call is hidden, not just disabled, when Xsi is off.
		if (!Prefs.isXsiEnabled()) {
			clickToCall.setVisibility(View.GONE);
		}
		
		Button callBtn = (Button)findViewById(R.id.recente_call_button_call);
		callBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String phoneNumber = RecentCallList.getInstance().getTmpCalls().get(0).getPhoneNumber();
				startCallToContact(phoneNumber, phoneNumber);
			}

		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed by returning true, so the default finish never runs. The two
		// history-stack removals and the setCalls rebuild replace it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UcdcTask.isInGoBack = true;
			removeFromHistoryStack();
			removeFromHistoryStackNoChecking();
			RecentCallList.getInstance().setCalls(this, phoneNumber); 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}

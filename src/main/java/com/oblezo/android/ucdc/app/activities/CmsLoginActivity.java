/*
 * Obtains account data by signing up with a unique code, then hands over to XsiLoginActivity.
 * onCreate signs up straight away in stand-alone mode, or when a saved SRW exists and the intent
 * is not a return from the next screen; otherwise initGUI wires a popup keyboard and a login
 * button that call signup. signup runs the request in a UcdcTask background function. executePost
 * then saves the result and moves on, or falls back to saved data while a counter lasts, or shows
 * an error with the form again. Back exits the whole application.
 */
package com.oblezo.android.ucdc.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.policies.BSConnectionPolicy;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.BSService;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.SRW;

public class CmsLoginActivity extends Activity {

	private static final String TAG = "CmsLogin";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		// Set by the returning screen; it forces the manual form instead of an automatic repeat
		// signup with the saved ID.
		boolean isReturnFromCms = getIntent().getBooleanExtra("returnFromXsiLogin", false);
		
		BSNotificationManager.getInstance().removeAllNotifications();

		DeviceUtils.banner(this, "CmsLoginActivity");
		BSService.initCms(this);
		
		setContentView(R.layout.cms_login);
		
		if (UcdcApplication.isStandAlone()) {
			// Stand-alone mode signs up with a null unique ID and never shows the form.
			signup(null);
		} else {
			SRW srw = Prefs.getSrw();
			if (srw != null && !isReturnFromCms) {
				String uniqueId = srw.getCmsUniqueID();
				signup(uniqueId);
			} else {
				initGUI();
			}
		}
	}
	
	/**
	 * Inits the GUI
	 */
	private void initGUI() {
		final TextView uniqueIdTv = (TextView) findViewById(R.id.unique_id_tv);
		
		String passwordFlagStr = getString(R.string.use_dummy_details);
		// When the flag is "1", the field is prefilled with the code held in resources.
		if ("1".equals(passwordFlagStr)){
			uniqueIdTv.setText(getString(R.string.cms_unique_id));
		}

		LinearLayout nameLayout = (LinearLayout) findViewById(R.id.unique_id_layout);
		nameLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {

					// The popup receives the id of unique_id_tv, whose text the login button reads
					// back as the unique ID.
					PopupKeyboard.showPopupKeyboard(null, CmsLoginActivity.this, R.id.unique_id_tv, getString(R.string.code),  BasePopupKeyboard.Type.NORMAL, false, null);
				}
			});
		
		Button loginBtn = (Button) findViewById(R.id.login_login_btn);
		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String uniqueId = uniqueIdTv.getText().toString();

				signup(uniqueId);
			}
		});
	}
	
	private void signup(final String uniqueId) {
		ConnectivityManager connManager = (ConnectivityManager)  AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Stand-alone mode skips the network check; otherwise, with no usable network, only a
		// toast is shown and no task runs.
		if (!UcdcApplication.isStandAlone() && ((connManager != null&&connManager.getActiveNetworkInfo() == null)|| !connManager.getActiveNetworkInfo().isConnected())) {
			//show message
			GUIUtils.createToast(CmsLoginActivity.this, getString(R.string.no_network));
		}
		else {
			// Evaluated on the calling thread before the task starts; when false, no request is
			// sent, srw stays null and executePost takes the failure path.
			final boolean isCP = BSConnectionPolicy.isConnectionValid();
			UcdcTask task = new UcdcTask(this, new ExecuteFunction() {
				
				// Carries the signup result from the background function to executePost.
				private SRW srw = null;
				
				@Override
				public void executeBackgroundFunction() {
					try {
						//execute signup
						if(isCP){
							srw = (SRW)CmsWrapper.signup(uniqueId);
						}
					} 
					catch (Exception e) {
						// A failed request is only logged, which leaves srw null for executePost.
						Log.e(TAG, "Error performing signup:",e);
					}
						 
				}
				
				@Override
				public void executePost() {
					boolean cmsNotResponding = false;

					Intent intent = new Intent(CmsLoginActivity.this, XsiLoginActivity.class);

					if (srw != null) {
						//save prefs
						if(UcdcApplication.isStandAlone()){
							Prefs.setSrw(srw);
						}
						else{
							Prefs.saveSrw(srw);
						}		
						// Reloads preferences after the stand-alone setSrw or the saveSrw call,
						// before XsiLoginActivity opens.
						Prefs.init();
						
						cmsNotResponding = false;
						intent.putExtra("cmsNotResponding", cmsNotResponding);
						//go to next activity
						startActivity(intent);
						finish();
					} 
					else {
						// When CmsManager reports a failure reason, its message is shown and the
						// form returns, with no fallback to saved data.
						if (CmsManager.getInstance().getLastErrorFromCMS().getFailureReason() != null) {
							//init gui of cms login
							initGUI();

							//show message
							GUIUtils.createToast(CmsLoginActivity.this, ErrorManager.getCmsErrorAsString(CmsLoginActivity.this));	
						}
						else {
							Prefs.init();
							int cmsCounter = Prefs.getCmsCounter();

							// Fallback example: with a saved SRW and cmsCounter at 3, the counter
							// drops to 2 and XsiLoginActivity opens with cmsNotResponding true; at
							// 0 the error toast is shown instead.
							if (cmsCounter>0&&Prefs.getSrw()!=null) {
								cmsCounter--;
								Prefs.setCmsCounter(cmsCounter);
								Log.d(TAG, "No connection with CMS");

								cmsNotResponding = true;
								intent.putExtra("cmsNotResponding", cmsNotResponding);
								//go to next activity
								startActivity(intent);
								finish();
							}
							else {
								//init gui of cms login
								initGUI();

								//show message
								GUIUtils.createToast(CmsLoginActivity.this, getString(R.string.cms_not_respond_error));
							}
						}	
					}
				}
			}, true);
			task.execute();
		}

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back leaves the whole application through exitApplication instead of only closing this
        // screen; returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	UcdcApplication.exitApplication();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}

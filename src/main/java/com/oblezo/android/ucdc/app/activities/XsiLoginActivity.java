package com.oblezo.android.ucdc.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.gui.BasePopupKeyboard;
import com.oblezo.android.ucdc.app.gui.PopupKeyboard;
import com.oblezo.android.ucdc.app.policies.BSConnectionPolicy;
import com.oblezo.android.ucdc.app.policies.OfflineMode;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.UserProfile;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.v5.CLRW;

import java.io.IOException;

/**
 * XSI Login is the Login screen for the XSI application
 * 
 */
public class XsiLoginActivity extends Activity {
	private static final String TAG = "XsiLogin";
	/**
	 * The Xsi user name. the user name will be sent to the Xsi Server for
	 * authentication.
	 */
	private String userName;
	/**
	 * The Xsi password. the password will be sent to the Xsi Server for
	 * authentication.
	 */
	private String password;
	/**
	 * The Xsi platform url.
	 */
	private String xsiUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BSNotificationManager.getInstance().removeAllNotifications();
		// A missing extra defaults to true, so a launch without it is treated as "CMS not
		// responding" and shows the XSI screen unless pico offline mode is on.
		boolean cmsNotResponding = getIntent().getBooleanExtra("cmsNotResponding", true);
		// when the CMS is not responding (and pico offline mode is off) the XSI login is always shown
		boolean xsiEnabled = ((cmsNotResponding && !UcdcApplication.usePicoOfflineMode()) ||
				Prefs.isXsiEnabled()) ? true : false;
			
		// No layout is set on this path; login() runs straight away with xsiEnable false, so it
		// never reads the login views.
		if (!xsiEnabled) {
			login(cmsNotResponding, false);
		}
		// otherwise show the XSI login screen.
		else {
			initGUI(cmsNotResponding);
		}

	}

	/**
	 * Init XsiLoginActivity
	 */
	private void initGUI(final boolean cmsNotResponding) {
		// get the login.xml layout and set it as the content view of this
		// XsiLoginActivity
		setContentView(R.layout.login);

		String useDummyDetails = getString(R.string.use_dummy_details);
		// get an instance of the password check box and initialize
		// it from the Prefs (regarding to what the user has saved in the
		// preferences)
		CheckBox passwordCb = (CheckBox)findViewById(R.id.password_cb);
		boolean isSavePassword = Prefs.isSavePasswordEnable();
		passwordCb.setChecked(isSavePassword);

		// get an instance of the password edit text and initialize
		// it regarding to what the user has saved in the preferences.
		// If details are defined as using dummy values, use the dummy password
		TextView passwordTv = (TextView)findViewById(R.id.login_password_tv);
		// The string resource "1" switches the password field to the dummy password from
		// resources.
		if ("1".equals(useDummyDetails)) {
			passwordTv.setText(getString(R.string.xsi_password));
		} else {
			if (isSavePassword) {
				passwordTv.setText(Prefs.getXsiPassword());
			}

		}
		LinearLayout passwordLayout = ((LinearLayout)findViewById(R.id.login_password_layout));
		passwordLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				PopupKeyboard.showPopupKeyboard(null, XsiLoginActivity.this, R.id.login_password_tv,
					getString(R.string.password), BasePopupKeyboard.Type.NORMAL, true, null);

			}
		});

		// get an instance of the xsi host edit text and initialize it from the
		// getting started preferences.
		LinearLayout xsiHostLayout = ((LinearLayout)findViewById(R.id.login_domain_layout));
		// When not standalone, the host row is hidden, and the password row becomes the last
		// visible row, so it takes the bottom background. The host field is still filled from
		// Prefs and read at login.
		if (!UcdcApplication.isStandAlone()) {
			xsiHostLayout.setVisibility(View.GONE);
			passwordLayout.setBackgroundResource(R.drawable.btn_list_bottom);
		} else {
			xsiHostLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PopupKeyboard.showPopupKeyboard(null, XsiLoginActivity.this, R.id.login_xsi_host_tv,
						getString(R.string.xsi_host), BasePopupKeyboard.Type.NORMAL, false, null);

				}
			});
		}

		TextView xsiHostTv = (TextView)findViewById(R.id.login_xsi_host_tv);
		String xsiHostUrl = Prefs.getSrw().getXsiUrl();
		xsiHostTv.setText(xsiHostUrl);

		TextView nameTv = (TextView)findViewById(R.id.login_name_tv);
		nameTv.setText(Prefs.getSrw().getXsiUsername());

		LinearLayout usernameLayout = ((LinearLayout)findViewById(R.id.login_name_layout));
		// Only standalone builds let the user edit the username. Otherwise the row has no click
		// listener.
		if (UcdcApplication.isStandAlone()) {
			usernameLayout.setBackgroundResource(R.drawable.btn_list_top);
			usernameLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					PopupKeyboard.showPopupKeyboard(null, XsiLoginActivity.this, R.id.login_name_tv,
						getString(R.string.user_name_title), BasePopupKeyboard.Type.NORMAL, false, null);

				}
			});
		} else {
			usernameLayout.setBackgroundResource(R.drawable.list_top);
		}

		Button loginBtn = (Button)findViewById(R.id.login_login_btn);
		loginBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				login(cmsNotResponding, true);
			}
		});
	}
	/**
	 * Do login process using cms and xsi
	 * @param cmsNotResponding whether the CMS is not responding
	 * @param xsiEnable whether the XSI login is performed
	 */
	private void login(final boolean cmsNotResponding, final boolean xsiEnable) {
		// checks connectivity
		ConnectivityManager connectivityManager = (ConnectivityManager)AndroidAdapter
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() returns null when there is no active network, so it is checked
		// before isConnected().
		if (connectivityManager.getActiveNetworkInfo() != null &&
				connectivityManager.getActiveNetworkInfo().isConnected()) {
			// Read on the UI thread before the task starts. When false, no login request is sent,
			// and the outcome is decided in executePost() from the stored offline settings.
			final boolean isConnectionValid = BSConnectionPolicy.isConnectionValid();
			if (xsiEnable) {
				// updates XsiManager to get the right protocol to handle with
				// the XSI server.
				XsiManager.getInstance().setVersion(Prefs.getSrw().getXsiVersion());
				// Get credential info
				TextView usernameTv = (TextView)findViewById(R.id.login_name_tv);
				// The fields are copied into members here on the UI thread because the background
				// task reads userName, password and xsiUrl.
				userName = usernameTv.getText().toString().trim();
				
				Prefs.getSrw().setXsiUsername(userName);

				TextView passwordTv = (TextView)findViewById(R.id.login_password_tv);
				password = passwordTv.getText().toString().trim();

				Prefs.setXsiPassword(password);

				CheckBox passwordCb = (CheckBox)findViewById(R.id.password_cb);
				Prefs.setSavePasswordEnable(passwordCb.isChecked());

				TextView xsiHostTv = (TextView)findViewById(R.id.login_xsi_host_tv);
				xsiUrl = xsiHostTv.getText().toString().trim();

				Prefs.getSrw().setXsiUrl(xsiUrl);
				// The setters above change the object from getSrw(). They are persisted here
				// before the login request, whatever its result.
				Prefs.saveSrw(Prefs.getSrw());
			}
			// creating and executing an UcdcTask to handle with the login
			// process.
			final UcdcTask task = new UcdcTask(this, new ExecuteFunction() {

				private UserProfile userProfile;

				private CLRW clrw;
				
				private boolean xsiDown;

				@Override
				public void executeBackgroundFunction() {
					try {
						if (isConnectionValid) {
							if (xsiEnable) {
								// execute a login request to the XSI
								userProfile = XsiManager.getInstance().startXsi(xsiUrl, userName, password);
								// The CMS login runs only after a successful XSI login, and only
								// when the CMS is known to respond.
								if (userProfile != null && !cmsNotResponding) {
									// execute a login request to the CMS
									BCombinedLoginResultWrapper combinedResult = CmsWrapper.combinedLogin();
									if (combinedResult != null) {
										clrw = new CLRW(combinedResult);
									}
								}
							} else {
								if (!cmsNotResponding) {
									// execute a login request to the CMS
									BCombinedLoginResultWrapper combinedResult = CmsWrapper.combinedLogin();
									if (combinedResult != null) {
										clrw = new CLRW(combinedResult);
									}
								}
							}
						} // end of if
					} catch (XsiException e) {
						Log.e(TAG, "Oops --->>> " + e.getHttpStatusCode(), e);
						ErrorManager.setTempMessageXsi(e.getHttpStatusCode());
						// Only an IOException cause marks the XSI as down, as opposed to a
						// rejection with an HTTP status. Only that case may use the XSI offline
						// allowance.
						if (e.getCause() instanceof IOException) {
							xsiDown = true;
						}
					} catch (Exception e) {// catching any exception that might
											// occur
						Log.e(TAG, "Error performing login:", e);
					}
				}

				@Override
				public void executePost() {
					boolean xsiOfflineModeAllowed = false;
					boolean cmsOfflineModeFlag = false;
					// check if CMS offline mode applies
					if (Prefs.getClrw() != null) {
						xsiOfflineModeAllowed = Prefs.getClrw().isXsiOfflineModeAllowed();
						cmsOfflineModeFlag = Prefs.getClrw().isCmsOfflineModeAllowed();
					}
					if (UcdcApplication.usePicoOfflineMode()) {
						cmsOfflineModeFlag = true;
					}
					if (userProfile == null && xsiEnable) {
						// Each offline start uses one credit. With a counter of 3, three offline
						// starts are allowed, then the toast. The counter is refilled only by
						// startApplication(true).
						if (xsiOfflineModeAllowed && xsiDown) {
							int xsiCounter = Prefs.getXsiCounter();
							if (xsiCounter > 0){
								xsiCounter--;
								Prefs.setXsiCounter(xsiCounter);
								startApplication(false);
							} else {
								GUIUtils.createToast(XsiLoginActivity.this,
									XsiLoginActivity.this.getString(R.string.xsi_not_respond_error));
							}
						} else {
							ErrorManager.printTempMessageXsi();
						}
					} else {
						if (clrw != null) {
							startApplication(true);
						} else {
							// The CMS answered with a failure reason, so offline mode is not
							// tried.
							if (CmsWrapper.getLastErrorFromCMS().getFailureReason() != null && !cmsNotResponding) {
								GUIUtils.createToast(XsiLoginActivity.this,
									ErrorManager.getCmsErrorAsString(XsiLoginActivity.this));
								returnToCmsLogin();
							} else {
								if (cmsOfflineModeFlag) {
									// If login request to CMS have failed, but offline mode applies
									// then start the application
									if (UcdcApplication.usePicoOfflineMode()) {
										// Pico offline mode lets the app start only while the
										// offline timeout is still positive.
										if (Prefs.getOfflineModeTimout() > 0) {
											startApplication(true);
										} else {
											Intent intent = new Intent(XsiLoginActivity.this, OfflineModeNotifiacationActivity.class);
											// NEW_TASK is added because this activity finishes
											// right after starting the notification screen.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											startActivity(intent);
											finish();
											Log.d(TAG, "offline mode timeout is over");
										}
									} else {
										startApplication(true);
									}
								} else {
									GUIUtils.createToast(XsiLoginActivity.this,
											XsiLoginActivity.this.getString(R.string.cms_not_respond_error));
									returnToCmsLogin();
								}
							}
						}
					}
				}

				// With a CLRW, the CMS counter is always refilled from its limit. The XSI counter
				// is refilled only when resetXsiCounterToLimit is true. The CLRW is stored so the
				// next login can read its offline flags.
				private void startApplication(boolean resetXsiCounterToLimit) {
					if (clrw != null) {
						if (resetXsiCounterToLimit) {
							int counter = clrw.getXsiOfflineModeLimit();
							Prefs.setXsiCounter(counter);
						}
						int counter = clrw.getCmsOfflineModeLimit();
						Prefs.setCmsCounter(counter);
						Prefs.setClrw(clrw);
						if (clrw.isUpdateAvailable()) {
							Log.d(TAG, "Update available");
							// For a critical update, declining exits the application. For a
							// non-critical one, declining continues into the app.
							if (clrw.isCriticalUpdate()) {
								Log.d(TAG, "Critical update");
								GUIUtils.areYouSurePopup(XsiLoginActivity.this,
									getString(R.string.critical_update_title),
									getString(R.string.critical_update),
									new GUIUtils.ExecuteAreYouSure() {
										@Override
										public void executeOnYes() {
											openMarket(clrw);
										}

										@Override
										public void executeOnNo() {
											UcdcApplication.exitApplication();
										}
									}, getString(R.string.yes), getString(R.string.no));
							} else {
								Log.d(TAG, "Not critical update");
								GUIUtils.areYouSurePopup(XsiLoginActivity.this,
									getString(R.string.update_available_title),
									getString(R.string.update_available),
									new GUIUtils.ExecuteAreYouSure() {
										@Override
										public void executeOnYes() {
											openMarket(clrw);
										}

										@Override
										public void executeOnNo() {
											initApplication(userProfile);

										}
									}, getString(R.string.yes), getString(R.string.no));

							}
						} else {
							Log.d(TAG, "Version is updated");
							initApplication(userProfile);
						}
					} else {
						// No CLRW: an offline start (the connection policy failed, or the XSI server
						// or the CMS did not answer) starts in offline mode with its timer.
						if (!isConnectionValid) {
							Log.d(TAG, "connection policy is failed");
						} else {
							Log.d(TAG, "connection policy is good, server not answering: offline start");
						}
						initApplicationWithFailedCP();
					}
				}

				private void openMarket(final CLRW wrapper) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(wrapper.getCmsUpdateLink())));
					finish();
				}

				private void returnToCmsLogin() {
					// Navigates only when the XSI screen is not shown. When it is shown, the user
					// stays here to retry.
					if (!xsiEnable) {
						startActivity(new Intent(XsiLoginActivity.this, CmsLoginActivity.class)
								.putExtra("returnFromXsiLogin", true));
						finish();
					}
				}
			} , true);
			task.execute();
		} else {
			GUIUtils.createToast(this, getString(R.string.no_network));
		}
	}

	/**
	 * Remove XSI login screen from back stack and init application
	 * 
	 */
	private void initApplication(UserProfile userProfile) {
		// A normal start clears any offline-mode timeout left from before.
		Prefs.resetOfflineModeTimout();
		UserInfo localUser = UserInfo.getLocalUser();
		localUser.setUserProfile(userProfile);
		UcdcApplication.startApplication();
		Intent intent = new Intent(XsiLoginActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Remove XSI login screen from back stack and init application after CP
	 * failed
	 */
	private void initApplicationWithFailedCP() {
		// The offline timer starts before the application, because the connection policy failed.
		OfflineMode.startTimer();
		UcdcApplication.startApplication();
		Intent intent = new Intent(XsiLoginActivity.this, HomeActivity.class);
		startActivity(intent);
		finish();
	}

	/*
	 * If back button is pressed close application.
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// Back exits the whole application instead of returning to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			UcdcApplication.exitApplication();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

}

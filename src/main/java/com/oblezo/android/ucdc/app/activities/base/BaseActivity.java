/*
 * Base class for the app's screens: it keeps one static history stack of live activities and
 * provides shared helpers for the status header, calls, SMS, click-to-call and in-call volume.
 * Each subclass instance pushes itself in onCreate, and back navigation pops entries and starts
 * fresh instances of the popped classes instead of resuming the old ones. Changes to the local
 * user arrive through a listener registered in onCreate and removed in onDestroy, and are posted
 * to the handler to redraw the header. Volume keys go through changeVolume, which turns
 * percentages into system-stream and audio-engine levels and stores the rounded percentages back
 * in Prefs.
 */
package com.oblezo.android.ucdc.app.activities.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract.Intents;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.photoloader.ContactPhotoLoader;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.activities.MyStatusActivity;
import com.oblezo.android.ucdc.app.activities.calls.OutGoingCallActivity;
import com.oblezo.android.ucdc.app.data.BSPresence;
import com.oblezo.android.ucdc.app.data.UserInfoTable;
import com.oblezo.android.ucdc.app.data.calls.RecentCallList;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.policies.BSCallPolicy;
import com.oblezo.android.ucdc.app.tasks.ExecuteFunction;
import com.oblezo.android.ucdc.app.tasks.UcdcTask;
import com.oblezo.android.ucdc.engine.SIPAdapter;
import com.oblezo.android.ucdc.engine.XMPPAdapter;
import com.oblezo.android.ucdc.media.AudioEngineConnection;
import com.oblezo.android.ucdc.media.service.IAudioEngineService;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.StringUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;

import java.util.Stack;

/**
 * Base Activity: keeps the shared history stack of activities and provides
 * common helpers for the status layout, calls, SMS and volume.
 */
public abstract class BaseActivity extends Activity {
    /**
     * Created in onCreate before the local-user listener is registered, because that listener
     * posts through it.
     */
    protected Handler            handler;
    /**
     * Per-instance flag that is true only between onCreate and onDestroy.
     */
    public boolean               isRunning     = false;
    /**
     * Set once this instance has popped its own stack entry, so goBack does not pop it a second
     * time.
     */
    protected boolean            isRemoveFromStack = false;
    private final static String  TAG           = "BaseActivity";
    /**
     * Static, so it reflects the last resume or pause of any screen, not of this instance.
     */
    public static boolean        isInFront     = false;
    public static final String   JID           = "jid";
    public static final String   SINGLE_CHAT_NAME = "singleChatName";
    public static final String   CONFERENCE_NAME  = "conferenceName";
    public static final String   CALL_ID          = "callId";
    public static final String   SESSION_ID = "session_id";
    public static final String   SEARCH_TYPE = "searchType";
    public static final String   NOT_IN_LIST_CHAT_NAME =  "notInListName";
    
    /**
     * Shared by every screen in the process; the top element is normally the most recently created
     * screen. It holds the activity instances themselves, not their classes.
     */
    protected static Stack<Activity>	historyStack  = new Stack<Activity>();
    
    private final int VOLUME_STEPS = 6;
    private final int VOLUME_MAX_PERCENTAGE = 100;
    
    public enum SearchType {
    	CHOOSE_CONVERSATION,//this search is used for choosing conversations 
    	SIMPLE_SEARCH,
    	PARTICIPANTS//this search is used for choosing participants
    }
    
    /**
     * Posts to the handler so updateLocalUser runs on the thread that created the handler in
     * onCreate, not on the thread that fires the change.
     */
    private final UserInfo.LocalUserChangedListener localUserChangedCallback = new UserInfo.LocalUserChangedListener() {
		
		@Override
		public void localUserChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					BaseActivity.this.updateLocalUser();
				}
			});
			
			
		}
	};
	
	/**
	 * Becomes true once initMyStatusLayout has run, so later local-user changes redraw the header
	 * only on screens that have one.
	 */
	private boolean hasStatusLayout = false;



    
    /**
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Creates the handler and registers the listener before touching the stack. A HomeActivity
        // clears the whole history, so it becomes the only entry. The top is compared with equals
        // so the same instance is never pushed twice in a row, while a new instance of the same
        // class is still pushed.
        super.onCreate(savedInstanceState);
        handler = new Handler();
        isRunning = true;
        isInFront = true;
        UserInfo.getLocalUser().registerLocalUserChangedListener(localUserChangedCallback);        
        if (this instanceof HomeActivity) {
            clearStack();
        }
        if (historyStack.size() > 0) {
        	if (!historyStack.elementAt(historyStack.size()-1).equals(this)){
        		historyStack.push(this);
        	}
		}
		else{
			historyStack.push(this);
		}
    }

    /**
     * Current number of entries in the shared history stack.
     */
    public static int stackSize() {
        return historyStack.size();
    }

    /**
     * Start the last Activity of the history stack and remove it from the
     * stack, without finishing the current Activity.
     */
    protected void goBackNotInHistory() {
        // Pops the top entry and starts a new instance of its class; the current screen stays
        // open.
        if (historyStack.size() > 0) {
            startActivity(historyStack.pop());
        }
    }

	/**
	 * Despite being a getter, it pops the top entry, so each call shortens the stack by one. With
	 * an empty stack it falls back to HomeActivity.
	 */
	public static Class<?> getLastActivityClass() {
		return (historyStack.size() > 0) ? historyStack.pop().getClass()
				: HomeActivity.class;
	}

	/**
	 * Only peeks; returns null on an empty stack.
	 */
	public static Activity getLastActivity() {
		return (historyStack.size() > 0) ? historyStack.lastElement() : null;
	}

	/**
	 * Pops the top entry and finishes that actual instance, not a new one.
	 */
	public static void finishLastActivity() {
		if (historyStack.size() > 0)
			historyStack.pop().finish();
	}

    /**
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Unregisters the same listener object that onCreate registered.
        super.onDestroy();
        UserInfo.getLocalUser().unregisterLocalUserChangedListener(localUserChangedCallback);
        isRunning = false;
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
        isInFront = false;
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        isInFront = true;
    }

    /**
     * Set the proper action when pressing the back and volume buttons
     * 
     * @see android.app.Activity#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always stops the photo loader and sets UcdcTask.isInGoBack before navigating. With
        // one entry left, that entry is popped and used as the context for starting HomeActivity.
        // This screen is not finished in that branch, unlike in goBack.
        boolean ret;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            stopContactPhotoLoader();
            UcdcTask.isInGoBack = true;
            if (historyStack.size() == 1) {
                Activity activityToStart = historyStack.pop();
                Intent intent = new Intent(activityToStart, HomeActivity.class);
                startActivity(intent);
            } else
                goBack();
            ret = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Each key press moves both stored volume percentages by 16 points. For example, a
            // stored stream volume of 50 becomes 66 on volume up and 34 on volume down.
            // Out-of-range results are clamped inside the conversion helpers.
            int step = 16;
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                step = -step;
            }
            try {
                int streamVolume = Prefs.getInCallStreamVolume() + step;
                int audioEngineVolume = Prefs.getInCallAudioEngineVolume() + step;
                // Passes true so the system volume panel is shown.
                changeVolume(streamVolume,audioEngineVolume,true);
            } catch (Throwable t) {
                Log.e(TAG, "Cannot change volume", t);
            }
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Start a new instance of the given Activity's class
     */
    private void startActivity(Activity activityToStart) {
        // Builds an intent for the class of the given instance, so a new instance is created; that
        // instance pushes itself again in its own onCreate.
        Class<Activity> tempClass = (Class<Activity>) activityToStart.getClass();
        Intent intent = new Intent(this, tempClass);
        startActivity(intent);
    }

    @SuppressWarnings("deprecation")
	private void setShowType(UserInfo localUser) {
        // With a null show type the icon is left untouched. CHAT shares the available icon. Any
        // other value logs and ends up setting a null background, which removes the icon.
        BSPresence.ShowType showType = localUser.getShowType();
        if (showType != null) {
            ImageView statusIcon = (ImageView) findViewById(R.id.my_profile_cell_status_icon);
            Drawable statusImg = null;
            switch (showType) {
                case AVAILABLE:
                    statusImg = getResources().getDrawable(R.drawable.status_available);
                    break;
                case CHAT:
                    statusImg = getResources().getDrawable(R.drawable.status_available);
                    break;
                case AWAY:
                    statusImg = getResources().getDrawable(R.drawable.status_away);
                    break;
                case BRB:
                    statusImg = getResources().getDrawable(R.drawable.status_brb);
                    break;
                case DND:
                    statusImg = getResources().getDrawable(R.drawable.status_dnd);
                    break;
                case INVISIBLE:
                    statusImg = getResources().getDrawable(R.drawable.status_invisible);
                    break;
                case OFFLINE:
                    statusImg = getResources().getDrawable(R.drawable.status_offline);
                    break;
                default:
                    Log.e(TAG, "should not show unavailable or nothing here!");
            }
            statusIcon.setBackgroundDrawable(statusImg);
        }
    }

    protected void startMyStatusActivity() {
        Intent intent = new Intent(this, MyStatusActivity.class);
        startActivity(intent);
    }

    /**
     * Start call to a contact.
     * 
     * @param jid
     *            - passed to the outgoing call screen when the number was not
     *            changed by the call policy
     * @param phoneNumber
     *            - the number to call
     */
    public void startCallToContact(String jid, String phoneNumber) {
        // With SIP disabled the native dialer is used directly, without the call policy or the
        // null check below.
        if (Prefs.isSipEnabled() == false) {
        	 Intent it = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+phoneNumber));
        	 startActivity(it); 
        } else if (SIPAdapter.canBeCalled() == false) {
            GUIUtils.createToast(this, getString(R.string.call_not_allowed));
        } else if (phoneNumber == null) {
            Log.d(TAG, "no phone number");
            GUIUtils.createToast(this, getString(R.string.call_not_allowed));
        } else {
            boolean res;
            // Addresses containing "@" are passed through unchanged.
            // RecentCallList.clickToCallFakeMissed is cleared before the policy check so this
            // direct call is not treated like click-to-call.
            String cleanPhone = removeUnwantedCharactersFromPhone(phoneNumber);
            RecentCallList.clickToCallFakeMissed = false;
            RecentCallList.clickToCallFakeMissed = false;
            // The policy may rewrite the number; newPhoneNumber is what is actually dialled. TRUE
            // dials over VoIP or GSM, FALSE only shows a toast, and ASK offers a GSM call.
            BSCallPolicy.CallProperties callProperties = BSCallPolicy.isCallValid(cleanPhone);
            final String newPhoneNumber = callProperties.phoneNumber;
            switch (callProperties.result) {
                case TRUE:
                    if (callProperties.isVoip) {
                        Log.d(TAG, "Start call to contact " + jid);
                        res = SIPAdapter.call(newPhoneNumber, null);
                        if (!res) {
                            String message = getString(R.string.call_not_allowed);
                            GUIUtils.createToast(this, message);
                            Log.d(TAG, "Cannot place the call");
                        } else {
                            // When the policy changed the number, the outgoing screen gets the new
                            // number instead of the jid, since the jid would no longer match what
                            // is dialled.
                            String callTarget = (!newPhoneNumber.equals(cleanPhone)) ? newPhoneNumber : jid;
                            Intent intent = new Intent(this, OutGoingCallActivity.class);
                            intent.putExtra(JID, callTarget);
                            startActivity(intent);
                            // Finishes this screen only after SIPAdapter.call has accepted the
                            // call.
                            finish();
                        }
                    } else {
                        makeGsmCall(newPhoneNumber);
                    }
                    break;
                case FALSE:
                    GUIUtils.createToast(BaseActivity.this, getString(R.string.call_policy_failed));                    
                    break;
                case ASK:
                    GUIUtils.areYouSurePopup(BaseActivity.this, getString(R.string.call_policy_failed), getString(R.string.do_gsm_call),
                            new GUIUtils.ExecuteAreYouSure() {

                                @Override
                                public void executeOnYes() {
                                    // Runs only on the yes button; the no button does nothing.
                                    makeGsmCall(newPhoneNumber);
                                }

                                @Override
                                public void executeOnNo() {
                                }
                            }, getString(R.string.yes), getString(R.string.no));
                    break;
            }
        }
    }

    public void makeGsmCall(String newPhoneNumber) {
        // Sets the next-call-to-GSM preference before handing the number to the system dialer.
        // Then it finishes this screen.
        Prefs.setSPNextCallToGsm(true);
        Intent it = new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+newPhoneNumber));
        startActivity(it);
        finish();
    }

    /**
     * Send an SMS through web services or a SIP message, depending on the
     * configured transport type
     * 
     * @param phoneNumber
     *            the phone
     * @return true if the SMS was sent
     */
    public boolean sendSms(String phoneNumber, String message) {
    	// Transport types other than WEBSERVICES and SIP send nothing and return false.
    	boolean res = false;
    	// check if message should be sent by sip or services
    	DistributionEnums.FeatureTransportTypes sendSmsType = Prefs.getClrw().getSmsType();
		if (sendSmsType == DistributionEnums.FeatureTransportTypes.WEBSERVICES) {
			res = Prefs.getClrw().sendSms(phoneNumber, message);
		} else if (sendSmsType == DistributionEnums.FeatureTransportTypes.SIP) {

			// The message is sent as its bytes in the platform default charset with a text/plain
			// content type.
			boolean smsState = SIPAdapter.sendMessage(phoneNumber,
					message.getBytes(), "text/plain");

			if (smsState) {
				Log.d(TAG, "Sent an SMS OK: with SIP Message");
				res = true;
			} else {
				Log.e(TAG, "Could not send the SMS!: with SIP Message");
				res = false;
			}

		}

		return res;
	}

    public void addContactToNative(String name, String phoneNumber, String email) {
        // ACTION_INSERT_OR_EDIT lets the system contacts app add the name, phone and email to a
        // new or existing contact.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/contact");
        intent.putExtra(Intents.Insert.NAME, name);
        intent.putExtra(Intents.Insert.PHONE, phoneNumber);
        intent.putExtra(Intents.Insert.EMAIL, email);
        startActivity(intent);
    }

    /**
     * Start the click to call task
     * 
     */
    public void startClickToCall(String number) {
    	// click to call requires XSI
        if (Prefs.isXsiEnabled()) {   
	    	// When XSI is disabled the method does nothing, with no message shown.
	    	if (number == null) {
	            Log.d(TAG, "no phone number");
	            GUIUtils.createToast(this, getString(R.string.call_not_allowed));
	        } else {
	        	// After the number is cleaned, "+" becomes "%2B", its percent-encoded form, so it
	        	// survives being sent as a URL parameter.
	        	final String clickToCallNumber = removeUnwantedCharactersFromPhone(number).replace("+", "%2B");	        
	            // Set before the task runs, unlike the direct call path, which clears it.
	            RecentCallList.clickToCallFakeMissed = true;
	            // The background step only records failure in isFail; executePost reads it to pick
	            // the toast.
	            ExecuteFunction func = new ExecuteFunction() {
	                boolean isFail = false;
	
			        @Override
			        public void executeBackgroundFunction() {
			        	String dnisAddr = null;
			            try {
			                // dnisAddr is always null here.
			                XsiManager.getInstance().clickToDial(clickToCallNumber, dnisAddr);
			            } catch (Throwable e) {
			                isFail = true;
			                Log.e(TAG, "Oops ", e);
			            }
			        }
			
			        @Override
			        public void executePost() {
			            if (isFail){
			                GUIUtils.createToast(BaseActivity.this, getString(R.string.connection_problem));
			            }else{
			                GUIUtils.createToast(BaseActivity.this, getString(R.string.click_to_call_successful));
			            }
			            Log.d(TAG, "In executePost");
			        }
			    };
			    
			    // UcdcTask runs executeBackgroundFunction and then executePost.
			    UcdcTask task = new UcdcTask(this, func);
			    task.execute();
	        }
        }

    }

    /**
     * Any input without "@" goes through StringUtils.splitAndUnitByChar with "-"; a null phone
     * throws here, so callers check for null first.
     */
    private String removeUnwantedCharactersFromPhone(String phone) {
         if (phone.contains("@") == false) {
         return (StringUtils.splitAndUnitByChar(phone, "-"));
         } else {
         return phone;
         }
    }

    /**
     * Find IDs from header layout objects and add listeners to items
     */
    protected void initMyStatusLayout() {        	
    	// Refreshes the network row first, then fills the rest of the header. The layout must
    	// contain all the my_profile_cell views used here.
    	setNetworkState();
    	
        UserInfo localUser = UserInfo.getLocalUser();
        TextView nameTv = (TextView) findViewById(R.id.my_profile_cell_name_tv);
        ImageView avatarIv = (ImageView)findViewById(R.id.my_profile_cell_avatar);
        // Avatar, presence icon and status text appear only with XMPP; otherwise the avatar and
        // the XMPP section are hidden.
        if (Prefs.isXmppEnabled()){
            Bitmap bitmap = localUser.getAvatar();
            avatarIv.setBackgroundDrawable(GUIUtils.resizeBitmap(bitmap, 50, 50));
            setShowType(localUser);
            TextView statusTv = (TextView) findViewById(R.id.my_profile_status_tv);
            statusTv.setText(localUser.getStatusText());
            GUIUtils.textLimit(statusTv, 17);
        }else{
                    avatarIv.setVisibility(View.GONE);
                    LinearLayout layout = (LinearLayout) findViewById(R.id.my_profile_cell_xmpp_layout);
                    layout.setVisibility(View.GONE);
        }
        
        // Without XSI the name comes from XMPP (first name from UserInfoTable, else the raw jid)
        // or SIP (display name, else SIP user name). With neither, the name view is hidden. With
        // XSI the full name, number and extension come from the user profile, and a null profile
        // leaves empty strings.
        if (!Prefs.isXsiEnabled()){ 
                    (( LinearLayout) findViewById(R.id.my_profile_cell_xsi_layout)).setVisibility(View.GONE);
                    String userName = null;
                    if (Prefs.isXmppEnabled()) {
                        userName = XMPPAdapter.getLocalJid();
                        String exchangedName = UserInfoTable.getFirstName(userName); 
                        if (exchangedName != null){
                            nameTv.setText(exchangedName);
                        }else {
                            nameTv.setText(userName);
                        }
                    }else if (Prefs.isSipEnabled()){
                        userName = Prefs.getClrw().getSipDisplayName();
                        if ((userName != null) && (!userName.equals(""))) {
                            nameTv.setText(userName);
                        } else {  
                            String sipName = Prefs.getClrw().getSipUserName(); 
                            nameTv.setText(sipName);
                        }
                    }else{
                        nameTv.setVisibility(View.GONE);
                    }
        }else{
        nameTv.setText(localUser.getFullName());
        TextView ExtTv = (TextView) findViewById(R.id.my_profile_cell_ext_tv);
        TextView phoneTv = (TextView) findViewById(R.id.my_profile_cell_phone_tv);   
        String phoneNumber = "";
        String ext = "";
        if(localUser.getUserProfile() != null) {
            phoneNumber = localUser.getUserProfile().getNumber();
            ext = localUser.getUserProfile().getExtension();
        }
        phoneTv.setText(phoneNumber);
        ExtTv.setText(ext);
        }
        GUIUtils.textLimit(nameTv, 12);   
        // From here on, local-user changes call this method again through updateLocalUser.
        hasStatusLayout = true;   
        if (Prefs.isXmppEnabled()) {
            // Tapping the header opens MyStatusActivity and closes this screen; this is wired only
            // when XMPP is enabled.
            LinearLayout myStatusLayout = (LinearLayout) findViewById(R.id.my_profile_cell_main_layout);
            myStatusLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startMyStatusActivity();
                    finish();
                }
            });

        }
    }
     
    public void setNetworkState() {
		// Uses the connectivity service on every call, so it can be called again to refresh after
		// a network change.
		TextView connection = (TextView) findViewById(R.id.my_profile_cell_network_tv);
		
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		String networkText = "";
		ImageView connectionImage =( ImageView) findViewById(R.id.my_profile_cell_network_iv);
		
		// Wi-Fi is checked before mobile, so it wins when it is connected. For mobile, isAvailable
		// reports that connectivity is possible, not that the network is connected.
		if(wifi != null && wifi.isConnected()) {
			networkText = NetworkUtils.getWifiSsid(this);
			connectionImage.setVisibility(View.VISIBLE);
			connectionImage.setImageResource(R.drawable.wifi_icon);
			
		} else if(mobile != null && mobile.isAvailable()) {
			networkText = NetworkUtils.getNetworkOperatorName(this);
			connectionImage.setVisibility(View.VISIBLE);
			connectionImage.setImageResource(R.drawable.three_g_icon);
		} else {
			networkText = getString(R.string.no_connection);
			connectionImage.setVisibility(View.GONE);
		}
		connection.setText(networkText);
		GUIUtils.textLimit(connection, 14);
	}
    
    
    /**
     * The first id in the array is the header row: only its background changes between expanded
     * and collapsed. Every later id is shown or hidden. An empty array does nothing.
     */
    public void expandOrCollapseLayouts(boolean active,
			int[] layouts, Activity activity) {
		for (int i = 0; i < layouts.length; i++) {
			int layout = layouts[i];
			LinearLayout linearLayout = (LinearLayout) activity
					.findViewById(layout);
			if (active) {
				if (i == 0) {
					linearLayout.setBackgroundResource(R.drawable.list_top);
				} else {
					linearLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (i == 0) {
					linearLayout.setBackgroundResource(R.drawable.btn_white);
				} else {
					linearLayout.setVisibility(View.GONE);
				}
			}
		}

	}
	/**
	 * Hide or show the top and bottom parts of the list
	 * @param toHide
	 */
	protected void hideEmptyList(boolean toHide) {
		// Both topList and bottomList must exist in the current layout.
		LinearLayout top = (LinearLayout) findViewById(R.id.topList);
		LinearLayout bottom = (LinearLayout) findViewById(R.id.bottomList);
		if (toHide) {
			top.setVisibility(View.GONE);
			bottom.setVisibility(View.GONE);
		} else {
			top.setVisibility(View.VISIBLE);
			bottom.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Toggles the box back to its previous state and shows a connection-problem toast; null does
	 * nothing.
	 */
	protected void errorCheckBox(CheckBox checkBox) {
		if (checkBox != null) {
			checkBox.setChecked(!checkBox.isChecked());
			GUIUtils.createToast(BaseActivity.this,
					getString(R.string.connection_problem));
		}
	}

	/**
	 * The view is used only as a null check before the toast.
	 */
	protected void errorTextView(TextView textView) {
		if (textView != null) {
			GUIUtils.createToast(BaseActivity.this,
					getString(R.string.connection_problem));
		}
	}
    
	public void goBack() {
		// Pops this screen's own entry unless removeFromHistoryStack already did, then pops the
		// previous entry and starts a new instance of it. For example, with [Home, A, B] and B
		// going back, B and A are popped, a new A is started and pushes itself, and B finishes.
		if (historyStack.size() > 1) {
			if (!isRemoveFromStack) {
				historyStack.pop();
			}
			Activity activityToStart = historyStack.pop();
			startActivity(activityToStart);
		} else {
			// With one entry or none, nothing is popped and Home is started.
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
		}
		finish();
    }
	
	/**
	 * Always pops two entries when more than one exists, whatever isRemoveFromStack says. With one
	 * entry or none it only shows the toast and finishes, without starting another screen.
	 */
	protected void goBackError() {
		if (historyStack.size() > 1) {
			historyStack.pop();
			Activity activityToStart = historyStack.pop();
			startActivity(activityToStart);
		}
		GUIUtils.createToast(this, getString(R.string.connection_problem));
		finish();
	}

	/**
	 * Pops only when this exact instance is on top, and marks it so goBack skips its own pop.
	 */
	protected void removeFromHistoryStack() {
		if (historyStack.size() > 0 && historyStack.elementAt(historyStack.size()-1).equals(this)){
			historyStack.pop();
			isRemoveFromStack = true;
		}

	}
	
	/**
	 * Pops whatever is on top, even another screen, and still sets the flag on this instance.
	 */
	protected void removeFromHistoryStackNoChecking() {
		if (historyStack.size() > 0){
			historyStack.pop();
			isRemoveFromStack = true;
		}
	}
	protected void clearStack() {
		historyStack.clear();
	}

	public void stopContactPhotoLoader() {
		Log.d(TAG, "stopContactPhotoLoader");
		// getInstance may return null here, in which case nothing is stopped.
		ContactPhotoLoader cpl = ContactPhotoLoader.getInstance();
		if (cpl != null) {
			cpl.stop();
		}
	}

	/**
	 * The layout must contain empty_list_tv.
	 */
	protected void setEmptyPhoneListTextView(boolean isEmpty) {
		TextView emptyListTv = (TextView) findViewById(R.id.empty_list_tv);
		if (isEmpty) {
			emptyListTv.setVisibility(View.VISIBLE);
		} else {
			emptyListTv.setVisibility(View.GONE);
		}
	}
    
    /**
     * Runs on the handler thread. Screens without a status header ignore local-user changes.
     */
    private void updateLocalUser() {
    	if (hasStatusLayout){
    		initMyStatusLayout();
    	}
    }

	// Get the system volume for the given percentage
	// max percentage is 100 => result is the volume as INT
	private int getStreamVolumeIntFromPercentage(int streamType, int percent) {
		// The result is a level from 0 to the stream maximum. For example, with a maximum of 5 the
		// range is 6: 66 percent gives 3.96, which rounds to 4, and 4 of 6 is stored as 66. 100
		// percent gives 6, which is clamped to 5 and stored as 83. The stored percentage therefore
		// matches a real level, so the next 16-point step starts from it.
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// get right range
		int maxVolStream = audioManager.getStreamMaxVolume(streamType);
		int minVolStream = 0;
		// Counts level 0 as well, so a maximum of 5 gives six levels.
		double range = (double) (maxVolStream + 1);
		// calculate volume for user range
		double temp = (percent / (double) VOLUME_MAX_PERCENTAGE) * range;
		int newVolume = ((int) Math.round(temp)) - (Math.abs(minVolStream));

		// Keep volume in range
		if (newVolume < minVolStream) {
			newVolume = minVolStream;
		} else if (newVolume > maxVolStream) {
			newVolume = maxVolStream;
		}
		// From new Volume to percentage
		int percentResult = (int) (((double) newVolume + (double) (Math
				.abs(minVolStream))) / range * 100);
		Log.d(TAG, "change Stream Volume to: " + newVolume + " range ("
				+ minVolStream + "..." + maxVolStream + ") = " + percentResult
				+ "%");
		// Save Prefs
		Prefs.setInCallStreamVolume(percentResult);
		return newVolume;
	}

	// Get the audio engine volume for the given percentage
	// INT as parameter and returns INT
	private int getAudioEngineVolumeIntFromPercentage(int percent)
			throws Exception {
		// get right range
		IAudioEngineService svc = AudioEngineConnection.getService();

		// A missing service becomes an exception so changeVolume skips only the engine half.
		if (svc == null) {
			Log.e(TAG, "cannot change volume, service is crashed");
			throw new Exception("cannot change volume");
		}
		try {
			// Same mapping as the stream version, but the range spans min to max through zero. For
			// example, with min -5 and max 5 the range is 11: 50 percent gives 5.5, which rounds
			// to 6, minus 5 gives 1. The stored value is (1+5)/11*100, which truncates to 54.
			int maxVolStream = svc.getMaxVolume();
			int minVolStream = svc.getMinVolume();
			double range = (double) ((Math.abs(maxVolStream)
					+ Math.abs(minVolStream) + 1));
			// calculate volume for user range
			double temp = (percent / (double) VOLUME_MAX_PERCENTAGE) * range;
			int newVolume = ((int) Math.round(temp))
					- (Math.abs(minVolStream));

			// Keep volume in range
			if (newVolume < minVolStream) {
				newVolume = minVolStream;
			} else if (newVolume > maxVolStream) {
				newVolume = maxVolStream;
			}

			// From new Volume to percentage
			int percentResult = (int) (((double) newVolume + (double) (Math
					.abs(minVolStream))) / range * 100);

			Log.d(TAG, "change Audio Engine Volumee to: " + newVolume
					+ " range (" + minVolStream + "..." + maxVolStream + ") = "
					+ percentResult + "%");
			Prefs.setInCallAudioEngineVolume(percentResult);
			return newVolume;
		} catch (RemoteException e) {
			// A remote failure is wrapped as a plain Exception, so the caller has only one type to
			// catch.
			throw new Exception(e);
		}
	}

	// Change Volume depending on the percentage
	// Percentages as a parameter
	// Call system AudioManager.setStreamVolume(streamType, stream, FLAG_SHOW_UI)
	// Call Audio Engine Service Class
	protected void changeVolume(int streamVolumePercentage, int audioEngineVolumePercentage, boolean showGUI) {
		AudioManager audioManager = (AudioManager) AndroidAdapter.getContext()
				.getSystemService(Context.AUDIO_SERVICE);
		// FLAG_SHOW_UI shows the system volume panel; otherwise FLAG_REMOVE_SOUND_AND_VIBRATE is
		// passed.
		int flag = (showGUI == true) ? AudioManager.FLAG_SHOW_UI : AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE;
			// Adjust System Volume (AudioStream)
		try {
			// Each half has its own try, so a failure in the system stream still lets the engine
			// volume be set, and the other way round. Each conversion helper also saves its
			// rounded percentage to Prefs.
			int streamVolume = getStreamVolumeIntFromPercentage(AudioManager.STREAM_VOICE_CALL, streamVolumePercentage);
			 audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, streamVolume, flag);
		 } catch (Exception e) {
			Log.e(TAG, "probelm setting stream volume " + e);
		}
	
		// Adjust Audio Engine values from parameter
		try {
			int audioEngineVolume = getAudioEngineVolumeIntFromPercentage(audioEngineVolumePercentage);
			// Applies the level to the session SIPAdapter reports as active.
			SIPAdapter.setVolume(SIPAdapter.getActiveSessionID(),audioEngineVolume);
		} catch (Exception e) {
			Log.e(TAG, "probelm setting audio engine volume " + e);
		}
	
	}
    
    /**
	 * Each Activity must have a different implementation
	 */
	protected abstract void initGui();
	
	
}

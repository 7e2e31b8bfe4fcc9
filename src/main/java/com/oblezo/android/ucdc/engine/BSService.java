/*
 * Android service that, when created, either restarts the app from its saved login state or brings
 * up the XSI, XMPP and SIP connections that the saved preferences enable. The saved SRW and CLRW
 * in Prefs are the shared state: setCmsSettings fetches and saves a CLRW when none is stored, and
 * initSIP and initXMPP read their accounts from it, so CMS settings have to be in place before
 * either runs. The static helpers are also called from ConnectivityService when the network
 * changes, so they can run without an instance of this service. When XSI is enabled but cannot
 * start, the user is sent back to login.
 */
package com.oblezo.android.ucdc.engine;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.DnsUtils;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.app.activities.BSStartActivity;
import com.oblezo.android.ucdc.app.activities.HomeActivity;
import com.oblezo.android.ucdc.app.data.notifications.BSNotificationManager;
import com.oblezo.android.ucdc.app.data.user.UserInfo;
import com.oblezo.android.ucdc.app.policies.BSConnectionPolicy;
import com.oblezo.android.ucdc.cms.v5.StandaloneCmsManager;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.android.ucdc.xsi.XsiException;
import com.oblezo.android.ucdc.xsi.XsiManager;
import com.oblezo.android.ucdc.xsi.data.UserProfile;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.StringUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.sip.stack.SipException;
import com.oblezo.sip.stack.transport.Transport;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.CmsWrapper;
import com.oblezo.ws.manager.CmsWrapper.CMSVersion;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import org.xbill.DNS.SRVRecord;

public class BSService extends Service
{

	static final String	TAG	= "BSService";

	@Override
	public void onCreate()
	{
		super.onCreate();
		Log.e(TAG, "start BSService");
		// Prefs must be initialised before any of the preference reads below.
		Prefs.init();
		// A false flag means the application was not running when the service was created, so the
		// saved login state is used to restart it instead of bringing up the connections here.
		if(!UcdcApplication.isApplicationWorking)
		{
			UcdcApplication.isApplicationWorking = true;
			runLoginAfterCrash();
		}
		else
		{
			if (!BSConnectionPolicy.isConnectionValid())
			{
				Log.d(TAG, "connection policy is failed");
				return;
			}
			
			// check for CLRW - if it is null we will make the requests to Combined Login
			setCmsSettings();
			
			Log.d(TAG, "isXsiEnabled = " + Prefs.isXsiEnabled());
			Log.d(TAG, "isXmppEnabled = " + Prefs.isXmppEnabled());
			Log.d(TAG, "isSipEnabled = " + Prefs.isSipEnabled());
			// A failed XSI start ends onCreate early, so neither XMPP nor SIP is started.
			if (Prefs.isXsiEnabled())
			{
				// create XSI manager and it will initialize all cosntant params and user
				if (!initXsi())
				{
					returnToLogin();
					return;
				}
			}
			else
			{
				Log.d(TAG, "xsi enabled == false");
			}

			// SIP is started whenever XMPP or SIP is enabled; with XMPP enabled it runs even when
			// SIP is disabled, and initSIP then only subscribes.
			if (Prefs.isXmppEnabled())
			{
				Log.d(TAG, "init xmpp");
				initXMPP();
				
				Log.d(TAG, "init sip");
				initSIP();
			}
			else
			{
				Log.d(TAG, "xmpp enabled == false");
				if(Prefs.isSipEnabled())
				{
					Log.d(TAG, "init sip");
					initSIP();
				}
				else
				{
					Log.d(TAG, "sip enabled == false");
				}
			}
		}
	}
	
	/**
	 * Restarts the application from saved state: with no SRW the user has to log in again;
	 * otherwise one attempt is made to fetch a CLRW, and the home screen opens only if a CLRW then
	 * exists.
	 */
	private void runLoginAfterCrash()
	{
		Log.e(TAG, "start app after crash");
		UcdcApplication.closeApplicationForBSService();
		// stopSelf only asks for the service to stop, so the rest of this method still runs.
		stopSelf();

		if (Prefs.getSrw() == null)
		{
			returnToLogin();
		} 
		else
		{
			if (Prefs.getClrw() == null)
			{
				setCmsSettings();
			}
			
			// The CLRW is read again because setCmsSettings leaves it null when signup or combined
			// login fails.
			if (Prefs.getClrw() == null)
			{
				returnToLogin();
			} 
			else
			{
				UcdcApplication.startApplication();
				startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		}
	}
	
	private void returnToLogin()
	{
		Prefs.setLoggedIn(false);
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service context
		// rather than from an activity.
		startActivity(new Intent(this, BSStartActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * Does nothing when a CLRW is already saved; otherwise it signs up again with the saved SRW's
	 * CMS unique id and saves the new SRW, then saves a CLRW built from the combined login result.
	 */
	private void setCmsSettings()
	{
		if (Prefs.getClrw() == null)
		{
			Log.d(TAG, "init cms settings");
			initCms(this);
			if (UcdcApplication.isStandAlone())
			{
				// In standalone mode, CmsManager also gets a StandaloneCmsManager, and init then
				// hands it this service as the context it reads resources from.
				CmsManagerInterface cmsManagerInterface = new StandaloneCmsManager();
				CmsManager.setInstance(cmsManagerInterface);
			}

			try
			{
				String distributionServiceBaseUrl = getString(R.string.cms);
				String tokenServiceBaseUrl = getString(R.string.token_service);
				String branchName = getString(R.string.branch_name);

				CmsManager.getInstance().init(distributionServiceBaseUrl, tokenServiceBaseUrl, this, branchName);
			} catch (Exception e1)
			{
				// Initialisation failures are only logged; the signup below still runs.
				Log.e(TAG, "Oops", e1);
			}

			SRW tmp;
			SRW srw = Prefs.getSrw();
			tmp = (SRW) CmsWrapper.signup(srw.getCmsUniqueID());
			
			if(tmp == null)
			{
				Log.e(TAG, "signup to cms faild!");
			}
			else
			{
				Prefs.saveSrw(tmp);
				BCombinedLoginResultWrapper tmparasf = CmsWrapper.combinedLogin();
				// A null combined login result leaves no CLRW saved, and callers check for that.
				if(tmparasf != null)
				{
					CLRW clrw = new CLRW(tmparasf);
					Prefs.setClrw(clrw);
				}
			}
		}
	}
	
	/**
	 * Picks the CMS version from the cms_version resource, for example "6" gives version6 and "7"
	 * falls back to version5, then installs a StandaloneCmsManager in CmsWrapper in standalone
	 * mode and initialises CmsWrapper.
	 */
	public static void initCms(Context context)
	{
		// Initialize the CMS support
		int cmsVersionInt = Integer.parseInt(context.getString(R.string.cms_version));
		CMSVersion cmsVersion = CMSVersion.version5;
		switch (cmsVersionInt)
		{
		case 4:
			cmsVersion = CMSVersion.version4;
			break;
		case 5:
			cmsVersion = CMSVersion.version5;
			break;
		case 6:
			cmsVersion = CMSVersion.version6;
			break;
		default:
			cmsVersion = CMSVersion.version5;
			break;
		}

		CmsWrapper.setCMSVersion(cmsVersion);

		if (UcdcApplication.isStandAlone())
		{
			CmsManagerInterface cmsManagerInterface = new StandaloneCmsManager();
			CmsWrapper.setInstance(cmsManagerInterface);
		}

		try
		{
			String distributionServiceBaseUrl = context.getString(R.string.cms);
			String tokenServiceBaseUrl = context.getString(R.string.token_service);
			String branchName = context.getString(R.string.branch_name);

			CmsWrapper.init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName);
		} catch (Exception e1)
		{
			Log.e(TAG, "Oops", e1);
		}
	}
	
	/**
	 * Returns true when a user profile is already cached, or once XSI starts with the saved SRW's
	 * host and username and the saved XSI password; returns false when no password is saved or
	 * XsiException is thrown.
	 */
	public static boolean initXsi()
	{
		boolean retVal = false;
		if (UserInfo.getLocalUser().getUserProfile() != null)
		{
			retVal = true;
		}
		else
		{
			Log.d(TAG, "User profile is null, getting it from the XSI server");
			String xsiPassword = Prefs.getXsiPassword();
			if (xsiPassword == null)
			{
				return false;
			}

			String host = Prefs.getSrw().getXsiUrl();
			String username = Prefs.getSrw().getXsiUsername();
			
			try
			{
				UserProfile userProfile = XsiManager.getInstance().startXsi(host, username, xsiPassword);
				UserInfo.getLocalUser().setUserProfile(userProfile);
				retVal = true;
			} catch (XsiException e)
			{
				Log.d(TAG, "Oops", e);
			}
		}

		return retVal;
	}
	
	/**
	 * Configures and restarts the SIP phone from the saved CLRW; SipException and any other
	 * exception are logged and not rethrown.
	 */
	public static void initSIP()
	{
		SIPCallbackHandler sipCallbacks = new SIPCallbackHandler();
		String userName = Prefs.getClrw().getSipUserName();
		String password = Prefs.getClrw().getSipAuthorizationPassword();
		String userId = Prefs.getClrw().getSipAuthorizationName();
		String displayName = Prefs.getClrw().getSipDisplayName();
		String domain = Prefs.getClrw().getSipDomainName();
		String softSwitchAddress = Prefs.getClrw().getSipSoftSwitchAddress();
		int proxyPort = Prefs.getClrw().getSipSoftSwitchPort();
		// When no soft-switch address is configured, a DNS SRV lookup on the SIP domain supplies
		// the host and port, and saving them in the CLRW means later calls skip the lookup; if the
		// lookup returns null, the empty address is kept.
		if (softSwitchAddress == null || softSwitchAddress.equals(""))
		{
			// no soft switch configured - look it up via DNS SRV
			SRVRecord srv = DnsUtils.srvSip(domain);
			if (srv != null)
			{
				softSwitchAddress = checkHost(srv.getAdditionalName().toString());
				proxyPort = srv.getPort();
				Prefs.getClrw().setSipSoftSwitchAddress(softSwitchAddress);
				Prefs.getClrw().setSipSoftSwitchPort(proxyPort);
				Prefs.saveClrw();
				Log.d(TAG, "get SIP SRVRecord" + " host: " + softSwitchAddress + " port:" + proxyPort);
			}
		}

		TransportType sipTransportType = Prefs.getClrw().getSipSoftSwitchTransport();
		Transport transport = Transport.fromTransportType(sipTransportType);
		
		try
		{
			SIPAdapter.updateAccount(userName, userId, password, displayName, domain, transport, softSwitchAddress, proxyPort);
			SIPAdapter.setCallbacks(sipCallbacks);
			SIPAdapter.reinitPhone();

			// When sip is disabled but xmpp is enabled, subscribe through the SIP adapter
			if (!Prefs.isSipEnabled() && Prefs.isXmppEnabled())
			{
				SIPAdapter.subscribe();
			}
		} 
		catch (SipException e)
		{
			Log.e(TAG, "Oops", e);
		} 
		catch (Exception e)
		{
			Log.e(TAG, "problem with sip initialization", e);
		}
	}
	
	/**
	 * Acts only when XMPP is enabled: with an active connected network it starts XMPP unless
	 * already connected, and without one it closes the connection and marks the connection state
	 * false.
	 */
	public static void initXMPP()
	{
		if (Prefs.isXmppEnabled())
		{
			ConnectivityManager conMan = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			if (conMan.getActiveNetworkInfo() != null && conMan.getActiveNetworkInfo().isConnected())
			{
				if(XMPPAdapter.isConnected())
				{
					Log.d(TAG, "Xmpp is still connected, no need to restart");
				}
				else
				{
					XMPPCallbackHandler xmppCallbacks = new XMPPCallbackHandler();
					XMPPAdapter.setCallbacks(xmppCallbacks);
					String jid = Prefs.getClrw().getXmppJid();
					String user = StringUtils.getFirstFromUri(jid);
					String password = Prefs.getClrw().getXmppPassword();
					String host = Prefs.getClrw().getXmppHost();
					// User and domain both come from the JID; the domain is also used for the SRV
					// lookup when no host is configured.
					String domain = StringUtils.getSecondFromUri(jid);
					int port = Prefs.getClrw().getXmppPort();

					if (host == null || (host != null && host.equals("")))
					{
						SRVRecord srv = DnsUtils.srvXmpp(domain);
						if (srv != null)
						{
							host = checkHost(srv.getAdditionalName().toString());
							port = srv.getPort();
							Prefs.getClrw().setXmppHost(host);
							Prefs.getClrw().setXmppPort(port);
							Prefs.saveClrw();
							Log.d(TAG, "get XMPP SRVRecord" + " host: " + host + " port:" + port);
						}
					}

					XMPPAdapter.start(host, domain, port, user, password);
				}
			}
			else
			{
				XMPPAdapter.self.closeConnection(true);
				if(XMPPAdapter.xmppCallbacks != null)
				{
					XMPPAdapter.xmppCallbacks.setConnectionState(false);
				}
			}
		}
	}
	
	/**
	 * Loads the user profile only when none is cached and ignores the initXsi result; SIP is
	 * started before XMPP.
	 */
	public static void startServices()
	{
		if (UserInfo.getLocalUser().getUserProfile() == null)
		{
			initXsi();
		}
		initSIP();
		initXMPP();
	}
	
	/**
	 * Stops XMPP and logs out of SIP, then posts the app notification.
	 */
	public static void stopServices()
	{
		XMPPAdapter.stop(false);
		SIPAdapter.logout();
		BSNotificationManager.getInstance().addAppNotification();
	}
	
	// strips the trailing dot of a fully qualified DNS name
	private static String checkHost(String host)
	{
		// For example, "host." becomes "host", and "host" is returned unchanged.
		if(host.endsWith("."))
		{
			return host.substring(0, host.length()-1);
		}
		else
		{
			return host;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Returns null, so the service cannot be bound and runs only when started.
		return null;
	}

}

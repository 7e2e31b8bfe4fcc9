/*
 * Provides a CMS manager that answers without contacting a server: signup and combinedLogin build
 * their results from fixed token strings and the app's string resources, read through the Context
 * that init stores. A failure in either call records a message that getLastErrorFromCMS reports,
 * and the call then returns null. Several other operations throw UnsupportedOperationException,
 * and the unique user identifier is a fixed constant. init must run before signup or
 * combinedLogin, because both read resources through the stored context.
 */
package com.oblezo.android.ucdc.cms.v5;

import android.content.Context;

import com.oblezo.android.ucdc.R;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BKeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManagerInterface;
import com.oblezo.ws.manager.v5.SRW;

import java.util.List;

public class StandaloneCmsManager implements CmsManagerInterface
{
	private final static String			TAG								= "SA_CMS";
	/**
	 * Set by init and read by signup and combinedLogin to load string resources; it stays null
	 * until init runs.
	 */
	private Context						context;
	private static final String			STANDALONE_UNIQUE_USER_IDENTIFIER	= "STANDALONE_UNIQUE_USER_IDENTIFIER";
	/**
	 * Holds the message of the most recent failure in signup or combinedLogin; nothing clears it,
	 * so a later successful call leaves the old message in place.
	 */
	private String						lastExceptionMessage;

	/**
	 * Only the context is kept; the distribution and token URLs and the branch name are ignored,
	 * since every result here comes from local resources.
	 */
	@Override
	public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName)
	{
		this.context = context;
	}

	/**
	 * Ignores uniqueUserIdentifier and returns an SRW whose CMS unique id is the same constant
	 * that getUniqueUserIdentifier returns; the XSI username, host, version and enablement come
	 * from string resources.
	 */
	@Override
	public SRW signup(String uniqueUserIdentifier)
	{
		// The wrapped result reports success with no failure reason, so callers that check the
		// operation result see a successful signup.
		SignupResultWrapper srw = new SignupResultWrapper();
		srw.setAt("dummy_SRW_authorization_token");
		srw.setFr(OperationFailureReasons.NONE);
		srw.setOr(true);
		srw.setSt("dummy_SRW_server_token");

		SRW res = null;
		try
		{
			res = new SRW(srw);

			String xsiUserName = context.getString(R.string.xsi_username);
			res.setXsiUsername(xsiUserName);

			String xsiHost = context.getString(R.string.base_xsi_host);
			res.setXsiUrl(xsiHost);
			String xsiFlagStr = context.getString(R.string.use_xsi_flag);
			// Only the exact text "1" enables XSI; "true", "yes" or an empty string all give
			// false.
			res.setXsiEnabled("1".equals(xsiFlagStr));

			res.setCmsUniqueId(STANDALONE_UNIQUE_USER_IDENTIFIER);
			res.setXsiVersion(context.getString(R.string.xsi_version));
		}
		catch (Exception e)
		{
			// Any exception, including a NullPointerException when init has not stored a context,
			// yields null, with the message kept for getLastErrorFromCMS.
			lastExceptionMessage = "Exception in signup: " + e.getMessage();
			res = null;
		}
		return res;
	}

	/**
	 * This method and the other server-only operations below throw UnsupportedOperationException,
	 * so callers must not invoke them while this manager is installed.
	 */
	@Override
	public BTokenResultWrapper getToken()
	{
		throw new UnsupportedOperationException("getToken is not supported");
	}

	@Override
	public BCombinedLoginResultWrapper combinedLogin()
	{
		// Delegates with an empty BUiInfo; the overload never reads its uiInfo argument.
		return combinedLogin(new BUiInfo());
	}

	/**
	 * Builds a successful combined login result whose SIP, XMPP, offline-mode, presence, voicemail
	 * and feature settings all come from string resources, and returns null when a resource value
	 * cannot be parsed.
	 */
	@Override
	public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo)
	{
		BCombinedLoginResultWrapper clrw = new BCombinedLoginResultWrapper();
		clrw.setAt("dummy_CLRW_authorization_token");
		clrw.setFr(OperationFailureReasons.NONE);
		clrw.setOr(true);
		clrw.setSt("dummy_CLRW_server_token");

		BCombinedLoginResultWrapper clrw1;
		try
		{
			CLRW res = new CLRW(clrw);

			String sipUri = context.getString(R.string.sip_uri);

			BSipConfiguration bsc = new BSipConfiguration();
			BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
			// Attaches an additional client configuration, holding a new SIP configuration and a
			// new field-visibility object, to the wrapped result before any CLRW setter runs.
			clrw.setAcc(acc);
			clrw.getAcc().setSc(bsc);
			clrw.getAcc().setFv(new BConfigurationVisibility());

			res.setSipUrl(sipUri);

			// Each visibility resource must spell a FieldVisibilityStatus constant name exactly;
			// otherwise enum valueOf throws IllegalArgumentException and the method returns null.
			res.setSipUsernameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipUsernameVisibility)));
			res.setSipDomainNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipDomainNameVisibility)));

			String userId = context.getString(R.string.sip_user_id);
			res.setSipAuthorizationName(userId);
			res.setSipAuthorizationNameVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipAuthorizationNameVisibility)));
			String password = context.getString(R.string.sip_password);
			res.setSipAuthorizationPassword(password);
			res.setSipAuthorizationPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipAuthorizationPasswordVisibility)));

			String sipProxyIp = context.getString(R.string.sip_host);
			res.setSipSoftSwitchAddress(sipProxyIp);
			res.setSipSoftSwitchAddressVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipSoftSwitchAddressVisibility)));
			// A non-numeric port throws NumberFormatException, a subclass of
			// IllegalArgumentException, so the catch below handles it; the same holds for the XMPP
			// port, both offline limits and the presence priority.
			int sipProxyPort = Integer.valueOf(context.getString(R.string.sip_port));
			res.setSipSoftSwitchPort(sipProxyPort);
			res.setSipSoftSwitchPortVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipSoftSwitchPortVisibility)));
			// The resource text is upper-cased before the enum lookup, so "udp" and "UDP" both
			// look up the name UDP; text that names no constant throws IllegalArgumentException.
			String sipProxyTransportStr = context.getString(R.string.sip_transport).toUpperCase();
			TransportType sipProxyTransportType = TransportType.valueOf(sipProxyTransportStr);
			res.setSipSoftSwitchTransport(sipProxyTransportType);
			res.setSipSoftSwitchTransportVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.sipSoftSwitchTransportVisibility)));

			String sipDisplayName = context.getString(R.string.sip_display_name);
			res.setSipDisplayName(sipDisplayName);

			String xmppUserId = context.getString(R.string.xmpp_user_id);
			res.setXmppJid(xmppUserId);
			res.setXmppJidVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.xmppJidVisibility)));

			String xmppPassword = context.getString(R.string.xmpp_password);
			res.setXmppPassword(xmppPassword);
			res.setXmppPasswordVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.xmppPasswordVisibility)));

			String xmppHost = context.getString(R.string.xmpp_host);
			res.setXmppHost(xmppHost);
			res.setXmppHostVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.xmppHostVisibility)));

			String xmppPortStr = context.getString(R.string.xmpp_port);
			res.setXmppPort(Integer.valueOf(xmppPortStr));
			res.setXmppPortVisibility(DistributionUserCOS.FieldVisibilityStatus.valueOf(context
					.getString(R.string.xmppPortVisibility)));
			String xmppFlagStr = context.getString(R.string.use_xmpp_flag);
			// The XMPP, SIP and on-the-phone flags follow the same rule as the XSI flag: only "1"
			// gives true.
			res.setXmppEnabled("1".equals(xmppFlagStr));

			String sipFlagStr = context.getString(R.string.use_sip_flag);
			res.setSipEnabled("1".equals(sipFlagStr));

			// Offline mode is always allowed here; only the two limits come from resources.
			res.setCmsOfflineModeAllowed(true);
			res.setCmsOfflineModeLimit(Integer.valueOf(context.getString(R.string.cms_offline_mode_limit)));

			res.setXsiOfflineModeAllowed(true);
			res.setXsiOfflineModeLimit(Integer.valueOf(context.getString(R.string.xsi_offline_mode_limit)));

			res.setPresencePriority(Integer.parseInt(context.getString(R.string.presence_priority)));

			String onThePhone = context.getString(R.string.allow_on_the_phone);
			res.setOnThePhoneAllowd("1".equals(onThePhone));

			String voiceMailNumber = context.getString(R.string.voice_mail_number);
			res.setVoiceMailPhoneNumber(voiceMailNumber);

			// Boolean.valueOf gives true only for "true" in any letter case, so these three flags
			// expect "true", unlike the "1" flags above; a value of "1" here gives false.
			boolean mwiEnable = Boolean.valueOf(context.getString(R.string.message_wating_indicator_enable));
			res.setMwiEnale(mwiEnable);
			
			boolean codecOrderEnable = Boolean.valueOf(context.getString(R.string.codec_order_enable));
			res.setCodecOrderEnale(codecOrderEnable);
			
			boolean xmppTLSEnable = Boolean.valueOf(context.getString(R.string.xmpp_tls_enable));
			res.setxmppTLSEnale(xmppTLSEnable);

			// Returns the BCombinedLoginResultWrapper held by the CLRW, not the CLRW itself.
			clrw1 = res.getClrw();
		}
		catch (IllegalArgumentException e)
		{
			// Only IllegalArgumentException is caught; other runtime exceptions, such as a missing
			// resource or a null context, reach the caller.
			lastExceptionMessage = "Exception in combinedLogin: " + e.getMessage();
			clrw1 = null;
		}
		return clrw1;
	}

	@Override
	public BKeepAliveResultWrapper keepAlive()
	{
		throw new UnsupportedOperationException("keepAlive is not supported");
	}

	@Override
	public BSmsResultWrapper sendSms(String message, String to)
	{
		throw new UnsupportedOperationException("sendSms is not supported");
	}

	@Override
	public BTriggerCallbackResultWrapper triggerCallback(String destinationNumber)
	{
		throw new UnsupportedOperationException("triggerCallback is not supported");
	}

	@Override
	public BCmsError getLastErrorFromCMS()
	{
		// If no failure has happened yet, lastExceptionMessage is null, and string concatenation
		// inserts the text "null".
		return new BCmsError("Error in stand alone version: " + lastExceptionMessage);
	}

	/**
	 * The argument is discarded; the identifier stays the fixed constant.
	 */
	@Override
	public void setUniqueUserIdentifier(String uniqueUserIdentifier)
	{
	}

	@Override
	public String getUniqueUserIdentifier()
	{
		return STANDALONE_UNIQUE_USER_IDENTIFIER;
	}

	@Override
	public int getKeepAliveSecondsInterval()
	{
		throw new UnsupportedOperationException("getKeepAliveSecondsInterval is not supported");
	}

	@Override
	public int getLoginMethod()
	{
		throw new UnsupportedOperationException("getLoginMethod is not supported");
	}

	@Override
	public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> entries, boolean triggerViralDistribution)
	{
		throw new UnsupportedOperationException("queryApplicationUsers is not supported");
	}
}

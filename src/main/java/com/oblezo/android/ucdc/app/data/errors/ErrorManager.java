/*
 * Turns error codes from the XSI (HTTP status), SIP and XMPP layers, plus the last CMS error, into
 * localized strings read from app resources, and shows the first three as toasts through GUIUtils
 * using the context held by AndroidAdapter. Each protocol has a set/print pair: setTempMessage*
 * stores a code in a static field, and the matching printTempMessage* later turns it into a toast.
 * The set call must come first, or the field's default of 0 is shown. The CMS path instead returns
 * its text, using a context the caller supplies.
 */
package com.oblezo.android.ucdc.app.data.errors;

import android.content.Context;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.R;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.manager.CmsWrapper;

public class ErrorManager {
	
	/**
	 * These static fields are shared by all callers and hold only the latest code per protocol, so
	 * each set overwrites the previous one.
	 */
	private static int tmpHttpStatusCode;
	private static int tmpsipStatusCode;
	private static int tmpxmppCode;
	
	/**
	 * 401 maps to a user/password message and -1 to a generic XSI error. Any other code, e.g. 500,
	 * gives the unknown-error text followed by " (500)".
	 */
	private static String xsiError(int httpStatusCode) {
		String message;
		switch (httpStatusCode) {
		case 401:
			message = getString(R.string.xsi_error_user_or_password);
			break;
		case -1:
			message = getString(R.string.xsi_error);
			break;
		default:
			message = getString(R.string.xsi_error_unknown) + " (" + httpStatusCode + ")";
			break;
		}
		return message;
	}
	
	/**
	 * Only codes 1 and 2 get their own messages; every other code gets the unknown text, with no
	 * code appended.
	 */
	private static String xmppError(int xmppCode) {
		String message;
		switch (xmppCode) {
		case 1:
			message = getString(R.string.xmpp_error_connection);
			break;
		case 2:
			message = getString(R.string.xmpp_error_user_or_password);
			break;
		default:
			message = getString(R.string.xmpp_error_unknown);
			break;
		}
		return message;
	}
	
	/**
	 * Only 401 is distinguished; every other SIP code gives the same unknown text.
	 */
	private static String sipError(int sipStatusCode) {
		String message;
		switch (sipStatusCode) {
		case 401:
			message = getString(R.string.sip_error_user_or_password);
			break;
		default:
			message = getString(R.string.sip_error_unknown);
			break;
		}
		return message;
	}
	
	/**
	 * Resolves strings through AndroidAdapter's context, so these static helpers take no context
	 * argument.
	 */
	private static String getString(int strCode) {
		return AndroidAdapter.getContext().getString(strCode);
	}
	
	public static void createToastXsi(int httpStatusCode) {
		GUIUtils.createToast(AndroidAdapter.getContext(), xsiError(httpStatusCode));
	}
	
	public static void createToastXmpp(int xmppCode) {
		GUIUtils.createToast(AndroidAdapter.getContext(), xmppError(xmppCode));
	}
	
	public static void createToastSip(int sipStatusCode) {
		GUIUtils.createToast(AndroidAdapter.getContext(), sipError(sipStatusCode));
	}
	
	public static void setTempMessageXsi(int httpStatusCode) {
		tmpHttpStatusCode = httpStatusCode;
	}
	
	/**
	 * If setTempMessageXsi was never called, this shows the default-branch text with " (0)".
	 */
	public static void printTempMessageXsi() {
		createToastXsi(tmpHttpStatusCode);
	}
	
	public static void setTempMessageSip(int sipStatusCode) {
		tmpsipStatusCode = sipStatusCode;
	}
	
	public static void printTempMessageSip() {
		createToastSip(tmpsipStatusCode);
	}
	
	public static void setTempMessageXmpp(int xmppCode) {
		tmpxmppCode = xmppCode;
	}
	
	public static void printTempMessageXmpp() {
		createToastXmpp(tmpxmppCode);
	}
	
	/**
	 * An empty CMS error message yields the generic unknown-error string. Otherwise a listed
	 * failure reason replaces the server text with its localized string, while a null or unlisted
	 * reason keeps the server text unchanged.
	 */
	public static String getCmsErrorAsString(Context context) {
		String errorMsg;
		BCmsError cmsError = CmsWrapper.getLastErrorFromCMS();
		errorMsg = cmsError.getError();
		if (errorMsg.equals("")) {
			errorMsg = context.getString(R.string.cms_unknown_error);
		} else {
			OperationFailureReasons failureReasons = cmsError.getFailureReason();
			// The null check is needed because switching on a null enum throws
			// NullPointerException.
			if (failureReasons != null) {
				switch (cmsError.getFailureReason()) {
				case WRONG_AUTHORIZATION_TOKEN:
					errorMsg = context.getString(R.string.cms_error_WRONG_AUTHORIZATION_TOKEN);
					break;
				case WRONG_DEVICE:
					errorMsg = context.getString(R.string.cms_error_WRONG_DEVICE);
					break;
				case WRONG_VERSION:
					errorMsg = context.getString(R.string.cms_error_WRONG_VERSION);
					break;
				case LOGIN_REQUIRED:
					errorMsg = context.getString(R.string.cms_error_LOGIN_REQUIRED);
					break;
				case USER_DOES_NOT_EXIST:
					errorMsg = context.getString(R.string.cms_error_USER_DOES_NOT_EXIST);
					break;
				case USER_IS_LOCKED:
					errorMsg = context.getString(R.string.cms_error_USER_IS_LOCKED);
					break;
				case USER_HAS_EXPIRED:
					errorMsg = context.getString(R.string.cms_error_USER_HAS_EXPIRED);
					break;
				case ACCESS_DENIED:
					errorMsg = context.getString(R.string.cms_error_ACCESS_DENIED);
					break;
				case INTERNAL_SERVER_ERROR:
					errorMsg = context.getString(R.string.cms_error_INTERNAL_SERVER_ERROR);
					break;
				case TEMPORARILY_NOT_AVAILABLE:
					errorMsg = context.getString(R.string.cms_error_TEMPORARILY_NOT_AVAILABLE);
					break;
				case BILLING_REJECT:
					errorMsg = context.getString(R.string.cms_error_BILLING_REJECT);
					break;
				case SMSC_REJECT:
					errorMsg = context.getString(R.string.cms_error_SMSC_REJECT);
					break;
				case GEOLOCATION_IS_NOT_ALLOWED:
					errorMsg = context.getString(R.string.cms_error_GEOLOCATION_IS_NOT_ALLOWED);
					break;
				case MOBILE_OPERATOR_IS_NOT_ALLOWED:
					errorMsg = context.getString(R.string.cms_error_MOBILE_OPERATOR_IS_NOT_ALLOWED);
					break;
				case TOO_MANY_ONLINE_IDENTIFIERS:
					errorMsg = context.getString(R.string.cms_error_TOO_MANY_ONLINE_IDENTIFIERS);
					break;
				case AMBIGUOUS_RESULTS:
					errorMsg = context.getString(R.string.cms_AMBIGUOUS_RESULTS);
					break;
				default:
					break;
				}
			}
		}
		return errorMsg;
	}
}

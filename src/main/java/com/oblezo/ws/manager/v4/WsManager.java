/*
 * Talks to the v4 distribution server over Hessian: init creates the distribution and token
 * proxies and fills one shared MobileDeviceRequestParams with device, version and network data
 * sent with every request. Each network call sends those params. If the reply asks for
 * authorization, it derives a client token from the reply's token and a device value picked by the
 * authorization field, then retries once. Any other failure reason becomes a WsException, and a
 * fresh client token is stored for the next call. Failures return null and leave a BCmsError for
 * getLastErrorFromCMS, cleared on success. init must run first.
 */
package com.oblezo.ws.manager.v4;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.ClientInfoResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.oblezo.ws.manager.ManagerInterface;
import com.oblezo.ws.manager.WsException;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Eager singleton reached through getInstance. The constructor is private, so setInstance is the
 * only way to swap in another ManagerInterface, and the two service proxies are static fields
 * shared by every WsManager.
 */
public class WsManager extends BaseHessianManager implements WsManagerInterface {
    /**
     * Set by init and left null if the proxy can't be built; every distribution call then logs and
     * returns null without contacting the server.
     */
    private static DistributionHessianClientService distributionService = null;
    /**
     * Token endpoint proxy, used only by getToken; while it is null getToken returns null.
     */
    private static DistributionHessianClientTokenService tokenService = null;
    /**
     * Request parameters shared by all calls and changed in place: init fills the device data,
     * setUniqueUserIdentifier updates the uid, and calculateClientToken writes the at and ct
     * values sent on the next request.
     */
    private MobileDeviceRequestParams params;
    private static ManagerInterface ourInstance = new WsManager();
    /**
     * Starts as a "?" error so getLastErrorFromCMS is not null before the first call. Each
     * successful call sets it to null; each recorded failure replaces it with a message and the
     * failure reason known at that point.
     */
    private BCmsError lastErrorFromCMS = new BCmsError("?", null);

    private WsManager() {
    }

    /**
     * Returns whatever setInstance last stored, initially the eagerly built WsManager.
     */
    public static ManagerInterface getInstance() {
        return ourInstance;
    }

    /**
     * Replaces the shared instance for all later getInstance callers; proxies already created by
     * an earlier init stay in the static fields.
     */
    public static void setInstance(ManagerInterface inter) {
        ourInstance = inter;
    }

    /**
     * Debug log of the outgoing params; does nothing before init has created them.
     */
    private void printMobileDeviceRequestParams() {
        if (params != null) {
            Log.d("CMS", params.toString());
        }
    }

    /**
     * Must run once before any service call. Proxy creation and device data collection are handled
     * in separate try blocks, so a bad URL still leaves params fully filled in.
     */
    @Override
    public void init(String contextRoot, String tokenContextRoot, Context context, String buildName) {
        this.context = context;
        proxyFactory = new HessianProxyFactory();
        proxyFactory.setDebug(true);
        try {
            // Each endpoint URL is its context root plus a fixed service path, and the token
            // service may use a different root from the distribution service.
            String urlString = contextRoot + "/DistributionHessianClientServiceV4";
            Log.i("CMS", "Creating Hessian distribution service proxy Vs. URL " + urlString);
            distributionService = (DistributionHessianClientService) proxyFactory.create(DistributionHessianClientService.class, urlString, context.getClassLoader());
            urlString = tokenContextRoot + "/DistributionHessianClientTokenServiceV4";
            Log.i("CMS", "Creating Hessian token service proxy Vs. URL " + urlString);
            tokenService = (DistributionHessianClientTokenService) proxyFactory.create(DistributionHessianClientTokenService.class, urlString, context.getClassLoader());
        } catch (MalformedURLException e) {
            Log.e("CMS", "Wrong distribution server address", e);
            // Both catch branches leave distributionService null so later calls stop at their null
            // check, and keep the error text for getLastErrorFromCMS.
            lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;
        } catch (Exception e) {
            Log.e("CMS", "Can't open access to CMS url", e);
            lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Version numbers come from the base class getters; the build name is the caller's value
        // and the platform is always "Android".
        MobileDeviceInfo mobileDeviceInfo = new MobileDeviceInfo();
        mobileDeviceInfo.setVmj(getVersionMajor());
        mobileDeviceInfo.setVmn(getVersionMinor());
        mobileDeviceInfo.setVpt(getVersionPatch());
        mobileDeviceInfo.setVbr(buildName);
        mobileDeviceInfo.setPi("Android");
        // Null telephony values are stored as empty strings so the request carries no null for
        // IMSI, IMEI, UUID or MSISDN.
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null) {
                mobileDeviceInfo.setImsi("");
            } else {
                mobileDeviceInfo.setImsi(imsi);
            }
            Log.d("CMS", "Current IMSI " + imsi);
            String imei = telephonyManager.getDeviceId();
            if (imei == null) {
                Log.w("CMS", "No IMEI could be read from the device. Forcing login method to UUID.");
                // An overrideLoginType of 0 makes getToken replace the server's authorization
                // field with 0, so the client token is built from the unique user identifier
                // instead of an empty IMEI.
                overrideLoginType = 0;
                mobileDeviceInfo.setImei("");
                mobileDeviceInfo.setUuid("");
            } else {
                mobileDeviceInfo.setImei(imei);
                // When readable, the IMEI doubles as the device UUID.
                mobileDeviceInfo.setUuid(imei);
            }
            Log.d("CMS", "Current IMEI " + imei);
            String msisdn = telephonyManager.getLine1Number();
            if (msisdn == null) {
                mobileDeviceInfo.setMsisdn("");
            } else {
                mobileDeviceInfo.setMsisdn(msisdn);
            }
            Log.d("CMS", "Current MSISDN " + msisdn);
        } catch (Exception e) {
            // Any exception from the telephony getters forces the same UUID fallback. IMSI and
            // IMEI are blanked, while fields set before the failure keep their values.
            Log.w("CMS", "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = 0;
            mobileDeviceInfo.setImsi("");
            mobileDeviceInfo.setImei("");
        }
        mobileDeviceInfo.setDi(Build.DEVICE);
        mobileDeviceInfo.setOi(Build.VERSION.SDK);
        // params is created only here, with the identifier the base class holds at this moment;
        // later changes arrive through setUniqueUserIdentifier.
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);
        String networkOperator = telephonyManager.getNetworkOperator();
        String mcc, mnc;
        // The operator string is split into MCC and MNC, e.g. "310260" gives MCC "310" and MNC
        // "260". A string shorter than three characters makes substring throw, and both fields
        // fall back to "0".
        if (networkOperator != null) {
            try {
                mcc = networkOperator.substring(0, 3);
                params.setMcc(mcc);
                mnc = networkOperator.substring(3);
                params.setMnc(mnc);
            } catch (Exception e) {
                Log.e("CMS", "Error getting network operator: " + networkOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }
        // No location is collected; both GPS fields are always sent as 0.0.
        params.setGpsn(0.0f);
        params.setGpst(0.0f);
        params.setMdi(mobileDeviceInfo);
        Log.i("CMS", "WS Manager was initialized OK: " + params.toString());
    }

    /**
     * Keeps params.uid in step with the base field once init has created params. Before init only
     * the base field changes, and init then copies it into the new params.
     */
    @Override
    public void setUniqueUserIdentifier(String uniqueUserIdentifier) {
        super.setUniqueUserIdentifier(uniqueUserIdentifier);
        if (params != null) {
            params.setUid(uniqueUserIdentifier);
        }
    }

    /**
     * Returns null after a successful call, the initial "?" error before any call, otherwise the
     * most recently recorded failure.
     */
    @Override
    public BCmsError getLastErrorFromCMS() {
        return lastErrorFromCMS;
    }

    /// Calculates the client token. Throws WsException if it fails.
    protected void calculateClientToken(String at) throws WsException {
        // The server token is stored first, so it stays set even if the method later throws. The
        // switch picks the device value by af and records the matching loginMethod: 0 uid, 1 IMSI,
        // 2 IMEI, 3 OS identifier; any other af falls back to uid and logs an error.
        params.setAt(at);
        String valueToUse;
        switch (af) {
            case 0:
                valueToUse = params.getUid();
                loginMethod = 0;
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + valueToUse + "\"");
                break;
            // e.g. af 1 with a null IMSI: valueToUse becomes the uid, loginMethod is still 1, and
            // no exception follows because the value is no longer null.
            case 1:
                valueToUse = params.getMdi().getImsi();
                if (valueToUse != null) {
                    Log.d("CMS", "Client token calculated using IMSI \"" + valueToUse + "\"");
                } else {
                    valueToUse = params.getUid();
                    Log.d("CMS", "IMSI is null! Client token calculated using Unique User Identifier \"" + valueToUse + "\"");
                }
                loginMethod = 1;

                break;
            case 2:
                valueToUse = params.getMdi().getImei();
                Log.d("CMS", "Client token calculated using IMEI \"" + valueToUse + "\"");
                loginMethod = 2;
                break;
            case 3:
                valueToUse = params.getMdi().getOi();
                Log.d("CMS", "Client token calculated using OS Identifier \"" + valueToUse + "\"");
                loginMethod = 3;
                break;
            default:
                Log.e("CMS", "Invalid Authorization Field value " + af + ". Using unique identifier.");
                valueToUse = params.getUid();
                Log.d("CMS", "Client token calculated using Unique User Identifier \"" + valueToUse + "\"");
                loginMethod = 0;
                break;
        }
        // A null value is an error only for a non-zero af. With af 0, a null uid skips the token
        // just as a null at does below, leaving the previous ct in params.
        if ((valueToUse == null) && (af != 0)) {
            throw new WsException("The value of the parameter to be used for Authorization is null and the authorization field type is " + af);
        }
        if ((at == null) || (valueToUse == null)) return;
        // ct is derived from the server token and the chosen device value and goes out with the
        // next request that sends params.
        String ct = DistributionServerUtils.getAuthValue(at, valueToUse);
        params.setCt(ct);
    }

    /**
     * Gets the server token and authorization field from the token service, then computes the
     * client token. Returns null without touching lastErrorFromCMS when the proxy is missing. Also
     * returns null, with lastErrorFromCMS set, when the call throws or returns null, or the reply
     * carries a failure reason.
     */
    @Override
    public BTokenResultWrapper getToken() {
        Log.d("CMS", "--->>> Performing getToken() CMS API");
        BTokenResultWrapper result = null;
        if (tokenService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The token service proxy was not initialized");
        } else {
            try {
                result = tokenService.getToken();
            } catch (Exception e) {
                Log.e("CMS", "Oops", e);
            }
            if (result == null) {
                Log.e("CMS", "Could not perform getToken. Maybe there's no network connection?");
                lastErrorFromCMS = new BCmsError("Could not perform getToken");
                result = null;
            } else {
                OperationFailureReasons fr = result.getFr();
                try {
                    String at = result.getAt();
                    af = result.getAf();
                    // Any value other than -1 means init found no usable IMEI, and it replaces the
                    // server's af for this and every later token calculation.
                    if (overrideLoginType!=-1) {
                        af = overrideLoginType;
                    }
                    Log.e("CMS","this.af = "+af);
                    if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                        Log.w("CMS", "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                        // Retries once after computing ct from the first reply's token. The second
                        // reply's fr replaces the first, but at still comes from the first reply.
                        calculateClientToken(at);
                        result = tokenService.getToken();
                        if (result == null) {
                            Log.e("CMS", "Could not perform getToken (2). Maybe there's no network connection?");
                            lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
                            return null;
                        }
                        fr = result.getFr();
                    }
                    printObject(result);
                    // Throws WsException for any fr other than NONE or null; the catch below then
                    // makes the method return null.
                    checkFailureReason(fr);
                    // Recomputed after success so the next request carries a ct built from at and
                    // the current af.
                    calculateClientToken(at);
                    lastErrorFromCMS = null;
                }
                catch (UndeclaredThrowableException ex) {
                    // Java proxies wrap checked exceptions the interface doesn't declare in
                    // UndeclaredThrowableException; only the wrapped type's name is logged.
                    Log.e("CMS", ex.getUndeclaredThrowable().getClass().getName());
                    lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                    result = null;
                } catch (Exception e) {
                    Log.e("CMS", "Error in getToken", e);
                    lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * @return ClientInfoResultWrapper object with the results of the request or null if any problem occurred.
     */
    public ClientInfoResultWrapper getInfo() {
        Log.d("CMS", "--->>> Performing getInfo() CMS API");
        ClientInfoResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            // fr stays null if the call throws before any reply, so the recorded error then
            // carries no failure reason.
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                result = distributionService.getInfo(params);
                fr = result.getFr();
                String at = result.getAt();
                // Same single-retry authorization pattern as getToken, using the distribution
                // proxy and the shared params.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    result = distributionService.getInfo(params);
                    fr = result.getFr();
                }
                printObject(result);
                checkFailureReason(fr);
                calculateClientToken(at);
                lastErrorFromCMS = null;
            } catch (HessianConnectionException ex) {
                Log.e("CMS", "HessianConnectionException in getInfo", ex);
                Log.e("CMS", "Cause", ex.getCause());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                result = null;
            } catch (UndeclaredThrowableException ex) {
                Log.e("CMS", "Oops... UndeclaredThrowableException: " + ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                result = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in getInfo", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns only for null or NONE. Every other reason, including an AUTHORIZATION_REQUIRED still
     * present after a retry, throws a WsException with the ws.login.failure string for that
     * reason. e.g. USER_IS_LOCKED gives ws.login.failure.userIsLocked, and unlisted reasons use
     * the default string.
     */
    private void checkFailureReason(OperationFailureReasons fr) throws WsException {
        if (fr == null) return;
        String msg;
        switch (fr) {
            case NONE:
                return;
            case USER_DOES_NOT_EXIST:
                msg = "ws.login.failure.userDoesNotExist";
                break;
            case USER_IS_LOCKED:
                msg = "ws.login.failure.userIsLocked";
                break;
            case ACCESS_DENIED:
                msg = "ws.login.failure.accessDenied";
                break;
            case BILLING_REJECT:
                msg = "ws.login.failure.billingReject";
                break;
            case INTERNAL_SERVER_ERROR:
                msg = "ws.login.failure.internalServerError";
                break;
            case LOGIN_REQUIRED:
                msg = "ws.login.failure.loginRequired";
                break;
            case SMSC_REJECT:
                msg = "ws.login.failure.smscReject";
                break;
            case TEMPORARILY_NOT_AVAILABLE:
                msg = "ws.login.failure.temporarilyNotAvailable";
                break;
            case WRONG_AUTHORIZATION_TOKEN:
                msg = "ws.login.failure.wrongAuthorizationToken";
                break;
            case WRONG_DEVICE:
                msg = "ws.login.failure.wrongDevice";
                break;
            case WRONG_VERSION:
                msg = "ws.login.failure.wrongVersion";
                break;
            case NOT_IMPLEMENTED:
                msg = "ws.login.failure.notImplemented";
                break;
            case AUTHORIZATION_REQUIRED:
                msg = "ws.login.failure.authorizationRequired";
                break;
            case USER_HAS_EXPIRED:
                msg = "ws.login.failure.userHasExpired";
                break;
            case TOO_MANY_ONLINE_IDENTIFIERS:
                msg = "ws.login.failure.tooManyOnlineIdentifiers";
                break;
            case GEOLOCATION_IS_NOT_ALLOWED:
                msg = "ws.login.failure.geoLocationIsNotAllowed";
                break;
            case PLATFORM_NOT_ALLOWED:
                msg = "ws.login.failure.platformNotAllowed";
                break;
            case MOBILE_OPERATOR_IS_NOT_ALLOWED:
                msg = "ws.login.failure.mobileOperatorIsNotAllowed";
                break;
            default:
                msg = "ws.login.failure.default";
                break;
        }
        // if the failure reason is other than none -> throw exception
        throw new WsException(msg);
    }

    /**
     * Unsupported here: every call throws UnsupportedOperationException.
     */
    public void logout() {
        throw new UnsupportedOperationException("logout is not supported");
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin() {
        // Delegates with an empty UiInfo, so this overload always uses combinedLoginWithUiInfo and
        // requests the help and about pages.
        UiInfo uiInfo = new UiInfo();
        return combinedLogin(uiInfo);
    }


    /**
     * Logs in with the current params. A null info sends the plain combinedLogin request;
     * otherwise info gets the language and page requests and is wrapped with params. On success
     * the reply also sets keepAliveSecondsInterval.
     */
    @Override
    public CombinedLoginResultWrapper combinedLogin(BUiInfo info) {
        Log.d("CMS", "--->>> Performing combinedLogin() CMS API" + (info == null ? "" : " with uiInfo requests"));
        String valueToUse;
        // ct is computed up front from the at left by a previous call: uid when af is 0, IMSI for
        // every other af. Unlike calculateClientToken, IMEI and OS identifier are not chosen here.
        // This runs before the proxy check, so params must already exist.
        if (af == 0) {
            valueToUse = params.getUid();
        } else {
            valueToUse = params.getMdi().getImsi();
        }
        String ct = DistributionServerUtils.getAuthValue(params.getAt(), valueToUse);
        params.setCt(ct);
        CombinedLoginResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                if (info != null) {
                    try {
                        // Uses the system locale's language. Java reports Hebrew as the legacy
                        // code "iw", which is sent to the server as "he".
                        String language = Resources.getSystem().getConfiguration().locale.getLanguage();
                        if (language.equalsIgnoreCase("iw")) language = "he";
                        info.setL(language);
                        List<ContentPageDescription> cpdl = new ArrayList<ContentPageDescription>();
                        ContentPageDescription cpd = new ContentPageDescription();
                        cpd.setType(DistributionEnums.ContentPageType.HELP);
                        // Each page request is a ContentPageDescription with a type and version
                        // -1L. The list replaces any pages already set on info.
                        cpd.setVersion(-1L);
                        cpdl.add(cpd);
                        cpd = new ContentPageDescription();
                        cpd.setType(DistributionEnums.ContentPageType.ABOUT);
                        cpd.setVersion(-1L);
                        cpdl.add(cpd);
                        info.setCp(cpdl);
                    }
                    catch (UndeclaredThrowableException ex) {
                        Log.e("CMS", "Error in combinedLogin (uiInfo)", ex);
                    }
                }
                try {
                    printMobileDeviceRequestParams();
                    if (info == null) {
                        result = distributionService.combinedLogin(params);
                    } else {
                        // The ui-info variant wraps params together with info and copies the
                        // current at onto the wrapper.
                        MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                        mdrpui.setMdrp(params);
                        mdrpui.setUi(info);
                        mdrpui.setAt(params.getAt());
                        Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (1)");
                        result = distributionService.combinedLoginWithUiInfo(mdrpui);
                    }
                    // A null first reply ends the call at once, with its own error text.
                    if (result == null) {
                        Log.e("CMS", "CMS error in combinedLogin");
                        lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                        return null;
                    }
                    Log.d("CMS", "Got the clrw. Proceeding (1)");
                    String at = result.getAt();
                    fr = result.getFr();
                    // On AUTHORIZATION_REQUIRED, ct is recalculated from this reply's at and the
                    // same request form is sent once more.
                    if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                        calculateClientToken(at);
                        if (info == null) {
                            result = distributionService.combinedLogin(params);
                        } else {
                            MobileDeviceRequestParamsWithUiInfo mdrpui = new MobileDeviceRequestParamsWithUiInfo();
                            mdrpui.setMdrp(params);
                            mdrpui.setUi(info);
                            mdrpui.setAt(params.getAt());
                            Log.d("CMS", "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                            result = distributionService.combinedLoginWithUiInfo(mdrpui);
                        }
                    }
                    Log.d("CMS", "Got the clrw. Proceeding (2)");
                    fr = result.getFr();
                    printObject(result);
                    checkFailureReason(fr);
                    // We are registered - check if we should start to keep alive
                    boolean enable = result.isEka();
                    if (enable) {
                        keepAliveSecondsInterval = result.getKasi();
                    } else {
                        keepAliveSecondsInterval = -1;
                    }
                    // at here is still the first reply's token, even when a retry happened.
                    calculateClientToken(at);
                    lastErrorFromCMS = null;
                } catch (UndeclaredThrowableException ex) {
                    Log.e("CMS", ex.getUndeclaredThrowable().getClass().getName());
                    lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                    result = null;
                } catch (Exception e) {
                    Log.e("CMS", "Error in combinedLogin", e);
                    lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                    result = null;
                }
            }
            catch (UndeclaredThrowableException ex) {
                Log.e("CMS", ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), fr);
                result = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in combinedLogin", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * Same single-retry pattern as getInfo, without logging the outgoing params.
     */
    @Override
    public KeepAliveResultWrapper keepAlive() {
        Log.d("CMS", "--->>> Performing keepAlive() CMS API");
        KeepAliveResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                result = distributionService.keepAlive(params);
                fr = result.getFr();
                String at = result.getAt();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    result = distributionService.keepAlive(params);
                    fr = result.getFr();
                }
                printObject(result);
                checkFailureReason(fr);
                calculateClientToken(at);
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in keepAlive", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * number and destination are passed unchanged on both the first call and the retry.
     */
    @Override
    public SmsResultWrapper sendSms(String number, String destination) {
        Log.d("CMS", "--->>> Performing sendSms() CMS API");
        SmsResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                result = distributionService.sendSms(params, number, destination);
                fr = result.getFr();
                String at = result.getAt();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    result = distributionService.sendSms(params, number, destination);
                    fr = result.getFr();
                }
                printObject(result);
                checkFailureReason(fr);
                calculateClientToken(at);
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in sendSms", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }


    /**
     * Not implemented in this version: always returns null and records no error, so
     * getLastErrorFromCMS still reflects the previous call.
     */
    @Override
    public SRW signup(String number) {
        return null;
    }


    public void updateSipConnectivityFailureStatus(int status, String username) {
        throw new UnsupportedOperationException("updateSipConnectivityFailureStatus is not supported");
    }


    public void loginToCommons(String callerApp, String username, String sessionId) {
        throw new UnsupportedOperationException("loginToCommons is not supported");
    }


    /**
     * Same single-retry pattern, with destination as the only argument besides params.
     */
    @Override
    public TriggerCallbackResultWrapper triggerCallback(String destination) {
        Log.d("CMS", "--->>> Performing triggerCallback() CMS API");
        TriggerCallbackResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                result = distributionService.triggerCallback(params, destination);
                fr = result.getFr();
                String at = result.getAt();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    result = distributionService.triggerCallback(params, destination);
                    fr = result.getFr();
                }
                printObject(result);
                checkFailureReason(fr);
                calculateClientToken(at);
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in triggerCallback", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * country and the address book entries are wrapped once into a request object that is reused
     * unchanged on the retry. This reply type exposes the failure reason and token through
     * getFailureReason and getAuthorizationToken rather than getFr and getAt.
     */
    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(String country, List<BNativeAddressBookEntry> ls, boolean triggerSecondDegreeDistribution) {
        Log.d("CMS", "--->>> Performing queryApplicationUsers() CMS API");
        ApplicationUsersQueryResultWrapper result = null;
        if (distributionService == null) {
            Log.e("CMS", "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                printMobileDeviceRequestParams();
                ApplicationUsersQueryRequest params1 = new ApplicationUsersQueryRequest(country, ls);
                result = distributionService.queryApplicationUsers(params, params1, triggerSecondDegreeDistribution);
                fr = result.getFailureReason();
                String at = result.getAuthorizationToken();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    calculateClientToken(at);
                    printMobileDeviceRequestParams();
                    result = distributionService.queryApplicationUsers(params, params1, triggerSecondDegreeDistribution);
                    fr = result.getFailureReason();
                }
                printObject(result);
                checkFailureReason(fr);
                calculateClientToken(at);
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e("CMS", "Error in queryApplicationUsers", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }
}

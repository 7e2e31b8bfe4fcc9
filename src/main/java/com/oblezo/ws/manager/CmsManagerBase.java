/*
 * Wraps a remote distribution service and a token service, both reached through Hessian proxies,
 * behind the manager interface. init builds the two proxies and fills the shared request
 * parameters with device and network data from the telephony service. getToken then reads the
 * authorization token and the field type af. The later calls send those parameters, and
 * combinedLogin depends on the at and af that getToken left behind. Each remote call follows one
 * pattern: call, recompute the client token and repeat once if the reply asks for authorization,
 * turn the failure reason into a WsException, and recompute the token again. Errors caught inside
 * a call's try block make the method return null and record a BCmsError that getLastErrorFromCMS
 * exposes.
 */
package com.oblezo.ws.manager;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.caucho.hessian.client.HessianConnectionException;
import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.v5.SRW;

import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract. State such as af, loginMethod, overrideLoginType, keepAliveSecondsInterval, context
 * and proxyFactory is inherited from BaseHessianManager and written by the methods below.
 */
public abstract class CmsManagerBase extends BaseHessianManager implements ManagerInterface {

	private final static String TAG = "CmsManagerBase";

    /**
     * Request parameters passed to every distribution-service call. The field is null until init
     * builds it. After that, setUniqueUserIdentifier rewrites its uid and calculateClientToken
     * rewrites its at and ct, so each call sends whatever the previous steps left in it.
     */
    protected MobileDeviceRequestParams params;
    /**
     * Both proxies are static, so every instance shares them and a later init replaces them for
     * all instances.
     */
    protected static DistributionHessianClientService distributionService;
    protected static DistributionHessianClientTokenService tokenService;

    /**
     * Starts as a placeholder error, so a caller sees a non-null error before any call has run.
     * Each successful call sets it to null.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    /**
     * The null guard lets this run before init has created params.
     */
    protected void printMobileDeviceRequestParams() {
        if (params != null) Log.d(TAG, params.toString());
    }

    /**
     * Must run before any other call. If proxy creation fails, the error is logged and stored in
     * lastErrorFromCMS, and distributionService is left null so the distribution calls return null
     * early. Device data is still collected and params is still built in that case.
     */
    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branch) {
    	this.context = context;

        proxyFactory = new HessianProxyFactory();
        // Turns on the Hessian proxy factory's debug mode for every proxy it creates here.
        proxyFactory.setDebug(true);

        try {
        	// A fixed service name is appended to the base URL. A base ending in "/api" gives
        	// "/api/DistributionHessianClientServiceV5", so the base must not end with a slash.
        	String distributionServiceUrl = distributionServiceBaseUrl + "/DistributionHessianClientServiceV5";
        	Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + distributionServiceUrl);
            // The proxy interface is resolved with the application's class loader taken from the
            // context.
            distributionService = (DistributionHessianClientService) proxyFactory.create(
                    DistributionHessianClientService.class,
                    distributionServiceUrl,
                    context.getClassLoader());

            String tokenServiceUrl = tokenServiceBaseUrl + "/DistributionHessianClientTokenServiceV5";
            Log.i(TAG, "Creating Hessian token service proxy Vs. URL " + tokenServiceUrl);
            tokenService = (DistributionHessianClientTokenService) proxyFactory.create(
                    DistributionHessianClientTokenService.class,
                    tokenServiceUrl,
                    context.getClassLoader());
        } catch (MalformedURLException e) {
            // MalformedURLException is caught before the general Exception so that it gets its own
            // error message.
            Log.e(TAG, "Wrong distribution server address", e);
            this.lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;
        } catch (Exception e) {
            Log.e(TAG, "Can't open access to CMS url", e);
            this.lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;
        }

        // Builds the device description from the three version parts supplied by getVersionMajor,
        // getVersionMinor and getVersionPatch, the branch passed in, and the fixed platform name.
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(getVersionMajor());
        mdi.setVmn(getVersionMinor());
        mdi.setVpt(getVersionPatch());
        mdi.setVbr(branch);
        mdi.setPi("Android");
        
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The identifier reads are wrapped because these telephony getters can throw, for example
        // a SecurityException when phone-state permission is missing. Any exception sets
        // overrideLoginType to 0. getToken then uses that value in place of the server's af, so
        // the client token is built from the unique user identifier.
        try {
        	// IMSI
	        String subscriberId = telephonyManager.getSubscriberId();
	        // A null IMSI is stored as an empty string, so the device info never holds null here.
	        if (subscriberId == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(subscriberId);
            }
            Log.d(TAG, "Current IMSI " + subscriberId);
	
	        // IMEI
	        String deviceId = telephonyManager.getDeviceId();
            // Without an IMEI, both IMEI and UUID are blanked and the login type is forced to 0.
            // With an IMEI, the UUID is set to the same value.
            if(deviceId == null) {
                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                overrideLoginType = 0;
                mdi.setImei("");
                mdi.setUuid("");
            } else {
                mdi.setImei(deviceId);
                mdi.setUuid(deviceId);
            }
            Log.d(TAG, "Current IMEI " + deviceId);

	        // MSISDN
	        String line1Number = telephonyManager.getLine1Number();
	        if (line1Number == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(line1Number);
            }
	        Log.d(TAG, "Current MSISDN " + line1Number);
        } catch(Exception e) {
            // Only IMSI and IMEI are reset here. UUID and MSISDN keep whatever had been set before
            // the exception.
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            overrideLoginType = 0;
            mdi.setImsi("");
            mdi.setImei("");
        }
        
        // Other values
        mdi.setDi(android.os.Build.DEVICE);
        // Build.VERSION.SDK is the API level as a string. calculateClientToken uses it as the
        // token source when af is 3.
        mdi.setOi(android.os.Build.VERSION.SDK);
        
        // Create the MobileDeviceRequestParams now
        params = new MobileDeviceRequestParams(uniqueUserIdentifier);
        
        // Network operator data: first three digits are the MCC, the rest the MNC
        String simOperator = telephonyManager.getNetworkOperator();
        if(simOperator != null) {
            String mcc;
            String mnc;
            try {
                mcc = simOperator.substring(0, 3);
                params.setMcc(mcc);
                mnc = simOperator.substring(3);
                params.setMnc(mnc);
            } catch(Exception e) {
                Log.e(TAG, "Error getting network operator: "+simOperator);
                params.setMcc("0");
                params.setMnc("0");
            }
        } else {
            params.setMcc("0");
            params.setMnc("0");
        }

        // GPS fields are always sent as zero.
        params.setGpsn(0);
        params.setGpst(0);
        params.setMdi(mdi);

        Log.i(TAG, "CMS Manager was initialized OK: " + params.toString());
    }

    /**
     * Registers the user. If _uniqueId is null or empty, the ID returned by the CMS is adopted; if
     * the CMS returns none, the error is recorded and null is returned. If an ID is given, it is
     * kept even when the CMS returns a different one: the mismatch is only logged, and
     * lastErrorFromCMS still ends null.
     */
    @Override
    public SRW signup(String _uniqueId) {
        Log.d(TAG, "--->>> Performing signup() CMS API");
        SRW h = null;

        if(distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            // Declared outside the try so that each catch can attach the last known failure reason
            // to the BCmsError.
            OperationFailureReasons failureReason = null;
            try {
                this.printMobileDeviceRequestParams();
                SignupResultWrapper srw = distributionService.signup(_uniqueId, params);
                failureReason = srw.getFr();
                String at = srw.getAt();
                // On AUTHORIZATION_REQUIRED, the reply's token goes into params together with a
                // freshly computed ct, and the call is repeated once. The at from the first reply
                // is the one reused below.
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    this.calculateClientToken(at);
                    this.printMobileDeviceRequestParams();
                    srw = distributionService.signup(_uniqueId, params);
                    failureReason = srw.getFr();
                } // end if
                this.printObject(srw);
                // Throws for any reason other than null or NONE. The generic catch then turns the
                // message key into the recorded error, and h stays null.
                checkFailureReason(failureReason);
                // Recomputes ct after the call succeeds, so the next request carries a token
                // matching this reply's at.
                this.calculateClientToken(at);

                h = new SRW(srw);
                String cmsUID = h.getCmsUniqueID();
                if(_uniqueId == null || _uniqueId.equals("")) {
                    if(cmsUID != null) {
                        setUniqueUserIdentifier(cmsUID);
                        this.lastErrorFromCMS = null;
                    } else {
                        String stz = "CMS did not return a Unique ID";
                        Log.e(TAG, stz);
                        this.lastErrorFromCMS = new BCmsError(stz);
                        h = null;
                    }
                } else {
                    if(!_uniqueId.equals(cmsUID)) {
                        String stz = "Unique ID from CMS " + cmsUID + " does not match the given one " + _uniqueId;
                        Log.e(TAG, stz);
                        this.lastErrorFromCMS = new BCmsError(stz);
                    }
                    setUniqueUserIdentifier(_uniqueId);
                    this.lastErrorFromCMS = null;
                }
            } catch(HessianConnectionException ex) {
                Log.e(TAG, "HessianConnectionException in signup", ex);
                Log.e(TAG, "Cause", ex.getCause());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
                h = null;
            } catch(UndeclaredThrowableException ex) {
                Log.e(TAG, "Oops... UndeclaredThrowableException: " + ex.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
                h = null;
            } catch(Exception e) {
                Log.e(TAG, "Error in signup", e);
                this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                h = null;
            } // end catch
        } // end if

        return h;
    }

    
    /**
     * Keeps params.uid in step with the inherited field. calculateClientToken (when af is 0) and
     * combinedLogin read the uid from params, not from the field.
     */
    @Override
    public void setUniqueUserIdentifier(String v) {
    	super.setUniqueUserIdentifier(v);
        // Must update the provided parameter also!
        if(this.params != null) this.params.setUid(v);
    }


    /**
     * Returns null when the most recent call succeeded.
     */
    @Override
    public BCmsError getLastErrorFromCMS() {
	   return this.lastErrorFromCMS;   
    }


    /**
     * Stores at in params, then picks the value to hash according to af, sets loginMethod, and
     * sets ct to getAuthValue(at, val). Requires init to have built params. For example, af 2 uses
     * the IMEI and sets loginMethod to 2. An af outside 0 to 3 falls back to the uid with
     * loginMethod 0.
     */
    protected void calculateClientToken(String at) throws WsException {
        Log.d(TAG, "calculateClientToken CmsManagerBase");

        this.params.setAt(at);

        String val = null;

        // 0 = unique user identifier, 1 = IMSI, 2 = IMEI, 3 = OS identifier
        switch (this.af) {
            case 0:
                val = this.params.getUid();
                this.loginMethod = 0;
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + val + "\"");
                break;
            case 1:
                // A null IMSI falls back to the uid, but loginMethod is still set to 1.
                val = this.params.getMdi().getImsi();
                if(val != null) {
                    Log.d(TAG, "Client token calculated using IMSI \"" + val + "\"");
                } else {
                    val = this.params.getUid();
                    Log.d(TAG, "IMSI is null! Client token calculated using Unique User Identifier \"" + val + "\"");
                }
                this.loginMethod = 1;
                break;
            case 2:
                val = this.params.getMdi().getImei();
                Log.d(TAG, "Client token calculated using IMEI \"" + val + "\"");
                this.loginMethod = 2;
                break;
            case 3:
                val = this.params.getMdi().getOi();
                Log.d(TAG, "Client token calculated using OS Identifier \"" + val + "\"");
                this.loginMethod = 3;
                break;
            default:
                Log.e(TAG, "Invalid Authorization Field value " + this.af + ". Using unique identifier.");
                val = this.params.getUid();
                Log.d(TAG, "Client token calculated using Unique User Identifier \"" + val + "\"");
                this.loginMethod = 0;
        } // end switch
        // A null source value throws unless af is 0. For example, af 7 with a null uid falls to
        // the default branch and still throws, because the check tests af and not the chosen
        // branch.
        if (val == null && this.af != 0) {
            throw new WsException(
                    "The value of the parameter to be used for Authorization is null "
                    + "and the authorization field type is " + this.af);
        } // end if
        // When either at or val is null, ct is left at its previous value.
        if (at != null && val != null) {
            String ct = DistributionServerUtils.getAuthValue(at, val);
            this.params.setCt(ct);
        }
    }

    /**
     * Fetches the token from the token service; this call sends no device parameters. It sets af
     * from the reply, replaced by overrideLoginType whenever that is not -1, and then computes ct.
     * combinedLogin relies on the at and af set here.
     */
    @Override
    public BTokenResultWrapper getToken() {
        Log.d(TAG, "--->>> Performing getToken() CMS API");
        BTokenResultWrapper trw = null;
        if(tokenService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
            trw = null;
        } else {
            try {
                // An exception from the first call is only logged. trw stays null, and the branch
                // below records "Could not perform getToken".
                trw = tokenService.getToken();
            } catch(Exception e) {
                Log.e(TAG, "Oops", e);
            }
            if(trw == null) {
                Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
                this.lastErrorFromCMS = new BCmsError("Could not perform getToken");
                trw = null;
            } else {
                // Read before the inner try so that both catches can include it in the recorded
                // error.
                OperationFailureReasons failureReason = trw.getFr();
                String at = null;
                try {
                    at = trw.getAt();
                    af = trw.getAf();

                    if(overrideLoginType != -1)
                        af = overrideLoginType;

                    Log.e(TAG, "this.af = "+af);

                    // The retry computes ct from the first reply's at and calls again. at and af
                    // are not re-read from the second reply.
                    if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                        Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                        this.calculateClientToken(at);
                        trw = tokenService.getToken();
                        if (trw == null) {
                            Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
                            this.lastErrorFromCMS = new BCmsError("Could not perform getToken", failureReason);
                            return null;
                        }
                        failureReason = trw.getFr();
                    } // end if
                    this.printObject(trw);
                    // A non-NONE reason throws here, which skips the final token computation and
                    // makes the method return null.
                    checkFailureReason(failureReason);
                    this.calculateClientToken(at);
                    this.lastErrorFromCMS = null;
                } catch(UndeclaredThrowableException ex) {
                    Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
                    lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
                    trw = null;
                } catch(Exception e) {
                    Log.e(TAG, "Error in getToken", e);
                    this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                    trw = null;
                }
            } // end if
        } // end if

        return trw;
    }


    /**
     * A null reason and NONE both return normally. Every other listed reason throws a WsException
     * whose message is a "ws.login.failure." key; for example, USER_IS_LOCKED gives
     * "ws.login.failure.userIsLocked". Reasons not listed use the default key. The calling methods
     * copy that key into their BCmsError.
     */
    protected void checkFailureReason(OperationFailureReasons failureReason) throws WsException {
        if (failureReason != null) {
            String msg;
            switch (failureReason) {
                case NONE:
                    return;
                case WRONG_VERSION:
                    msg = "ws.login.failure.wrongVersion";
                    break;
                case LOGIN_REQUIRED:
                    msg = "ws.login.failure.loginRequired";
                    break;
                case TEMPORARILY_NOT_AVAILABLE:
                    msg = "ws.login.failure.temporarilyNotAvailable";
                    break;
                case NOT_IMPLEMENTED:
                    msg = "ws.login.failure.notImplemented";
                    break;
                case AUTHORIZATION_REQUIRED:
                    msg = "ws.login.failure.authorizationRequired";
                    break;
                case WRONG_AUTHORIZATION_TOKEN:
                    msg = "ws.login.failure.wrongAuthorizationToken";
                    break;
                case WRONG_DEVICE:
                    msg = "ws.login.failure.wrongDevice";
                    break;
                case BILLING_REJECT:
                    msg = "ws.login.failure.billingReject";
                    break;
                case SMSC_REJECT:
                    msg = "ws.login.failure.smscReject";
                    break;
                case USER_DOES_NOT_EXIST:
                    msg = "ws.login.failure.userDoesNotExist";
                    break;
                case USER_HAS_EXPIRED:
                    msg = "ws.login.failure.userHasExpired";
                    break;
                case INTERNAL_SERVER_ERROR:
                    msg = "ws.login.failure.internalServerError";
                    break;
                case ACCESS_DENIED:
                    msg = "ws.login.failure.accessDenied";
                    break;
                case GEOLOCATION_IS_NOT_ALLOWED:
                    msg = "ws.login.failure.geoLocationIsNotAllowed";
                    break;
                case USER_IS_LOCKED:
                    msg = "ws.login.failure.userIsLocked";
                    break;
                case PLATFORM_NOT_ALLOWED:
                    msg = "ws.login.failure.platformNotAllowed";
                    break;
                case MOBILE_OPERATOR_IS_NOT_ALLOWED:
                    msg = "ws.login.failure.mobileOperatorIsNotAllowed";
                    break;
                case TOO_MANY_ONLINE_IDENTIFIERS:
                    msg = "ws.login.failure.tooManyOnlineIdentifiers";
                    break;
                default:
                    msg = "ws.login.failure.default";
                    break;
            } // end switch

            throw new WsException(msg);
        } // end if
    }


    /**
     * Passes a fresh UiInfo, so the no-argument form also takes the UI-info path and requests the
     * help and about pages.
     */
    @Override
     public BCombinedLoginResultWrapper combinedLogin() {
         return combinedLogin(new UiInfo( ));
     }

    /**
     * Computes ct before calling, from params.at and an ID chosen by af. af 0 uses the uid, and
     * any other af uses the IMSI. This method therefore expects getToken to have set at and af
     * first. When the reply has eka set, the keep-alive interval is taken from it; otherwise the
     * interval is -1.
     */
    @Override
     public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
         Log.d(TAG, "--->>> Performing combinedLogin() CMS API"
                 + (uiInfo == null ? ""
                                   : " with uiInfo requests")
                 );
 
         String id;
         if (this.af == 0)
             id = this.params.getUid();
         else
             id = this.params.getMdi().getImsi();
 
         String ct = DistributionServerUtils.getAuthValue(this.params.getAt(), id);
         this.params.setCt(ct);

         CombinedLoginResultWrapper clrw = null;
 
         if(distributionService == null) {
             Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
             clrw = null;
         } else {
             OperationFailureReasons failureReason = null;
             try {

                 // Sets the language to "en" and asks for the HELP and ABOUT content pages, each
                 // with version -1. Only UndeclaredThrowableException is caught here; any other
                 // exception goes to the outer catches.
                 if(uiInfo != null) {
                     try {
                          uiInfo.setL("en");
 
                          List<ContentPageDescription> cpdList = new ArrayList<>();
 
                          ContentPageDescription cpd = new ContentPageDescription( );
                          cpd.setType( DistributionEnums.ContentPageType.HELP );
                          cpd.setVersion( -1L );
                          cpdList.add( cpd );
 
                          cpd = new ContentPageDescription( );
                          cpd.setType( DistributionEnums.ContentPageType.ABOUT );
                          cpd.setVersion( -1L );
                          cpdList.add( cpd );
 
                          uiInfo.setCp( cpdList );
                      } catch(UndeclaredThrowableException uiLoggingFailure) {
                          Log.e(TAG, "Error in combinedLogin (uiInfo)", uiLoggingFailure);
                      }
                 }

                 this.printMobileDeviceRequestParams();
 
                 // With uiInfo, the params, the UI info and the current token are wrapped into one
                 // request. Without it, the plain combinedLogin call is used.
                 if(uiInfo != null) {
                     MobileDeviceRequestParamsWithUiInfo mdWithUi = new MobileDeviceRequestParamsWithUiInfo();
                     mdWithUi.setMdrp(this.params);
                     mdWithUi.setUi(uiInfo);
                     mdWithUi.setAt(this.params.getAt());
                     Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
                     clrw = distributionService.combinedLoginWithUiInfo(mdWithUi);
                 } else {
                     clrw = distributionService.combinedLogin(this.params);
                 }
                 // An explicit early return, because the next lines read the reply's fields.
                 if(clrw == null) {
                     Log.e(TAG, "CMS error in combinedLogin");
                     this.lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                     return null;
                 }
                 Log.d(TAG, "Got the clrw. Proceeding (1)");
                 String at = clrw.getAt();
                 failureReason = clrw.getFr();
                 // Same single retry as in the other calls: recompute ct from this reply's at,
                 // then resend in the same form as the first request.
                 if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                     this.calculateClientToken(at);
                     
                     if(uiInfo != null) {
                         MobileDeviceRequestParamsWithUiInfo mdWithUi = new MobileDeviceRequestParamsWithUiInfo();
                         mdWithUi.setMdrp(this.params);
                         mdWithUi.setUi(uiInfo);
                         mdWithUi.setAt(this.params.getAt());
                         Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                         clrw = distributionService.combinedLoginWithUiInfo(mdWithUi);
                     } else {
                         clrw = distributionService.combinedLogin(this.params);
                     }
                 } // end if
                 Log.d(TAG, "Got the clrw. Proceeding (2)");
                 failureReason = clrw.getFr();
                 this.printObject(clrw);
                 checkFailureReason(failureReason);
                 // For example, eka true with kasi 300 sets the interval to 300. eka false sets it
                 // to -1.
                 if (clrw.isEka()) {
                     keepAliveSecondsInterval = clrw.getKasi();
                 } else {
                     keepAliveSecondsInterval = -1;
                 } // end if
                 // Uses the at from the first reply, even after a retry.
                 this.calculateClientToken(at);
                 this.lastErrorFromCMS = null;
             } catch(UndeclaredThrowableException ex) {
                 Log.e(TAG, ex.getUndeclaredThrowable().getClass().getName());
                 lastErrorFromCMS = new BCmsError(ex.getMessage(), failureReason);
                 clrw = null;
             } catch(Exception e) {
                 Log.e(TAG, "Error in combinedLogin", e);
                 this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                 clrw = null;
             } // end catch
         }

         return clrw;
     }


    /**
     * Sends the current params and follows the same retry-then-check pattern. Every exception ends
     * in the single catch, which records it and returns null.
     */
    @Override
    public KeepAliveResultWrapper keepAlive() {
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");
        KeepAliveResultWrapper karw = null;

        if(distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            karw = null;
        } else {
            OperationFailureReasons failureReason = null;
            try {
                karw = distributionService.keepAlive(this.params);
                failureReason = karw.getFr();
                String at = karw.getAt();
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    this.calculateClientToken(at);
                    karw = distributionService.keepAlive(this.params);
                    failureReason = karw.getFr();
                } // end if
                this.printObject(karw);
                checkFailureReason(failureReason);
                this.calculateClientToken(at);
                this.lastErrorFromCMS = null;
            } catch(Exception e) {
                Log.e(TAG, "Error in keepAlive", e);
                this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                karw = null;
            } // end catch
        } // end if

        return karw;
    }
    
    /**
     * Sends the text and destination unchanged, with the same arguments on the retry as on the
     * first attempt.
     */
    @Override
    public SmsResultWrapper sendSms(final String text, final String destination) {
        Log.d(TAG, "--->>> Performing sendSms() CMS API");
        SmsResultWrapper srw = null;

        if(distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            srw = null;
        } else {
            OperationFailureReasons failureReason = null;
            try {
                this.printMobileDeviceRequestParams();
                srw = distributionService.sendSms(this.params, text, destination);
                failureReason = srw.getFr();
                String at = srw.getAt();
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    this.calculateClientToken(at);
                    this.printMobileDeviceRequestParams();
                    srw = distributionService.sendSms(this.params, text, destination);
                    failureReason = srw.getFr();
                } // end if
                this.printObject(srw);
                checkFailureReason(failureReason);
                this.calculateClientToken(at);
                this.lastErrorFromCMS = null;
            } catch(Exception e) {
                Log.e(TAG, "Error in sendSms", e);
                this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                srw = null;
            } // end catch
        } // end if

        return srw;
    }


    /**
     * Asks the service to trigger a callback to destinationNumber. It uses the same single-retry
     * pattern, and the result is null whenever the failure reason is not null or NONE.
     */
    @Override
    public TriggerCallbackResultWrapper triggerCallback(String destinationNumber) {
        Log.d(TAG, "--->>> Performing triggerCallback() CMS API");
        TriggerCallbackResultWrapper tcrw = null;

        if(distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            tcrw = null;
        } else {
            OperationFailureReasons failureReason = null;
            try {
                this.printMobileDeviceRequestParams();
                tcrw = distributionService.triggerCallback(this.params, destinationNumber);
                failureReason = tcrw.getFr();
                String at = tcrw.getAt();
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    this.calculateClientToken(at);
                    this.printMobileDeviceRequestParams();
                    tcrw = distributionService.triggerCallback(this.params, destinationNumber);
                    failureReason = tcrw.getFr();
                } // end if
                this.printObject(tcrw);
                checkFailureReason(failureReason);
                this.calculateClientToken(at);
                this.lastErrorFromCMS = null;
            } catch(Exception e) {
                Log.e(TAG, "Error in triggerCallback", e);
                this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                tcrw = null;
            } // end catch
        } // end if

        return tcrw;
    }


    /**
     * Wraps the country code and address book into a request that is built once and reused on the
     * retry. This reply type exposes getFailureReason and getAuthorizationToken instead of getFr
     * and getAt, but the flow is the same as in the other calls.
     */
    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(
            String countryCode, List<BNativeAddressBookEntry> addressBook,
            boolean sendSmsToAddressBook) {
        Log.d(TAG, "--->>> Performing queryApplicationUsers() CMS API");
        ApplicationUsersQueryResultWrapper auqrw = null;

        if(distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
            auqrw = null;
        } else {
            OperationFailureReasons failureReason = null;
            try {
                this.printMobileDeviceRequestParams();
                ApplicationUsersQueryRequest request = new ApplicationUsersQueryRequest(countryCode, addressBook);
                auqrw = distributionService.queryApplicationUsers(this.params, request, sendSmsToAddressBook);
                failureReason = auqrw.getFailureReason();
                String at = auqrw.getAuthorizationToken();
                if (failureReason == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    this.calculateClientToken(at);
                    this.printMobileDeviceRequestParams();
                    auqrw = distributionService.queryApplicationUsers(this.params, request, sendSmsToAddressBook);
                    failureReason = auqrw.getFailureReason();
                } // end if
                this.printObject(auqrw);
                checkFailureReason(failureReason);
                this.calculateClientToken(at);
                this.lastErrorFromCMS = null;
            } catch(Exception e) {
                Log.e(TAG, "Error in queryApplicationUsers", e);
                this.lastErrorFromCMS = new BCmsError(e.getMessage(), failureReason);
                auqrw = null;
            } // end catch
        } // end if

        return auqrw;
    }

}

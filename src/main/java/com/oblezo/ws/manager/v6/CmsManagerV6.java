/*
 * Connects this Android client to a remote CMS, using Hessian proxies for the distribution,
 * integration and token services and a plain HTTP GET for language resource files. init builds the
 * proxies and one shared MobileDeviceRequestParams holding device identity and network codes. Each
 * remote call signs those params with a client token (ct) derived from the current authorization
 * token (at), then sends them. getToken supplies the first at, so the signing calls depend on it
 * running first; each later response carries a fresh at that is written back into params for the
 * next call. When a response reports AUTHORIZATION_REQUIRED the call is repeated once with the
 * returned at, and each Hessian call method turns a caught failure into a null result plus an
 * entry in lastErrorFromCMS.
 */
package com.oblezo.ws.manager.v6;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.caucho.hessian.client.HessianProxyFactory;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.base64.Base64EncoderStream;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BTriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.Random;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.UiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v6.token.DistributionHessianClientTokenService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ActivateResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AuthenticateResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.AvailableDomainsResultWrapperV2;
import com.oblezo.ws.hostlynx.services.integration.client.v2.ClientLanguageResourceResultWrapper;
import com.oblezo.ws.hostlynx.services.integration.client.v2.IntegrationHessianClientService;
import com.oblezo.ws.hostlynx.services.integration.client.v2.LanguageResourceFailureReason;
import com.oblezo.ws.manager.BaseHessianManager;
import com.oblezo.ws.manager.BaseSRW;
import com.oblezo.ws.manager.WsException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CmsManagerV6 extends BaseHessianManager implements CmsManagerInterfaceV6 {

    /**
     * HessianProxyFactory takes both timeouts in milliseconds, so connecting and reading may each
     * wait up to 15 seconds before a proxy call fails.
     */
    private static final long CONNECTION_TIMEOUT = 15000L;
    private static final long READ_CONNECTION_TIMEOUT = 15000L;
    /**
     * HTTP status codes; within this class only RESULT_OK is compared, deciding whether the
     * language resource body gets saved.
     */
    public static final int RESULT_INTERNAL_SERVER_ERROR = 500;
    public static final int RESULT_NOT_FOUND = 484;
    public static final int RESULT_OK = 200;

    /**
     * Algorithm name used both for the HMAC key spec and for the Mac instance in
     * calculateHMACToken.
     */
    private static final String HASH_ALGORITHM = "HmacSHA256";
    private static byte[] AES_KEY = new byte[16];
    /**
     * One private SharedPreferences file holds three values across runs: activateV2 writes the key
     * and the UUID, and getAuthValue writes fa whenever a password is in memory.
     */
    private static final String PREF_CMSCLIENT = "CmsClient";
    private static final String PREF_KEY = "CmsClientKey";
    private static final String PREF_UUID = "CmsClientUuid";
    private static final String PREF_FA = "CmsClientFa";

    private static final String TAG = "CMSV6";
    /**
     * Mixed into the MD5 digest of calculateToken, between the key chosen by index and the at.
     */
    private static final String SHARED_SECRET =
            "SHARED_SECRET_PLACEHOLDER";

    /**
     * Static, so every instance shares them and each init replaces them. Before calling, the
     * Hessian methods test only distributionService (getToken tests tokenService instead). A
     * failed init nulls distributionService and so disables them, even though some of those
     * methods call integrationService.
     */
    protected static DistributionHessianClientService distributionService;
    protected static IntegrationHessianClientService integrationService;
    protected static DistributionHessianClientTokenService tokenService;

    /**
     * Built by init and reused by every call. Each call overwrites its at and ct fields, so the
     * result of one call feeds the signing of the next.
     */
    protected MobileDeviceRequestParams params;

    /**
     * Credentials used to derive ct: firstAuthenticate sets both, secondAuthenticate sets only
     * username. The password may therefore stay null, and getAuthValue then falls back to the
     * stored fa.
     */
    private String username, password;

    /**
     * Starts as a placeholder error until the first call. The Hessian call methods reset it to
     * null on success, or to a new BCmsError on failure, carrying the failure reason when one had
     * already been read.
     */
    protected BCmsError lastErrorFromCMS = new BCmsError("?", null);

    public static CmsManagerInterfaceV6 instance;

    /**
     * Creates the shared instance lazily on first use, unless setInstance already placed one. The
     * object returned here has not been initialized, so init must still run before any remote
     * call.
     */
    public static CmsManagerInterfaceV6 getInstance() {
        if (instance == null) {
            instance = new CmsManagerV6();
        }

        return instance;
    }

    /**
     * Replaces the shared instance (for example with a mock implementation).
     */
    public static void setInstance(CmsManagerInterfaceV6 managerInterface) {
        // Passing null makes the next getInstance call create a fresh CmsManagerV6.
        instance = managerInterface;
    }

    /**
     * Creates an instance of @{link HessianProxyFactory} to connect with the
     * web servers components exposed in hessian format
     *
     * @param distributionServiceBaseUrl base url to connect to all webapps
     * @param tokenServiceBaseUrl        base url to connect to a server s.t. tokens can be requested
     * @param branchName                 branch name reported to the CMS in the device info
     */
    @Override
    public void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context,
                     String branchName) {

        // Kept for the SharedPreferences helpers, which all open their file through this context.
        this.context = context;


        // Each init builds a new factory and replaces the static proxies, so re-initializing
        // points all later calls at the new base URLs.
        proxyFactory = new HessianProxyFactory();
        proxyFactory.setReadTimeout(READ_CONNECTION_TIMEOUT);
        proxyFactory.setConnectTimeout(CONNECTION_TIMEOUT);


        proxyFactory.setDebug(true);

        try {
            // Each proxy URL is a base URL plus a fixed service path. The integration proxy reuses
            // the distribution base, while the token proxy uses its own base.
            String distUrl = distributionServiceBaseUrl + "/DistributionHessianClientServiceV6";
            Log.i(TAG, "Creating Hessian distribution service proxy Vs. URL " + distUrl);
            distributionService = (DistributionHessianClientService) this.proxyFactory.create(
                    DistributionHessianClientService.class
                    , distUrl, context.getClassLoader());

            String integrationUrl = distributionServiceBaseUrl + "/IntegrationHessianClientServiceV2";
            Log.i(TAG, "Creating Hessian integration service proxy Vs. URL " + integrationUrl);
            integrationService = (IntegrationHessianClientService) this.proxyFactory.create(
                    IntegrationHessianClientService.class
                    , integrationUrl, context.getClassLoader());

            String tokenUrl = tokenServiceBaseUrl + "/DistributionHessianClientTokenServiceV6";
            Log.i(TAG, "Creating Hessian token service proxy Vs. URL " + tokenUrl);
            tokenService = (DistributionHessianClientTokenService) this.proxyFactory.create(DistributionHessianClientTokenService.class,
                    tokenUrl, context.getClassLoader());

        } catch (MalformedURLException murle) {
            // Only distributionService is nulled here. Proxies created before the failure stay
            // set, but the null gate still stops the distribution and integration calls.
            Log.e(TAG, "Wrong distribution server address", murle);
            this.lastErrorFromCMS = new BCmsError("Wrong distribution server address");
            distributionService = null;

        } catch (Exception e) {
            Log.e(TAG, "Can't open access to CMS url", e);
            this.lastErrorFromCMS = new BCmsError("Can't open access to CMS url");
            distributionService = null;

        }

        // Device info sent with every request: version numbers from the base class, the caller's
        // branch name and a fixed platform string.
        MobileDeviceInfo mdi = new MobileDeviceInfo();
        mdi.setVmj(this.getVersionMajor());
        mdi.setVmn(this.getVersionMinor());
        mdi.setVpt(this.getVersionPatch());
        mdi.setVbr(branchName);
        mdi.setPi("Android");

        // Write the device info
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Telephony reads can throw, for instance when a permission is missing. A null from any of
        // them becomes an empty string, so these fields are never sent as null when the reads
        // succeed.
        try {
            String imsi = telephonyManager.getSubscriberId();
            if (imsi == null) {
                mdi.setImsi("");
            } else {
                mdi.setImsi(imsi);
            }
            Log.d(TAG, "Current IMSI " + imsi);
            String deviceId = telephonyManager.getDeviceId();
            // Without a device ID the login type is forced to 0. getToken copies that over the
            // server's af, and combinedLogin then logs in with the uid instead of the IMSI.
            if (deviceId == null) {
                // No IMEI means we are forced to force login type to UUID
                Log.w(TAG, "No IMEI could be read from the device. Forcing login method to UUID.");
                this.overrideLoginType = 0;
                mdi.setImei("");
                mdi.setUuid("");
            } else {
                mdi.setImei(deviceId);
                // The device ID also serves as the UUID in the device info.
                mdi.setUuid(deviceId);
            }
            Log.d(TAG, "Current IMEI " + deviceId);
            String msisdn = telephonyManager.getLine1Number();
            if (msisdn == null) {
                mdi.setMsisdn("");
            } else {
                mdi.setMsisdn(msisdn);
            }
            Log.d(TAG, "Current MSISDN " + msisdn);
        } catch (Exception e) {
            // No IMEI means we are forced to force login type to UUID
            Log.w(TAG, "Oops IMSI/IMEI/MSISDN. Forcing login method to UUID.");
            // Same fallback when any telephony read throws. msisdn and uuid are not reset here, so
            // they keep whatever the reads before the failure had set.
            this.overrideLoginType = 0;
            mdi.setImsi("");
            mdi.setImei("");
        }
        // Build.DEVICE and the SDK string identify the hardware and OS level to the CMS.
        mdi.setDi(android.os.Build.DEVICE);
        mdi.setOi(android.os.Build.VERSION.SDK);

        // Prepare the mobile device request params
        params = new MobileDeviceRequestParams(this.uniqueUserIdentifier);
        // getNetworkOperator returns MCC and MNC run together: "310260" splits into mcc "310" and
        // mnc "260". A string shorter than three characters makes substring throw, and both codes
        // fall back to "0".
        String networkOperator = telephonyManager.getNetworkOperator();
        if (networkOperator != null) {
            try {
                String mcc = networkOperator.substring(0, 3);
                this.params.setMcc(mcc);
                String mnc = networkOperator.substring(3);
                this.params.setMnc(mnc);
            } catch (Exception e) {
                Log.e(TAG, "Error getting network operator: " + networkOperator);
                this.params.setMcc("0");
                this.params.setMnc("0");
            }
        } else {
            this.params.setMcc("0");
            this.params.setMnc("0");
        }
        // GPS fields are always sent as zero.
        this.params.setGpsn(0f);
        this.params.setGpst(0f);
        this.params.setMdi(mdi);
        Log.i(TAG, "CMS Manager was initialized OK: " + this.params.toString());
    }

    /**
     * Fetches the domain list through the integration proxy and signs with calculateClientToken,
     * the index-key scheme, instead of the credential-based V2 token the other calls use. params
     * must already hold an at from getToken; a null at makes calculateTokenIndex throw, and the
     * method returns null.
     */
    @Override
    public AvailableDomainsResultWrapperV2 getAvailableDomains() {
        Log.d(TAG, "--->>> Performing getAvailableDomains() CMS API");
        AvailableDomainsResultWrapperV2 result = null;
        if (distributionService == null) {
            Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                this.calculateClientToken(this.params.getAt());
                this.printMobileDeviceRequestParams();
                result = integrationService.getAvailableDomainsV2(params);
                fr = result.getFailureReason();
                String newAt = result.getAuthorizationToken();

                // The single retry: the returned at replaces the one in params and the token is
                // recomputed before repeating. A second AUTHORIZATION_REQUIRED is then rejected by
                // checkFailureReason.
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED){
                    this.params.setAt(newAt);
                    this.calculateClientToken(newAt);
                    result = integrationService.getAvailableDomainsV2(params);
                    fr = result.getFailureReason();
                }

                this.printObject(result);
                // Prepares ct for the first response's at; params.at itself is replaced only on
                // the retry path above.
                this.calculateClientToken(newAt);
                this.checkFailureReason(fr);
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in getAvailableDomains", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * Authentication from an unknown user, using normal password
     */
    @Override
    public AuthenticateResultWrapper firstAuthenticate(String userName, String password,
                                                       String domain) {
        // Credentials are stored before signing because calculateClientTokenV2 derives ct from
        // them through getAuthValue. Having a password in memory also makes getAuthValue refresh
        // the stored fa.
        Log.d(TAG, "--->>> Performing firstAuthenticate() CMS API");
        AuthenticateResultWrapper result = null;
        if (distributionService == null) {
            Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                this.username = userName;
                this.password = password;
                this.calculateClientTokenV2();

                result = integrationService.firstAuthenticate(userName, password, domain, params);
                fr = result.getFailureReason();
                String authorizationToken = result.getAuthorizationToken();

                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    // Repeat the call with an updated token
                    this.params.setAt(authorizationToken);
                    this.calculateClientTokenV2();
                    result = integrationService.firstAuthenticate(userName, password, domain, params);
                    fr = result.getFailureReason();
                }

                this.printObject(result);
                this.checkFailureReason(fr);

                // Once the check passes, the at from the first response, not the retry's, is kept
                // in params and ct is recomputed to match it for the next request.
                this.params.setAt(authorizationToken);
                this.calculateClientTokenV2();
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in firstAuthenticate", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    @Override
    public AuthenticateResultWrapper secondAuthenticate(String userName, String domain) {
        Log.d(TAG, "--->>> Performing secondAuthenticate() CMS API");
        AuthenticateResultWrapper result = null;
        if (distributionService == null) {
            Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                // Re-authenticates with the key and UUID that activateV2 saved, instead of a
                // password; both read back as null if activation never stored them. The stored
                // UUID replaces the uid in params before signing.
                this.username = userName;
                String key = this.getKeyFromPreferences();
                String uuid = this.getUUIDFromPreferences();
                this.setUniqueUserIdentifier(uuid);


                this.calculateClientTokenV2();
                result = integrationService.secondAuthenticate(userName, key, domain, params);
                fr = result.getFailureReason();
                String newAt = result.getAuthorizationToken();
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    // Repeat the call with an updated token
                    this.params.setAt(newAt);
                    this.calculateClientTokenV2();
                    result = integrationService.secondAuthenticate(userName, key, domain, params);
                    fr = result.getFailureReason();
                }

                fr = result.getFailureReason();
                this.printObject(result);
                this.checkFailureReason(fr);

                this.params.setAt(newAt);
                this.calculateClientTokenV2();
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in secondAuthenticate", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * On success, activateV2 stores the returned encryption key and unique user identifier in
     * SharedPreferences, where secondAuthenticate, combinedLogin and keepAlive read them back. It
     * does not set the credential fields, so ct comes from whatever username and password an
     * earlier call left, or from the stored fa.
     */
    @Override
    public ActivateResultWrapperV2 activateV2(String userName, String password,
                                               String domain, Integer customerId) {
        Log.d(TAG, "--->>> Performing activateV2() CMS API");
        ActivateResultWrapperV2 result = null;
        if (distributionService == null) {
            Log.e(TAG, "cmsservice.error -- The distributionService proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                this.calculateClientTokenV2();
                result = integrationService.activateV2(userName, password, domain, customerId, this.params);
                fr = result.getFailureReason();
                String authorizationToken = result.getAuthorizationToken();

                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    // Repeat the call with an updated token
                    this.params.setAt(authorizationToken);
                    this.calculateClientTokenV2();
                    result = integrationService.activateV2(userName, password, domain, customerId, this.params);
                    fr = result.getFailureReason();
                }

                this.printObject(result);
                this.checkFailureReason(fr);

                this.params.setAt(authorizationToken);
                this.calculateClientTokenV2();

                // Runs only after checkFailureReason passes, so a failed activation leaves the
                // previously stored key and UUID in place.
                this.setKeyToPreferences(result.getEncryptionKey());
                this.setUUIDToPreferences(result.getUniqueUserIdentifier());
                lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in activateV2", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    /**
     * Null and NONE pass silently. Any other reason except the one exempted below throws
     * WsException with that reason's message; the callers catch it and record it in
     * lastErrorFromCMS.
     */
    protected void checkFailureReason(OperationFailureReasons fr) throws WsException {
        if (fr != null && fr != OperationFailureReasons.NONE) {
            // PASSWORD_CHANGED_NEED_ACTIVATE is not treated as an error
            if (fr != OperationFailureReasons.PASSWORD_CHANGED_NEED_ACTIVATE) {
                String msg = fr.getMessage();
                throw new WsException(msg);
            }
        }
    }

    /**
     * Downloads the client language resource and saves it to the given file.
     */
    @Override
    public ClientLanguageResourceResultWrapper getClientLanguageResource(
            String basePostUrl, String domain, String languageCode, String platform,
            String languageVersion, final String targetStream) {
        // Query values are appended as given, without URL encoding, so callers must pass URL-safe
        // text. For example, domain d, languageCode en, platform p and version 3 produce
        // ClientLanguageResourceServlet?domain=d&languageCode=en&platform=p&version=3 after the
        // base URL.
        String url = basePostUrl + "/ClientLanguageResourceServlet?" + "domain=" + domain +
                "&languageCode=" + languageCode + "&platform=" + platform +
                "&version=" + languageVersion;
        HttpParams httpParams = new BasicHttpParams();
        //set timeout
        int timeoutConnection = 10000;
        HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);

        HttpClient httpclient = new DefaultHttpClient(httpParams);

        ClientLanguageResourceResultWrapper result = new ClientLanguageResourceResultWrapper();

        // Prepare a request object
        HttpGet httpget = new HttpGet(url);

        // Execute the request
        HttpResponse httpResponse;
        try {
            httpResponse = httpclient.execute(httpget);

            // The body is saved only for a 200 response with an entity. Other statuses skip the
            // file but still map to a failure reason below.
            if (httpResponse.getStatusLine().getStatusCode() == RESULT_OK) {
                HttpEntity entity = httpResponse.getEntity();

                if (entity != null) {
                    InputStream inputStream = entity.getContent();

                    // Save the stream to the file
                    saveInputStream(inputStream, targetStream);
                    // saveInputStream handles its own IOException by deleting the target, so a
                    // missing file is the only sign that saving failed. Throwing here records the
                    // error and leaves the result with neither version nor success flag.
                    if (!new File(targetStream).exists()) {
                        throw new IOException("Could not save language resource");
                    }

                    // Version and code come from response headers, not from the saved body.
                    result.setLanguageVerion(getHttpResponseHeader(httpResponse, "X-language-version"));
                    result.setLanguageCode(getHttpResponseHeader(httpResponse, "X-language-code"));
                }
            }

            // Success depends only on the reason mapped from the status code, not on whether a
            // file was written: NONE and NOT_MODIFIED both set the operation result to true.
            LanguageResourceFailureReason fr = LanguageResourceFailureReason.findValue(httpResponse
                    .getStatusLine().getStatusCode());
            if ((fr == LanguageResourceFailureReason.NONE)
                    || (fr == LanguageResourceFailureReason.NOT_MODIFIED)) {
                result.setOperationResult(true);
            }

            result.setFailureReason(fr);

        } catch (final ClientProtocolException e) {
            // Errors are recorded, but the partly filled result is still returned rather than
            // null. This method never clears lastErrorFromCMS on success.
            lastErrorFromCMS = new BCmsError(e.getMessage());
        } catch (final IOException e) {
            lastErrorFromCMS = new BCmsError(e.getMessage());
        }

        //release the connection
        httpclient.getConnectionManager().shutdown();
        return result;

    }

    /**
     * Returns the value of the first header whose name matches exactly, including case, or an
     * empty string when no header matches.
     */
    private String getHttpResponseHeader(HttpResponse httpResponse, String headerName) {
        for (Header header : httpResponse.getAllHeaders()) {
            if (headerName.equals(header.getName())) {
                return header.getValue();
            }
        }
        return "";
    }

    /**
     * Copies the stream to targetStream in 1024-byte chunks and closes both streams in the finally
     * blocks, even if closing the input fails. On IOException it deletes the target so the caller
     * can detect the failure.
     */
    private void saveInputStream(InputStream inputStream, String targetStream) {
        //create the file
        try {
            File dbFile = new File(targetStream);
            // mkdirs then delete creates any missing parent directories: it makes the whole path
            // as directories, then removes only the last one so a file can be opened in its place.
            if (!dbFile.exists()) {
                dbFile.mkdirs();
                dbFile.delete();
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(new File(targetStream));
                int read = 0;
                byte[] bytes = new byte[1024];
                while ((read = inputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }
                out.flush();
            } finally {
                try {
                    inputStream.close();
                } finally {
                    if (out != null) {
                        out.close();
                    }
                }
            }
            Log.d(TAG, "file saved successfully");

        } catch (IOException e) {
            e.printStackTrace();
            new File(targetStream).delete();
        }
    }

    /**
     * Computes the V2 ct only when params and an at exist. Before getToken has set an at, it
     * leaves ct unchanged instead of failing.
     */
    protected void calculateClientTokenV2() throws WsException {
        Log.d(TAG, "CalculateClientToken CmsManagerV6");
        if (this.params != null && this.params.getAt() != null) {
            String clientToken = this.getAuthValue(this.params.getAt());
            this.params.setCt(clientToken);
        }
    }

    /**
     * Keys an HMAC-SHA256 with fa's bytes and signs fa followed by fb, returning one line of
     * Base64; a 32-byte MAC encodes to 44 characters. A null fa throws before the try and leaves
     * this method, while errors from the Mac are logged and return null.
     */
    public static String calculateHMACToken(String fa, String fb) {
        SecretKeySpec signingKey = new SecretKeySpec(fa.getBytes(), HASH_ALGORITHM);
        try {
            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance(HASH_ALGORITHM);
            mac.init(signingKey);

            // Compute the hmac on input data bytes and encode it with Base64
            String message = fa + fb;
            byte[] bytes = mac.doFinal(message.getBytes());

            // Flag 0 is Base64.DEFAULT, which adds line breaks; they are stripped so the token is
            // a single line.
            byte[] encodedValue = Base64.encode(bytes, 0);
            String macString = new String(encodedValue);
            // removes line feed and carriage return chars.
            macString = macString.replaceAll("[\\n]", "");
            macString = macString.replaceAll("[\\r]", "");
            return macString;
        } catch (Exception e) {
            Log.d("BBB", "An error has occured", e);
        }
        return null;
    }

    /**
     * Base64 of the SHA-256 digest of fa and fb joined as one string, 44 characters once encoded.
     * Java string concatenation turns a null operand into the text null, so a null username still
     * hashes.
     */
    protected static String encryptTwoStrings(String fa, String fb) {
        String sCHA = fa + fb;
        String cha = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            if (sCHA == null) {
                md.update("".getBytes());
            } else {
                md.update(sCHA.getBytes());
            }
            byte[] digest = md.digest();
            byte[] encodedValue = Base64.encode(digest, 0);
            cha = new String(encodedValue);
            // removes line feed and carriage return chars.
            cha = cha.replaceAll("[\\n]", "");
            cha = cha.replaceAll("[\\r]", "");
            return cha;
        } catch (NoSuchAlgorithmException e) {
            Log.d("BBB", "An error has occured", e);
        }
        return null;
    }

    /**
     * The V2 ct is built from three parts: fa hashes username and password, fb hashes at and
     * username, and ct is the HMAC keyed by fa over fa and fb. With a password in memory, fa is
     * recomputed and saved. Otherwise the saved fa is used, and when none was saved the null fa
     * makes the HMAC step throw.
     */
    public String getAuthValue(String at) {
        String password = this.password;
        String fa;
        if (password != null && !password.equals("")) {
            fa = encryptTwoStrings(this.username, password);
            setFaToPreferences(fa);
        } else {
            fa = getFaFromPreferences();
        }
        String fb = encryptTwoStrings(at, username);
        String ct = calculateHMACToken(fa, fb);
        return ct;
    }

    /**
     * Preference getters return null when nothing was stored. Setters use commit, which writes
     * synchronously, so the value is persisted before the setter returns.
     */
    private String getKeyFromPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return prefs.getString(PREF_KEY, null);
    }

    private void setKeyToPreferences(String key) {
        SharedPreferences p = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_KEY, key);
        edit.commit();
    }

    private String getUUIDFromPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return prefs.getString(PREF_UUID, null);
    }

    private void setUUIDToPreferences(String uuid) {
        SharedPreferences p = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_UUID, uuid);
        edit.commit();
    }

    private String getFaFromPreferences() {
        SharedPreferences prefs = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        return prefs.getString(PREF_FA, null);
    }

    private void setFaToPreferences(String fa) {
        SharedPreferences p = context.getSharedPreferences(PREF_CMSCLIENT, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = p.edit();
        edit.putString(PREF_FA, fa);
        edit.commit();
    }
    /**
     * Calculates the client token (~ct) from the given authorization token
     * and a key chosen by the token index, and stores it in the request params.
     *
     * @param at the authorization token
     * @throws WsException
     */
    protected void calculateClientToken(String at) throws WsException {
        // 1. Calculate the key index based on the authorization token
        int keyIdx = calculateTokenIndex(at);
        // 2. Get the key using the key index
        String key = this.getKeyFromIndex(keyIdx);

        // 3. Calculate the client token
        String token = calculateToken(key, at);
        // Overwrites any ct set earlier, including a V2 token, for the next request.
        this.params.setCt(token);
    }

    /**
     * Calculate the ~ct (client token) as defined in the CMS API
     */
    protected static String calculateToken(String key, String at) {
        // MD5 over key, SHARED_SECRET and at, in that order, with a null at contributing no bytes.
        // The 16-byte digest becomes 24 Base64 characters, and only the newline that
        // Base64.DEFAULT appends is removed.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            md.update(SHARED_SECRET.getBytes());
            if (at == null) {
                md.update("".getBytes());
            } else {
                md.update(at.getBytes());
            }
            byte[] digest = md.digest();
            String b64 = Base64.encodeToString(digest, 0);
            String ct = b64.replaceAll("[\\n]", "");
            return ct;
        } catch (NoSuchAlgorithmException nsae) {
            Log.e(TAG, nsae.toString());
        }
        return null;
    }

    /**
     * Requests a fresh at and the login type af from the token service without sending params. It
     * can therefore run before any other call, and it provides the at that the other calls sign
     * with. A locally forced login type, meaning overrideLoginType other than -1, replaces the
     * server's af.
     */
    @Override
    public BTokenResultWrapper getToken() {
        Log.d(TAG, "--->>> Performing getToken() CMSManagerV6 API");
        BTokenResultWrapper result = null;

        if (CmsManagerV6.tokenService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The token service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {

                result = CmsManagerV6.tokenService.getToken();

            } catch (Exception e) {
                Log.e(TAG, "Oops", e);
            }

            // A proxy exception on the first request is caught separately above, so both that
            // exception and a plain null response end here with the same error.
            if (result == null) {
                Log.e(TAG, "Could not perform getToken. Maybe there's no network connection?");
                lastErrorFromCMS = new BCmsError("Could not perform getToken");
                return null;
            }

            fr = result.getFr();

            try {
                String at = result.getAt();
                this.af = result.getAf();

                // Set the af to override whatever CMS returned if
                // we're forced to something else
                if (this.overrideLoginType != -1) {
                    this.af = this.overrideLoginType;
                }

                Log.e(TAG, "this.af = " + this.af);


                // Special case: AUTHORIZATION_REQUIRED
                // When we get this fr, we need to repeat the call to the CMS API
                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    Log.w(TAG, "Got AUTHORIZATION_REQUIRED on getToken. This should not happen!");
                    result = CmsManagerV6.tokenService.getToken();

                    // Only fr and at are read from the retry response; af keeps the value taken
                    // from the first one.
                    if (result == null) {
                        Log.e(TAG, "Could not perform getToken (2). Maybe there's no network connection?");
                        lastErrorFromCMS = new BCmsError("Could not perform getToken", fr);
                        return null;
                    } else {
                        fr = result.getFr();
                        at = result.getAt();
                    }
                }

                this.printObject(result);
                this.checkFailureReason(fr);

                // Update the at so we can use it in the next call to the CMS API
                this.params.setAt(at);
                lastErrorFromCMS = null;
            } catch (UndeclaredThrowableException ute) {
                Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ute.getMessage(), fr);
                result = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in getToken", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    @Override
    public BCombinedLoginResultWrapper combinedLogin() {
        // Always passes an empty UiInfo, so the no-argument login goes through the UI-info path
        // and requests the help and about pages.
        return this.combinedLogin(new UiInfo());
    }

    /**
     * Logs in with the current params, optionally wrapped together with UI requests. It retries
     * once on AUTHORIZATION_REQUIRED and, on success, stores the keep-alive interval from the
     * response in keepAliveSecondsInterval.
     */
    @Override
    public BCombinedLoginResultWrapper combinedLogin(BUiInfo uiInfo) {
        Log.d(TAG, "--->>> Performing combinedLogin() CMSManagerV6 API"
                + (uiInfo == null ? "" : " with uiInfo requests"));

        String auid;
        if (this.af == 0) {
            // UUID based login uses the uid
            auid = this.params.getUid();
        } else {
            // Other login types use the IMSI
            auid = this.params.getMdi().getImsi();
        }


        BCombinedLoginResultWrapper result = null;
        if (CmsManagerV6.distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {

                // A null, empty or "unknown" uid is replaced by the UUID stored at activation;
                // setUniqueUserIdentifier also copies it into params before the token is computed.
                if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
                    String uuid = this.getUUIDFromPreferences();
                    this.setUniqueUserIdentifier(uuid);
                }
                this.calculateClientTokenV2();

                if (uiInfo != null) {
                    try {
                        // Overwrites whatever language and page list the caller set: the language
                        // becomes en, and HELP and ABOUT are requested with version -1.
                        uiInfo.setL("en");

                        List<ContentPageDescription> cpdList = new ArrayList<ContentPageDescription>();
                        ContentPageDescription help = new ContentPageDescription();
                        help.setType(DistributionEnums.ContentPageType.HELP);
                        help.setVersion(-1L);

                        cpdList.add(help);
                        ContentPageDescription about = new ContentPageDescription();
                        about.setType(DistributionEnums.ContentPageType.ABOUT);
                        about.setVersion(-1L);
                        cpdList.add(about);

                        uiInfo.setCp(cpdList);
                    } catch (UndeclaredThrowableException ute) {
                        Log.e(TAG, "Error in combinedLogin (uiInfo)", ute);
                    }
                }

                this.printMobileDeviceRequestParams();
                if (uiInfo == null) {
                    result = CmsManagerV6.distributionService.combinedLogin(params);
                } else {
                    // The wrapper carries the complete params plus the UI requests; it is rebuilt
                    // on the retry so it picks up the new at and ct.
                    MobileDeviceRequestParamsWithUiInfo params2 = new MobileDeviceRequestParamsWithUiInfo();
                    params2.setMdrp(params);
                    params2.setUi(uiInfo);
                    // The at is set only at the top level of the request
                    params2.setAt(params.getAt());
                    Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (1)");
                    result = CmsManagerV6.distributionService.combinedLoginWithUiInfo(params2);
                }

                // A null response counts as a failure without throwing, so lastErrorFromCMS is set
                // here directly instead of in the catch.
                if (result == null) {
                    Log.e(TAG, "CMS error in combinedLogin");
                    lastErrorFromCMS = new BCmsError("CMS combinedLogin returned null");
                    result = null;
                } else {

                    Log.d(TAG, "Got the clrw. Proceeding (1)");

                    String newAt = result.getAt();
                    fr = result.getFr();

                    if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                        // Repeat the call with an updated token
                        this.params.setAt(newAt);
                        this.calculateClientTokenV2();
                        if (uiInfo == null) {
                            result = CmsManagerV6.distributionService.combinedLogin(params);
                        } else {
                            this.printMobileDeviceRequestParams();
                            MobileDeviceRequestParamsWithUiInfo params2 = new MobileDeviceRequestParamsWithUiInfo();
                            params2.setMdrp(params);
                            params2.setUi(uiInfo);
                            params2.setAt(params.getAt());
                            Log.d(TAG, "Calling Distribution Service combinedLoginWithUiInfo now (2)");
                            result = CmsManagerV6.distributionService.combinedLoginWithUiInfo(params2);
                        }
                    }

                    Log.d(TAG, "Got the clrw. Proceeding (2)");

                    // Re-read because the retry may have replaced result.
                    fr = result.getFr();
                    this.printObject(result);
                    this.checkFailureReason(fr);

                    // Keep-alive interval, if keep-alive is enabled
                    if (result.isEka()) {
                        this.keepAliveSecondsInterval = result.getKasi();
                    } else {
                        // Without eka the interval is set to -1.
                        this.keepAliveSecondsInterval = -1;
                    }

                    // The first response's at is the one carried into the next request, as in the
                    // other login calls.
                    this.params.setAt(newAt);
                    this.calculateClientTokenV2();
                    lastErrorFromCMS = null;

                }
            } catch (UndeclaredThrowableException ute) {
                Log.e(TAG, ute.getUndeclaredThrowable().getClass().getName());
                lastErrorFromCMS = new BCmsError(ute.getMessage(), fr);
                result = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in combinedLogin", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    protected void printMobileDeviceRequestParams() {
        if (params != null) {
            Log.d(TAG, this.params.toString());
        }
    }

    /**
     * Calculates a Base64 encoded MD5 digest of the token and the key
     * chosen by the token index.
     *
     * @param token
     * @return the encoded digest, or null on error
     */
    public String getAuthValueV1(String token) {
        String b64 = null;
        try {
            /*
             * 1. Configure the digest and calculate the digester
			 */
            MessageDigest md;
            md = MessageDigest.getInstance("MD5");
            // The digest covers the token first and then the key, without the shared secret,
            // unlike calculateToken. A null token throws inside the try and yields null.
            md.update(token.getBytes());

			/* 2. Calculate the index
             */
            int idx = this.calculateTokenIndex(token);
            /* 3. Get the key with associated index
			 */
            String key = this.getKeyFromIndex(idx);

			/* 4. Calculate the digest and apply Base64
			 */
            md.update(key.getBytes());
            byte[] digest = md.digest();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The encoder stream writes Base64 text into bos, which is read back as a string after
            // flush.
            Base64EncoderStream b64e = new Base64EncoderStream(bos);
            b64e.write(digest, 0, digest.length);
            b64e.flush();

            b64 = bos.toString();

        } catch (Exception e) {
            Log.e(TAG, "Cannot calculate auth digest", e);
            return null;
        }
        return b64;
    }

    /**
     * Calculates the key index for the given auth token
     *
     * @param at The auth token
     * @return A key index
     */
    public int calculateTokenIndex(String at) {
        // 1. Calculate a sum of all the numerical values
        // of the characters in the auth token
        int sum = 0;
        // Character codes are summed: at "AB" gives 65 + 66 = 131, then 131 * 11 = 1441, 1441 / 7
        // = 205 by integer division, and 205 % 50 = 5. For ordinary tokens the index therefore
        // falls between 0 and 49; a null at throws.
        for (char c : at.toCharArray()) {
            sum += c;
        }
        // 2. Apply the algorithm to get an index
        int index = ((sum * 11) / 7) % 50;
        return index;
    }

    /**
     * Get a key using an call index identifier
     *
     * @param keyIndex
     * @return
     */
    private String getKeyFromIndex(int keyIndex) {
        // The same at always maps to the same entry of Random.KEY_LIST, so client and server can
        // derive the key independently.
        return Random.KEY_LIST[keyIndex];
    }

    /**
     * Update the user's unique identifier in the CMS manager
     *
     * @param uid
     */
    @Override
    public void setUniqueUserIdentifier(String uid) {
        // params is still null before init, so a call made then reaches only the base class.
        super.setUniqueUserIdentifier(uid);
        if (this.params != null) {
            this.params.setUid(uid);
        }
    }

    @Override
    public BaseSRW signup(String username) {
        return null;
    }

    /**
     * Pings the distribution service with the signed params. It applies the same uid fallback,
     * single retry on AUTHORIZATION_REQUIRED and at rotation as combinedLogin, and returns null on
     * any failure.
     */
    @Override
    public KeepAliveResultWrapper keepAlive() {
        Log.d(TAG, "--->>> Performing keepAlive() CMS API");
        KeepAliveResultWrapper result = null;
        if (CmsManagerV6.distributionService == null) {
            Log.e(TAG, "ws.cmsservice.error -- The distribution service proxy was not initialized");
        } else {
            OperationFailureReasons fr = null;
            try {
                if (this.getUniqueUserIdentifier() == null || this.getUniqueUserIdentifier().equals("") || this.getUniqueUserIdentifier().equals("unknown")) {
                    String uuid = this.getUUIDFromPreferences();
                    this.setUniqueUserIdentifier(uuid);
                }
                this.calculateClientTokenV2();
                result = CmsManagerV6.distributionService.keepAlive(this.params);
                fr = result.getFr();
                String newAt = result.getAt();

                if (fr == OperationFailureReasons.AUTHORIZATION_REQUIRED) {
                    // Repeat the call with an updated token
                    this.params.setAt(newAt);
                    this.calculateClientTokenV2();
                    result = CmsManagerV6.distributionService.keepAlive(this.params);
                    fr = result.getFr();
                }

                this.printObject(result);
                this.checkFailureReason(fr);

                // The at from the first response is kept and ct recomputed for the next call.
                this.params.setAt(newAt);
                this.calculateClientTokenV2();
                this.lastErrorFromCMS = null;
            } catch (Exception e) {
                Log.e(TAG, "Error in keepAlive", e);
                lastErrorFromCMS = new BCmsError(e.getMessage(), fr);
                result = null;
            }
        }
        return result;
    }

    @Override
    public BSmsResultWrapper sendSms(String text, String msisdn) {
        return null;
    }

    @Override
    public BTriggerCallbackResultWrapper triggerCallback(String msisdn) {
        return null;
    }

    @Override
    public BApplicationUsersQueryResultWrapper queryApplicationUsers(String country,
                                                                     List<BNativeAddressBookEntry> contacts, boolean criteria) {
        return null;
    }

    /**
     * Null after the most recent Hessian call succeeded; otherwise the error recorded by the last
     * failing call, including errors from the language resource download.
     */
    @Override
    public BCmsError getLastErrorFromCMS() {
        return this.lastErrorFromCMS;
    }
}

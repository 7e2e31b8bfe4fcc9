/*
 * Presents a login result as typed client settings by wrapping one BCombinedLoginResultWrapper and
 * reading or writing it in two ways. Flags, ports, XMPP details and similar values live in the
 * wrapper's string attribute map and are parsed into booleans, ints or visibility statuses, with a
 * fixed default when a value is missing or malformed. SIP connection values and most field
 * visibilities live in nested configuration objects reached through checkAcc, then checkSc or
 * checkFv, each of which logs and returns null when a level is missing. The SIP getters prefer the
 * nested value and fall back to the attribute when it is an empty string, and the matching setters
 * write the attribute first and then the nested object when it exists. The one wrapped object is
 * the only state, so every change made through the setters shows up in the object returned by
 * getClrw.
 */
package com.oblezo.ws.manager.v5;

import android.util.Log;

import com.oblezo.mvutil.StringUtils;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;

import java.io.Serializable;
import java.util.List;

public class CLRW implements Serializable {

    /**
     * Log tag used for every message this class writes, including the missing-configuration
     * warnings and the sendSms failures.
     */
    private static final String TAG = "CLRW";
    /**
     * Keys into the wrapper's attribute map. The enabled and allowed keys hold "true" or "false"
     * strings, the port, limit and priority keys hold decimal ints, and the visibility keys hold
     * either a FieldVisibilityStatus name or one of the numeric codes accepted by
     * parseFieldVisibilityStatusAttribute.
     */
    private static final String MWI_ENABLE = "com.oblezo.mwi.enabled";
    private static final String MWI_PHONE_NUMBER = "com.oblezo.mwi.phonenumber";
    private static final String CODEC_ORDER_ENABLE = "com.oblezo.com.codec.order.enabled";
    private static final String XMPP_TLS_ENALBE = "com.oblezo.xmpp.tls.enabled";
    private static final String XMPP_PRESENCE_PRIORITY = "com.oblezo.xmpp.presence.priority.android";
    private static final String ON_THE_PHONE_MODE_ENABLED = "com.oblezo.on.the.phone.mode.enabled";
    private static final String IS_CMS_OFFLINE_MODE_ALLOWED = "com.oblezo.cms.offline.mode.allowed";
    private static final String CMS_OFFLINE_MODE_LIMIT = "com.oblezo.cms.offline.mode.limit";
    private static final String IS_SIP_ENABLED = "com.broadsoft.features.voice.enabled";
    private static final String IS_XSI_OFFLINE_MODE_ALLOWED = "com.broadsoft.xsi.offline.mode.allowed";
    private static final String XSI_OFFLINE_MODE_LIMIT = "com.broadsoft.xsi.offline.mode.limit";
    private static final String IS_XMPP_ENABLED = "com.broadsoft.features.im.enabled";
    private static final String XMPP_JID = "com.oblezo.xmpp.jid";
    private static final String XMPP_JID_VISIBILITY = "com.oblezo.xmpp.visibility.jid";
    private static final String XMPP_PASSWORD = "com.oblezo.xmpp.password";
    private static final String XMPP_PASSWORD_VISIBILITY = "com.oblezo.xmpp.visibility.password";
    private static final String XMPP_HOST = "com.oblezo.xmpp.host";
    private static final String XMPP_HOST_VISIBILITY = "com.oblezo.xmpp.visibility.host";
    private static final String XMPP_PORT = "com.oblezo.xmpp.port";
    private static final String XMPP_PORT_VISIBILITY = "com.oblezo.xmpp.visibility.port";
    private static final String SIP_URL = "com.oblezo.sip.url";
    private static final String SIP_AUTHORIZATION_NAME = "com.oblezo.sip.authorizationname";
    private static final String SIP_PASSWORD = "com.oblezo.sip.password";
    private static final String SIP_HOST = "com.oblezo.sip.host";
    private static final String SIP_PORT = "com.oblezo.sip.port";
    private static final String SIP_TRANSPORT = "com.oblezo.sip.transport";
    private static final String SIP_DISPLAY_NAME = "com.oblezo.sip.display.name";

    /**
     * The single object behind every accessor. The field is final, but the setters change the
     * object's contents. checkAcc tolerates a null wrapper, while the attribute accessors call it
     * directly and so need a non-null wrapper.
     */
    private final BCombinedLoginResultWrapper loginResultWrapper;

    public CLRW ( BCombinedLoginResultWrapper loginResultWrapper ) {

        this.loginResultWrapper = loginResultWrapper;
    }

    /**
     * Returns the same live wrapper rather than a snapshot, so it reflects every setter called on
     * this instance.
     */
    public BCombinedLoginResultWrapper getClrw() {

        return loginResultWrapper;
    }

    /**
     * Returns the parsed attribute, or defaultValue when the key is absent or the text is not a
     * plain int. For example, "15" gives 15, while "abc", " 15" (Integer.valueOf does not trim)
     * and "99999999999" (overflow) all throw NumberFormatException and keep the default.
     */
    private int parseIntegerAttribute( String attribute, int defaultValue ) {

        String valueString = loginResultWrapper.getAttribute( attribute );

        if ( valueString != null ) {
            try {
                // Reuses the parameter as the result so that the single return below covers the
                // parsed, absent and unparsable cases alike.
                defaultValue = Integer.valueOf( valueString );
            } catch ( NumberFormatException e ) {
                // not a number: keep the default value
            }
        }

        return defaultValue;
    }

    /**
     * Maps the attribute "0" to READ_ONLY, "1" to READ_ONLY_HIDDEN and "2" to READ_WRITE, and maps
     * any other text to the enum constant of that exact name. The visibility setters store
     * fvstatus.name(), so values this class writes come back through the valueOf branch. A missing
     * key gives defaultValue.
     */
    private DistributionUserCOS.FieldVisibilityStatus parseFieldVisibilityStatusAttribute( String attribute, DistributionUserCOS.FieldVisibilityStatus defaultValue ) {

        DistributionUserCOS.FieldVisibilityStatus fieldVisibilityStatus;

        try {
            String valueString = loginResultWrapper.getAttribute( attribute );

            if ( valueString == null ) {
                fieldVisibilityStatus = defaultValue;
            } else {
                if ( valueString.equals( "0" ) ) {
                    fieldVisibilityStatus = DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
                } else {
                    if ( valueString.equals( "1" ) ) {
                        fieldVisibilityStatus = DistributionUserCOS.FieldVisibilityStatus.READ_ONLY_HIDDEN;
                    } else {
                        if ( valueString.equals( "2" ) ) {
                            fieldVisibilityStatus = DistributionUserCOS.FieldVisibilityStatus.READ_WRITE;
                        } else {
                            // Enum.valueOf is case-sensitive and throws IllegalArgumentException
                            // for an unknown name. Because constant names cannot start with a
                            // digit, a code such as "3" also ends in the catch below.
                            fieldVisibilityStatus = DistributionUserCOS.FieldVisibilityStatus.valueOf( valueString );
                        }
                    }
                }
            }
        } catch ( Throwable t ) {
            Log.e( TAG, "Oops", t );
            fieldVisibilityStatus = defaultValue;
        }
        return fieldVisibilityStatus;
    }

    /**
     * Returns the additional client configuration, or null when either the wrapper or its getAcc()
     * value is missing. The two cases are logged separately, and callers read null as the signal
     * to use their hardcoded default.
     */
    private BAdditionalClientConfiguration checkAcc() {

        BAdditionalClientConfiguration acc = null;

        if ( loginResultWrapper == null ) {
            Log.e( TAG, "CLRW is null!" );
        } else {
            acc = loginResultWrapper.getAcc();
            if ( acc == null ) {
                Log.e( TAG, "AdditionalClientConfiguration is null. Using hardcoded default." );
            }
        }

        return acc;
    }

    /**
     * Walks wrapper, then additional configuration, then SIP configuration on every call rather
     * than caching, so it always sees the current nested objects. A null result means one level is
     * missing, and each missing level has already been logged.
     */
    private BSipConfiguration checkSc() {

        BSipConfiguration sc = null;

        BAdditionalClientConfiguration acc = checkAcc();

        if ( acc == null ) {
            // warning(ed) already at checkAcc()
        } else {
            sc = acc.getSc();
            if ( sc == null ) {
                Log.e( TAG, "SipConfiguration is null. Using hardcoded default." );
            }
        }

        return sc;
    }

    /**
     * Same two-level walk as checkSc, ending at the visibility object. The SIP visibility getters
     * turn a null result into READ_ONLY, and the setters into a silent no-op.
     */
    private BConfigurationVisibility checkFv() {

        BConfigurationVisibility fv = null;

        BAdditionalClientConfiguration acc = checkAcc();

        if ( acc == null ) {
            // warning(ed) already at checkAcc()
        } else {
            fv = acc.getFv();
            if ( fv == null ) {
                Log.e( TAG, "ConfigurationVisibility is null. Using hardcoded visibility default." );
            }
        }

        return fv;
    }

    /**
     * Only the exact lowercase string "true" counts. A missing key, "TRUE" or any other text reads
     * as false, while the setter's String.valueOf(boolean) writes "true" or "false" and so
     * round-trips.
     */
    public boolean isCmsOfflineModeAllowed() {

        String isCmsEnabledStr = loginResultWrapper.getAttribute( IS_CMS_OFFLINE_MODE_ALLOWED );

        return "true".equals( isCmsEnabledStr );
    }

    public void setCmsOfflineModeAllowed( boolean cmsOfflineModeAllowed ) {

        loginResultWrapper.setAttribute( IS_CMS_OFFLINE_MODE_ALLOWED, String.valueOf( cmsOfflineModeAllowed ) );
    }

    public int getCmsOfflineModeLimit() {

        // Falls back to 2 when the limit is missing or unparsable.
        return parseIntegerAttribute( CMS_OFFLINE_MODE_LIMIT, 2 );
    }

    public void setCmsOfflineModeLimit( int cmsOfflineModeLimit ) {

        loginResultWrapper.setAttribute( CMS_OFFLINE_MODE_LIMIT, String.valueOf( cmsOfflineModeLimit ) );
    }

    /**
     * This getter and the ones down to getCmsKeepAliveSecondsInterval pass wrapper fields straight
     * through, with no default or null handling.
     */
    public String getAuthorizationToken() {

        return loginResultWrapper.getAt();
    }

    public String getServerToken() {

        return loginResultWrapper.getSt();
    }

    public boolean isOperationResult() {

        return loginResultWrapper.isOr();
    }

    public OperationFailureReasons getFailureReason() {

        return loginResultWrapper.getFr();
    }

    public boolean isUpdateAvailable() {

        return loginResultWrapper.isUa();
    }

    public boolean isCriticalUpdate() {

        return loginResultWrapper.isCu();
    }

    public String getCmsUpdateVersionFullIdentifier() {

        return loginResultWrapper.getUvfi();
    }

    public String getCmsUpdateLink() {

        return loginResultWrapper.getUl();
    }

    public boolean isCmsEnableKeepAlive() {

        return loginResultWrapper.isEka();
    }

    public int getCmsKeepAliveSecondsInterval() {

        return loginResultWrapper.getKasi();
    }


    public boolean isXsiOfflineModeAllowed() {

        String isXsiEnabledStr = loginResultWrapper.getAttribute( IS_XSI_OFFLINE_MODE_ALLOWED );

        return "true".equals( isXsiEnabledStr );
    }

    public void setXsiOfflineModeAllowed( boolean xsiOfflineModeAllowed ) {

        loginResultWrapper.setAttribute( IS_XSI_OFFLINE_MODE_ALLOWED, String.valueOf( xsiOfflineModeAllowed ) );
    }

    public int getXsiOfflineModeLimit() {

        // Same default of 2 as the CMS limit, applied through parseIntegerAttribute.
        return parseIntegerAttribute( XSI_OFFLINE_MODE_LIMIT, 2 );
    }

    public void setXsiOfflineModeLimit( int xsiOfflineModeLimit ) {

        loginResultWrapper.setAttribute( XSI_OFFLINE_MODE_LIMIT, String.valueOf( xsiOfflineModeLimit ) );
    }

    public boolean isXmppEnabled() {

        String isXmppEnabledStr = loginResultWrapper.getAttribute( IS_XMPP_ENABLED );

        return "true".equals( isXmppEnabledStr );
    }

    public void setXmppEnabled( boolean xmppEnabled ) {

        loginResultWrapper.setAttribute( IS_XMPP_ENABLED, String.valueOf( xmppEnabled ) );
    }

    public String getXmppJid() {

        return loginResultWrapper.getAttribute( XMPP_JID );
    }

    public void setXmppJid( String xmppUserId ) {

        loginResultWrapper.removeAttribute( XMPP_JID );
        loginResultWrapper.setAttribute( XMPP_JID, xmppUserId );
    }

    public DistributionUserCOS.FieldVisibilityStatus getXmppJidVisibility() {

        // XMPP field visibilities default to READ_WRITE when unset or unparsable, unlike the SIP
        // visibilities, which default to READ_ONLY when their configuration object is missing.
        return parseFieldVisibilityStatusAttribute( XMPP_JID_VISIBILITY, DistributionUserCOS.FieldVisibilityStatus.READ_WRITE );
    }

    public void setXmppJidVisibility( DistributionUserCOS.FieldVisibilityStatus fvstatus ) {

        // Stores the constant's name. A null fvstatus throws NullPointerException here before
        // anything is written.
        loginResultWrapper.setAttribute( XMPP_JID_VISIBILITY, fvstatus.name() );
    }

    public String getXmppPassword() {

        return loginResultWrapper.getAttribute( XMPP_PASSWORD );
    }

    public void setXmppPassword( String xmppPassword ) {

        loginResultWrapper.setAttribute( XMPP_PASSWORD, xmppPassword );
    }

    public DistributionUserCOS.FieldVisibilityStatus getXmppPasswordVisibility() {

        return parseFieldVisibilityStatusAttribute( XMPP_PASSWORD_VISIBILITY, DistributionUserCOS.FieldVisibilityStatus.READ_WRITE );
    }

    public void setXmppPasswordVisibility( DistributionUserCOS.FieldVisibilityStatus fvstatus ) {

        loginResultWrapper.setAttribute( XMPP_PASSWORD_VISIBILITY, fvstatus.name() );
    }

    public String getXmppHost() {

        return loginResultWrapper.getAttribute( XMPP_HOST );
    }

    public void setXmppHost( String xmppHost ) {

        loginResultWrapper.setAttribute( XMPP_HOST, xmppHost );

    }

    public DistributionUserCOS.FieldVisibilityStatus getXmppHostVisibility() {

        return parseFieldVisibilityStatusAttribute( XMPP_HOST_VISIBILITY, DistributionUserCOS.FieldVisibilityStatus.READ_WRITE );
    }

    public void setXmppHostVisibility( DistributionUserCOS.FieldVisibilityStatus fvstatus ) {

        loginResultWrapper.setAttribute( XMPP_HOST_VISIBILITY, fvstatus.name() );
    }

    public int getXmppPort() {

        // Falls back to 5222 when the port attribute is missing or unparsable.
        return parseIntegerAttribute( XMPP_PORT, 5222 );
    }

    public void setXmppPort( int xmppPort ) {

        loginResultWrapper.setAttribute( XMPP_PORT, String.valueOf( xmppPort ) );
    }

    public DistributionUserCOS.FieldVisibilityStatus getXmppPortVisibility() {

        return parseFieldVisibilityStatusAttribute( XMPP_PORT_VISIBILITY, DistributionUserCOS.FieldVisibilityStatus.READ_WRITE );
    }

    public void setXmppPortVisibility( DistributionUserCOS.FieldVisibilityStatus fvstatus ) {

        loginResultWrapper.setAttribute( XMPP_PORT_VISIBILITY, fvstatus.name() );
    }

    public boolean isSipEnabled() {

        String isSipEnabledStr = loginResultWrapper.getAttribute( IS_SIP_ENABLED );

        return "true".equals( isSipEnabledStr );
    }

    public void setSipEnabled( boolean sipEnabled ) {

        loginResultWrapper.setAttribute( IS_SIP_ENABLED, String.valueOf( sipEnabled ) );
    }

    /**
     * SIP visibilities are read from the nested visibility object rather than the attribute map,
     * so with no such object this getter reports READ_ONLY whatever the attributes hold.
     */
    public DistributionUserCOS.FieldVisibilityStatus getSipUsernameVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getUv();
        }
    }

    /**
     * With no visibility object the new value is dropped without error, and there is no attribute
     * copy to keep it.
     */
    public void setSipUsernameVisibility( DistributionUserCOS.FieldVisibilityStatus sipUsernameVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setUv( sipUsernameVisibility );
        }
    }

    /**
     * Builds the URI from the nested user and domain names with StringUtils.makeUri and falls back
     * to the stored SIP_URL attribute only when that yields an empty string. Without a SIP
     * configuration it returns "" and does not consult the attribute. The fallback may return null
     * when the attribute is absent too.
     */
    public String getSipUrl() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = StringUtils.makeUri( sc.getUn(), sc.getDn() );
            if ( "".equals( result ) ) {
                result = loginResultWrapper.getAttribute( SIP_URL );
            }
        }

        return result;
    }

    /**
     * Keeps the attribute copy even when no SIP configuration exists. When one does exist, it
     * splits the URL with StringUtils into the first part for the user name and the second part
     * for the domain, so getSipUrl can rebuild it.
     */
    public void setSipUrl( String sipUrl ) {

        loginResultWrapper.setAttribute( SIP_URL, sipUrl );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setUn( StringUtils.getFirstFromUri( sipUrl ) );
            sc.setDn( StringUtils.getSecondFromUri( sipUrl ) );
        }
    }

    /**
     * Only an empty nested user name triggers the fallback, which takes the first part of the
     * SIP_URL attribute. A null nested value is returned as is.
     */
    public String getSipUserName() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = sc.getUn();
            if ( "".equals( result ) ) {
                String sipUrl = loginResultWrapper.getAttribute( SIP_URL );
                result = StringUtils.getFirstFromUri( sipUrl );
            }
        }

        return result;
    }

    /**
     * Mirrors getSipUserName, but falls back to the second part of the SIP_URL attribute.
     */
    public String getSipDomainName() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = sc.getDn();
            if ( "".equals( result ) ) {
                String sipUrl = loginResultWrapper.getAttribute( SIP_URL );
                result = StringUtils.getSecondFromUri( sipUrl );
            }
        }

        return result;
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipDomainNameVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getDnv();
        }
    }

    public void setSipDomainNameVisibility( DistributionUserCOS.FieldVisibilityStatus sipDomainNameVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setDnv( sipDomainNameVisibility );
        }
    }

    /**
     * The nested authorization name wins unless it is exactly "", in which case the
     * SIP_AUTHORIZATION_NAME attribute is returned, possibly null. A missing SIP configuration
     * gives "".
     */
    public String getSipAuthorizationName() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = sc.getAn();
            if ( "".equals( result ) ) {
                result = loginResultWrapper.getAttribute( SIP_AUTHORIZATION_NAME );
            }
        }

        return result;
    }

    /**
     * Writes the attribute first, so the value survives even when checkSc finds no nested object
     * to update.
     */
    public void setSipAuthorizationName( String sipAuthorizationName ) {

        loginResultWrapper.setAttribute( SIP_AUTHORIZATION_NAME, sipAuthorizationName );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setAn( sipAuthorizationName );
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipAuthorizationNameVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getAnv();
        }
    }

    public void setSipAuthorizationNameVisibility( DistributionUserCOS.FieldVisibilityStatus sipAuthorizationNameVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setAnv( sipAuthorizationNameVisibility );
        }
    }

    /**
     * Same preference order as the authorization name, using the SIP_PASSWORD attribute as the
     * fallback.
     */
    public String getSipAuthorizationPassword() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = sc.getAp();
            if ( "".equals( result ) ) {
                result = loginResultWrapper.getAttribute( SIP_PASSWORD );
            }
        }

        return result;
    }

    public void setSipAuthorizationPassword( String sipAuthorizationPassword ) {

        loginResultWrapper.setAttribute( SIP_PASSWORD, sipAuthorizationPassword );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setAp( sipAuthorizationPassword );
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipAuthorizationPasswordVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getApv();
        }
    }

    public void setSipAuthorizationPasswordVisibility( DistributionUserCOS.FieldVisibilityStatus sipAuthorizationPasswordVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setApv( sipAuthorizationPasswordVisibility );
        }
    }

    /**
     * Nested address first. An empty string falls back to the SIP_HOST attribute, and a missing
     * SIP configuration gives "".
     */
    public String getSipSoftSwitchAddress() {

        String result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = "";
        } else {
            result = sc.getSsa();
            if ( "".equals( result ) ) {
                result = loginResultWrapper.getAttribute( SIP_HOST );
            }
        }

        return result;
    }

    public void setSipSoftSwitchAddress( String sipSoftSwitchAddress ) {

        loginResultWrapper.setAttribute( SIP_HOST, sipSoftSwitchAddress );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setSsa( sipSoftSwitchAddress );
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipSoftSwitchAddressVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getSsav();
        }
    }

    public void setSipSoftSwitchAddressVisibility( DistributionUserCOS.FieldVisibilityStatus sipSoftSwitchAddressVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setSsav( sipSoftSwitchAddressVisibility );
        }
    }

    /**
     * A missing SIP configuration gives 5060 directly. A nested port of -1 or 0 counts as unset
     * and falls back to the SIP_PORT attribute, which itself defaults to 5060. For example, if the
     * nested port is 0 and the attribute holds "5080", the result is 5080, and if the attribute is
     * absent, the result is 5060.
     */
    public int getSipSoftSwitchPort() {

        int result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = 5060; // default SIP port is 5060
        } else {
            result = sc.getSsp();
            if ( result == -1 || result == 0 ) {
                result = parseIntegerAttribute( SIP_PORT, 5060 );
            }
        }

        return result;
    }

    /**
     * Stores the port as decimal text in SIP_PORT, which is what parseIntegerAttribute reads back,
     * and copies it to the nested configuration when present.
     */
    public void setSipSoftSwitchPort( int sipSoftSwitchPort ) {

        loginResultWrapper.setAttribute( SIP_PORT, String.valueOf( sipSoftSwitchPort ) );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setSsp( sipSoftSwitchPort );
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipSoftSwitchPortVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getSspv();
        }
    }

    public void setSipSoftSwitchPortVisibility( DistributionUserCOS.FieldVisibilityStatus sipSoftSwitchPortVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setSspv( sipSoftSwitchPortVisibility );
        }
    }

    /**
     * A null nested transport falls back to parsing SIP_TRANSPORT as an enum name. valueOf(null)
     * throws NullPointerException and an unknown name throws IllegalArgumentException, and both
     * resolve to UDP, which is also the result when there is no SIP configuration.
     */
    public TransportType getSipSoftSwitchTransport() {

        TransportType result;

        BSipConfiguration sc = checkSc();

        if ( sc == null ) {
            result = TransportType.UDP;
        } else {
            result = sc.getSst();
            if ( result == null ) {
                try {
                    result = TransportType.valueOf( loginResultWrapper.getAttribute( SIP_TRANSPORT ) );
                } catch ( IllegalArgumentException | NullPointerException e ) {
                    result = TransportType.UDP;
                }
            }
        }

        return result;
    }

    /**
     * Calls toString() on the argument, so a null transport throws before either copy is updated.
     */
    public void setSipSoftSwitchTransport( TransportType sipSoftSwitchTransport ) {

        loginResultWrapper.setAttribute( SIP_TRANSPORT, sipSoftSwitchTransport.toString() );

        BSipConfiguration sc = checkSc();

        if ( sc != null ) {
            sc.setSst( sipSoftSwitchTransport );
        }
    }

    public DistributionUserCOS.FieldVisibilityStatus getSipSoftSwitchTransportVisibility() {

        BConfigurationVisibility fv = checkFv();

        if ( fv == null ) {
            return DistributionUserCOS.FieldVisibilityStatus.READ_ONLY;
        } else {
            return fv.getSstv();
        }
    }

    public void setSipSoftSwitchTransportVisibility( DistributionUserCOS.FieldVisibilityStatus sipSoftSwitchTransportVisibility ) {

        BConfigurationVisibility fv = checkFv();

        if ( fv != null ) {
            fv.setSstv( sipSoftSwitchTransportVisibility );
        }
    }

    /**
     * The display name exists only as an attribute and has no nested copy, so it does not depend
     * on the SIP configuration being present.
     */
    public String getSipDisplayName() {

        return loginResultWrapper.getAttribute( SIP_DISPLAY_NAME );
    }

    public void setSipDisplayName( String sipDisplayName ) {

        loginResultWrapper.setAttribute( SIP_DISPLAY_NAME, sipDisplayName );
    }

    public int getPresencePriority (){
        // Falls back to a priority of 25 when the attribute is missing or unparsable.
        return parseIntegerAttribute(XMPP_PRESENCE_PRIORITY, 25);
    }

    public void setPresencePriority(int priority){
         loginResultWrapper.setAttribute(XMPP_PRESENCE_PRIORITY, String.valueOf (priority));
    }
    
     public boolean isOnThePhoneAllowd() {
        
        String isOnThePhoneAllowd = loginResultWrapper.getAttribute(ON_THE_PHONE_MODE_ENABLED);
        
        // Same exact "true" rule as the other boolean attributes.
        return "true".equals(isOnThePhoneAllowd);
    }

    public void setOnThePhoneAllowd(boolean isOnThePhoneAllowd) {
        
        loginResultWrapper.setAttribute(ON_THE_PHONE_MODE_ENABLED, String.valueOf(isOnThePhoneAllowd));
    }

    /**
     * Returns the list held by the basic client configuration, or null when that configuration is
     * missing, so callers must handle null rather than expect an empty list.
     */
    public List<BCodec> getCodesFromCMS() {

        List<BCodec> codecsFromCMS;
        BSimplifiedBasicClientConfiguration cc = loginResultWrapper.getCc();

        if ( cc == null ) {
            Log.e( TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!" );
            codecsFromCMS = null;
        } else {
            codecsFromCMS = cc.getCp();
        }

        return codecsFromCMS;
    }

    /**
     * SMS reads as disabled when the basic client configuration is missing.
     */
    public boolean isSmsEnable() {

        boolean result;
        BSimplifiedBasicClientConfiguration cc = loginResultWrapper.getCc();

        if ( cc == null ) {
            Log.e( TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!" );
            result = false;
        } else {
            result = cc.isEsms();
        }

        return result;
    }

    /**
     * Falls back to WEBSERVICES when the basic client configuration is missing.
     */
    public DistributionEnums.FeatureTransportTypes getSmsType() {

        DistributionEnums.FeatureTransportTypes result;
        BSimplifiedBasicClientConfiguration cc = loginResultWrapper.getCc();

        if ( cc == null ) {
            Log.e( TAG, "setCodecsForCms(): SimplifiedBasicClientConfiguration is null!" );
            result = DistributionEnums.FeatureTransportTypes.WEBSERVICES;
        } else {
            result = cc.getSmst();
        }

        return result;
    }

    /**
     * Checks the phone number first (null or "" fails), then the message, where only null fails
     * and an empty message is allowed. It then sends through the CmsManager singleton and counts
     * any non-null result as sent, without inspecting it. Exceptions from the call are logged and
     * reported as false, so the method returns a boolean instead of throwing them.
     */
    public boolean sendSms( String phoneNumber, String message ) {

        boolean sent;

        if ( phoneNumber == null || phoneNumber.equals( "" ) ) {
            Log.e( TAG, "sendCms phoneNumber is null!" );
            sent = false;
        } else {
            if ( message == null ) {
                Log.e( TAG, "sendCms message is null!" );
                sent = false;
            } else {
                try {
                    BSmsResultWrapper srw = CmsManager.getInstance().sendSms( message, phoneNumber );
                    if ( srw != null ) {
                        Log.d( TAG, "Sent an SMS OK: with WS API" );
                        sent = true;
                    } else {
                        Log.e( TAG, "Could not send the SMS!: with WS API" );
                        sent = false;
                    }
                } catch ( Exception e ) {
                    Log.e( TAG, "Error in sendSms API", e );
                    sent = false;
                }

            }
        }

        return sent;
    }

    /**
     * Uses RTP_INBAND only when the basic client configuration is missing. Otherwise it returns
     * whatever that configuration holds, including null.
     */
    public DistributionEnums.DtmfSendMode getDsm() {
        DistributionEnums.DtmfSendMode dsm = null;
        BSimplifiedBasicClientConfiguration cc = loginResultWrapper.getCc();

        if ( cc == null ) {
            Log.e( TAG, "getDsm(): SimplifiedBasicClientConfiguration is null!" );
            Log.e( TAG, "use DtmfSendMode.RTP_INBAND by default" );
            dsm = DistributionEnums.DtmfSendMode.RTP_INBAND;
        } else {
            dsm = cc.getDsm();
        }

        return dsm;
    }

    /**
     * Returns the live nested SIP object, or null. Changes made directly on it bypass the
     * attribute copies that the SIP setters keep in step.
     */
    public BSipConfiguration getSipConfiguration() {

        return checkSc();
    }

    public DistributionEnums.ConnectionPolicy getConnectionPolicy() {

        BSimplifiedBasicClientConfiguration cc = loginResultWrapper.getCc();
        // Unlike the other basic-configuration getters, this one has neither a default nor a log
        // entry: a missing configuration simply yields null.
        return cc == null ? null : cc.getCpl();
    }

    /**
     * Reports false unless the basic client configuration exists and its flag is set.
     */
    public boolean getInterceptionFlag() {

        boolean isInterceptionEnabled = false;

        BSimplifiedBasicClientConfiguration sbcc = loginResultWrapper.getCc();

        if ( sbcc != null )
            isInterceptionEnabled = sbcc.isEci();

        return isInterceptionEnabled;
    }

    public String getVoiceMailPhoneNumber() {

        // Stored only as an attribute, and null when never set.
        return loginResultWrapper.getAttribute(MWI_PHONE_NUMBER);
    }
    
   public void setVoiceMailPhoneNumber(String phoneNumber) {

        loginResultWrapper.setAttribute(MWI_PHONE_NUMBER, phoneNumber);
    }

    /**
     * Same exact "true" rule. This flag and the two below each use their own attribute key and
     * default to false when unset.
     */
    public boolean mwiEnale(){
        String enable = loginResultWrapper.getAttribute(MWI_ENABLE);
        return "true".equals(enable);
    }

    public void setMwiEnale(boolean enable){
        loginResultWrapper.setAttribute(MWI_ENABLE, String.valueOf(enable));
    }

    public boolean codecOrderEnale(){
        String enable = loginResultWrapper.getAttribute(CODEC_ORDER_ENABLE);
        return "true".equals(enable);
    }

    public void setCodecOrderEnale(boolean enable){
        loginResultWrapper.setAttribute(CODEC_ORDER_ENABLE, String.valueOf(enable));
    }

    public boolean xmppTLSEnale(){
        String enable = loginResultWrapper.getAttribute(XMPP_TLS_ENALBE);
        return "true".equals(enable);
    }

    public void setxmppTLSEnale(boolean enable){
        loginResultWrapper.setAttribute(XMPP_TLS_ENALBE, String.valueOf(enable));
    }
}

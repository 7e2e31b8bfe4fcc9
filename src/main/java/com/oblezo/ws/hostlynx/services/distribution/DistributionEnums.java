package com.oblezo.ws.hostlynx.services.distribution;

/**
 * Enumerations shared by the distribution services and their clients.
 */
public class DistributionEnums {

    /** Content pages a client may ask for at login. */
    public enum ContentPageType {
        HELP, ABOUT
    }

    /** How a feature such as SMS is carried: through the CMS web services or over SIP. */
    public enum FeatureTransportTypes {
        WEBSERVICES, SIP
    }

    /** How DTMF digits are sent: in the audio, as RTP events, or as SIP INFO. */
    public enum DtmfSendMode {
        RTP_INBAND, RTP_OUTOFBAND, SIP
    }

    /** Which networks the client may use: Wi-Fi only, or as the user chooses. */
    public enum ConnectionPolicy {
        WIFI_ONLY, USER_CONTROLLED
    }
}
